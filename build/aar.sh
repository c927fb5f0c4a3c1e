#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied to target/aar by Maven) onto the class path and makes the
# R classes and the resource package with Debian's aapt. Run by the pom in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/r $t/aar/x
extra=com.ixlalio.flutterbookmarkplugin:app.bookmark.core
# The renamed attribute is declared once, here.
mkdir -p $t/aar/x/lstar/res/values
echo '<resources><attr name="android_lStar" format="float"/></resources>' > $t/aar/x/lstar/res/values/attrs.xml
res=(-S $t/aar/x/lstar/res)
for a in $t/aar/*.aar; do
  d=$t/aar/x/$(basename "$a" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/MANIFEST.MF' >/dev/null
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/MANIFEST.MF' >/dev/null; done
  if [ -d "$d/res" ]; then
    # Three things this aapt rejects in the AARs' values: <id name=".."/>, a re-declared android:
    # attribute with a format, and android:lStar (renamed, so its styleable field still exists).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
      -e 's#android:lStar#android_lStar#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
