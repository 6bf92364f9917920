#!/bin/bash
# What Android's Gradle plugin would do, for Maven and Robolectric: unpacks the AARs,
# makes the resource apk and the libraries' R classes with Debian's aapt, merges the assets
# and writes Robolectric's test_config.properties. Run by Maven before compiling.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf aar gen assets lstar manifest && mkdir -p aar gen manifest classes test-classes/com/android/tools lstar/res/values
for f in lib/*.jar; do unzip -qo "$f" -d classes; done
res=() pkgs=()
for f in lib/*.aar test-lib/*.aar; do
  d=aar/$(basename "$f" .aar) && unzip -qo "$f" -d "$d"
  case $f in test-lib/*) out=test-classes ;; *) out=classes ;; esac
  unzip -qo "$d/classes.jar" -d $out
  [ -d "$d/res" ] || continue
  # aapt v1 refuses <id name="x"/> where an <item> is expected
  grep -rlZ '<id name' "$d/res" | xargs -0r sed -i 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g'
  res+=(-S "$d/res") && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
# android:lStar (API 31) is unknown to Debian's framework-res (Android 10): a second framework declares it
# (aapt's warnings on its entry count are harmless)
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > lstar/res/values/attrs.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar/lstar.apk 2>/dev/null
mkdir assets && cp -r ../src/main/assets/. $cap/assets/. assets
# foregroundServiceType values after Android 10 are unknown to aapt: it gets the manifest without them
sed 's/android:foregroundServiceType="[^"]*"//' ../src/main/AndroidManifest.xml > manifest/AndroidManifest.xml
aapt package -f -m -J gen -F app.apk -A assets --non-constant-id --auto-add-overlay \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M manifest/AndroidManifest.xml -S ../src/main/res -S $cap/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I lstar/lstar.apk 2>aapt.log || { cat aapt.log; exit 1; }
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  "$PWD/app.apk" "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/assets" > test-classes/com/android/tools/test_config.properties
