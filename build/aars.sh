#!/usr/bin/env bash
# Puts every AAR that Maven resolved (listed by antrun in target/aars.txt) onto the class path and
# links the app's and the libraries' resources with Debian's aapt into target/resources.ap_ and R.java.
# Usage: aars.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$(cd "$1" && pwd)
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)

# AAR entries are dated 1980, so stale classes would survive an update: start clean when the list changes.
if ! cmp -s "$target/aars.txt" "$target/aars.stamp"; then
    rm -rf "$target/aars" "$target/classes"
    mkdir -p "$target/aars" "$target/classes"
    while read -r aar || [ -n "$aar" ]; do
        [ -n "$aar" ] || continue
        dir="$target/aars/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
        done
        rm -rf "$target/classes/META-INF/MANIFEST.MF"
        # aapt 1 rejects <id name="x"/> in values files.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        fi
    done < "$target/aars.txt"
    cp "$target/aars.txt" "$target/aars.stamp"
fi

res=(-S "$base/src/main/res")
packages=()
rm -rf "$target/assets"
mkdir -p "$target/assets" "$target/generated-sources/r"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/assets/"
for dir in "$target"/aars/*/; do
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        # androidx.cardview's R is kept in the sources as it is.
        [ -n "$package" ] && [ "$package" != androidx.cardview ] && packages+=("$package")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -A "$target/assets" "${res[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
