#!/usr/bin/env bash
# Unpacks the AARs copied into target/aars: their classes go into the output folders, their resources
# are linked with the app's by aapt2 into target/resources.apk, which Robolectric reads. The app's ids
# are pinned to the values in the hand-written R.java; the libraries' R classes are generated.
set -euo pipefail
base=$1 framework=$2
cd "$base/target"
rm -rf res-flat r-src
mkdir -p res-flat classes test-classes r-src
packages=
for aar in aars/*.aar; do
    name=$(basename "$aar" .aar)
    out=classes
    case $name in core-1.7.0|monitor-*|espresso-*) out=test-classes ;; esac
    unzip -qo "$aar" classes.jar -d "aars/$name"
    # androidbrowserhelper's own DelegationService stays off the class path: stubs/ has the newer one.
    unzip -qo "aars/$name/classes.jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'com/google/androidbrowserhelper/trusted/DelegationService*'
    if unzip -qo "$aar" 'res/*' -d "aars/$name" 2>/dev/null; then
        # Debian's framework-res.apk (API 29) has no android:lStar (API 31), which androidx.core names;
        # its index is aliased to the library's own lStar after linking.
        sed -i '/name="android:lStar"/d' "aars/$name/res/values/values.xml" 2>/dev/null || true
        aapt2 compile --dir "aars/$name/res" -o "res-flat/$name.zip"
        packages=$packages:$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    fi
done
aapt2 compile --dir "$base/src/main/res" -o app-res.zip
awk '/static final class/ {t=$5} /public static int/ {printf "com.lantedor.app:%s/%s = 0x%x\n", t, $4, $6}' \
    "$base/src/main/java/com/lantedor/app/R.java" > stable-ids.txt
aapt2 link -o resources.apk -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
    --auto-add-overlay --stable-ids stable-ids.txt --non-final-ids --java r-src \
    --custom-package androidx.appcompat --extra-packages "${packages#:}" res-flat/*.zip -R app-res.zip
sed -i 's/^\( *public static int ColorStateListItem_\)lStar=\([0-9]*\);/&\n\1android_lStar=\2;/' r-src/androidx/core/R.java
