#!/usr/bin/env bash
# Puts the classes of every AAR dependency on the class folders and links all resources with
# Debian's aapt: R classes into target/generated-sources/aapt, the linked package into
# target/resources.ap_, and the file that tells Robolectric where they are.
# Usage: scripts/aars.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1; framework=$2
gen=$target/generated-sources/aapt
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$gen"
res=(); pkgs=()
unpack() { # aar, class folder
  local dir=$target/aar/$(basename "$1" .aar)
  mkdir -p "$dir"; unzip -o -q "$1" -x 'jni/*' -d "$dir"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -o -q "$j" -x 'META-INF/MANIFEST.MF' -d "$2"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads <id name="x"/> only as <item type="id" name="x"/>
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$target"/aars/main/*.aar; do unpack "$a" "$target/classes"; done
for a in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$a")" ] || unpack "$a" "$target/test-classes"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# the hand-written src/main/java/com/elneren/cast/R.java is the app's R
rm -f "$gen/com/elneren/cast/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.elneren.cast
PROPS
