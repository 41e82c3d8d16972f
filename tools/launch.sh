#!/bin/bash
# Starts the replacement server and an activity under Robolectric, prints its screen text, writes target/launch/<Activity>.png.
# usage: tools/launch.sh [--tv] [--keep] [ACTIVITY] [STEPS]     e.g. tools/launch.sh .monitor.ServiceMonitorActivity
#        STEPS: "tap=Sign in|type=Email:me@mail.example|wait=Welcome|back"   (all steps: README, tools/launcher/Launch.kt)
#        --keep: the app's storage is kept in target/launch/storage from one run to the next, as a device keeps it
set -e
cd "$(dirname "$0")/.."
tv=false
keep=
while :; do
  case "${1:-}" in
    --tv) tv=true; shift ;;
    --keep) keep=$PWD/target/launch/storage; shift ;;
    *) break ;;
  esac
done
activity=${1:-}
case "$activity" in  # an activity is a class name; anything else is the steps (e.g. "work", "tap=Home|back")
  *=*|*"|"*) set -- "" "$activity"; activity= ;;
  *.*|"") ;;
  *) set -- "" "$activity"; activity= ;;
esac
[ -n "$activity" ] || { $tv && activity=.TvActivity || activity=.MainActivity; }
mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
  -Dstub.side=launcher -Dstub.address=127.0.0.2 \
  -Dlaunch.activity="$activity" -Dlaunch.tv=$tv -Dlaunch.steps="${2:-}" -Dlaunch.keep="$keep" \
  | awk '{gsub(/\033\[[0-9;]*m/, "")} /^== /{on=1} on || /Tests run:|ERROR|FAIL|^\[replacement-server/{print} /^== (screenshot|storage kept)/{on=0} {fflush()}'
