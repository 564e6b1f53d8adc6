#!/usr/bin/env bash
# Makes the folder that App's System.loadLibrary calls search (java.library.path): Debian's FFmpeg and
# OpenCV libraries under the names the app loads, and libnative-lib.so built from the project's C source.
set -euo pipefail
src=$1
out=$2
mkdir -p "$out"
cache=$(ldconfig -p)
find_lib() { # first match of a library file name pattern in the linker's cache
  awk -v n="$1" '$1 ~ n && !found {print $NF; found=1}' <<<"$cache"
}
link() { # link NAME PATTERN
  local target
  target=$(find_lib "$2")
  [ -n "$target" ] || { echo "native.sh: $2 not found (install the FFmpeg and OpenCV packages)" >&2; exit 1; }
  ln -sf "$target" "$out/lib$1.so"
}
link avcodec-57 '^libavcodec\.so\.[0-9]+$'
link avfilter-6 '^libavfilter\.so\.[0-9]+$'
link avutil-55 '^libavutil\.so\.[0-9]+$'
link swresample-2 '^libswresample\.so\.[0-9]+$'
link avformat-57 '^libavformat\.so\.[0-9]+$'
ocv=$(ls /usr/lib/jni/libopencv_java4*.so 2>/dev/null | head -n 1)
[ -n "$ocv" ] || { echo "native.sh: libopencv406-jni is missing" >&2; exit 1; }
ln -sf "$ocv" "$out/libopencv_java4.so"
jhome=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -o "$out/libnative-lib.so" "$src"/*.c \
  -I"$jhome/include" -I"$jhome/include/linux" \
  $(pkg-config --cflags --libs libavformat libavcodec libavutil libswresample)
