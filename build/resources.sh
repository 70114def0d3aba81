#!/usr/bin/env bash
# Puts the unpacked Android libraries (AARs) into the build and makes the R classes with Debian's aapt.
#  - each AAR's classes.jar goes to target/classes (androidx.test's to target/test-classes);
#  - its res/ is copied, with the two things Debian's aapt can't read rewritten (<id name=".."/> tags and
#    android:lStar), and linked with the app's res/ into target/resources.ap_ and the R classes;
#  - Robolectric finds both through com/android/tools/test_config.properties on the test class path.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"

for file in "$target"/aar-files/*.aar; do
    name=$(basename "$file" .aar)
    [ -d "$target/aars/$name" ] || unzip -q -o "$file" -d "$target/aars/$name"
done

res_args=()
packages=co.lantavio.cardiomez.shared
for aar in "$target"/aars/*/; do
    name=$(basename "$aar")
    dest="$target/classes"
    case "$name" in monitor-*|espresso-*|androidx.test*) dest="$target/test-classes" ;; esac
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        rm -rf "$target/aar-res/$name"
        cp -r "$aar/res" "$target/aar-res/$name"
        find "$target/aar-res/$name" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/android:lStar/d' {} +
        res_args+=(-S "$target/aar-res/$name")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
        packages="$packages:$package"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages "$packages" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=co.lantavio.cardiomez
PROPS
