#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each AAR that the dependency plugin copied to target/aars,
# puts its classes into target/classes, makes R.java and the resource file with aapt, and writes the
# test_config.properties through which Robolectric finds them.  $1: framework-res.apk for aapt's -I.
set -e
out=target
mkdir -p $out/aar $out/classes/com/android/tools $out/generated-sources/r
res=() pkgs=''
for aar in $out/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"; }
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out/classes -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$1" -J $out/generated-sources/r -F $out/app.ap_ --extra-packages "$pkgs"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n' \
  "$PWD/$out/app.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" com.garlevex.remixamo.djterbaru \
  > $out/classes/com/android/tools/test_config.properties
