#!/bin/bash
# Helper for developers: compiles main sources (minus the excluded list) with javac into a private folder,
# without touching target/classes. Usage: bash tools/check.sh [extra javac args]
cd "$(dirname "$0")/.."
out=$(mktemp -d /tmp/check.XXXXXX)
cp=$(tr ':' '\n' < target/cp.txt | grep -v '\.aar$' | tr '\n' ':')target/aar-classes
ex=$(sed -n 's:.*<exclude>\(.*\)</exclude>.*:\1:p' pom.xml)
files=$(find src/main/java stubs/lib target/generated-sources/r -name '*.java' | while read f; do
  skip=; for e in $ex; do case "$f" in *${e#\*\*/}) skip=1;; esac; done; [ -z "$skip" ] && echo "$f"; done)
javac -nowarn -encoding UTF-8 -source 8 -target 8 -Xmaxerrs 20000 -d "$out" -cp "$cp" $files "$@" 2>&1 | grep -v '^Note:\|^warning: \[options\]\|^1 warning'
rm -rf "$out"
