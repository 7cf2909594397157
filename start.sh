#!/usr/bin/env bash
# Starts Equinox 3.9 with this bundle and the stub bundles (conf/config.ini) and its console.
# Arguments are passed to the JVM, e.g. -Dmbs.parser.startup="info jvm; fw list".
# The first launch cleans the framework's cache; when the framework exits with a restart code
# (see the restart manager), it is launched again with the same configuration.
cd "$(dirname "$0")"
J=${EQUINOX_JAR:-$HOME/.m2/repository/org/eclipse/birt/runtime/org.eclipse.osgi/3.9.1.v20130814-1242/org.eclipse.osgi-3.9.1.v20130814-1242.jar}
clean=-clean
while :; do
  java -Dosgi.java.profile="jar:file:$J!/JavaSE-1.8.profile" -Dosgi.console.enable.builtin=true "$@" \
    -jar "$J" -configuration conf -console -consoleLog $clean
  rc=$?
  case $rc in
    2[3-9]) clean= ;;
    *) exit $rc ;;
  esac
done
