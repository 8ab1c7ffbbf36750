#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied every AAR
# (compile and test scope) into target/aar. Puts AAR classes into target/classes, links all res/ with
# Debian's aapt (v1) against framework-res (API 29) into R classes + target/resources.ap_, and tells
# Robolectric where they are (binary resources mode).
set -e
mkdir -p src/main/assets
T=target; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/r $T/test-classes/com/android/tools
RES="-S src/main/res"; PKGS=""
for f in $T/aar/*.aar; do
  d=${f%.aar}
  if [ ! -d $d ]; then
    unzip -qo $f -d $d
    # aapt2-only syntax that aapt v1 rejects: <id/> tags, format= on android: attrs, % in <dimen>,
    # forward @id refs in layouts; and res folders for API 30+ (framework-res 29 lacks their attrs/colors)
    rm -rf $d/res/*-v3[0-9]*
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g; s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item name="\1" type="dimen" format="fraction">\2<\/item>/g' {} + 2>/dev/null || true
    find $d/res -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} + 2>/dev/null || true
  fi
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d $d/res ] && RES="$RES -S $d/res"
  [ -s $d/R.txt ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -I $FW \
  -A src/main/assets --custom-package com.lorlenor.trackwork -J $T/r --extra-packages "${PKGS#:}" -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.lorlenor.trackwork\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" "$PWD/src/main/assets" > $T/test-classes/com/android/tools/test_config.properties
