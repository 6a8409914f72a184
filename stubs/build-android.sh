#!/usr/bin/env bash
# Build step the pom runs before javac: unpacks the AARs, makes R with Debian's aapt,
# and compiles the stand-ins for the app's native libraries (stubs/native) with gcc.
set -euo pipefail
target=$1; framework=$2
cd "$(dirname "$0")/.."
aar=$target/aar
for name in actionbarsherlock monitor; do
  rm -rf "$aar/$name" && mkdir -p "$aar/$name" && unzip -qo "$aar/$name.aar" -d "$aar/$name"
done
mkdir -p "$target/classes" && unzip -qo "$aar/actionbarsherlock/classes.jar" -d "$target/classes" -x 'META-INF/*'
mkdir -p "$target/generated-sources/r"
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$aar/actionbarsherlock/res" --auto-add-overlay --extra-packages com.actionbarsherlock \
  -I "$framework" -F "$target/resources.ap_" 2> >(grep -v libpng >&2)
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$target/native"
for src in stubs/native/*.c; do
  [ -e "$src" ] || continue
  gcc -shared -fPIC -I "$jdk/include" -I "$jdk/include/linux" -o "$target/native/lib$(basename "$src" .c).so" "$src"
done
