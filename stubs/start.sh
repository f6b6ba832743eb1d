#!/bin/bash
# Start command: runs the replacement server (stubs/server) as a program on a free loopback port, then the app
# under Robolectric from its launcher activity against it. The server's log, with the SMS and captcha codes it
# sends, stays in target/stubserver.log.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java -cp "target/test-classes:$(cat target/classpath.txt)" stubserver.StubServer 0 > target/stubserver.log 2>&1 &
server=$!
trap 'kill $server' EXIT
until grep -qs "listening on" target/stubserver.log; do sleep 0.2; done
host=$(grep -o "http://127.0.0.1:[0-9]*" target/stubserver.log | head -1)
mvn -B surefire:test -Dtest=LaunchApp -Ddoctoreach.api.host="$host" | grep -E "^  |^== |Tests run:|ERROR"
echo "server log: target/stubserver.log"
