#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window as a 360x640 touch screen.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
mkdir -p target/home
# The jar's manifest holds the MIDlet attributes; as a JAD it hands them to getAppProperty.
(cd target && jar xf gloftnnja-1.0.0.jar META-INF/MANIFEST.MF && cp META-INF/MANIFEST.MF GloftNNJA.jad)
exec java -Duser.home="$PWD/target/home" -cp "$(cat target/cp.txt):target/gloftnnja-1.0.0.jar" \
  org.microemu.app.Main --propertiesjad target/GloftNNJA.jad --resizableDevice 360 640 GloftNNJA
