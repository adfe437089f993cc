#!/bin/bash
# Unpacks the AARs Maven copied to target/aar-files, puts their classes into the build and
# copies the fonts, and runs Debian's aapt once: R for the app and for each AAR package, and target/resources.ap_.
set -e
T=${1:-target}
T=$(realpath -m $T)
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
for f in $(realpath $T/aar-files/*.aar); do
    n=$(basename "$f" .aar)
    mkdir -p $T/aar/$n
    (cd $T/aar/$n && jar xf "$f")
    [ -f $T/aar/$n/classes.jar ] && (cd $T/classes && jar xf $(realpath ../aar/$n/classes.jar))
    [ -n "$(ls -A $T/aar/$n/res 2>/dev/null)" ] && res+=(-S $T/aar/$n/res)
    p=$(grep -o 'package="[^"]*"' $T/aar/$n/AndroidManifest.xml | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
done
# The fonts the code opens are copies of the machine's DejaVu Sans under the names it gives.
fonts=/usr/share/fonts/truetype/dejavu
mkdir -p $T/assets/fonts
for n in HelveticaNeue HelveticaNeue-Medium HelveticaNeue-Light; do cp $fonts/DejaVuSans.ttf $T/assets/fonts/$n.otf; done
cp $fonts/DejaVuSans-Bold.ttf $T/assets/fonts/HelveticaNeue-Bold.otf
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    "${res[@]}" -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
