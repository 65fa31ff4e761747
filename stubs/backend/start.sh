#!/usr/bin/env bash
# Starts the stand-in back end (Backend.java) over a copy of site/ in stubs/backend/work:
# builds the stand-in ticket editor jar, makes a self-signed key store for www.vendor.example and
# the trust store the manager is started with (work/truststore.p12, password changeit).
# Usage: bash stubs/backend/start.sh [HTTP_PORT=8080] [HTTPS_PORT=443]
set -e
here=$(cd "$(dirname "$0")" && pwd)
work=$here/work
mkdir -p "$work/classes" "$work/site/editor"
cp -r "$here/site/." "$work/site/"
javac -d "$work/classes" "$here/editor/stub/editor/TicketEditor.java"
jar --create --file "$work/site/editor/ticket-editor.jar" -C "$work/classes" .
if [ ! -f "$work/vendor.p12" ]; then
  keytool -genkeypair -alias vendor -keyalg RSA -dname CN=www.vendor.example -ext SAN=dns:www.vendor.example \
    -validity 3650 -keystore "$work/vendor.p12" -storepass changeit
  keytool -exportcert -rfc -alias vendor -keystore "$work/vendor.p12" -storepass changeit -file "$work/vendor.cer"
  keytool -importcert -noprompt -alias vendor -file "$work/vendor.cer" -keystore "$work/truststore.p12" -storepass changeit
fi
exec java "$here/Backend.java" "$work/site" "${1:-8080}" "${2:-443}" "$work/vendor.p12" changeit "$here/checksum.key"
