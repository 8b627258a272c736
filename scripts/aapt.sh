#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aars: its classes go to target/classes (the class path),
# its res/ to aapt. aapt then writes R.java for com.elsanor and every library package, and the
# resource apk that Robolectric loads (target/resources.ap_).
set -euo pipefail
target=$1 framework=$2 jar=$3
top=$(cd "$(dirname "$0")/.." && pwd)
res=(-S "$top/src/main/res") pkgs=()
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && "$jar" xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && "$jar" xf "$dir/classes.jar" && rm -rf META-INF)
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -A "$top/src/main/assets" -I "$framework" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
