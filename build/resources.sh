#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run at generate-sources:
#  1. every AAR's classes.jar and libs/*.jar are unpacked into target/classes (the class path);
#  2. values/public.xml is written from the first commit's R.java, so its ids keep their values;
#  3. Debian's aapt compiles src/main/res plus every AAR's res/ into target/resources.ap_ (the
#     apk Robolectric loads) and writes R.java for the app and for each library with an R.txt.
# Usage: resources.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework (apt-get install android-framework-res aapt)" >&2; exit 1; }

stamp=$target/resources.stamp
inputs=$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/src/main/pinned-ids" "$base/build" "$aars" -newer "$stamp" 2>/dev/null | head -1 || true)
if [ -f "$stamp" ] && [ -z "$inputs" ]; then
    echo "resources: up to date"
    exit 0
fi

work=$target/aar-unpacked
rm -rf "$work"
mkdir -p "$work" "$target/classes"
packages=()
overlays=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    rm -f "$target/classes/META-INF/MANIFEST.MF"
    if [ -d "$dir/res" ]; then
        # aapt v1 does not read aapt2's short form <id name="x"/>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        overlays+=(-S "$dir/res")
    fi
    if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done

# Ids fixed by the first commit's R.java, pinned in the first -S directory.
pinned=$target/pinned-res/values
mkdir -p "$pinned"
python3 - "$base/src/main/pinned-ids/R.java" <<'PY' > "$pinned/public.xml"
import re, sys
print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
kind = None
for line in open(sys.argv[1]):
    m = re.search(r'static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.search(r'public static int (\w+) = (\d+);', line)
    if m:
        name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
        print('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(m.group(2))))
print('</resources>')
PY

# framework-res.apk is API 29; androidx.core uses android:lStar (API 31): a one-attribute apk
# declares it with its real id.
lstar=$target/lstar
mkdir -p "$lstar/res/values"
cat > "$lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$lstar/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk" >/dev/null

gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$target/pinned-res" -S "$base/src/main/res" "${overlays[@]}" \
    -I "$framework" -I "$lstar/lstar.apk" \
    -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_" 2>&1 | grep -v -e 'entry index' -e '^warning: string' -e 'has no default translation' || true
[ -f "$gen/pl/elbenex/mglycemia/R.java" ] || { echo "aapt failed" >&2; exit 1; }
touch "$stamp"
echo "resources: ${#packages[@]} library R classes, $(ls "$aars" | wc -l) AARs"
