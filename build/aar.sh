#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar/{main,test} to use: their classes.jar (and libs/*.jar)
# are unpacked into target/classes (test-only AARs into target/test-classes), and Debian's aapt makes
# the R classes (target/generated-sources/r) and target/resources.ap_ from src/main/res, example/res,
# src/main/assets and the AARs' res.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
x=$target/aar/x
framework=/usr/share/android-framework-res/framework-res.apk
[[ -f $framework ]] || { echo "aar.sh: $framework is missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }

unpack() { # aar, directory that receives its classes
  local aar=$1 classes=$2 dir
  dir=$x/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir" "$classes"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && { unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || (($? == 11)); }
  done
  # aapt knows only <item type="id" name="x"/>
  [[ -d $dir/res ]] && { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
  return 0
}

stamp=$(ls -l "$target"/aar/main "$target"/aar/test | md5sum | cut -d' ' -f1)
if [[ $(cat "$x/.stamp" 2>/dev/null) != "$stamp" || ! -d $target/classes/androidx ]]; then
  rm -rf "$x"; mkdir -p "$x"
  for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
  for aar in "$target"/aar/test/*.aar; do
    [[ -f $target/aar/main/$(basename "$aar") ]] || unpack "$aar" "$target/test-classes"
  done
  echo "$stamp" > "$x/.stamp"
fi

res=(-S "$base/src/main/res" -S "$base/example/res")
packages=()
for aar in "$target"/aar/main/*.aar; do
  dir=$x/$(basename "$aar" .aar)
  [[ -d $dir/res ]] && res+=(-S "$dir/res")
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$extra"
