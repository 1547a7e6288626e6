#!/usr/bin/env bash
# Builds the stand-in native helper (mobo_prochelper_v1.c) into target/native with the machine's gcc.
set -e
cd "$(dirname "$0")/../.."
jdk=${JAVA_HOME:-}
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/native/mobo_prochelper_v1.c \
  -o target/native/libmobo_prochelper_v1.so
