#!/usr/bin/env bash
# Run by Maven's initialize phase (pom.xml): unpacks the AARs that dependency:copy put in target/,
# fetches react-native-webview's Android sources and packs the app's resources with aapt.
set -euo pipefail
cd target

# Each AAR's jars go into target/classes (test-only ones into target/test-classes); entries already
# there are kept.
unpack() {
  local out=$1; shift
  mkdir -p "$out"
  for aar in "$@"; do
    local dir=aar/$(basename "$aar" .aar)
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qn "$jar" -d "$out"; fi
    done
  done
}
unpack classes aars/*.aar
unpack test-classes test-aars/*.aar

# react-native-webview's Android sources (main and oldarch) and the BuildConfig Gradle would write.
if [ ! -d webview/package ]; then
  mkdir -p webview
  (cd webview && npm pack --silent "react-native-webview@$WEBVIEW_VERSION" >/dev/null && tar xzf ./*.tgz)
fi
mkdir -p generated-sources/webview/com/reactnativecommunity/webview
cat > generated-sources/webview/com/reactnativecommunity/webview/BuildConfig.java <<'JAVA'
package com.reactnativecommunity.webview;

public final class BuildConfig {
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
JAVA

# The app's resources with those of the libraries whose code reads their R classes; the ids of the
# first commit's R classes are pinned by res/values/public.xml. This aapt predates android:lStar,
# which one of androidx.core's styleables names.
rm -rf res-core && cp -r aar/core-*/res res-core && sed -i '/android:lStar/d' res-core/values/values.xml
AAPT=(aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res
  -S aar/react-android-*/res -S aar/appcompat-1.*/res -S res-core -I "$FRAMEWORK_RES")
"${AAPT[@]}" -F resources.ap_
# The libraries' R classes, which their AARs leave to the app's build (this aapt writes R.java flat).
for pkg in androidx.core com.facebook.react; do
  mkdir -p r-gen generated-sources/r/${pkg//.//}
  "${AAPT[@]}" --custom-package "$pkg" -J r-gen
  mv r-gen/R.java generated-sources/r/${pkg//.//}/R.java
done
mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/resources.ap_
android_custom_package=com.renvedor
PROPS
