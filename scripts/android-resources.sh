#!/usr/bin/env bash
# Unpacks the AndroidX and Cordova AARs that Maven copied into target/aars, and runs Debian's aapt
# over their res, Capacitor's res and assets and the app's manifest. It writes the R classes of
# Capacitor and each AAR, the resource package Robolectric loads, and Robolectric's test_config.
# Usage: android-resources.sh <capacitor src/main dir>; run from the project directory by Maven.
set -euo pipefail
capacitor=$1
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aars/res" "$target/aars/unpacked" "$target/generated-sources/aapt"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

res_args=(-S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    classes=$target/classes
    if [[ $aar == */test/* ]]; then
        [[ -e $target/aars/main/$name.aar ]] && continue
        classes=$target/test-classes
    fi
    dir=$target/aars/unpacked/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -e $jar ]] && unzip -q -o "$jar" -d "$classes"
    done
    if [[ -d $dir/res ]]; then
        # aapt 10 rejects <id name="x"/> and the API 31 attribute android:lStar in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
            's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [[ -n $package ]] && packages+=":$package"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    "${res_args[@]}" -A "$capacitor/assets" --extra-packages "$packages" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# The checked-in com/elterio/one/R.java is the app's R; aapt's copy is not compiled.
rm -f "$target/generated-sources/aapt/com/elterio/one/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.elterio.one
PROPERTIES
