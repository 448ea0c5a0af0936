#!/bin/bash
# Called by the pom (generate-sources): puts the AARs' classes into target/classes (test-only ones in
# target/test-classes), assembles the assets (the app's and MathJax's), makes R for the app and each library with Debian's aapt, and
# writes the test_config.properties from which Robolectric reads the manifest and resource apk.
set -e
T=$PWD/target
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/assets/script/MathJax" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=()
PKGS=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt1 reads neither <id name="x"/> nor format= on android: attributes
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' {} +
    RES+=(-S "$d/res")
  fi
  if [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# AARs only the tests use (Robolectric's androidx.test) go to the test class path
for a in "$T"/aars-test/*.aar; do
  if [ ! -f "$T/aars/$(basename "$a")" ]; then
    unzip -p "$a" classes.jar > "$T/test.jar" && unzip -qo "$T/test.jar" -d "$T/test-classes"
  fi
done
[ ! -d src/main/assets ] || cp -r src/main/assets/. "$T/assets/"
cp -r "$T"/mathjax/META-INF/resources/webjars/mathjax/*/es5/. "$T/assets/script/MathJax/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.example.ebook
EOF
