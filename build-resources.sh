#!/usr/bin/env bash
# Build step (generate-sources): unpacks each AAR, puts its classes on the class path, compiles the
# app's resources with the AARs' into the resource APK that Robolectric loads, and generates the
# libraries' R classes. The app's own R.java is kept as written; res/values/public.xml pins its ids.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

unpack() {  # unpack AAR_FOLDER CLASS_OUTPUT
    for aar in "$1"/*.aar; do
        dir="$target/aar/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        unzip -qo "$dir/classes.jar" -d "$2"
    done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

# Debian's framework-res is API 29: drop what needs newer attributes, and the <id/> shorthand
# that aapt v1 rejects.
rm -rf "$target"/aar/*/res/*-v31
sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' "$target"/aar/*/res/values/values.xml

resources=(-S "$base/src/main/res")
for res in "$target"/aar/*/res; do
    if [ -n "$(ls -A "$res")" ]; then resources+=(-S "$res"); fi
done
packages=$(for dir in "$target"/aar/*/; do
    if [ -s "$dir/R.txt" ]; then sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"; fi
done | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
rm "$target/generated-sources/r/org/telbenor/wearreminder2/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=org.telbenor.wearreminder2
PROPERTIES
