#!/bin/bash
# Unpacks the AARs that Maven copied: classes into target/classes (test AARs into target/test-classes),
# resources into target/res/<name> for aapt, and the packages that have resources into target/packages.txt.
set -e
cd "$(dirname "$0")/target"
rm -rf res x packages.txt
mkdir -p classes test-classes res x
for kind in aar test-aar; do
    out=classes; [ $kind = test-aar ] && out=test-classes
    for f in $kind/*.aar; do
        n=$(basename "$f" .aar)
        unzip -qo "$f" -d x/$n
        for j in x/$n/classes.jar x/$n/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d $out
        done
        if [ -s x/$n/R.txt ]; then
            [ -d x/$n/res ] && cp -r x/$n/res res/$n
            sed -n 's/.*package="\([^"]*\)".*/\1/p' x/$n/AndroidManifest.xml >> packages.txt
        fi
    done
done
rm -f classes/META-INF/MANIFEST.MF test-classes/META-INF/MANIFEST.MF
# Debian's aapt (v1) takes no <id name=".."/> in values, and its framework-res has no android:lStar.
find res -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
