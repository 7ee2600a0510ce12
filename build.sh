#!/usr/bin/env bash
set -euo pipefail
cd "$(dirname "$0")"
npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
for aar in $(tr : '\n' < target/cp.txt | grep '\.aar$'); do
    d=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
done
# Debian's aapt knows no <id> element.
sed -i 's/<id name=/<item type="id" name=/' target/aar/*/res/values/values.xml
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/aar/*/AndroidManifest.xml | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    $(printf ' -S %s' src/main/res $cap/res target/aar/*/res) -A src/main/assets -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk --custom-package com.getcapacitor.android \
    --extra-packages "$pkgs" -J target/generated-sources/r -F target/app.apk
mvn -B test
