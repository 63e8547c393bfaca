#!/usr/bin/env bash
# Called by exec-maven-plugin (see pom.xml); not meant to be run by hand.
#   android-res.sh classes AAR_DIR CLASSES_DIR
#       extract every AAR in AAR_DIR (copied there by maven-dependency-plugin)
#       into AAR_DIR/<name>/ and unpack its classes.jar (+ libs/*.jar) into CLASSES_DIR
#   android-res.sh aapt AAR_DIR MANIFEST APP_RES R_DIR AP_FILE FRAMEWORK_APK ASSETS
#       compile app res + every library res/ (+ assets) into AP_FILE, write R.java for the
#       app package, com.renriro.composer and the package of every AAR manifest into R_DIR
set -euo pipefail
JAR="${JAR:-jar}"
AAPT="${AAPT:-aapt}"

extract_all() {   # AAR_DIR CLASSES_DIR
  local aars="$1" out="$2" a d j
  mkdir -p "$out"
  for a in "$aars"/*.aar; do
    [ -e "$a" ] || continue
    d="${a%.aar}"
    if [ ! -f "$d/.extracted" ]; then
      rm -rf "$d"; mkdir -p "$d"
      (cd "$d" && "$JAR" xf "$a")
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$out" && "$JAR" xf "$j")
      done
      rm -rf "$out/META-INF"
      touch "$d/.extracted"
    fi
  done
}

case "$1" in
  classes)
    extract_all "$2" "$3"
    ;;
  aapt)
    aars="$2"; manifest="$3"; appres="$4"; rdir="$5"; ap="$6"; framework="$7"; assets="$8"
    args=(-S "$appres")
    [ -d "$assets" ] && args+=(-A "$assets")
    pkgs=(com.renriro.composer)
    for d in "$aars"/*/; do
      d="${d%/}"
      [ -d "$d/res" ] && args+=(-S "$d/res")
      if [ -f "$d/AndroidManifest.xml" ]; then
        p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
        [ -n "$p" ] && pkgs+=("$p")
      fi
    done
    extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
    rm -rf "$rdir"; mkdir -p "$rdir" "$(dirname "$ap")"
    set -x
    "$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
      -M "$manifest" -I "$framework" "${args[@]}" \
      -J "$rdir" -F "$ap" --extra-packages "$extra"
    set +x
    ;;
  *) echo "unknown command $1" >&2; exit 2 ;;
esac
