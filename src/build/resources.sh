#!/bin/sh
# Compiles the app's res/ and every AAR's res/ with Debian's aapt into one resource table, and
# writes an R class for each AAR's package (the app keeps its hand-written R.java, whose ids
# res/values/public.xml pins). AARs ship aapt2's compiled-values syntax, so <id> tags become
# <item type="id">, and the attribute android:lStar, newer than Debian's framework-res, is dropped.
# Usage: resources.sh AAR_DIR MANIFEST RES_DIR FRAMEWORK_APK OUT_DIR
set -e
aars=$1 manifest=$2 res=$3 framework=$4 out=$5
rm -rf "$out/libres" "$out/generated-sources/r"
mkdir -p "$out/libres" "$out/generated-sources/r"
packages="" dirs=""
for f in "$aars"/*.aar; do
  name=$(basename "$f" .aar)
  unzip -l "$f" 'res/*' | grep -q 'res/..*/..*' || continue
  unzip -qo "$f" 'res/*' -d "$out/libres/$name"
  find "$out/libres/$name" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' -e 's# android:lStar="[^"]*"##g' {} +
  packages="$packages:$(unzip -p "$f" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)"
  dirs="$dirs -S $out/libres/$name/res"
done
aapt package -f -m --auto-add-overlay -M "$manifest" -S "$res" $dirs -I "$framework" \
  --extra-packages "${packages#:}" -F "$out/resources.ap_" -J "$out/generated-sources/r"
rm "$out/generated-sources/r/com/example/vpn/R.java"
