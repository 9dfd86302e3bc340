#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar. It puts the AARs'
# classes on the class path, links the app's and the AARs' resources with Debian's aapt v1 into
# target/resources.ap_, writes the library packages' R classes, checks that aapt gave every field
# of the hand-written R.java its id, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
target=$root/target
rm -rf "$target/aar/x" "$target/generated-sources/aapt"
mkdir -p "$target/aar/x" "$target/generated-sources/aapt" "$target/classes" "$target/test-classes/com/android/tools" "$target/assets"

res_dirs=(-S src/main/res)
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$target/aar/x/$name
  mkdir -p "$out"
  unzip -qo "$aar" -d "$out" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  # Libraries of the app go to target/classes, test-only ones (androidx.test) to target/test-classes.
  classes=$target/classes
  [ -f "$target/aar/main/$name.aar" ] || classes=$target/test-classes
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$out/res" ] && [ -f "$target/aar/main/$name.aar" ]; then
    # aapt v1 wants <item type="id"> for ids, and knows no API 31 attribute android:lStar.
    find "$out/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_dirs+=(-S "$out/res")
  fi
done

# R classes only for the library packages whose bytecode refers to one.
packages=$(grep -rhoaE '(androidx|com/google)/[a-z0-9_/]+/R\$' "$target/classes" | sed -E 's#/R\$$##; s#/#.#g' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_dirs[@]}" \
  --extra-packages "$packages" -J "$target/generated-sources/aapt" -F "$target/resources.ap_"

# The app keeps its hand-written R.java: each of its fields must carry the id that aapt gave it.
app_r=$target/generated-sources/aapt/com/tortelio/studio/tv/R.java
ids() {
  awk '/static final class/ { type = $5 }
       / static (final )?int [A-Za-z_0-9]+ ?= ?[0-9x]/ {
         line = $0; sub(/.* int /, "", line); gsub(/[ ;]/, "", line); split(line, field, "=")
         value = field[2]; if (value !~ /^0x/) value = sprintf("0x%08x", value)
         print type "." field[1] " " value }' "$1" | sort
}
missing=$(comm -23 <(ids src/main/java/com/tortelio/studio/tv/R.java) <(ids "$app_r"))
if [ -n "$missing" ]; then
  echo "R.java ids that aapt did not assign:" >&2; echo "$missing" >&2; exit 1
fi
rm "$app_r"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.tortelio.studio.tv
EOF
