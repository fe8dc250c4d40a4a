#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the aar libraries that the build copied to target/aars,
# puts their classes in target/classes, compiles the app's and the libraries' resources with Debian's
# aapt into target/resources.ap_ and R (target/generated-sources/r), then gives anim the type id 0x01
# that the code's ids use (aapt v1 keeps 0x01 for attr).
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r
res=() packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || true
    done
    # aapt v1 reads neither <id> tags nor a format on an android: attribute in a styleable.
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    # nor an @id that a layout names before it is declared.
    [ -d "$dir/res" ] && find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# anim is pinned at 0x02 for aapt, and swapped with attr (0x01) after it.
rm -rf $t/generated-sources/r/* $t/res && cp -r src/main/res $t/res
sed -i 's/\(type="anim" name="[^"]*" id="0x7f\)01/\102/' $t/res/values/public.xml
aapt package -f -m -M src/main/AndroidManifest.xml -S $t/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_
java build/SwapTypeIds.java $t/resources.ap_ $t/generated-sources/r
