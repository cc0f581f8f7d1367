#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (support library: target/classes; test-only androidx: target/aars/test-classes) and has
# Debian's aapt write R for the app and every library package, plus the resources apk.
set -e
T=target
A=$T/aars
mkdir -p $T/classes $A/test-classes $T/generated-sources/r
RES=(-S src/main/res)
PKGS=()
for aar in $A/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    case $(basename "$d") in
        androidx.*) out=$A/test-classes ;;
        *) out=$T/classes ;;
    esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
    [ -d "$d/res" ] && [ "$out" = "$T/classes" ] && RES+=(-S "$d/res")
    [ "$out" = "$T/classes" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
