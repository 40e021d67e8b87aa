#!/usr/bin/env bash
# generate-sources step, run by exec-maven-plugin:  bash scripts/android-prep.sh BASEDIR BUILDDIR
#  1. explode the AARs that maven-dependency-plugin copied to target/aar/{main,test}:
#       main AARs: res/, AndroidManifest.xml, R.txt -> target/aar/main/<name>/ ;
#                  classes.jar (+ libs/*.jar)     -> target/classes      (compile + test class path)
#       test-only AARs (androidx.test:monitor ...): classes.jar -> target/test-classes
#  2. assets: src/main/assets plus a .db made by sqlite3 from each src/main/sql/<name>.sql
#     -> target/assets
#  3. aapt: app res + every AAR's res -> R.java for the app package and each AAR's package
#     (target/generated-sources/r) and target/resources.ap_ (binary res + manifest + assets),
#     which Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
BASE=${1:?usage: android-prep.sh BASEDIR BUILDDIR}
OUT=${2:?usage: android-prep.sh BASEDIR BUILDDIR}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if ! command -v aapt >/dev/null 2>&1 || ! command -v unzip >/dev/null 2>&1 \
   || ! command -v sqlite3 >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-prep: aapt, unzip, sqlite3 or framework-res.apk missing; running setup.sh" >&2
  bash "$BASE/scripts/setup.sh" >&2
fi

# unzip exits 11 when a name pattern matched nothing (an AAR without libs/ or res/): not an error.
unz() {
  local err rc=0
  err=$(unzip -qq -o "$@" 2>&1) || rc=$?
  if [ $rc -ne 0 ] && [ $rc -ne 11 ]; then echo "$err" >&2; return $rc; fi
}
# aapt warns once per lookup that the framework-ext attr lies past API 29's attr table: drop those.
aapt_() {
  local rc=0
  aapt "$@" 2>"$OUT/aapt.log" || rc=$?
  grep -v -e 'beyond type entryCount' -e 'entry count inconsistent' "$OUT/aapt.log" >&2 || true
  return $rc
}

CLASSES="$OUT/classes"; TEST_CLASSES="$OUT/test-classes"
# The set of AARs changed since the last build? Then start the class dirs afresh.
set_now=$(cd "$OUT/aar" && ls main/*.aar test/*.aar 2>/dev/null || true)
if [ -f "$OUT/aar/set.txt" ] && [ "$set_now" != "$(cat "$OUT/aar/set.txt")" ]; then
  echo "android-prep: AAR set changed; re-exploding into fresh class directories"
  rm -rf "$CLASSES" "$TEST_CLASSES" "$OUT"/aar/main/*/ "$OUT"/aar/test/*/ "$OUT/resources.ap_"
fi
mkdir -p "$CLASSES" "$TEST_CLASSES"

# ---- 1. AARs ----------------------------------------------------------------------------------
for aar in "$OUT"/aar/main/*.aar; do
  d="${aar%.aar}"
  [ -d "$d" ] && [ "$d" -nt "$aar" ] && continue          # already exploded
  rm -rf "$d"; mkdir -p "$d"
  unz "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d"
  # AGP/aapt2 wrote these values files; make them palatable to aapt v1
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr [^>]*name="android:/s# format="[^"]*"##' {} +
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unz "$j" -x 'META-INF/MANIFEST.MF' -d "$CLASSES"
  done
  touch "$d"
done
for aar in "$OUT"/aar/test/*.aar; do
  [ -f "$OUT/aar/main/$(basename "$aar")" ] && continue   # already on the main class path
  d="${aar%.aar}"
  [ -d "$d" ] && [ "$d" -nt "$aar" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unz "$aar" 'classes.jar' 'libs/*.jar' -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unz "$j" -x 'META-INF/MANIFEST.MF' -d "$TEST_CLASSES"
  done
  touch "$d"
done
echo "$set_now" > "$OUT/aar/set.txt"

# ---- 2. assets --------------------------------------------------------------------------------
ASSETS="$OUT/assets"
if [ ! -d "$ASSETS" ] || [ -n "$(find "$BASE/src/main/assets" "$BASE/src/main/sql" -newer "$ASSETS" 2>/dev/null | head -n1)" ]; then
  rm -rf "$ASSETS"; mkdir -p "$ASSETS"
  [ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"
  for sql in "$BASE"/src/main/sql/*.sql; do
    [ -f "$sql" ] || continue
    (cd "$(dirname "$sql")" && sqlite3 "$ASSETS/$(basename "${sql%.sql}").db" < "$sql")
  done
  touch "$ASSETS"
fi

# ---- 3. aapt ----------------------------------------------------------------------------------
GEN="$OUT/generated-sources/r"
APK="$OUT/resources.ap_"
if [ -f "$APK" ] && [ -d "$GEN" ] && [ -z "$( { find "$BASE/src/main/res" "$ASSETS" \
     "$BASE/src/main/AndroidManifest.xml" "$BASE/tools/framework-ext" "$BASE/scripts" -newer "$APK";
     find "$OUT/aar/main" -mindepth 1 -maxdepth 1 -type d -newer "$APK"; } 2>/dev/null | head -n1)" ]; then
  echo "android-prep: resources up to date"
  exit 0
fi
rm -rf "$GEN" "$APK"; mkdir -p "$GEN"

# Debian's framework-res.apk is API 29; add the newer framework attrs the AARs name (android:lStar).
aapt package -f -x -M "$BASE/tools/framework-ext/AndroidManifest.xml" \
  -S "$BASE/tools/framework-ext/res" -F "$OUT/framework-ext.apk"

res=(-S "$BASE/src/main/res")            # first -S wins; the following ones are overlays
pkgs=()
for aar in "$OUT"/aar/main/*.aar; do
  d="${aar%.aar}"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -f "$d/R.txt" ] && [ ! -s "$d/R.txt" ] && continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")

args=(package -f -m --auto-add-overlay
  -M "$BASE/src/main/AndroidManifest.xml"
  -I "$FRAMEWORK_RES" -I "$OUT/framework-ext.apk"
  "${res[@]}" -A "$ASSETS"
  --extra-packages "$extra"
  -J "$GEN" -F "$APK")
printf '%q ' aapt "${args[@]}" > "$OUT/aapt-command.txt"; echo >> "$OUT/aapt-command.txt"
echo "android-prep: aapt: $(( ${#res[@]} / 2 )) res dirs, R for the app + ${#pkgs[@]} AAR packages"
aapt_ "${args[@]}"
