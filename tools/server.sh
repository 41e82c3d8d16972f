#!/bin/bash
# Runs the replacement server alone (stubs/server), printing its address and hosts. usage: tools/server.sh [ADDRESS]
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/server.classpath -Dmdep.includeScope=test
cp=$(cat target/server.classpath)
exec java --add-opens java.base/java.net=ALL-UNNAMED -cp "target/test-classes:target/classes:$cp" \
  -Dstub.keystore=target/stub-tls/server.p12 -Dstub.data=stubs/server/data stubserver.ReplacementServerKt "${1:-127.0.0.2}"
