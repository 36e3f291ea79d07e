#!/usr/bin/env bash
# The AAR step of the build, run by Maven in generate-sources: jetifies the pre-AndroidX AARs, unzips every
# AAR's classes into target/classes, compiles src/main/res with every AAR's res through Debian's aapt into
# the R classes and target/resources.ap_, and tells Robolectric where those are.
set -euo pipefail
T=target
X=$T/aar-x
R=$T/generated-sources/r
mkdir -p "$X" "$T/classes" "$R" "$T/test-classes/com/android/tools"

for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$X/$name
    if [ -f "$dir/.done" ] && [ "$dir/.done" -nt "$aar" ]; then continue; fi
    rm -rf "$dir" && mkdir -p "$dir"
    src=$aar
    case $name in
        OneSignal-*|picasso-*|acra-*)
            src=$X/$name-jetified.aar
            java -cp "$JETIFIER_CP" scripts/Jetify.java "$aar" "$src" ;;
    esac
    unzip -q -o "$src" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'
    done
    touch "$dir/.done"
done

resdirs=()
packages=()
for dir in "$X"/*/; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # the committed androidx/cardview/R.java stays as it is
    [ "$package" = androidx.cardview ] || packages+=("$package")
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resdirs+=(-S "$dir/res")
done
packages+=(com.miguelcatalan.materialsearchview)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

aapt package -f -m --auto-add-overlay -I "$FRAMEWORK_RES" -M src/main/AndroidManifest.xml \
    -S src/main/res "${resdirs[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$R" -F "$T/resources.ap_"

here=$(pwd)
printf 'android_resource_apk=%s/%s/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\n' \
    "$here" "$T" "$here" > "$T/test-classes/com/android/tools/test_config.properties"
