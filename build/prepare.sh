#!/usr/bin/env bash
# Build step run by Maven (generate-sources): gathers the sources that compile (src/main/java less
# build/excluded.txt, plus stubs/), unpacks the AARs, makes the database asset from its SQL and runs
# Debian's aapt for R and the binary resources that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk

# 1. Sources
rm -rf $T/build-src && mkdir -p $T/build-src
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \)) | sed 's|^\./||' | sort > $T/all-sources.txt
grep -v '^\s*#' "${EXCLUDE_FILE:-build/excluded.txt}" | sed '/^\s*$/d' | sort > $T/excluded-sorted.txt || true
comm -23 $T/all-sources.txt $T/excluded-sorted.txt | (cd src/main/java && xargs -r cp --parents -t ../../../$T/build-src)
if [ -d stubs ]; then
  (cd stubs && find . -type f \( -name '*.kt' -o -name '*.java' \) -not -path './backend/*') | (cd stubs && xargs -r cp --parents -t ../$T/build-src)
fi

# 2. AARs: classes onto the class path, res and package names for aapt
mkdir -p $T/classes $T/test-aar-classes $T/aar
RES_ARGS=(); PKGS=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; fi
  dest=$T/classes; case "$name" in androidx.test*) dest=$T/test-aar-classes;; esac
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.unpacked" ]; then
    unzip -qo "$dir/classes.jar" -d "$dest"; touch "$dir/.unpacked"
  fi
  if [ "$dest" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# 3. Assets: the templates and master.sqlite made from its SQL
rm -rf $T/assets && mkdir -p $T/assets
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
if [ -f src/main/sql/master.sql ]; then
  rm -f $T/assets/master.sqlite && sqlite3 $T/assets/master.sqlite < src/main/sql/master.sql
fi

# 4. aapt

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I $FW --extra-packages "$EXTRA" -J $T/build-src -F $T/resources.ap_ -A $T/assets

# 5. What Robolectric reads
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.galletix.rainsales
PROPS
