#!/usr/bin/env bash
# One command from a clean checkout: Debian's aapt + Android 10 framework resources, then Maven
# builds the app and runs every test under Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  apt-get install -y aapt android-framework-res
fi
exec mvn -B test "$@"
