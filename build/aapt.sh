#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their
# resources to aapt, which writes R and the resource package target/flowcaster.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target; mkdir -p $out/classes $out/generated-sources/r $out/aar-x
res=() pkgs=()
for aar in $out/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$out/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    values=$dir/res/values/values.xml
    if [ -f "$values" ]; then
      sed -i -E 's#<id name=("[^"]*")/>#<item type="id" name=\1/>#g; s#android:lStar#android_lStar#g' "$values"
      sed -i -E 's#<attr format="float" name="android_lStar"/>|<attr name="android_lStar"/>#<attr name="android_lStar" format="float"/>#g' "$values"
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out/classes -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $out/generated-sources/r -F $out/flowcaster.ap_
