#!/bin/bash
# Assembles Eclipse 4.26 from Debian's bundles plus the ZenmeFen plug-in (built by `mvn package`) into a
# fresh folder and starts it, on $DISPLAY or else under Xvfb.
#   scripts/eclipse.sh [WORKSPACE]   start Eclipse for a user (default workspace ~/zenmefen-workspace)
#   scripts/eclipse.sh --test        run the plug-in's tests inside the workbench in a fresh workspace;
#                                    exits 0 only when the result line says "N passed, 0 failed"
set -euo pipefail
R=$(cd "$(dirname "$0")/.." && pwd)
T="$R/001_zenmefen/target"
TEST=0; [ "${1:-}" = --test ] && { TEST=1; shift; }
# a test run gets its own folder (workspace and output inside), so runs at the same time do not meet
E=${ECLIPSE_DIR:-$T/eclipse$([ $TEST = 0 ] || echo "-test-$$")}
P="$E/plugins"
[ -f "$T/ui.zenmefen_1.0.0/META-INF/MANIFEST.MF" ] || { echo "build first: mvn package (in $R)" >&2; exit 2; }
rm -rf "$E"; mkdir -p "$P" "$E/configuration"
# Debian's Eclipse bundles (osgi.services and equinox.console need bundles Debian lacks); the launcher and
# the framework as real files, as the launcher finds plugins/ from its own path
for j in /usr/lib/eclipse/plugins/*.jar; do
  case "${j##*/}" in org.eclipse.osgi.services_*|org.eclipse.equinox.console_*) continue;; esac
  ln -s "$(readlink -f "$j")" "$P/${j##*/}"
done
for j in "$P"/org.eclipse.equinox.launcher_*.jar "$P"/org.eclipse.osgi_*.jar; do cp --remove-destination "$(readlink -f "$j")" "$j"; done
for j in icu4j jna jna-platform atinject-jsr330-api geronimo-annotation-1.3-spec xz batik-css batik-util batik-i18n \
    batik-gui-util sac commons-jxpath servlet-api org.apache.felix.scr; do
  ln -s "$(readlink -f /usr/share/java/$j.jar)" "$P/$j.jar"
done
# bundles Debian ships without usable OSGi headers: SWT with its 4.26 version (jface.text, ui.editors and jdt.ui
# need >= 3.117), jdt.debug, OSGi compendium APIs, Bouncy Castle
python3 - "$P" <<'PY'
import sys, zipfile, os, glob
P = sys.argv[1]
def wrap(srcs, dst, name, version, exports, imports=''):
    pk = set(); seen = set()
    with zipfile.ZipFile(dst, 'w', zipfile.ZIP_DEFLATED) as out:
        for s in srcs:
            with zipfile.ZipFile(os.path.realpath(s)) as z:
                for i in z.infolist():
                    n = i.filename; u = n.upper()
                    if n in seen or u.startswith('META-INF/') and u.endswith(('.MF', '.SF', '.RSA', '.DSA')): continue
                    seen.add(n); out.writestr(i, z.read(n))
                    if n.endswith('.class'): pk.add(os.path.dirname(n).replace('/', '.'))
        exports = exports or ','.join(f'{p};version="{version}"' for p in sorted(pk) if p)
        h = f'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: {name}\nBundle-Version: {version}\n{imports}Export-Package: {exports}\n'
        out.writestr('META-INF/MANIFEST.MF', ''.join(l[:70] + ''.join('\n ' + l[k:k+69] for k in range(70, len(l), 69)) + '\n' for l in h.splitlines()))
def patch(src, dst, old, new):
    with zipfile.ZipFile(os.path.realpath(src)) as z, zipfile.ZipFile(dst + '.tmp', 'w', zipfile.ZIP_DEFLATED) as out:
        for i in z.infolist():
            d = z.read(i.filename)
            out.writestr(i, d.replace(old, new) if i.filename == 'META-INF/MANIFEST.MF' else d)
    os.replace(dst + '.tmp', dst)
patch('/usr/share/java/swt4.jar', f'{P}/org.eclipse.swt_3.122.0.jar', b'Bundle-Version: 3.114.100', b'Bundle-Version: 3.122.0')
# Debian's jdt.debug has its classes at the root but keeps Bundle-ClassPath: jdimodel.jar (jdt.debug.ui fails to start)
j = glob.glob(f'{P}/org.eclipse.jdt.debug_*.jar')[0]
patch(j, j, b'Bundle-ClassPath: jdimodel.jar', b'Bundle-ClassPath: .')
c = ['/usr/share/java/osgi.cmpn.jar']
wrap(c, f'{P}/org.osgi.service.prefs_1.1.1.jar', 'org.osgi.service.prefs', '1.1.1', 'org.osgi.service.prefs;version="1.1.1"')
wrap(c, f'{P}/org.osgi.compendium.debian_7.0.0.jar', 'org.osgi.compendium.debian', '7.0.0', ','.join(f'org.osgi.{p};version="{v}"' for p, v in
    [('service.event', '1.4.0'), ('util.promise', '1.1.0'), ('util.function', '1.1.0'), ('service.cm', '1.6.0'), ('service.metatype', '1.4.0')]),
    'Import-Package: org.osgi.framework\n')
wrap(['/usr/share/java/bcprov.jar', '/usr/share/java/bcpg.jar'], f'{P}/org.bouncycastle.debian_1.72.0.jar', 'org.bouncycastle.debian', '1.72.0', '')
PY
# the plug-in folder bundle (and the test fragment) copied in, so a rebuild does not touch a running Eclipse
cp -r "$T/ui.zenmefen_1.0.0" "$P/"; [ $TEST = 1 ] && cp -r "$T/ui.zenmefen.tests_1.0.0" "$P/"
# config.ini: every jar, a few started early, the plug-in (and the test fragment)
L=()
for j in "$P"/*.jar; do
  b=${j##*/}; o=""
  case "$b" in
    org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) continue;;
    org.eclipse.equinox.common_*|org.apache.felix.scr.jar|org.eclipse.equinox.event_*) o="@2:start";;
    org.eclipse.core.runtime_*) o="@start";;
  esac
  L+=("reference:file:$b$o")
done
L+=("reference:file:ui.zenmefen_1.0.0/"); [ $TEST = 1 ] && L+=("reference:file:ui.zenmefen.tests_1.0.0/")
printf 'osgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\nosgi.bundles=%s\n' \
  "$(IFS=,; echo "${L[*]}")" > "$E/configuration/config.ini"
if [ $TEST = 1 ]; then W=$E/workspace; mkdir -p "$W"; else W=${1:-$HOME/zenmefen-workspace}; fi
X=(); if [ $TEST = 1 ] || [ -z "${DISPLAY:-}" ]; then X=(xvfb-run -a -s "-screen 0 1400x900x24"); fi
cd "$E"
J=(java ${JAVA_OPTS:-} -Xmx1g -Dzenmefen.tests=$([ $TEST = 1 ] && echo true || echo false) -jar "$(echo plugins/org.eclipse.equinox.launcher_*.jar)"
  -nosplash -consoleLog -data "$W" -application org.eclipse.ui.ide.workbench -perspective org.eclipse.jdt.ui.JavaPerspective)
[ $TEST = 1 ] || exec "${X[@]}" "${J[@]}"
"${X[@]}" timeout -k 10 "${TEST_TIMEOUT:-600}" "${J[@]}" 2>&1 | tee "$W/test-output.txt" || true
grep -qE '^[0-9]+ passed, 0 failed$' "$W/test-output.txt" && { rm -rf "$E"; exit 0; }
echo "workspace, log and output kept in $W"; exit 1
