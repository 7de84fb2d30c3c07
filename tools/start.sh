#!/usr/bin/env bash
# Builds if needed, then starts the app under Robolectric (AppStarter), which reads one command a line
# from standard input and prints the top screen after each (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.createActivityContexts=true -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" \
  com.braranix.android.mobile_keyboard.AppStarter
