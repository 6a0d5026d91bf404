#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class paths (main ones in target/classes, test ones in target/test-classes) and links the app's
# resources with theirs into target/resources.ap_ and R.java (Debian's aapt).
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
# Their res/ repeats enum attributes of the support library, which Debian's aapt rejects.
skip_res='taptargetview|androidx/core'

unpack() { # $1 main or test, $2 class folder
    mkdir -p "$2"
    find "$target/aars/$1" -name '*.aar' | sort | while read -r aar; do
        dir="$target/aars/unpacked/${aar#$target/aars/}"
        dir="${dir%.aar}"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$OLDPWD/$aar")
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$2" && jar xf "$OLDPWD/$jar" && rm -rf META-INF)
        done
        echo "$dir"
    done
}

unpack test "$target/test-classes" > /dev/null
res_args=() packages=()
for dir in $(unpack main "$target/classes"); do
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ] && ! [[ "$dir" =~ $skip_res ]]; then
        res_args+=(-S "$dir/res")
    fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
