#!/usr/bin/env bash
# Build step (run by Maven before compiling): unpacks the AndroidX AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the
# classpath, makes R.java and target/resources.ap_ with Debian's aapt, and
# tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$t"/aars/*.aar; do
    d=${aar%.aar}
    if [ ! -d "$d" ]; then
        unzip -q -o "$aar" -d "$d"
        # Debian's aapt reads only the <item type="id"> form of an id resource.
        [ -f "$d/res/values/values.xml" ] &&
            sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' "$d/res/values/values.xml"
    fi
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zalvatia.wsqlibrary
P
