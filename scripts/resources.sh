#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to
# target/aar into target/classes, packages the app's and the libraries' resources with Debian's
# aapt into target/resources.ap_ (Robolectric reads it, see test_config.properties), and compiles
# an R class for each library with the ids aapt gave its resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aapt $t/lib-r && mkdir -p $t/classes $t/aapt $t/lib-r
res=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # Two forms that aapt 1 refuses: <id name="x"/>, and android:lStar, which framework-res lacks.
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' -e 's|android:lStar|android_lStar|g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/aapt --output-text-symbols $t
for d in $t/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  cat "$d/R.txt" >> "$t/lib-r/$pkg.txt"
done
for list in $t/lib-r/*.txt; do
  pkg=$(basename "$list" .txt) && mkdir -p "$t/lib-r/$pkg"
  sort -u "$list" | awk -v pkg="$pkg" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); id[$2 " " $3] = v; next }
    ($2 " " $3) in id { f[$2] = f[$2] "    public static " $1 " " $3 " = " id[$2 " " $3] ";\n" }
    END {
      printf "package %s;\npublic final class R {\n", pkg
      for (type in f) printf "  public static final class %s {\n%s  }\n", type, f[type]
      print "}"
    }' $t/R.txt - > "$t/lib-r/$pkg/R.java"
done
javac -nowarn -d $t/classes $t/lib-r/*/R.java
