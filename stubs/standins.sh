#!/usr/bin/env bash
# Stand-in setup, not app code. Run as root before the tests or the start: makes the panel's test
# network (panel-net.sh), a test CA with one certificate for the names in stubs/hosts and the
# Java trust store that pom.xml passes as javax.net.ssl.trustStore (all under stubs/out), and starts
# Debian's mosquitto as three brokers: TLS on 8883, TLS on 8886, and a plain listener with user and
# password at 10.211.0.1:1883 for the private link (user garage-private, password private-pass-1).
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
# Each broker is its own mosquitto, as the service's links each reach a different broker: a shared one
# would hand every request to both public links, and both would answer it.
tls() {
    printf 'listener %s 127.0.0.1\nallow_anonymous true\ncafile %s/ca.crt\ncertfile %s/host.crt\nkeyfile %s/host.key\n' "$1" "$PWD" "$PWD" "$PWD"
}
tls 8883 > mosquitto-8883.conf
tls 8886 > mosquitto-8886.conf
printf 'listener 1883 10.211.0.1\nallow_anonymous false\npassword_file %s/passwd\n' "$PWD" > mosquitto-1883.conf
for port in 8883 8886 1883; do
    pgrep -f "mosquitto -d -c $PWD/mosquitto-$port.conf" >/dev/null || mosquitto -d -c "$PWD/mosquitto-$port.conf"
done
