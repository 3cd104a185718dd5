#!/usr/bin/env bash
# generate-sources step, run by exec-maven-plugin after dependency:build-classpath wrote target/aars.txt:
#  - installs the Debian packages the build needs (aapt, the API 29 framework-res, unzip, and the libraries
#    that the ffmpeg executable of org.bytedeco:ffmpeg links)
#  - unzips every AAR's classes into target/classes
#  - aapt: R.java for the app and each library package with resources, and resources.ap_ for Robolectric
#  - writes Robolectric's test_config.properties
set -euo pipefail
cd "$(dirname "$0")"
sys="aapt android-framework-res unzip libpulse0 libxcb1 libxcb-shm0 libasound2"
dpkg -s $sys >/dev/null 2>&1 || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $sys >/dev/null; }
T=$PWD/target X=$PWD/target/aars R=$PWD/target/generated-sources/r
rm -rf "$X" "$R"; mkdir -p "$X" "$R" "$T/classes" "$T/test-classes/com/android/tools"
IFS=: read -ra aars < "$T/aars.txt" || true
res=() pkgs=()
for aar in "${aars[@]}"; do
  d="$X/$(basename "$aar" .aar)/"
  unzip -qo "$aar" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d"res ]; then res+=(-S "$d"res); fi
  if [ -s "$d"R.txt ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$R" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.cyvazo.zeusdownloader
PROPS
