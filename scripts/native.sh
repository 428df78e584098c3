#!/usr/bin/env bash
# Builds the stand-in of the SDK's native engine (stubs/native/mivaren.c) into
# target/native/libengine.so with gcc, against the JDK's JNI headers (argument: the JDK's home).
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=${1:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -O2 -Wall -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" \
    stubs/native/mivaren.c -o target/native/libengine.so
