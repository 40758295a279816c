#!/bin/bash
# Run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks each library
# AAR that maven-dependency-plugin copied into target/aars, puts its classes into target/classes,
# links the app's and the libraries' resources with Debian's aapt into target/resources.ap_,
# compiles the libraries' R classes and tells Robolectric where the resources are.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes test-classes/com/android/tools
res=() packages=()
for aar in aars/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  [ -d "$dir/res" ] || continue
  # aapt v1 reads API 29 resources written for aapt2: drop API 30+ folders and attributes, rewrite the rest
  rm -rf "$dir"/res/*-v3[0-9]*
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  find "$dir"/res/layout* -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
  res+=(-S "$dir/res")
  packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J gen -F resources.ap_
# the first commit's R.java is the app's R
rm gen/com/calnetia/app/R.java
# androidx.core reads ColorStateListItem_android_lStar, whose attribute aapt v1 can't link
find gen -name R.java -exec sed -i -E \
  's/(public static final int ColorStateListItem_)lStar = ([0-9]+);/&\n\1android_lStar = \2;/' {} +
javac -nowarn -d classes $(find gen -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<CONFIG
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(dirname "$PWD")/src/main/AndroidManifest.xml
android_custom_package=com.calnetia.app
CONFIG
