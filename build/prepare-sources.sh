#!/usr/bin/env bash
# Copies src/main/java to target/src, leaving out the files named in build/excluded-sources.txt
# (first-commit files that don't compile yet; each line: path under src/main/java, then the reason).
set -e
cd "$(dirname "$0")/.."
rm -rf target/src; mkdir -p target; cp -r src/main/java target/src
grep -vE '^\s*(#|$)' build/excluded-sources.txt | awk '{print "target/src/"$1}' | xargs -r rm -f
