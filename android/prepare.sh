#!/usr/bin/env bash
# Puts the Android libraries of deps.txt on the class path (target/classes) and compiles the
# resources with Debian's aapt: target/resources.apk and the libraries' R classes.
# Maven runs it in the initialize phase; it does nothing once target/android/done exists.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
[ -f $out/done ] && exit 0
rm -rf $out && mkdir -p $out/lib $out/aar $out/r target/classes

# Every artifact flat, none of their own dependencies: Maven can't resolve the graph itself.
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-deps</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v t; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>${v/\$\{kotlin.version\}/$1}</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < android/deps.txt
  echo '</dependencies></project>'
} > $out/pom.xml
mvn -q -B -f $out/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -DoutputDirectory=lib -DstripVersion=true

packages=()
for file in $out/lib/*; do
  name=$(basename "$file"); name=${name%.*}
  if [[ $file == *.aar ]]; then
    unzip -q -o "$file" -d $out/aar/$name
    for jar in $out/aar/$name/classes.jar $out/aar/$name/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $out/aar/$name/AndroidManifest.xml | head -1)")
  else
    unzip -q -o "$file" -d target/classes
  fi
done
find target/classes -name module-info.class -delete

# aapt v1 takes neither <id name="x"/> nor android:lStar (API 29 lacks it).
find $out/aar -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +

res=(-S src/main/res)
for dir in $out/aar/*/res; do [ -d "$dir" ] && res+=(-S "$dir"); done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep . | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.apk -J $out/r \
  --custom-package lanmerix.feature --extra-packages "$extra"
# The app's own R is src/main/java/lanmerix/feature/R.java.
rm $out/r/lanmerix/feature/R.java
find $out/r -name R.java > $out/r-files
javac -nowarn -d target/classes @$out/r-files
touch $out/done
