#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class path and runs aapt over the
# app's and the AARs' resources (R classes, target/resources.ap_), then writes Robolectric's
# test_config.properties. Run by maven-antrun-plugin in generate-sources.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=()
for scope in compile runtime test; do
  for aar in "$t"/aars/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d="$t/aar/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    dest="$t/classes"; [ $scope = test ] && dest="$t/test-classes"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
    [ $scope = test ] && continue
    [ -d "$d/res" ] && res+=("$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
sargs=()
for r in $(printf '%s\n' "${res[@]}" | sort); do sargs+=(-S "$r"); done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${sargs[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_"
here=$(pwd)
printf 'android_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_resource_apk=%s/target/resources.ap_\n' \
  "$here" "$here" > "$t/test-classes/com/android/tools/test_config.properties"
