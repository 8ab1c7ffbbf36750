#!/bin/sh
# Stand-in server runner, not part of the app: compiles the stand-in server (stubs/server/*.java) into
# target/standin/classes, makes in target/standin/ a key store whose certificate names every host of hosts.txt,
# a trust store holding that certificate (password "standin") and a hosts file mapping those hosts to 127.0.0.1,
# starts the server on 127.0.0.1:80 and :443, runs the command given and stops the server when it ends.
# Usage: sh stubs/server/with-standin.sh CMD ARGS...   (exit code: the command's)
# The JVM that should reach the stand-in gets -Djdk.net.hosts.file=target/standin/hosts
# -Djavax.net.ssl.trustStore=target/standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=standin
set -e
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
SRC=$ROOT/stubs/server
OUT=$ROOT/target/standin
PASS=standin

# A stand-in that this script already started and that still runs serves the command too.
if [ -f "$OUT/ready" ] && [ -f "$OUT/pid" ] && grep -q StandIn "/proc/$(cat "$OUT/pid")/cmdline" 2>/dev/null; then
    "$@"
    exit $?
fi

rm -rf "$OUT/classes" "$OUT/server.p12" "$OUT/truststore.p12" "$OUT/standin.crt" "$OUT/hosts" "$OUT/ready" "$OUT/pid"
mkdir -p "$OUT/classes"
javac -nowarn -encoding UTF-8 -d "$OUT/classes" "$SRC"/*.java

HOSTS=$(sed -e 's/#.*//' "$SRC/hosts.txt" | tr -d '\r' | awk 'NF { print tolower($1) }' | sort -u)
SAN=dns:localhost
for h in $HOSTS; do SAN="$SAN,dns:$h"; done
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" \
    -ext "SAN=$SAN" -keystore "$OUT/server.p12" -storetype PKCS12 -storepass $PASS -keypass $PASS >/dev/null 2>&1
keytool -exportcert -rfc -alias standin -keystore "$OUT/server.p12" -storepass $PASS -file "$OUT/standin.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias standin -file "$OUT/standin.crt" -keystore "$OUT/truststore.p12" \
    -storetype PKCS12 -storepass $PASS >/dev/null 2>&1
for h in $HOSTS localhost "$(uname -n)"; do echo "${STANDIN_IP:-127.0.0.1} $h"; done > "$OUT/hosts"

java -cp "$OUT/classes" StandIn "$OUT/server.p12" $PASS "$SRC" "$OUT/ready" > "$OUT/server.log" 2>&1 &
PID=$!
echo $PID > "$OUT/pid"
stop() {
    kill $PID 2>/dev/null || true
    wait $PID 2>/dev/null || true
    rm -f "$OUT/ready" "$OUT/pid"
}
trap stop EXIT
trap 'stop; exit 130' INT TERM

i=0
while [ ! -f "$OUT/ready" ]; do
    if ! kill -0 $PID 2>/dev/null; then
        echo "with-standin: the stand-in server did not start:" >&2
        cat "$OUT/server.log" >&2
        exit 1
    fi
    i=$((i + 1))
    if [ $i -gt 600 ]; then
        echo "with-standin: the stand-in server did not answer within 60 s" >&2
        exit 1
    fi
    sleep 0.1
done

set +e
"$@"
RC=$?
exit $RC
