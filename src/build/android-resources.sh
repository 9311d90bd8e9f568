#!/usr/bin/env bash
# Turns the AARs copied by maven-dependency-plugin into things a plain Maven build can use:
#   target/aar/main/*.aar -> classes.jar (+ libs/*.jar) unzipped into target/classes
#   target/aar/test/*.aar -> classes.jar unzipped into target/test-classes
#   app res + AAR res    -> aapt (v1) -> target/generated-sources/r/**/R.java + target/android/resources.ap_
# R goes to com.taltatia.mortar, where the code reads it; the manifest's package is the application id.
# Usage: android-resources.sh <basedir> <builddir>
set -euo pipefail
BASE=$1
BUILD=$2
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
X=$BUILD/aar/exploded
GEN=$BUILD/generated-sources/r
OUT=$BUILD/android
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$OUT" "$BUILD/classes" "$BUILD/test-classes"

sargs=()
pkgs=()
explode() { # <aar> <classes-dir>
  local aar=$1 dest=$2 d
  d=$X/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    unzip -qq -o "$j" -d "$dest" -x 'META-INF/*' 2> >(grep -v 'excluded filename not matched' >&2)
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know the <id name=".."/> shorthand that newer AARs use
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    sargs+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
shopt -s nullglob
for aar in "$BUILD"/aar/main/*.aar; do explode "$aar" "$BUILD/classes"; done
for aar in "$BUILD"/aar/test/*.aar; do explode "$aar" "$BUILD/test-classes"; done

extra=$(IFS=:; echo "${pkgs[*]}")
assets=; [ -d "$BASE/src/main/assets" ] && assets=$BASE/src/main/assets
aapt package -f -m --auto-add-overlay --custom-package com.taltatia.mortar \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${sargs[@]}" \
  -I "$FRAMEWORK_RES" \
  ${assets:+-A "$assets"} \
  ${extra:+--extra-packages "$extra"} \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
# copy-dependencies never removes old files: drop the copies so a version bump without 'clean' can't leave two of a library
rm -rf "$BUILD/aar/main" "$BUILD/aar/test"
