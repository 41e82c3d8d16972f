#!/bin/bash
# Makes the replacement server's TLS key (SAN for every host in stubs/server/hosts.txt), a trust store holding
# its certificate, and one JVM hosts file per loopback address (launcher 127.0.0.2, tests 127.0.0.3).
set -e
base=$(cd "$(dirname "$0")/.." && pwd)
out=$base/target/stub-tls
hosts=$(grep -v '^\s*$' "$base/stubs/server/hosts.txt")
key=$(sha256sum "$base/stubs/server/hosts.txt" | cut -c1-16)
[ -f "$out/$key" ] && exit 0
rm -rf "$out"; mkdir -p "$out"
san=$(echo "$hosts" | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=StreamForge replacement server" \
  -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$out/server.cer" -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
for side in launcher:127.0.0.2 test:127.0.0.3; do
  { echo "127.0.0.1 localhost"; echo "$hosts" | sed "s/^/${side#*:} /"; } > "$out/hosts-${side%%:*}"
done
touch "$out/$key"
