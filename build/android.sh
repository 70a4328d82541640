#!/usr/bin/env bash
# Unpacks the support-library AARs (classes onto the class path, res for aapt), makes R with Debian's aapt
# and writes the file that tells Robolectric where the manifest and the binary resources are.
set -eu
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
resdirs=()
pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d="$t/aar-x/$name"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
      case "$name" in
        *androidx.test*) unzip -q -o "$d/classes.jar" -d "$t/test-classes" ;;
        *) unzip -q -o "$d/classes.jar" -d "$t/classes" ;;
      esac
    fi
  fi
  rm -rf "$t/classes/META-INF"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resdirs+=(-S "$d/res"); fi
  # each library whose code reads its own R gets an R class
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"); fi
done
aapt package -f -m --auto-add-overlay -M "$base/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.AlteZo
P
