#!/bin/sh
# Unpacks each AAR that maven-dependency-plugin copied to aar/ into aar/<name>/, rewrites the
# <id name="..."/> value tags that Debian's aapt does not know into <item type="id" .../>, drops
# the android:lStar attribute that its framework lacks, and
# writes the colon-joined packages of the AARs that have resources to aar-packages.txt.
# Run from the module's target folder.
for f in aar/*.aar; do
  [ -e "$f" ] || continue
  d="${f%.aar}"
  [ -d "$d" ] && continue
  mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$f")")
  if [ -d "$d/res" ]; then
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=\("[^"]*"\)[[:space:]]*\/>/<item type="id" name=\1\/>/g'
    grep -rl 'android:lStar' "$d/res" | xargs -r sed -i '/android:lStar/d'
  fi
done
for d in aar/*/; do
  [ -s "$d/R.txt" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"
done | sort -u | paste -sd: - > aar-packages.txt
