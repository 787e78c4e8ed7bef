#!/bin/bash
# Makes, when missing, the stand-in server's key (target/stub-keystore.jks), a trust store holding its certificate
# (target/stub-truststore.jks) and a JVM hosts file pointing the app's host names at this machine (target/stub-hosts).
set -e
cd "$(dirname "$0")/.."
mkdir -p target
HOSTS="edu.example api.example app-server.example edu.school.example api.school.example learning.example api.learning.example
edu.wordapp.example api.wordapp.example api.vocab-app.example service.example edu.service.example api.server.example api.exam.example tts.baidu.com"
if [ ! -f target/stub-keystore.jks ] || [ ! -f target/stub-truststore.jks ]; then
  rm -f target/stub-keystore.jks target/stub-truststore.jks
  san=$(printf 'dns:%s,' $HOSTS)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=edu.example -ext "SAN=${san%,}" \
    -storetype JKS -keystore target/stub-keystore.jks -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias stub -keystore target/stub-keystore.jks -storepass changeit -file target/stub.cer
  keytool -importcert -noprompt -alias stub -file target/stub.cer -storetype JKS -keystore target/stub-truststore.jks -storepass changeit
fi
[ -f target/stub-hosts ] || { echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > target/stub-hosts
