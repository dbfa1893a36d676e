#!/usr/bin/env bash
# Maven's generate-sources step: unpacks each AAR (classes onto the class path, res to aapt), then
# has aapt make R for the app and each library package, and target/resources.ap_ for Robolectric.
# $1: the framework-res.apk that aapt links against.
set -e
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=""; pkgs=""
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for a in $t/aars/$kind/*.aar; do
    d=$t/aars/$kind/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # exit code 11: nothing but META-INF in it
      if [ -f "$j" ]; then unzip -qo "$j" -d $out -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
    done
    if [ $kind = main ]; then
      if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 | tr -d '\r\n')
      pkgs="$pkgs${pkgs:+:}$p"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I "$1" --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.velvetro.cdg\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
