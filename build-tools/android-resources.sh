#!/usr/bin/env bash
# Called by exec-maven-plugin in 'initialize' (after copy-dependencies put every AAR in target/aar-files).
#  1. unzip each AAR to target/aar/<g>.<a>-<v>/ and its classes.jar (+ libs/*.jar) into target/classes
#  2. copy library res/ dirs, filtering what API-29 aapt1 can't compile
#  3. aapt1 package: resources.ap_ + R.java for the app and every library package that has resources
#  4. write com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; T=$2
AAPT=${AAPT:-aapt}; FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/aar" "$T/classes" "$T/res-lib" "$T/generated-sources/r" "$T/android" "$T/test-classes/com/android/tools"
pkgs=(); resargs=()
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
    done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    r="$T/res-lib/$n"
    if [ ! -d "$r" ]; then
      cp -r "$d/res" "$r"
      # aapt1 + API-29 framework: android:lStar (API 31) is unknown -> rename to a plain attr 'android_lStar'
      # so the generated styleable field (..._android_lStar) keeps its name; the attr is declared in build-tools/compat-res.
      { grep -rl 'android:lStar' "$r" || true; } | xargs -r sed -i 's/android:lStar/android_lStar/g'
      # aapt2-only shorthand <id name="x"/> -> <item name="x" type="id"/>
      { grep -rlE '<id name=' "$r" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item name="\1" type="id"/>#g'
    fi
    resargs+=(-S "$r")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ]; then pkgs+=("$p"); fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" -S "$BASE/build-tools/compat-res" "${resargs[@]}" \
  -A "$BASE/src/main/assets" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/android/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_merged_resources=$BASE/src/main/res
android_resource_apk=$T/android/resources.ap_
android_custom_package=com.torririx.quran
PROPS
