#!/usr/bin/env bash
# Makes R and the resources .ap_ with Debian's aapt from the app's res and each unpacked AAR's res,
# and writes the Robolectric test config that points at them.
# Usage: aapt.sh <basedir> <target dir> <framework-res.apk> <test output dir>
set -euo pipefail
base=$1 target=$2 framework=$3 testout=$4
args=(-S "$base/src/main/res")
packages=()
for d in "$target"/aar/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${assets[@]}" "${args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$testout/com/android/tools"
cat > "$testout/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cyratix.superdem
PROPS
