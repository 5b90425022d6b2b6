#!/usr/bin/env bash
# Android's part of the Maven build (generate-sources): takes the AARs that maven-dependency-plugin
# copied to target/aars apart, puts their classes on the class path (androidx.test's on the test
# class path only), and has Debian's aapt make the library R classes, the resource APK and the
# merged assets that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
# Usage: build/android.sh <capacitor's src/main folder from the npm package>
set -euo pipefail
capacitor=$1
out=target
rm -rf "$out/aar" "$out/generated-sources/r" "$out/assets"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/assets"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$out"/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  classes=$out/classes
  [[ $dir == */monitor-* ]] && classes=$out/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

# What aapt (Android 10's) refuses in the libraries' resources: <id name=".."/> in values, the
# android:lStar attribute of API 31, and the splash screen's API 31 items.
sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"/d' \
  -e 's| android:lStar="[^"]*"||g' "$out"/aar/*/res/values*/*.xml "$out"/aar/*/res/color*/*.xml 2>/dev/null || true
rm -rf "$out"/aar/core-splashscreen-*/res/values-v31

cp -r src/main/assets/. "$out/assets/"
cp "$capacitor/assets/native-bridge.js" "$out/assets/"

# Android 10's aapt knows no android:dataExtractionRules (API 31).
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$out/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" -A "$out/assets"
# The app's own R.java (src/main/java) is the one compiled; res/values/public.xml keeps its ids.
rm "$out/generated-sources/r/ru/velnorio/airy/R.java"
