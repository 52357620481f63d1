#!/usr/bin/env bash
# The Android steps that Maven has no plugin for, run by pom.xml before compiling:
# - puts the classes of the AARs that maven-dependency-plugin copied to target/aar/{main,test}
#   on the class paths (target/classes, target/test-classes);
# - links the app's resources with the AARs' through Debian's aapt into target/resources.ap_,
#   and generates the AAR packages' R classes (com.obbetor.pro.R is hand-written and stays);
# - tells Robolectric where the manifest and the resource apk are (test_config.properties).
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")" && pwd)
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

packages=()
resources=()
for kind in main test; do
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    for aar in "$target/aar/$kind"/*.aar; do
        [ -f "$aar" ] || continue
        dir=$work/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        [ "$kind" = main ] || continue
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
        if [ -d "$dir/res" ]; then
            # Debian's aapt 10 takes ids only as <item type="id"/> and knows no attribute past API 29.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
            resources+=(-S "$dir/res")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resources[@]}" \
    -I "$framework" -F "$target/resources.ap_" \
    -m -J "$target/generated-sources/r" --custom-package "${packages[0]}" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.obbetor.pro
EOF
