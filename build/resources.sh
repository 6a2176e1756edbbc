#!/usr/bin/env bash
# Android's part of the build, run by Maven before the compile (pom.xml, antrun):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes
# (classes.jar and libs/*.jar) into target/classes, and has Debian's aapt make R for tv.vhx,
# tv.vhx.karaokecloud and each AAR's package, and the resources package that Robolectric loads.
set -euo pipefail
target=$1
base=${2:-$(cd "$target/.." && pwd)}
aars=$target/aars
exploded=$target/aars-exploded
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$exploded" "$target/classes" "$gen"

for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$exploded/$name
  [ "$dir/.unpacked" -nt "$aar" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # META-INF is left out but for the Kotlin module files, which list the AARs' top-level functions
    [ -f "$jar" ] && { unzip -q -o -DD "$jar" -x 'META-INF/*' -d "$target/classes" || [ $? -eq 11 ]; }
    [ -f "$jar" ] && { unzip -q -o -DD "$jar" 'META-INF/*.kotlin_module' -d "$target/classes" || [ $? -eq 11 ]; }
  done
  touch "$dir/.unpacked"
done

# R and the resources package: skipped while no input is newer than the package
apk=$target/resources.ap_
if [ -f "$apk" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$aars" -newer "$apk" -print -quit)" ]; then
  exit 0
fi
args=(-S "$base/src/main/res")
packages=tv.vhx.karaokecloud
for dir in "$exploded"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$pkg" ] && packages=$packages:$pkg
done
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  -I "$framework" -J "$gen" -F "$apk" --extra-packages "$packages"
