#!/bin/bash
# Unpacks the AARs (target/aars) and links the app's resources with those of the support-library AARs (unpacked under target/aar)
# through Debian's aapt: writes the R classes and the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/generated-sources/r $out/classes
for a in $out/aars/*.aar; do
  d=$out/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $out/classes
    done
  fi
done
res=(-S src/main/res)
pkgs=()
for d in $out/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} \
  -J $out/generated-sources/r -F $out/resources.ap_
