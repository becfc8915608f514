#!/usr/bin/env bash
# Unpacks the support library AARs (classes onto the class paths, res for aapt) and runs aapt,
# which makes R (the app's and each library's) and the resources apk that Robolectric reads.
set -euo pipefail
out=target
mkdir -p $out/classes $out/test-classes $out/generated-sources/r
args=() pkgs=()
for aar in $out/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    dest=$out/classes
    case $name in androidx.test*) dest=$out/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# Nothing to do when no resource changed since the last run (several builds may share target/).
if [ -f $out/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml src/main/assets -newer $out/resources.ap_ 2>/dev/null | head -1)" ]; then
  exit 0
fi
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p $out/r.tmp.$$
aapt package -f -m --auto-add-overlay -0 '' \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $out/r.tmp.$$ -F $out/resources.ap_.$$ --extra-packages "$extra"
(cd $out/r.tmp.$$ && find . -name R.java) | while read -r f; do
  mkdir -p "$(dirname "$out/generated-sources/r/$f")" && mv "$out/r.tmp.$$/$f" "$out/generated-sources/r/$f"
done
rm -rf $out/r.tmp.$$ && mv $out/resources.ap_.$$ $out/resources.ap_
