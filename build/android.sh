#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes.jar into
# target/classes, test AARs into target/test-classes) and runs Debian's aapt: R.java for the app
# and each library package with resources, and the resource apk that Robolectric loads, named in
# the test_config.properties it reads. The argument is the build directory (default target).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    out="$T/classes"
    case "$name" in androidx.test.*) out="$T/test-classes" ;; esac
    # Unpacked once per AAR; a newer AAR or a cleaned target unpacks again.
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then
                unzip -q -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null
            fi
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$out" = "$T/classes" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$T/generated-sources/aapt" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -F "$T/sim_cpr.ap_"
config="$T/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<CONFIG
android_resource_apk=$T/sim_cpr.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ixsafen.sim_cpr
CONFIG
