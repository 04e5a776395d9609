#!/usr/bin/env bash
# Does the Android Gradle plugin's part for the Maven build: puts the classes of the AARs that Maven
# copied to target/aar beside the app's, links the app's, Capacitor's and the AARs' res and assets
# with Debian's aapt into one resource APK with R classes for the library packages, and tells
# Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-res target/assets target/r
mkdir -p target/aar-res target/classes target/assets target/r target/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # This aapt reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
cp -r src/main/assets/. $cap/assets/. target/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  -m -J target/r --extra-packages "$packages"
# The app's own R is the committed src/main/java/com/fenlarex/app/R.java.
rm target/r/com/fenlarex/app/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$PWD/target/assets
PROPERTIES
