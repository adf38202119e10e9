#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in BUILD/aars,
# puts their classes on the class path, makes R with Debian's aapt from src/main/res and the AARs'
# resources, and tells Robolectric where the resource apk is.
# usage: android-resources.sh BUILD_DIR FRAMEWORK_RES_APK
set -euo pipefail
build=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
classes=$build/classes
test_classes=$build/test-classes
gen=$build/generated-sources/r
mkdir -p "$classes" "$test_classes" "$gen"

res_args=(-S "$root/src/main/res")
packages=()
unpack() { # aar, class folder
    local aar=$1 out=$build/aars/unpacked/$(basename "$1" .aar)
    rm -rf "$out"; mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
    done
    if [ -d "$out/res" ] && [ -s "$out/R.txt" ]; then
        res_args+=(-S "$out/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
    fi
}
for aar in "$build"/aars/main/*.aar; do unpack "$aar" "$classes"; done
for aar in "$build"/aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$test_classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J "$gen" -F "$build/resources.ap_"

mkdir -p "$test_classes/com/android/tools"
cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$build/resources.ap_
android_custom_package=com.calbevex.hookup
EOF
