#!/usr/bin/env bash
# Builds R.java for the app, the other packages that import an R, and every AAR package,
# plus the resource APK that Robolectric loads. AAR classes go onto the class path.
set -e
cd "$(dirname "$0")/.."
t=target; res=(-S src/main/res); pk=(app app.cache.resources app.core app.core.res app.core.resources app.core.strings com.evdaro.ms.smf)
mkdir -p $t/classes $t/generated-sources/r $t/test-classes
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || true
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
done
for a in $t/aar-test/*.aar; do [ -e "$a" ] && unzip -p "$a" classes.jar > $t/aar-test/tmp.jar && unzip -qo $t/aar-test/tmp.jar -d $t/test-classes -x "META-INF/*" 2>/dev/null; done
for d in $t/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pk+=("$p")
done
extra=$(IFS=:; echo "${pk[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$extra" -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.melvinor.boost.valrovo
P
