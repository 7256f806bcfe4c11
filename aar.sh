#!/bin/sh
# Called by the antrun execution in pom.xml with every AAR dependency: unpacks each into its own
# folder and its classes into target/classes, then builds R for the app and each AAR with aapt.
set -e
mkdir -p target/aar target/classes target/r
n=0
res=""
packages=""
for aar in "$@"; do
    n=$((n + 1))
    dir=target/aar/$n
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    [ -s "$dir/R.txt" ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    -J target/r -F target/resources.ap_ --extra-packages "${packages#:}"
javac -nowarn -encoding UTF-8 -d target/classes $(find target/r -name R.java)
