#!/usr/bin/env bash
# The start: runs the app (MainActivity) under Robolectric, this app's host here, prints the texts
# on screen after each step and writes a screenshot. Steps, separated by '|': enter (the splash's
# button), tap:TEXT, xy:X,Y, type:TEXT, wait:MS, file:PATH (answers the app's file picker), restart
# (its next launch), back (the phone's back key). PREFS="key=value ..." writes the app's prefs
# before it starts. Example:
#   bash start.sh "enter|tap:跳过|type:明天的面试能过吗|wait:500" target/screen.png
set -euo pipefail
cd "$(dirname "$0")"
exec mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="${1:-}" -Dshot="${2:-target/screen.png}" -Dprefs="${PREFS:-}"
