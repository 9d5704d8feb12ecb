#!/usr/bin/env bash
# Starts TestClient with the stand-ins from stubs/ on the classpath and debug logging, so that the
# step times of TimeStatistics show. Arguments: url user password command commandArg
set -euo pipefail
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -DincludeScope=runtime
exec java -Dorg.slf4j.simpleLogger.defaultLogLevel=debug -cp "target/classes:$(cat target/classpath.txt)" com.dradedex.jdbc.client.TestClient "$@"
