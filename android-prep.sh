#!/usr/bin/env bash
# Prepares everything Maven cannot do for an Android/Compose build, so that a plain `mvn test` works:
#   1. copies every .aar dependency of the pom (main + test) to target/android/aars
#   2. merges the classes.jar (+ libs/*.jar) of all aars into target/android/aar-classes.jar
#      (the pom puts it on the classpath as a system-scope dependency)
#   3. compiles app res + all library res with Debian's aapt (v1) into target/android/resources.ap_
#      and generates R.java for the app package and for every library package (same ids)
#   4. writes com/android/tools/test_config.properties so Robolectric uses that apk + manifest
# Needs: Debian packages aapt android-framework-res unzip (zip not needed), a JDK (jar tool), Maven.
set -euo pipefail
cd "$(dirname "$0")"
OUT=target/android
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MVN=${MVN:-mvn}

rm -rf "$OUT"
mkdir -p "$OUT/aars" "$OUT/x" "$OUT/classes" "$OUT/gen" "$OUT/test-resources/com/android/tools"

# 1. resolve + copy all aar dependencies (the profile with the system dependency is off with -Dandroid.prepare)
$MVN -B -q -Dandroid.prepare dependency:copy-dependencies \
  -DincludeTypes=aar -DoutputDirectory="$OUT/aars" -Dmdep.prependGroupId=true

# 2. extract classes + res
RES_ARGS=()
PKGS=()
for aar in "$OUT"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d="$OUT/x/$name"
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    tmp="$d/unpacked"; rm -rf "$tmp"; mkdir -p "$tmp"
    unzip -q -o "$j" -d "$tmp"
    # *.kotlin_module names can collide between libraries: make them unique (the compiler scans all of them)
    if [ -d "$tmp/META-INF" ]; then
      for km in "$tmp"/META-INF/*.kotlin_module; do
        [ -f "$km" ] && mv "$km" "$tmp/META-INF/${name}__$(basename "$km")"
      done
    fi
    cp -a "$tmp"/. "$OUT/classes/"
    rm -rf "$tmp"
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a library needs an R class only if it has resources (R.txt non-empty)
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
done
rm -rf "$OUT/classes/META-INF/MANIFEST.MF"
(cd "$OUT/classes" && jar --create --file ../aar-classes.jar .)
rm -rf "$OUT/classes"

# aapt v1 only knows the attributes of the framework-res.apk it is given (Debian's: API 29), and not
# aapt2-only syntax. Patch the extracted library res (never the app's own res):
#  - <id name="x"/> (aapt2 shorthand)  ->  <item type="id" name="x"/>
#  - android: attributes newer than API 29 (e.g. android:lStar, API 31): drop the XML attribute, the
#    styleable <attr name="android:X"/> entry and the style <item name="android:X"> line that use it.
known_attrs="$OUT/framework-attrs.txt"
aapt dump resources "$FRAMEWORK_RES" 2>/dev/null \
  | sed -n 's/.*spec resource 0x01010[0-9a-f]* android:attr\/\([A-Za-z_]*\):.*/\1/p' | sort -u > "$known_attrs"
: > "$OUT/res-patched.txt"
for i in "${!RES_ARGS[@]}"; do
  [ "${RES_ARGS[$i]}" = "-S" ] && continue
  resdir="${RES_ARGS[$i]}"
  { grep -rlE '<id name=' "$resdir" --include='*.xml' 2>/dev/null || true; } | while read -r f; do
    sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
  done
  { grep -rlE 'android:[A-Za-z_]+=|"android:[A-Za-z_]+"|android:attr/' "$resdir" --include='*.xml' 2>/dev/null || true; } | while read -r f; do
    bad=$(grep -oE 'android:[A-Za-z_]+=|"android:[A-Za-z_]+"|android:attr/[A-Za-z_]+' "$f" \
          | sed -E 's/^"?android:(attr\/)?//; s/[="]$//' | sort -u | comm -23 - "$known_attrs" || true)
    for a in $bad; do
      sed -i -E "s/[[:space:]]android:$a=\"[^\"]*\"//g; /<attr name=\"android:$a\"[^>]*\/>/d; /<item name=\"android:$a\">.*<\/item>/d; /\?android:attr\/$a[^A-Za-z_]/d" "$f"
      echo "$f: removed android:$a" >> "$OUT/res-patched.txt"
    done
  done
done

# 3. compile resources; app res first (left-most -S wins), then all library res as overlays
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$EXTRA" \
  -J "$OUT/gen" -F "$OUT/resources.ap_"
# the app's R is committed (src/main/java/eu/cyrilor/miniscore/R.java; public.xml pins its ids): keep only the library R classes
rm -f "$OUT/gen/eu/cyrilor/miniscore/R.java"

# 4. Robolectric "binary resources" config, as AGP writes it
ROOT=$(pwd)
cat > "$OUT/test-resources/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$ROOT/$OUT/resources.ap_
android_custom_package=eu.cyrilor.miniscore
EOF
echo "android-prep: $(ls "$OUT"/aars | wc -l) aars, $(echo "$EXTRA" | tr ':' '\n' | wc -l) R packages, $(wc -l < "$OUT/res-patched.txt") res patches (see $OUT/res-patched.txt)"
