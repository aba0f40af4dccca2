#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks each AAR's
# classes into target/classes (test-only AARs into target/test-classes), then compiles the app's
# resources and those of its AARs with Debian's aapt into R classes and target/resources.apk.
# Arguments: the path lists of the runtime AARs and of all AARs, ':'-separated.
set -euo pipefail
main_aars=${1:-}
all_aars=${2:-}
out=target
gen=$out/generated-sources/r
mkdir -p "$gen" "$out/classes" "$out/test-classes" "$out/aar"
res_args=()
packages=()

unpack() { # aar file, class folder
    local dir=$out/aar/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    if [ "$2" = "$out/classes" ]; then
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    return 0
}

IFS=: read -r -a mains <<< "$main_aars"
IFS=: read -r -a alls <<< "$all_aars"
for aar in "${mains[@]}"; do unpack "$aar" "$out/classes"; done
for aar in "${alls[@]}"; do
    case ":$main_aars:" in *":$aar:"*) ;; *) unpack "$aar" "$out/test-classes" ;; esac
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.brinedor.ledflashlight ${extra:+--extra-packages "$extra"} \
    -J "$gen" -F "$out/resources.apk"
