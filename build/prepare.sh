#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run by the pom at generate-sources:
# unpacks the AARs that copy-dependencies put in target/aar and target/aar-test onto the class
# paths, packages the app's and the AARs' resources with aapt (R classes to
# target/generated-sources/aapt, table to target/resources.ap_), and makes what the tests need to
# reach the stand-in server in stubs/: a hosts file, a self-signed key and Robolectric's test config.
# Usage: prepare.sh <target dir> <framework-res.apk> <key store password>
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1 framework=$2 password=$3
root=$PWD

rm -rf "$target/aar-x" "$target/aar-res" "$target/generated-sources/aapt"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"
sources=() packages=()
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-x/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case $aar in */aar-test/*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
    done
    [ "$classes" = "$target/classes" ] && [ -d "$dir/res" ] || continue
    # aapt v1 knows neither API 31's android:lStar nor the <id> element.
    mkdir -p "$target/aar-res/$name"
    cp -r "$dir/res" "$target/aar-res/$name/"
    find "$target/aar-res/$name/res" -path '*/values*/*.xml' -exec \
        sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' {} +
    sources+=(-S "$target/aar-res/$name/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.recyclerview's R is kept in src/main/java.
    [ "$package" = androidx.recyclerview ] || packages+=("$package")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${sources[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# The app's R is kept in src/main/java, with public.xml pinning its ids.
rm "$target/generated-sources/aapt/com/synefen/livingworlds/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.synefen.livingworlds
EOF

# The app's hosts answer from the stand-in server on this machine.
echo "127.0.0.1 localhost activations.example cdn.art-catalog.example" > "$target/hosts"
if [ ! -f "$target/stub-tls.p12" ]; then
    keytool -genkeypair -keystore "$target/stub-tls.p12" -storetype PKCS12 -storepass "$password" \
        -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
        -ext san=dns:activations.example,dns:cdn.art-catalog.example
fi
