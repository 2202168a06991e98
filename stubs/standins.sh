#!/usr/bin/env bash
# Stand-in setup, not app code. Run as root before the tests or the start: makes the panel's test
# network (panel-net.sh), a test CA with one certificate for the names in stubs/hosts and the
# Java trust store that pom.xml passes as javax.net.ssl.trustStore (all under stubs/out), and starts
# Debian's mosquitto with TLS on 8883 and 8886 and a plain listener with user and password at
# 10.211.0.1:1883 for the private link (user garage-private, password private-pass-1).
set -euo pipefail
cd "$(dirname "$0")"
bash panel-net.sh
mkdir -p out
cd out
if [ ! -f trust.p12 ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 365 -subj "/CN=LantaNix test CA" 2>/dev/null
    openssl req -newkey rsa:2048 -nodes -keyout host.key -out host.csr -subj "/CN=broker.emqx.io" 2>/dev/null
    printf 'subjectAltName=DNS:broker.emqx.io,DNS:test.mosquitto.org,DNS:api.telegram.org,DNS:relay.lantanix.test\n' > host.ext
    openssl x509 -req -in host.csr -CA ca.crt -CAkey ca.key -CAcreateserial -out host.crt -days 365 -extfile host.ext 2>/dev/null
    openssl pkcs12 -export -in host.crt -inkey host.key -out host.p12 -passout pass:changeit
    keytool -importcert -noprompt -alias ca -file ca.crt -keystore trust.p12 -storetype PKCS12 -storepass changeit >/dev/null
    rm -f passwd && touch passwd && mosquitto_passwd -b passwd garage-private private-pass-1
    chmod a+r ./*
fi
cat > mosquitto.conf <<CONF
per_listener_settings true
listener 8883 127.0.0.1
allow_anonymous true
cafile $PWD/ca.crt
certfile $PWD/host.crt
keyfile $PWD/host.key
listener 8886 127.0.0.1
allow_anonymous true
cafile $PWD/ca.crt
certfile $PWD/host.crt
keyfile $PWD/host.key
listener 1883 10.211.0.1
allow_anonymous false
password_file $PWD/passwd
CONF
pgrep -f "mosquitto -d -c $PWD/mosquitto.conf" >/dev/null || mosquitto -d -c "$PWD/mosquitto.conf"
