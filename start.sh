#!/usr/bin/env bash
# Starts the app as a user would: the backend replacement from stubs/, then the app under
# Robolectric from its launcher activity, with Java's HTTP pointed at the replacement and the
# location stand-in given a city. Usage: bash start.sh [CITY]   (default 临沂市)
set -eu
cd "$(dirname "$0")"
export LC_ALL=C.UTF-8
port=${BACKEND_PORT:-18080}
mvn -B -q -Dstyle.color=never -DskipTests process-test-classes
python3 stubs/backend.py "$port" &
backend=$!
trap 'kill $backend' EXIT
sleep 1
mvn -B -q -Dstyle.color=never surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dlocation.city="${1:-临沂市}"
