#!/usr/bin/env bash
# Build step run by Maven in generate-sources:
#  1. unpacks each AAR of target/aar (classes onto target/classes, res/ for aapt), after
#     jetifier has rewritten the pre-AndroidX ones (android.support.* -> androidx.*);
#  2. runs aapt 1 once, making R.java for vqp.cod.live and every library package with
#     resources, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk

mkdir -p $T/classes $T/generated-sources/r
STAMP=$T/aar-unpacked.stamp
LIST=$(find $T/aar -name '*.aar' | sort)
if [ ! -f $STAMP ] || [ "$(cat $STAMP)" != "$LIST" ]; then
  rm -rf $T/aar-x $T/classes && mkdir -p $T/aar-x $T/classes
  JCP=$(ls $T/jetifier/*.jar | tr '\n' ':')
  for aar in $LIST; do
    name=$(basename "$aar" .aar)
    src=$aar
    case $name in
      library-3.4.0|ucrop-*)
        java -cp "$JCP" build/Jetify.java "$aar" "$T/aar-x/$name-jetified.aar" >/dev/null 2>&1
        src=$T/aar-x/$name-jetified.aar ;;
    esac
    d=$T/aar-x/$name
    mkdir -p $d && unzip -q -o "$src" -d $d
    for j in $d/classes.jar $d/libs/*.jar; do
      [ -f "$j" ] && unzip -qq -o "$j" -d $T/classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class' 2>/dev/null || true
    done
    if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
      # aapt 1 fixes: <id name=".."/> in values, and format on android: attrs in styleables
      find $d/res -path '*/values*' -name '*.xml' -exec perl -0pi -e \
        's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#(<attr)\s+format="[^"]*"(\s+name="android:[^"]+"\s*/>)#$1$2#g; s#(<attr\s+name="android:[^"]+")\s+format="[^"]*"(\s*/>)#$1$2#g' {} +
    fi
  done
  echo "$LIST" > $STAMP
fi

RES=(-S src/main/res)
PKGS=()
for d in $(find $T/aar-x -mindepth 1 -maxdepth 1 -type d | sort); do
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    RES+=(-S $d/res)
    PKGS+=($(perl -ne 'print "$1\n" if /package="([^"]+)"/' $d/AndroidManifest.xml | head -1))
  fi
done
# every @+id declared up front, so that an @id/x used before its @+id/x links
mkdir -p $T/ids-res/values
{ echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res $T/aar-x/*/res 2>/dev/null | sed 's#@+id/##' | sort -u | \
    while read -r id; do echo "<item type=\"id\" name=\"$id\"/>"; done
  echo '</resources>'; } > $T/ids-res/values/ids.xml
RES+=(-S $T/ids-res)
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FW \
  "${RES[@]}" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" "${ASSETS[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_
