#!/usr/bin/env bash
# Makes the R classes and the binary resources with Debian's aapt, from src/main/res and the res of each
# AAR that libs unpacked, and tells Robolectric where they are (test_config.properties).
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
out="$root/app/target"
res=() packages=com.model.cjx
for dir in "$root"/libs/target/aars/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$packages"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.quaridex.jfinalshop\n' \
  "$root/src/main/AndroidManifest.xml" "$out/resources.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
