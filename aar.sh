#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes into target/classes, and makes the resources for Robolectric
# with Debian's aapt: target/resources.ap_ and the libraries' R sources.
set -euo pipefail
T=target
rm -rf $T/aar/x $T/generated-sources/r && mkdir -p $T/aar/x $T/classes $T/generated-sources/r
for a in $T/aar/*.aar; do
  d=$T/aar/x/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
done
# Two snags aapt trips on: lifecycle-runtime's <id name=…/> and core's android:lStar (not in the API 29 framework).
sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' $T/aar/x/lifecycle-runtime-*/res/values/values.xml
sed -i '/<attr name="android:lStar"\/>/d' $T/aar/x/core-1*/res/values/values.xml
res=()
for l in media3-ui media3-exoplayer-1 recyclerview core-1 lifecycle-runtime-2 customview-poolingcontainer; do
  res+=(-S "$(echo $T/aar/x/$l*/res)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -J $T/generated-sources/r \
  --extra-packages androidx.media3.ui:androidx.media3.exoplayer:androidx.recyclerview:androidx.core:androidx.lifecycle:androidx.customview.poolingcontainer \
  -F $T/resources.ap_
# R.java in src/main/java stays the app's R.
rm $T/generated-sources/r/com/draralor/player/R.java
