#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR dependency to target/aar/<scope>/. It
#  1. unpacks each AAR and extracts its classes.jar into target/classes (compile scope) or
#     target/test-classes (test scope, e.g. androidx.test:monitor), putting it on the class path;
#  2. compiles src/main/res plus every AAR's res/ with Debian's aapt into target/resources.ap_,
#     and writes R.java for the app and each AAR's package;
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
T="$PWD/target"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES="-S src/main/res"
PKGS=""
for aar in "$T"/aar/*/*.aar; do
  [ -e "$aar" ] || continue
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  case "$aar" in
    */test/*) (cd "$T/test-classes" && jar xf "$dir/classes.jar") ;;
    *)        (cd "$T/classes" && jar xf "$dir/classes.jar")
              [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && RES="$RES -S $dir/res"
              PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")" ;;
  esac
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "${PKGS#:}" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.lorratec.streamz
PROPS
