#!/usr/bin/env bash
# Build helper, run by exec-maven-plugin: unpacks the AARs that maven-dependency-plugin listed,
# links src/main/res with their res through Debian's aapt into target/resources.ap_ (what Robolectric
# reads), writes R for each library package, and unzips the AARs' classes into target/classes
# (test-only AARs into target/test-classes). The checked-in R.java stays the app's R.
set -euo pipefail
t=target gen=target/generated-sources/r
rm -rf "$t/aar" "$gen"; mkdir -p "$t/aar" "$gen" "$t/classes" "$t/test-classes"
main=$(tr ':' '\n' < "$t/aar-main.txt")
res=() pkgs=()
for aar in $(tr ':' '\n' < "$t/aar-test.txt"); do
  d=$t/aar/$(basename "$aar" .aar) out=$t/test-classes
  unzip -qqo "$aar" 'res/*' AndroidManifest.xml classes.jar 'libs/*' -d "$d" 2>/dev/null || true
  grep -qxF "$aar" <<< "$main" && out=$t/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qqo "$j" -d "$out"; done
  [ "$out" = "$t/classes" ] && [ -d "$d/res" ] || continue
  # What aapt v1 rejects in these AARs: <id name=…/>, format= on android: attrs, @id/x before @+id/x.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  mkdir -p "$d/res/values"
  { echo '<resources>'; { grep -rhoE '@\+?id/\w+' "$d/res" || true; } | sed -E 's/.*\///' | sort -u | sed -E 's/.*/<item type="id" name="&"\/>/'; echo '</resources>'; } > "$d/res/values/aapt_ids.xml"
  res+=(-S "$d/res"); pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -m -J "$gen" -F "$t/resources.ap_" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mv "$gen/com/renrorex/app/R.java" "$t/R.generated.java"
