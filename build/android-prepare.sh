#!/usr/bin/env bash
# Makes what Maven does not: the AARs' classes on the class path, the library R classes from
# Debian's aapt and the resource table Robolectric reads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
    echo "android-prepare: needs Debian's aapt and android-framework-res (see README.md)" >&2; exit 1; }

# Unpacks each AAR once: classes into the class path, res and manifest kept for aapt.
rm -rf "$target/aar" && mkdir -p "$target/aar" "$target/classes" "$target/test-classes"
packages=()
res_args=()
for scope in main test; do
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ -d "$target/aar/$name" ] && continue
        dir="$target/aar/$name"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        out="$target/classes"
        [ "$scope" = test ] && out="$target/test-classes"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$package" ] && packages+=("$package")
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # Android 10's aapt rejects <id name=".."/> in values and the API 31 attribute lStar.
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
            find "$dir/res" -name '*.xml' -exec sed -i -e 's/ android:lStar="[^"]*"//g' \
                -e '/<item name="android:lStar">/d' -e '/<attr name="android:lStar"/d' {} +
            res_args+=(-S "$dir/res")
        fi
    done
done

# The manifest of the host run's device: the app's, with Google's sign-in stand-in as the
# device's credential provider. Robolectric reads it from the resource table.
mkdir -p "$target/host"
manifest="$target/host/AndroidManifest.xml"
sed -e 's|\${applicationId}|autos.docar.talleres|g' -e 's|</application>|    <service android:name="stubs.google.GoogleSignInStandIn" android:exported="false">\
            <meta-data android:name="androidx.credentials.CREDENTIAL_PROVIDER_KEY" android:value="stubs.google.GoogleSignInStandIn" />\
        </service>\
    </application>|' "$root/src/main/AndroidManifest.xml" > "$manifest"

# One resource table for the app and every library, and each library's R class.
gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen" "$target/assets"
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" \
    -S "$root/src/main/res" "${res_args[@]}" -A "$target/assets" -J "$gen" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)" \
    -F "$target/resources.ap_"
rm -f "$gen/autos/docar/talleres/R.java"   # the app ships its own R.java

# Robolectric finds the resources through this file.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=autos.docar.talleres
PROPS
