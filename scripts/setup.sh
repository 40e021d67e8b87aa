#!/usr/bin/env bash
# One-time machine setup: Debian's aapt (v1, Android 10), the Android 10 framework-res.apk it
# compiles against, unzip, and sqlite3 (turns the asset SQL into .db files). Idempotent.
set -euo pipefail
need=()
command -v unzip >/dev/null 2>&1 || need+=(unzip)
command -v aapt >/dev/null 2>&1 || need+=(aapt)
command -v sqlite3 >/dev/null 2>&1 || need+=(sqlite3)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
if [ ${#need[@]} -gt 0 ]; then
  SUDO=""; [ "$(id -u)" -eq 0 ] || SUDO="sudo"
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q --no-install-recommends "${need[@]}"
fi
