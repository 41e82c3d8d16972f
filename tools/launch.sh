#!/bin/bash
# Starts the replacement server and an activity under Robolectric, prints its screen text, writes target/launch/<Activity>.png.
# usage: tools/launch.sh [--tv] [ACTIVITY] [STEPS]     e.g. tools/launch.sh .monitor.ServiceMonitorActivity
#        STEPS: "tap=Sign in|type=Email:me@mail.example|wait=Welcome|back"
set -e
cd "$(dirname "$0")/.."
tv=false
if [ "${1:-}" = "--tv" ]; then tv=true; shift; fi
activity=${1:-}
case "$activity" in *=*) set -- "" "$activity"; activity= ;; esac
[ -n "$activity" ] || { $tv && activity=.TvActivity || activity=.MainActivity; }
mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
  -Dstub.side=launcher -Dstub.address=127.0.0.2 \
  -Dlaunch.activity="$activity" -Dlaunch.tv=$tv -Dlaunch.steps="${2:-}" \
  | awk '/^== (step|screen|signin)/{on=1} on{print} /^== screenshot/{on=0} /Tests run:|ERROR|FAIL|^\[replacement-server/{print} {fflush()}'
