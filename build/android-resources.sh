#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aars,
# links the app's, Capacitor's and the AARs' resources with Debian's aapt into target/resources.apk,
# writes R.java for Capacitor and each AAR package, and lists the AARs' jars for javac and surefire.
set -euo pipefail
base="$1"
t="$base/target"
cap="$base/node_modules/@capacitor/android/capacitor/src/main"
rm -rf "$t/aar" "$t/aar-res" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-res" "$t/assets" "$t/generated-sources/r"

# aapt v1 (API 29 framework) does not know these forms: <id name="x"/>, android:lStar (API 31).
fix_res() {
  mkdir -p "$2"
  (cd "$1" && find . -mindepth 1 -maxdepth 1 -type d ! -name '*-v3[0-9]*' -exec cp -r {} "$2/" \;)
  find "$2" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
}

res_args=(-S "$base/src/main/res")
fix_res "$cap/res" "$t/aar-res/capacitor"
res_args+=(-S "$t/aar-res/capacitor")
packages="com.getcapacitor.android"
jars=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && jars+=("$dir/classes.jar")
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    fix_res "$dir/res" "$t/aar-res/$name"
    res_args+=(-S "$t/aar-res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$pkg"
  fi
done

cp -r "$cap/assets/." "$t/assets/"
cp -r "$base/src/main/assets/." "$t/assets/"

aapt package -f -m --auto-add-overlay \
  -J "$t/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" \
  -F "$t/resources.apk"
# The app's own R is src/main/java/com/valrotia/nyaytrack/R.java.
rm -f "$t/generated-sources/r/com/valrotia/nyaytrack/R.java"

(IFS=:; echo "${jars[*]}") > "$t/aar-classpath.txt"
(IFS=,; echo "${jars[*]}") > "$t/aar-classpath-list.txt"
