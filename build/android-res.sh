#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by exec-maven-plugin in generate-sources):
# unpacks each AAR's classes.jar onto the class path, runs Debian's aapt over the app's and the AARs'
# resources (R.java for every package, and the resource apk Robolectric reads).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

# AARs of the main scopes go to target/classes, test-only ones to target/test-classes.
IFS=: read -ra MAIN < "$T/aar-main.txt" || true
IFS=: read -ra ALL < "$T/aar-test.txt" || true
res_args=(); packages=(com.velrifen.service)
unpack() { # aar, classes dir
  local aar=$1 dir; dir="$T/aar/x/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then # aapt 1 knows neither <id name=…/> nor android:lStar (API 31)
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for aar in "${MAIN[@]}"; do unpack "$aar" "$T/classes"; done
for aar in "${ALL[@]}"; do
  case ":$(cat "$T/aar-main.txt"):" in *":$aar:"*) ;; *) unpack "$aar" "$T/test-classes" ;; esac
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" "${assets[@]}" -J "$T/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.quatanix
PROPS
