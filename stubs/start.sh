#!/bin/sh
# The start: builds the app and its stand-ins, then runs stubs.Phone, which plays the phone and
# the page under Robolectric. Arguments are launch extras (NAME=value); commands come one a line
# on standard input.
cd "$(dirname "$0")/.." || exit 1
mvn -q -B -DskipTests process-test-classes || exit 1
exec java $JAVA_OPTS @stubs/jvm.args -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/classes:target/test-classes:$(cat target/classpath.txt)" stubs.Phone "$@"
