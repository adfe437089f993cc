#!/bin/bash
# Unpacks the AARs Maven copied to target/aar-files, puts their classes into the build and
# runs Debian's aapt once: R for the app and for each AAR package, and target/resources.ap_.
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
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    "${res[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
