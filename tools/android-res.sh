#!/usr/bin/env bash
# Build step (run by Maven in the initialize phase): unpacks the classes of the AAR
# dependencies into target/classes, compiles src/main/res with the AARs' res through Debian's aapt,
# makes R and writes Robolectric's test_config.properties for each flavour.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/aar-res $t/manifest-* $t/res-* $t/generated-sources/r $t/test-config
mkdir -p $t/aar $t/classes $t/aar-res $t/generated-sources/r $t/test-config

res_args=()
for a in $t/aars/*.aar; do
  name=$(basename "$a" .aar)
  d=$t/aar/$name
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$t/aar-res/$name"
    # aapt (v1) with an API 29 framework reads neither <id name=".."/> nor android:lStar (API 31)
    find "$t/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res_args+=(-S "$t/aar-res/$name")
  fi
done

extra=androidx.appcompat:androidx.appcompat.resources:androidx.fragment:androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.emoji2:androidx.startup
for flavour in free pro; do
  app=StressLocator${flavour^}
  mkdir -p $t/manifest-$flavour
  sed -e "s/@PACKAGE@/com.zalvadex.stresslocator$flavour/" -e "s/@APPLICATION@/$app/" \
    src/main/AndroidManifest.xml > $t/manifest-$flavour/AndroidManifest.xml
  # res names the app package (preference intents) as @PACKAGE@ too
  cp -r src/main/res $t/res-$flavour
  grep -rl @PACKAGE@ $t/res-$flavour | xargs -r sed -i "s/@PACKAGE@/com.zalvadex.stresslocator$flavour/g"
  aapt package -f -m --auto-add-overlay -M $t/manifest-$flavour/AndroidManifest.xml -I "$framework" \
    -S $t/res-$flavour "${res_args[@]}" -A src/main/assets \
    -J $t/generated-sources/r --custom-package com.zalvadex.stresslocator --extra-packages $extra \
    -F $t/resources-$flavour.ap_
done

for flavour in free pro; do
  mkdir -p $t/test-config/$flavour/com/android/tools
  cat > $t/test-config/$flavour/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$t/resources-$flavour.ap_
android_merged_manifest=$PWD/$t/manifest-$flavour/AndroidManifest.xml
android_custom_package=com.zalvadex.stresslocator
EOT
done
