#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (and target/aar-test), puts their classes on the
# class path (target/classes, target/test-classes) and links their res/ folders with src/main/res
# into target/resources.ap_ with Debian's aapt, writing the R classes of the app and of each
# library package to target/generated-sources/r. Run by Maven in generate-sources.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # aar folder, classes folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
    done
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

# public.xml holds the code's attribute ids (0x7f03....); aapt 1 gives attr type 0x01, so it links
# a copy with 0x7f01.... and build/attr-type.py moves the attributes to 0x03 afterwards
rm -rf "$target/res" && cp -r src/main/res "$target/res"
sed -i -E 's#(type="attr" name="[^"]*" id="0x7f)03#\101#' "$target/res/values/public.xml"

res_args=()
packages="res:app"
for dir in "$target"/aar/*/; do
  [ -d "$dir/res" ] || continue
  # aapt 1 reads <item type="id"> but not the <id> tag that newer AARs use
  find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res_args+=(-S "$dir/res")
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S "$target/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
python3 build/attr-type.py "$target/resources.ap_" "$target/generated-sources/r"
