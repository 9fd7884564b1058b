#!/bin/sh
# Builds the project and starts the server; it runs with server/bin as its working directory.
cd "$(dirname "$0")" || exit 1
ROOT=$(cd ../.. && pwd)
(cd "$ROOT" && mvn -q -DskipTests compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt) || exit 1
if [ ! -f ../conf/server.keystore ]; then
  PASS=$(od -An -N16 -tx1 /dev/urandom | tr -d ' \n')
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
    -keystore ../conf/server.keystore -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" || exit 1
  echo "keystore.password=$PASS" > ../conf/keystore.conf
fi
exec java -Dserver.home=.. -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" com.adventnet.mfw.Starter "$@"
