#!/usr/bin/env bash
# Builds the plug-in and the proof platform stand-in, gathers an Eclipse IDE workbench from Maven
# Central and starts it with both bundles on this machine's display.
# Usage: bash launch/start.sh [WORKSPACE]      (the workspace defaults to target/workspace)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
workspace=$(realpath -m "${1:-$root/target/workspace}")
cd "$root"
mvn -q -B -Pworkbench package -DskipTests

target=$root/launch/target
plugins=$target/plugins
work=$target/bundles
rm -rf "$target/configuration" "$work"
mkdir -p "$target/configuration" "$work/batik"

# Batik's CSS jars as served carry no OSGi headers: one bundle org.apache.batik.css is made of
# them, exporting their packages (org.w3c.css.sac at 1.3.0).
for jar in batik-css batik-util batik-constants batik-i18n batik-shared-resources xml-apis-ext \
		xmlgraphics-commons commons-logging; do
	unzip -qo -d "$work/batik" "$plugins/$jar"-[0-9]*.jar
done
rm -rf "$work/batik/META-INF"
exports=$(cd "$work/batik" && find . -name '*.class' -printf '%h\n' | sort -u | sed 's|^\./||; s|/|.|g' |
	sed '/^org\.w3c\.css\.sac/s/$/;version=1.3.0/; /;version=/!s/$/;version=1.17.0/' | paste -sd, -)
{
	echo "Manifest-Version: 1.0"
	echo "Bundle-ManifestVersion: 2"
	echo "Bundle-SymbolicName: org.apache.batik.css"
	echo "Bundle-Version: 1.17.0"
	echo "DynamicImport-Package: *"
	echo "Export-Package: $exports" | fold -w 70 | sed '2,$s/^/ /'
} > "$work/batik.mf"
jar cfm "$work/org.apache.batik.css-1.17.0.jar" "$work/batik.mf" -C "$work/batik" .
rm -rf "$work/batik"

# commons-jxpath imports packages that no bundle here exports; those imports become optional.
cp "$plugins"/commons-jxpath-1.3.jar "$work/"
cat > "$work/jxpath.mf" <<'MF'
Import-Package: javax.servlet;resolution:=optional,
 javax.servlet.http;resolution:=optional,
 javax.servlet.jsp;resolution:=optional,
 javax.xml.parsers,javax.xml.transform,javax.xml.transform.dom,
 org.apache.commons.beanutils;resolution:=optional,
 org.jdom;resolution:=optional,org.jdom.input;resolution:=optional,
 org.w3c.dom
MF
jar ufm "$work/commons-jxpath-1.3.jar" "$work/jxpath.mf" 2> /dev/null

# Every jar that is a bundle, but the framework itself and the jxpath jar replaced above.
bundles=""
for jar in "$plugins"/*.jar "$work"/*.jar; do
	name=$(basename "$jar")
	case "$jar" in
		*/org.eclipse.osgi-[0-9]*|"$plugins"/commons-jxpath-*) continue ;;
	esac
	unzip -p "$jar" META-INF/MANIFEST.MF | grep '^Bundle-SymbolicName' > /dev/null || continue
	case "$name" in
		org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start="@2:start" ;;
		org.eclipse.core.runtime-*) start="@start" ;;
		*) start="" ;;
	esac
	bundles="$bundles${bundles:+,}reference:file:$jar$start"
done
cat > "$target/configuration/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI

exec java -Dfile.encoding=UTF-8 -jar "$plugins"/org.eclipse.osgi-[0-9]*.jar \
	-configuration "$target/configuration" -data "$workspace" -consoleLog
