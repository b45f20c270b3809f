#!/bin/bash
# Builds the resource package and the R classes of the library packages with Debian's aapt (v1), and
# tells Robolectric where they are. The app's own R.java is the committed one.
set -e
cd "$(dirname "$0")"
A=../aars/target G=target/generated-sources/r T=target/test-classes/com/android/tools
rm -rf $G; mkdir -p $G $T
# This framework-res predates the foreground service types specialUse and microphone; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="[^"]*"//' ../src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M target/AndroidManifest.xml -S ../src/main/res \
    $(for r in $A/res/*; do echo "-S $r"; done) -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_ -J $G --extra-packages "$(sort -u $A/packages.txt | paste -sd:)"
rm $G/ir/jaldenia/piva/R.java
# androidx.core reads R.styleable.ColorStateListItem_android_lStar, which this framework-res lacks.
sed -i 's/^\(.*\)ColorStateListItem_lStar\(.*\)$/&\n\1ColorStateListItem_android_lStar\2/' $G/androidx/core/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ir.jaldenia.piva\n' \
    "$PWD/../src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > $T/test_config.properties
