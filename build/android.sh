#!/usr/bin/env bash
# Android packaging for a Robolectric host, run by Maven in generate-sources:
# aapt makes R for the app and every library package plus the resources apk that Robolectric
# reads; the AARs' classes go into target/classes; Robolectric's test_config.properties is written.
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/native"
res=(); pkgs=com.scanlibrary
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" "${assets[@]}" -I "$framework" -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.camcameradoc.scanner
PROPS
# Native libraries: OpenCV's Java library from the openpnp jar as opencv_java3, and the app's JNI Scanner.
arch=$(uname -m); [ "$arch" = aarch64 ] && arch=ARMv8
unzip -qju "$HOME/.m2/repository/org/openpnp/opencv/4.9.0-0/opencv-4.9.0-0.jar" \
    "nu/pattern/opencv/linux/$arch/libopencv_java490.so" -d "$target/native"
ln -sf libopencv_java490.so "$target/native/libopencv_java3.so"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
cpp=$base/src/main/cpp/scanner.cpp; so=$target/native/libScanner.so
[ "$so" -nt "$cpp" ] || g++ -O2 -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -I/usr/include/opencv4 \
    "$cpp" -o "$so" -lopencv_imgproc -lopencv_core
