#!/bin/bash
# The start command: the gateway stand-in at 127.0.0.2 (its console is this terminal: type help)
# and the app under Robolectric, from its launcher screen, for SECONDS seconds (default 120).
# LOGIN_ID and LOGIN_PW answer the first run's login (ID 12345678 matches the stand-in).
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile process-test-classes
mvn -q -B surefire:test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false \
	-Dhbmoni.seconds="${SECONDS_TO_RUN:-120}" -Dhbmoni.id="${LOGIN_ID:-12345678}" -Dhbmoni.pw="${LOGIN_PW:-pass1234}" &
APP=$!
trap 'kill $APP 2>/dev/null || true' EXIT
java stubs/gateway/Mh0xStandIn.java 127.0.0.2 --ftp-dir target/ftp
