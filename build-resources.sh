#!/bin/bash
# Run by the Maven build (generate-sources) in target/: unpacks each AAR that copy-dependencies put in
# aar/, puts its classes in classes/, runs Debian's aapt over the manifest and every res folder
# (making the R classes and the resource apk), and points Robolectric at both.
set -e
base=$1
mkdir -p classes test-classes/com/android/tools generated-sources/r
S=''; P=''
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -x 'META-INF/*' -d classes
  [ ! -d "$d/res" ] || S="$S -S $d/res"
  P="$P $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt 1 wants <item type="id" name="x"/> where newer libraries write <id name="x"/>.
find aar -path '*/res/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $S \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages "$(echo $P | tr ' ' '\n' | sort -u | paste -sd:)"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=uni.UNIBA71862\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
