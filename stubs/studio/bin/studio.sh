#!/usr/bin/env bash
# Stand-in for Android Studio's launcher: runs the IDE stand-in (stubs/intellij) with the MitaTra plug-in.
# Usage: studio.sh [project folder ...]
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
plugin=$(ls "$here"/../../../plugin/target/mitatra-*.jar 2>/dev/null | head -1 || true)
standin=$(ls "$here"/../../intellij/target/intellij-standin-*.jar 2>/dev/null | head -1 || true)
if [ -z "$plugin" ] || [ -z "$standin" ]; then
  echo "studio.sh: build first (mvn -DskipTests package): plug-in or stand-in jar missing" >&2
  exit 1
fi
java=java
[ -n "${JAVA_HOME:-}" ] && java="$JAVA_HOME/bin/java"
exec "$java" -cp "$plugin:$standin" com.intellij.standin.Launcher "$@"
