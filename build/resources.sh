#!/usr/bin/env bash
# Build step run by Maven (generate-sources): fetches Capacitor's npm packages when absent, puts the
# classes of every unpacked AAR on the class path (target/classes), and runs Debian's aapt over the
# app's and the libraries' resources to make R for each package and the resource package that
# Robolectric loads (target/app.apk, named in com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/classes target/generated-sources/r target/assets target/aar
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for file in target/aars/*.aar; do
  aar=target/aar/$(basename "$file" .aar)
  if [ ! -d "$aar" ]; then
    unzip -qo "$file" -d "$aar"
    # Debian's framework-res is API 29: variants for later APIs name attributes it lacks
    rm -rf "$aar"/res/*-v3[0-9]*
    find "$aar" -path '*/res/values/*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    # aapt 1 knows ids only in the <item type="id"> form
    find "$aar" -path '*/res/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  fi
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes; done
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && res+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
cp -r "$cap/assets/." target/assets/
cp -r src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk
mkdir -p target/classes/com/android/tools
cat > target/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/app.apk
android_merged_assets=$root/target/assets
android_custom_package=com.ixrodor.game
PROPS
