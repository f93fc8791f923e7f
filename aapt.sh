#!/bin/bash
# Run by maven-antrun after dependency:copy-dependencies put every (transitive) AAR in target/aar/.
# Each AAR: classes.jar (+libs/*.jar) expanded into target/classes, res/ handed to aapt, which builds
# target/app.ap_ (read by Robolectric) and R.java for the app and every AAR package; javac'd before kotlinc.
set -e
cd "$(dirname "$0")"
res=() pkgs=()
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d target/classes; fi; done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt (v1) does not know the <id name=".."/> shorthand some AndroidX values.xml use
find target/aar -path '*/res/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#' {} +
mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d target/classes $(find target/r -name R.java)
