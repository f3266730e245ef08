#!/usr/bin/env bash
# Run by Maven before the tests start: a new certificate for the stand-in feed and site host
# (stubs/FeedServer.java), the trust store holding it, and the hosts file that points
# podcast-feed.example and podcast-site.example at 127.0.0.1. Surefire's argLine hands the last
# two to the test JVM.
set -euo pipefail
d=target/stub
rm -rf "$d"
mkdir -p "$d"
k() { keytool "$@" -storepass stubpass -storetype PKCS12 -noprompt; }
k -genkeypair -alias feed -keyalg RSA -validity 2 -keystore "$d/server.p12" \
  -dname CN=podcast-feed.example -ext SAN=dns:podcast-feed.example,dns:podcast-site.example
k -exportcert -alias feed -keystore "$d/server.p12" -file "$d/feed.cer"
k -importcert -alias feed -file "$d/feed.cer" -keystore "$d/trust.p12"
echo "127.0.0.1 podcast-feed.example podcast-site.example" > "$d/hosts"
