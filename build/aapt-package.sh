#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that maven-dependency-plugin copied into target/aar,
# puts their classes on the class path (target/classes), compiles their res/ with the app's res/ into
# target/resources.ap_ through Debian's aapt, writes their R classes, and tells Robolectric where the
# manifest and the resources are.
set -eu
out=$PWD/target gen=$PWD/target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res=() packages=()
for file in "$out"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir "$aar" && (cd "$aar" && jar xf "$file")
  if [ -f "$aar/classes.jar" ]; then (cd "$out/classes" && jar xf "$aar/classes.jar"); fi
  [ -d "$aar/res" ] || continue
  # Debian's aapt v1 rejects <id name="x"/>
  if [ -f "$aar/res/values/values.xml" ]; then
    sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$aar/res/values/values.xml"
  fi
  res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_" -J "$gen"
# The app's own R is src/main/java/com/privino/app/R.java, whose ids res/values/public.xml pins
rm "$gen/com/privino/app/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.privino.app
PROPERTIES
