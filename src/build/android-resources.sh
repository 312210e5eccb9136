#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). Args: <basedir> <build dir> <app package>
# Needs Debian packages: aapt android-framework-res unzip
set -euo pipefail
BASE="$1"; TARGET="$2"; APP_PKG="$3"
FRAMEWORK_RES="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
GEN="$TARGET/generated-sources/r"
OUT="$TARGET/android"
CFG_DIR="$TARGET/generated-test-resources/android/com/android/tools"
rm -rf "$GEN" "$OUT"
mkdir -p "$GEN" "$OUT" "$CFG_DIR" "$TARGET/classes" "$TARGET/native"

# 1) explode each AAR (Maven has no 'aar' unarchiver) and put its classes.jar (+ libs/*.jar) on the classpath
RES_ARGS=(); PKGS=()
for f in "$TARGET"/aars/main/*.aar; do
  d="${f%.aar}"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$TARGET/classes"; fi
  done
  # aapt v1 does not know the <id name="x"/> shorthand
  grep -rl --include='*.xml' '<id ' "$d"/res/values* 2>/dev/null | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# test-only AARs (androidx.test, for Robolectric): their classes only
for f in "$TARGET"/aars/test/*.aar; do
  [ -f "$f" ] || continue
  mkdir -p "$TARGET/test-classes"
  unzip -p "$f" classes.jar > "${f%.aar}.jar" && unzip -qo "${f%.aar}.jar" -d "$TARGET/test-classes"
done

# 2) aapt v1: the project's res first (wins), each AAR's res as overlay; R.java for the project and every library.
#    The apk that Robolectric reads also holds the tests' host-app assets, src/test/assets
mkdir -p "$OUT/assets"
if [ -d "$BASE/src/test/assets" ]; then cp -r "$BASE/src/test/assets/." "$OUT/assets/"; fi
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -A "$OUT/assets" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"

# 3) Robolectric's config, the keys the Android Gradle plugin writes
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
cat > "$CFG_DIR/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS

# 4) OpenCV's native library for this machine, under the name the code loads: System.loadLibrary("opencv_java4")
case "$(uname -m)" in
  aarch64|arm64) CVARCH=ARMv8 ;;
  x86_64|amd64) CVARCH=x86_64 ;;
  *) echo "unsupported arch $(uname -m)" >&2; exit 1 ;;
esac
cp "$TARGET/opencv-natives/nu/pattern/opencv/linux/$CVARCH/libopencv_java490.so" "$TARGET/native/libopencv_java4.so"
