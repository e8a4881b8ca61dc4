#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes on the main (or test) class path, makes R with Debian's aapt,
# and tells Robolectric where the resource apk and the manifest are.
set -e
t=${2:-$PWD/target}
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for a in $(find $t/aar -name '*.aar'); do
  d=$t/aarx/$(basename "$(dirname "$(dirname "$(dirname "$a")")")")/$(basename "$(dirname "$(dirname "$a")")")
  case $a in $t/aar/test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  mkdir -p $d && (cd $d && jar xf "$a")
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f "$j" ]; then (cd $out && jar xf "$j"); fi
  done
done
rm -rf $t/classes/META-INF $t/test-classes/META-INF
aapt package -f -m --auto-add-overlay -I "$1" -M src/main/AndroidManifest.xml \
  -S src/main/res -S $t/aarx/support/appcompat-v7/res -S $t/aarx/support/support-compat/res \
  -S $t/aarx/support/coordinatorlayout/res -A src/main/assets \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.kungfu.fightingadvancegame\n' \
  "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
