#!/usr/bin/env bash
# Fetches the Android libraries of android-deps.txt, puts their classes on Maven's class paths,
# builds the resource table with Debian's aapt and compiles the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/deps $T/aar $T/gen-r
mkdir -p $T/deps $T/aar $T/gen-r $T/classes $T/test-classes

# A throwaway pom per scope, from the list file; copy exactly those artifacts, nothing transitive.
for scope in main test; do
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    awk -v s=$scope '!/^#/ && NF && (($2 == "test") == (s == "test")) {
      split($1, p, ":"); printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", p[1], p[2], p[3], p[4] }' android-deps.txt
    echo '</dependencies></project>'
  } > $T/deps/$scope.xml
  mvn -q -B -f $T/deps/$scope.xml dependency:copy-dependencies -DexcludeTransitive=true \
    -Dmdep.prependGroupId=true -DoutputDirectory=$scope
done

unjar() { unzip -qqo "$1" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]; }
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in $T/deps/$scope/*; do
    case "$f" in
      *.jar) unjar "$f" $out ;;
      *.aar)
        d=$T/aar/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" $out
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" $out; done
        if [ $scope = main ] && [ -d "$d/res" ]; then
          # aapt1 knows neither aapt2's <id name=".."/> nor android:lStar (API 31).
          find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
          res+=(-S "$d/res")
          pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi ;;
    esac
  done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen-r -F $T/resources.ap_

# The committed R.java keeps its ids (res/values/public.xml): check them against aapt's table.
gen=$T/gen-r/com/fendaria/vendorchat/R.java
grep -o '[a-zA-Z_0-9]* = 0x[0-9a-f]*' src/main/java/com/fendaria/vendorchat/R.java | tr -d ' ' | while read -r id; do
  grep -q "int $id;" $gen || { echo "R.java id $id is not in aapt's table" >&2; exit 1; }
done
rm $gen
javac -nowarn -d $T/classes $(find $T/gen-r -name R.java)
