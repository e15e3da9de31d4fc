#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aar (classes into target/classes, test AARs' into target/test-classes),
# compiles the Android resources with aapt (R sources, target/resources.ap_) and writes Robolectric's test_config.
# With one argument DIR it only regenerates the R sources into DIR (compile checks; nothing else is touched).
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd); t=$root/target; out=${1:-}
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p src/main/res

# unpack AAR $1 into target/aar-x/<name>, its classes.jar into $2
unpack() {
  local x=$t/aar-x/$(basename "$1" .aar)
  [ -f "$x/.done" ] && return 0
  rm -rf "$x"; mkdir -p "$x" "$2"
  (cd "$x" && jar xf "$1")
  if [ -f "$x/classes.jar" ]; then
    local c=$t/aar-x/tmp-classes; rm -rf "$c"; mkdir -p "$c"
    (cd "$c" && jar xf "$x/classes.jar" && rm -rf META-INF && cp -r . "$2/")
    rm -rf "$c"
  fi
  touch "$x/.done"
}
if [ -z "$out" ]; then
  for a in "$t"/aar/*.aar; do [ -e "$a" ] && unpack "$a" "$t/classes"; done
  for a in "$t"/aar-test/*.aar; do
    [ -e "$a" ] && [ ! -e "$t/aar/$(basename "$a")" ] && unpack "$a" "$t/test-classes"
  done
fi

# resources: project first, then each main AAR's non-empty res/
args=(-S src/main/res); pkgs=()
for a in "$t"/aar/*.aar; do
  [ -e "$a" ] || continue
  x=$t/aar-x/$(basename "$a" .aar)
  [ -n "$(ls -A "$x/res" 2>/dev/null)" ] || continue
  args+=(-S "$x/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
r=${out:-$t/generated-sources/r}
rm -rf "$r"; mkdir -p "$r"
ap=(-F "$t/resources.ap_"); [ -n "$out" ] && ap=()
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
  ${extra:+--extra-packages "$extra"} -I "$fw" -J "$r" "${ap[@]}"

[ -n "$out" ] && exit 0
cfg=$t/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.lanravo
PROPS
