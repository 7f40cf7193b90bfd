#!/bin/sh
# The start command: runs the app under Robolectric as a device would (stubs/host/.../AppConsole),
# with the stand-in printers named as arguments plugged in, and reads commands from standard input.
# Build first with `mvn -B test-compile` (or the README's test command).
# Example: printf 'click idMenuPrintTest\nclick idPrintTicket\nwait 2000\nprinted aps ticket.png\nquit\n' | stubs/start.sh aps
set -e
cd "$(dirname "$0")/.."
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/console-classpath.txt > /dev/null
exec java -cp "target/test-classes:target/classes:$(cat target/console-classpath.txt)" \
    -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native --add-opens=java.base/java.io=ALL-UNNAMED \
    com.mt.retail.standin.AppConsole "$@"
