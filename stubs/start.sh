#!/usr/bin/env bash
# The start: builds the app, then runs it on Robolectric with the console (stubs/android/.../Console.java)
# reading calls from standard input. Maven's own output goes to standard error.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/start.classpath >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.seldedor.smartfit.host.Console
