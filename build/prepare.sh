#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, merges their classes into one jar, and has
# Debian's aapt make R (for the app and each library package) and the resource APK.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
aars=$target/aars
rm -rf "$aars/x" "$target/aar-merge" && mkdir -p "$aars/x" "$target/aar-merge" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$aars"/*.aar; do
  dir=$aars/x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/aar-merge" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
(cd "$target/aar-merge" && jar cf ../aar-classes.jar .)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.solderia.bandone
PROPS
