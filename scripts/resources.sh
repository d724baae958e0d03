#!/usr/bin/env bash
# Links the app's and the AARs' resources with Debian's aapt, unpacks the AARs' classes and
# tells Robolectric where the linked resources and the manifest are (ANDROID-BUILD.md).
set -eu
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
pkgs=pl.mb.lib.myrating
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
# The API 29 framework that Debian's aapt links against lacks the flag systemExempted (API 34):
# aapt gets the manifest without it, Robolectric reads the whole one.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $t/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
  -J $t/generated-sources/r --extra-packages "$pkgs"
# The committed R.java keeps the app's ids; res/values/public.xml pins them to its numbers.
rm -f $t/generated-sources/r/pl/mb/montana/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
