#!/usr/bin/env bash
# Android steps Maven has no plugin for (run by exec-maven-plugin in generate-sources):
#  1. unpack every AAR (copied to target/aar/ by maven-dependency-plugin) and put its classes on the
#     class path: compile-scope AARs into target/classes, test-only ones into target/test-classes;
#  2. run Debian's aapt (v1) over src/main/res with every AAR's res/ as overlays: R classes for the
#     app and each library package (target/generated-sources/r) and the resource APK Robolectric loads;
#  3. tell Robolectric where the manifest and the resource APK are (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/aar/x
mkdir -p "$X" $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

extract_jar() { # jar dest
  unzip -qo "$1" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' \
    'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
}

if [ ! -f $T/aar/.unpacked ] || [ -n "$(find $T/aar/all -newer $T/aar/.unpacked -name '*.aar')" ] \
   || [ ! -d $T/classes/androidx ]; then
  for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$X/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    dest=$T/test-classes
    [ -f "$T/aar/main/$name.aar" ] && dest=$T/classes
    [ -f "$dir/classes.jar" ] && extract_jar "$dir/classes.jar" "$dest"
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && extract_jar "$lib" "$dest"; done
    # aapt v1 does not know aapt2's <id name="x"/> in values files.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
  done
  touch $T/aar/.unpacked
fi

# Resources: the app's res/ first, then every library's res/ as an overlay.
args=(-S src/main/res)
pkgs=()
for dir in $X/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I $T/android-all-14.jar "${args[@]}" -A src/main/assets \
  --min-sdk-version 24 --target-sdk-version 35 --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.jason.aismartcount
EOF
