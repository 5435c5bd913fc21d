#!/usr/bin/env bash
# Unpacks each AAR in $1 into $1/<name>/ and, when $2 is given, puts its classes (classes.jar and libs/*.jar) into $2.
set -e
mkdir -p "${2:-$1}"
for aar in "$1"/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -n "$2" ]; then
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
    done
  fi
done
rm -rf "${2:-$1}/META-INF"
