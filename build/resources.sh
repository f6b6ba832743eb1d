#!/bin/bash
# Unpacks the AAR libraries that Maven copied to $1, puts their classes on the class paths and compiles the
# app's resources with those of the libraries into R classes and a resource package for Robolectric.
set -e
aars="$1"; target="$2"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(); pkgs=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar); dir="$aars/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
        case "$name" in androidx.test.*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
        done
    fi
    case "$name" in androidx.test.*) continue ;; esac
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    pkgs+=("$pkg")
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app's own Manifest.java stays the only one.
rm -f "$target/generated-sources/r/com/ralsara/doctoreach/Manifest.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ralsara.doctoreach
PROPS
