#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, links the app's and their resources with Debian's aapt, compiles the
# libraries' R classes, and writes what the tests' JVM needs (Robolectric's config, hosts file, portal key).
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/gen $T/classes $T/test-classes/com/android/tools
res=() packages=()
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 against API 29: no API 31+ attributes, no <id> tags, no format on android: attrs, no bare @id/
    rm -rf "$d"/res/*-v3*
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -J $T/gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/lorvolor.ap_
rm $T/gen/com/lorvolor/R.java  # src/main/java/com/lorvolor/R.java is the app's R
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_resource_apk=$PWD/$T/lorvolor.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lorvolor
EOP
echo "127.0.0.1 portal.example" > $T/hosts
if [ ! -f $T/portal.p12 ]; then
  keytool -genkeypair -keyalg RSA -dname CN=portal.example -ext SAN=dns:portal.example -storetype PKCS12 \
    -keystore $T/portal.p12 -storepass portal -alias portal -validity 3650 2>/dev/null
fi
