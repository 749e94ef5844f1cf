#!/usr/bin/env bash
# Run by Maven (generate-sources) after maven-dependency-plugin has copied every AAR into
# target/aars/main (compile/runtime scope) and target/aars/test (test scope). It
#  1. puts each AAR's classes.jar (+ libs/*.jar) on the class path by unzipping it into
#     target/classes (main) or target/test-classes (test);
#  2. links app + library resources (and the app's assets) with aapt v1 against the Android 10 framework into
#     target/resources.ap_ and writes R.java for every library package (not for the app:
#     com.torsatra.k.R is handwritten);
#  3. writes Robolectric's com/android/tools/test_config.properties.
# Needs Debian's aapt and android-framework-res (Android 10 = API 29).
set -euo pipefail
base=$1 app_id=$2
t=${3:-$base/target}
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

unjar() { # aar-dir dest
  unzip -qo "$1/classes.jar" -d "$2"
  for j in "$1"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2"; done; return 0
}
mkdir -p "$t/classes" "$t/test-classes"
rm -rf "$t/aar"; mkdir -p "$t/aar"
for f in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  [ -e "$f" ] || continue
  d=$t/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  case $f in */main/*) unjar "$d" "$t/classes" ;; *) unjar "$d" "$t/test-classes"; rm -rf "$d" ;; esac
done

# Library resources, staged (copied) so that aapt2-only syntax can be rewritten for aapt v1.
rm -rf "$t/aar-res" "$t/generated-sources/r"; mkdir -p "$t/aar-res" "$t/generated-sources/r"
res=() pkgs=()
for d in "$t"/aar/*/; do
  name=$(basename "$d")
  if [ -s "$d/R.txt" ]; then   # the library has resources, so its code uses its own R class
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$t/aar-res/$name"
    # aapt2-only shorthand that aapt v1 rejects: <id name="x"/> means <item type="id" name="x"/>
    sed -i 's/<id name=/<item type="id" name=/' "$t/aar-res/$name"/values*/*.xml 2>/dev/null || true
    res+=(-S "$t/aar-res/$name")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# androidx.core declares <attr name="android:lStar"/> (API 31) in a styleable; Debian's framework
# is API 29, so aapt cannot write androidx.core.R.styleable.ColorStateListItem_android_lStar.
# A one-attribute supplement to the framework, with lStar's real public id, fills the gap.
mkdir -p "$t/framework-supplement/res/values"
echo '<manifest package="android"/>' > "$t/framework-supplement/AndroidManifest.xml"
cat > "$t/framework-supplement/res/values/attrs.xml" <<XML
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/> <!-- android.R.attr.lStar, API 31 -->
</resources>
XML
aapt package -f -x -M "$t/framework-supplement/AndroidManifest.xml" -S "$t/framework-supplement/res" \
  -F "$t/framework-supplement.apk"

# (aapt warns that the supplement's attr table is longer than the framework's: expected, filtered.)
aapt package -f --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" --rename-manifest-package "$app_id" \
  -I "$fw" -I "$t/framework-supplement.apk" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -m -J "$t/generated-sources/r" --extra-packages "$extra" \
  -F "$t/resources.ap_" 2> >(grep -v '^ResourceType W' >&2)

# The app's own R stays handwritten: drop the generated one (ids are pinned by res/values/public.xml).
rm "$t/generated-sources/r/com/torsatra/k/R.java"

# Robolectric (binary resources mode) needs only the resource APK: it takes the package name
# (the applicationId), the components and the theme from the APK's binary manifest.
mkdir -p "$t/test-classes/com/android/tools"
echo "android_resource_apk=$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
