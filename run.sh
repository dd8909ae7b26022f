#!/usr/bin/env bash
# Starts the MultiME bundle in MicroEmulator's window (under xvfb-run when there is no display).
# An argument (Surfer, ZEPHYR or SKYLARK) starts that app at once instead of the list.
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(tr ':' '\n' < target/classpath.txt | grep -E 'microemulator-|jsr-75-' | paste -sd:)
JAD=multime.jad
if [ -n "${1:-}" ]; then
  JAD=target/run.jad
  { cat multime.jad; echo "MultiME-App: $1"; } > "$JAD"
fi
mkdir -p .home
# ZEPHYR browses through its relay: the stand-in (stubs/src/main/java/relay) runs beside the phone, on
# the port multime.jad names, until this script's process ends.
if [ -z "${1:-}" ] || [ "$1" = ZEPHYR ]; then
  PORT=$(sed -n 's/^ZEPHYR-Relay: .*:\([0-9]*\)$/\1/p' multime.jad)
  java -Duser.home="$PWD/.home" -cp "$CP:$(tr ':' '\n' < target/classpath.txt | grep jsoup- | paste -sd:)" relay.Relay "$PORT" $$ &
fi
CMD=(java -Duser.home="$PWD/.home" -cp "$CP" org.microemu.app.Main --appclassloader system
     --impl org.microemu.cldc.file.FileSystem multime.MultiME --propertiesjad "$JAD")
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 480x640x24" "${CMD[@]}"
fi
exec "${CMD[@]}"
