#!/usr/bin/env bash
# Build step (called by the pom at generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar and target/aar-test, puts their classes where the class paths see them, and
# makes R and the resource APK that Robolectric reads with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"

unpack() { # $1: folder of .aar files, $2: classes folder
  for aar in "$1"/*.aar; do
    d="$1/x/$(basename "$aar" .aar)"
    rm -rf "$d" && mkdir -p "$d" "$2"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack aar classes
unpack aar-test test-classes

# Library resources, with the three edits that aapt v1 against API 29 needs.
rm -rf res && mkdir res
res=() packages=()
for d in aar/x/*; do
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "res/$name"
    find "res/$name" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    case "$name" in core-splashscreen-*) rm -rf "res/$name"/values*-v31 ;; esac
    res+=(-S "res/$name")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

mkdir -p generated-sources/r assets
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 34 \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J generated-sources/r -F resources.ap_
