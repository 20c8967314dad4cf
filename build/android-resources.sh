#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) after copy-dependencies has put the AARs into
# target/aars/main and target/aars/test. Each AAR is unpacked; its classes.jar and libs/*.jar go
# into target/classes (test AARs into target/test-classes), where javac and surefire see them.
# Debian's aapt then links Capacitor's and the main AARs' resources (the app has none of its
# own): one R.java per package into target/generated-sources/r, and target/resources.ap_ (with
# Capacitor's assets) that Robolectric reads through test_config.properties.
set -euo pipefail
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
aar_res=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      # This aapt wants <item type="id"> for ids and knows no android:lStar (the R field name
      # ColorStateListItem_android_lStar stays the same).
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
      aar_res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$capacitor/res" "${aar_res[@]}" -A "$capacitor/assets" \
  --extra-packages "$extra:com.getcapacitor.android" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
