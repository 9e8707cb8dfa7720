#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's root. It unpacks the AndroidX libraries that
# maven-dependency-plugin copied into target/libs: their classes go into target/classes (main) or
# target/test-classes (test), where kotlinc, javac and surefire find them. It then compiles the
# manifest and src/main/res, merged with the libraries' res, with Debian's aapt into target/app.ap_,
# writes the libraries' R classes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/gen $t/lstar
mkdir -p $t/aar $t/gen $t/lstar/res/values $t/classes $t/test-classes/com/android/tools

for lib in $t/libs/*/*; do
  out=$t/classes
  [[ $lib == $t/libs/test/* ]] && out=$t/test-classes
  if [[ $lib == *.aar ]]; then
    dir=$t/aar/$(basename "$lib" .aar)
    unzip -qo "$lib" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
  else
    unzip -qo "$lib" -d $out
  fi
done

# aapt v1 rejects <id name="x"/> in values; <item type="id" name="x"/> is the same resource.
find $t/aar -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

# androidx.core uses android:lStar (API 31), which the API 29 framework-res.apk lacks: a tiny
# package "android" holds just that attribute, at the id the platform gives it.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk

resources=() packages=()
for dir in $t/aar/*; do
  [ -d "$dir/res" ] && resources+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I $framework -I $t/lstar.apk -J $t/gen -F $t/app.ap_ \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  2> >(grep -v '^ResourceType W' >&2)
# The app's own R is src/main/java/com/example/myapplication/R.java, pinned by res/values/public.xml.
rm $t/gen/com/example/myapplication/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
