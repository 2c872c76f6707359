#!/usr/bin/env bash
# Packs the app's resources with Debian's aapt, as the Android build would: unpacks each AAR
# (classes into target/classes, test AARs into target/test-classes), writes the libraries' R
# classes, the resource table target/app.ap_ (with the merged assets) and the config Robolectric
# reads. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/assets $T/generated-sources/r $T/fw
mkdir -p $T/aar-x $T/assets $T/generated-sources/r $T/fw $T/classes $T/test-classes/com/android/tools

res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
cp -r src/main/assets/. $CAP/assets/. $T/assets/

for a in $T/aar/*.aar; do
  x=$T/aar-x/$(basename "$a" .aar); mkdir -p "$x"; unzip -qo "$a" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d $T/classes -x 'META-INF/*' >/dev/null 2>&1
  for j in "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' >/dev/null 2>&1; done
  [ -d "$x/assets" ] && cp -r "$x/assets/." $T/assets/
  if [ -d "$x/res" ]; then
    # aapt v1 takes ids only as <item type="id"/>
    { grep -rl '<id name=' "$x/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">\s*</id>#<item type="id" name="\1"/>#g'
    res+=(-S "$x/res")
  fi
  # a library whose code reads its R gets one, but for a committed R (androidx.viewpager)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  if [ -s "$x/R.txt" ] && [ -n "$p" ] && [ ! -f "src/main/java/${p//.//}/R.java" ]; then pkgs="$pkgs:$p"; fi
done
for a in $T/aar-test/*.aar; do
  [ -f "$a" ] || continue
  x=$T/aar-x/test-$(basename "$a" .aar); mkdir -p "$x"; unzip -qo "$a" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d $T/test-classes -x 'META-INF/*' >/dev/null 2>&1
done

# the framework's resource table: android-all 14's, which aapt can read and which has lStar
(cd $T/fw && unzip -qo ../framework.jar resources.arsc AndroidManifest.xml && zip -q0 ../framework.apk resources.arsc AndroidManifest.xml)

aapt package -f -m --auto-add-overlay --no-version-vectors -I $T/framework.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  --extra-packages "$pkgs" --custom-package com.belmefen.phone.unused \
  -J $T/generated-sources/r -F $T/app.ap_
rm -rf $T/generated-sources/r/com/belmefen/phone/unused

cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.belmefen.phone
CFG
