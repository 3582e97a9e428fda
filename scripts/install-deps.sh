#!/bin/bash
# Installs the JDK, Maven, Xvfb and Debian's Eclipse 4.26 bundles that the build and the tests need.
set -euo pipefail
PKGS="openjdk-17-jdk-headless maven xvfb xauth imagemagick xdg-utils
 libeclipse-jdt-ui-java libeclipse-jdt-debug-ui-java libeclipse-ui-ide-application-java libequinox-launcher-java
 libeclipse-ui-navigator-resources-java libeclipse-emf-ecore-change-java libeclipse-e4-ui-swt-gtk-java
 libequinox-event-java libfelix-scr-java libbatik-java libsac-java libcommons-jxpath-java libservlet-api-java
 libjna-platform-java libxz-java libosgi-compendium-java libbcprov-java libbcpg-java libicu4j-java
 libatinject-jsr330-api-java libgeronimo-annotation-1.3-spec-java
 libswt-gtk-4-java libswt-gtk-4-jni libswt-cairo-gtk-4-jni"
missing=""
for p in $PKGS; do dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"; done
if [ -n "$missing" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi
