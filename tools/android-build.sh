#!/bin/sh
# Android resource/AIDL/JNI step for the Maven build (no Gradle, no SDK).  Run from the project dir
# by maven-antrun-plugin in generate-sources, after maven-dependency-plugin wrote target/aars.txt
# and target/aars-test.txt.  Arg 1: JDK home (for JNI headers).
# Needs (Debian): apt-get install aapt aidl android-framework-res unzip gcc (see .ci/run)
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
RES_ARGS=""; PKGS=""
mkdir -p $T/classes $T/test-classes $T/aar
for f in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aar/$(basename "$f" .aar)            # e.g. target/aar/core-1.9.0
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    # aapt 1 knows neither the aapt2 shorthand <id name="x"/> nor android:lStar (API 31, core >= 1.7)
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
             -e '/<attr name="android:lStar" *\/>/d' {} +
    touch "$d/.done"
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
  [ -d "$d/res" ] && RES_ARGS="$RES_ARGS -S $d/res"
  if [ -s "$d/R.txt" ]; then                # library has resources -> needs its own R class
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done
for f in $(tr ':' ' ' < $T/aars-test.txt 2>/dev/null); do   # test-scoped AARs: classes only
  unzip -p "$f" classes.jar > $T/aar-test.jar && unzip -q -o $T/aar-test.jar -d $T/test-classes
done
rm -f $T/aar-test.jar
rm -rf $T/generated-sources/r $T/generated-sources/aidl
mkdir -p $T/generated-sources/r $T/generated-sources/aidl
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES_ARGS $ASSETS -I $FW \
  --extra-packages "${PKGS#:}" -J $T/generated-sources/r -F $T/resources.ap_
# core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar: alias it to the app:lStar index
find $T/generated-sources/r -name R.java -exec sed -i \
  's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
if [ -d src/main/aidl ]; then
  aidl --lang=java -p src/main/aidl-framework/framework.aidl -I src/main/aidl \
    -o $T/generated-sources/aidl $(find src/main/aidl -name '*.aidl')
fi
# host build of the native stand-in in stubs/ for Robolectric (-Djava.library.path=target/native)
mkdir -p $T/native
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o $T/native/libMtCppUtilLib.so stubs/c/*.c
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)
EOP
