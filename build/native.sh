#!/usr/bin/env bash
# Builds the native library xem-lib (C with JNI) for the machine that runs the build.
# Usage: native.sh <C source dir> <output dir>
set -euo pipefail
src=$1 out=$2
mkdir -p "$out"
ls "$src"/*.c >/dev/null 2>&1 || exit 0
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" -o "$out/libxem-lib.so" "$src"/*.c -lm
