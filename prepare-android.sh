#!/usr/bin/env bash
# Does what Android's Gradle plugin would: puts the AARs' classes on the class path, makes R with
# Debian's aapt (resources apk with the assets for Robolectric) and BuildConfig. Maven runs it in
# generate-sources, after copying the AARs to target/aars.
set -euo pipefail
root=$(pwd)
gen=target/generated-sources/android
mkdir -p target/classes target/test-classes/com/android/tools target/aar-res "$gen/jp/ralriren/android/DecoreDxStampGP"

res_args=()
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -p "$aar" classes.jar > target/aar-classes.jar
    unzip -qo -d target/classes target/aar-classes.jar
    case "$name" in
        *appcompat-v7*|*support-compat*|*coordinatorlayout*)
            rm -rf "target/aar-res/$name"
            unzip -qo -d "target/aar-res/$name" "$aar" 'res/*'
            res_args+=(-S "target/aar-res/$name/res");;
    esac
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F target/resources.apk

cat > "$gen/jp/ralriren/android/DecoreDxStampGP/BuildConfig.java" <<'EOF'
package jp.ralriren.android.DecoreDxStampGP;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
EOF

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.apk
android_custom_package=jp.ralriren.android.DecoreDxStampGP
EOF
