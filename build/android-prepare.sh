#!/bin/bash
# Run by Maven (generate-sources) with the build folder as its argument. Unpacks the AARs that the dependencies bring (copied to target/aars),
# puts each one's classes on the class path (target/classes; the test-only androidx ones in
# target/test-classes), then runs Debian's aapt over the app's and the AARs' resources to make R and
# the resource package, and writes the config through which Robolectric finds them.
set -e
T=${1:-$PWD/target}; A=$T/aars; X=$T/aar
rm -rf $X; mkdir -p $X $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
S=(); P=()
for f in $A/*.aar; do
  n=$(basename $f .aar); mkdir -p $X/$n; unzip -q -o $f -d $X/$n
  case $n in androidx.*) dest=$T/test-classes;; *) dest=$T/classes;; esac
  [ -f $X/$n/classes.jar ] && unzip -q -o $X/$n/classes.jar -d $dest
  if [ -d $X/$n/res ] && [ -n "$(ls -A $X/$n/res)" ]; then
    S+=(-S $X/$n/res)
    P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $X/$n/AndroidManifest.xml | head -1))
  fi
done
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.peltevan.tswifi
PROPS
