#!/bin/sh
# Unpacks each AAR that Maven copied to target/aar (classes onto target/classes, res and manifest
# beside it), then has Debian's aapt make R for the app and each library with resources, and
# target/resources.ap_ for Robolectric.
set -e
cd target/aar
mkdir -p ../classes
res="" pkgs=""
for aar in *.aar; do
  name="${aar%.aar}"
  rm -rf "$name" && mkdir -p "$name"
  unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$name" || [ $? -eq 11 ]
  if [ -f "$name/classes.jar" ]; then unzip -qo "$name/classes.jar" -x 'META-INF/*' -d ../classes || [ $? -eq 11 ]; fi
  if [ -d "$name/res" ]; then
    res="$res -S target/aar/$name/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$name/AndroidManifest.xml" | head -1)
    pkgs="${pkgs:+$pkgs:}$pkg"
  fi
done
cd ../..
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J target/generated-sources/r -F target/resources.ap_
