#!/bin/sh
# Build step (maven-antrun, generate-sources): unpacks the androidx AARs and jars that
# maven-dependency-plugin copied into target/aar/{main,test} into target/classes and
# target/test-classes, then packages src/main/res with the libraries' res using Debian's aapt
# into target/forge.apk (read by Robolectric) and compiles the libraries' R classes.
set -eu
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
unpack() {
  mkdir -p "$2"
  for f in "$1"/*; do
    case "$f" in
      *.jar) unzip -qo "$f" -d "$2" ;;
      *.aar)
        d=$T/aar-x/$(basename "$f" .aar)
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
        [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$2"
        for j in "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$2"; done ;;
    esac
  done
}
unpack $T/aar/main $T/classes
unpack $T/aar/test $T/test-classes

# aapt 1 reads neither aapt2's <id name=".."/> nor android:lStar (framework-res is API 29).
res="" packages=""
for d in $T/aar-x/*; do
  [ -d "$d/res" ] && [ -s "$d/R.txt" ] || continue
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
  res="$res -S $d/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
rm -rf $T/generated-r && mkdir -p $T/generated-r
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK -S src/main/res $res \
  -F $T/forge.apk -m -J $T/generated-r --extra-packages "${packages#:}"
# The app's own R is src/main/java/com/braronex/forge/R.java; public.xml keeps aapt's ids equal.
rm -f $T/generated-r/com/braronex/forge/R.java
javac -nowarn --release 17 -d $T/classes $(find $T/generated-r -name R.java)
