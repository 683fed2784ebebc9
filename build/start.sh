#!/usr/bin/env bash
# Starts the app as the README says: the stub backend, then MainActivity under Robolectric,
# driven by one command a line from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec "$JAVA_HOME/bin/java" -Drobolectric.usePreinstrumentedJars=false -Djava.io.tmpdir=target \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore com.fendaria.vendorchat.StartApp
