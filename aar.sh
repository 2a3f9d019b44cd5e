#!/usr/bin/env bash
# Build step called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path (target/classes; Robolectric's own AARs in
# target/aar-test-classes, which surefire adds), and runs Debian's aapt over the app's and
# the AARs' resources to make R for the app and for every AAR package, plus target/resources.ap_
# and the test_config.properties that Robolectric reads.
set -euo pipefail
aars=$1
gen=$2
top=$(cd "$(dirname "$0")" && pwd)
target=$top/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"

unpack() {
  dir=${1%.aar}
  if [ ! -d "$dir" ] || [ "$1" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    touch "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$2" && jar xf "$jar" && rm -rf META-INF)
  done
  return 0
}

mkdir -p "$target/aar-test-classes"
for aar in "$aars"-test/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$target/aar-test-classes"
done

res=()
packages=()
for aar in "$aars"/*.aar; do
  unpack "$aar" "$target/classes"
  dir=${aar%.aar}
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.ralleZa.twstock
EOF
