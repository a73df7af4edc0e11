#!/bin/bash
# Builds what the Android SDK's plugin would: unpacks the AARs that Maven copied, puts their classes
# in the output folder (Maven puts no AAR on a classpath), links their resources with the app's
# through Debian's aapt2, compiles the R classes and tells Robolectric where the resources are.
# Arguments: the work folder (holding aars/), the classes folder, the test classes folder.
set -euo pipefail
dir=$1 classes=$2 testClasses=$3
app=$(cd "$(dirname "$0")/../main" && pwd)
cd "$dir"
rm -rf unpacked flat gen
mkdir -p unpacked flat gen "$classes" "$testClasses/com/android/tools"
overlays=() packages=()
for aar in aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "unpacked/$name"
    for jar in "unpacked/$name"/classes.jar "unpacked/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x META-INF/MANIFEST.MF
    done
    if [ -n "$(ls -A "unpacked/$name/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "unpacked/$name/res" -o "flat/$name.zip"
        overlays+=(-R "flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "unpacked/$name/AndroidManifest.xml" | head -1)")
    fi
done
aapt2 compile --dir "$app/res" -o flat/app.zip
aapt2 link -o resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    --manifest "$app/AndroidManifest.xml" --auto-add-overlay "${overlays[@]}" -R flat/app.zip \
    --java gen --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d "$classes" $(find gen -name '*.java')
cat > "$testClasses/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$dir/resources.ap_
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$app/assets
android_custom_package=quametra.tk
PROPS
