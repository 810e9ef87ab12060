#!/bin/bash
# Unpacks the AAR dependencies, merges their classes into target/classes and links all resources with aapt.
# Debian's aapt (v1) links against Debian's framework-res.apk; it writes one R for the app and for each package below.
set -e
t=target; rm -rf $t/aar; mkdir -p $t/aar $t/aar-classes $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
pk=(com.lib.browser com.lib.mvvm com.pelvobex.cal.privacy com.player.ui com.valvatec.billing com.valvatec.feature.ad.mediator.adapter com.valvatec.feature.feedback com.valvatec.feature.player.base com.valvatec.feature.update)
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar); mkdir -p $d; (cd $d && unzip -q -o ../../../$a classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -f $d/classes.jar ] && (cd $t/aar-classes && unzip -q -o ../aar/$(basename $d)/classes.jar -x "META-INF/MANIFEST.MF")
  if [ -d $d/res ]; then
    find $d/res -path '*/values*/*.xml' | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g'
    find $d/res -path '*/layout*/*.xml' | xargs -r sed -i 's#"@id/#"@+id/#g'
    pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
cp -r $t/aar-classes/. $t/classes/
rm -rf $t/kapt-classpath; cp -r $t/aar-classes $t/kapt-classpath
for j in $t/jars/*.jar; do (cd $t/kapt-classpath && unzip -q -o ../../$j -x "META-INF/*"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $(for d in $t/aar/*/res; do echo -n "-S $d "; done) \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages $(IFS=:; echo "${pk[*]}")
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.valvatec\n' "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
