#!/bin/bash
# Runs the given command while the stand-in web service (stubs/webservice) answers on
# localhost:8765; starts it first unless it already runs, and stops what it started.
set -euo pipefail
cd "$(dirname "$0")/.."
up() { curl -s -o /dev/null http://localhost:8765/; }
if ! up; then
    mkdir -p target
    mvn -q -f stubs/webservice/pom.xml compile exec:java > target/webservice.log 2>&1 &
    server=$!
    trap 'kill $server 2>/dev/null || true' EXIT
    for i in $(seq 300); do
        if up; then break; fi
        if ! kill -0 $server 2>/dev/null; then cat target/webservice.log; exit 1; fi
        sleep 1
    done
    up || { echo "web service did not answer on localhost:8765"; exit 1; }
fi
"$@"
