#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied
# every AAR to target/aar/<groupId>.<artifactId>.aar (test-only ones: target/aar-test/).
#  1. unzips each AAR to target/aar/<groupId>.<artifactId>/ and puts its classes.jar (+ libs/*.jar)
#     into target/classes (test-only AARs: target/test-classes)
#  2. runs aapt over src/main/res + every AAR's res/ -> R.java for the app and every library
#     package (target/generated-sources/r) + compiled resources apk (target/resources.ap_)
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
base=$1 target=$2 aapt=$3 framework=$4

unpack_classes() { # $1 = dir with unpacked AARs, $2 = class output dir
  mkdir -p "$2"
  local aar jar
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
  done
  for jar in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
    [ -f "$jar" ] || continue
    # exit 11 = "nothing matched" (e.g. support-v4's classes.jar holds only META-INF)
    unzip -qo "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]
  done
  return 0
}
unpack_classes "$target/aar" "$target/classes"
[ -d "$target/aar-test" ] && unpack_classes "$target/aar-test" "$target/test-classes"

res_args=(-S "$base/src/main/res")
pkgs=()
for aar in "$target"/aar/*/; do
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  res_args+=(-S "${aar%/}/res")
  pkgs+=("$(grep -o '[[:space:]]package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
"$aapt" package -f -m --auto-add-overlay \
  --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_"

props="$target/test-classes/com/android/tools/test_config.properties"
mkdir -p "$(dirname "$props")"
cat > "$props" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mirivik
EOF
echo "android-res: ${#pkgs[@]} AAR res dirs, R for com.mirivik:$extra"
