package zenmefen.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import zenmefen.options.Options;
import zenmefen.runtime.cache.HotSwap;
import zenmefen.runtime.connector.Connector;
import zenmefen.util.logging.Logger;

/**
 * The connectors that are in force in this VM, and the entry points of the code that the bean
 * transformer inserts into trapped methods.
 */
public class ConnectorRegistry {

    private static Vector connectors = new Vector();
    /**
     * The loaded connectors by class file and its time stamp, so a rescan sees which came, went or
     * changed.
     */
    private static Hashtable loaded = new Hashtable();
    private static boolean started = false;
    private static ThreadLocal threadFlag = new ThreadLocal();

    /**
     * Loads the enabled connectors on the connector load path and, when a load interval is set,
     * rescans it in a daemon thread. Only the first call does anything.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            scan(false);
        } catch (Exception ex) {
            Logger.getInstance().showError(ex);
        }
        final long interval = Options.getConnectorLoadInterval();
        if (interval > 0) {
            Thread loader = new Thread("ZenmeFen connector loader") {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(interval);
                            scan(true);
                        } catch (Throwable t) {
                            Logger.getInstance().showError(t);
                        }
                    }
                }
            };
            loader.setDaemon(true);
            loader.start();
        }
    }

    /**
     * While HotSwap drives a target VM, a connector that comes after the start is hot-swapped in,
     * and one that goes is hot-swapped out.
     */
    protected static synchronized void scan(boolean swap) throws Exception {
        Hashtable found = new Hashtable();
        String[] dirs = Options.getConnectorLoadPath().split(Options.PATH_SEPARATOR);
        for (int i = 0; i < dirs.length; i++) {
            String[] files = new File(dirs[i], "Connector").list();
            for (int j = 0; files != null && j < files.length; j++) {
                File f = new File(new File(dirs[i], "Connector"), files[j]);
                if (files[j].endsWith(".class") && files[j].indexOf('$') == -1 && isEnabled(f)) {
                    found.put(f.getPath() + ":" + f.lastModified(), files[j].substring(0, files[j].length() - 6));
                }
            }
        }
        Enumeration keys = new Vector(loaded.keySet()).elements();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (!found.containsKey(key)) {
                Connector c = (Connector) loaded.remove(key);
                unregister(c);
                Logger.getInstance().showDebug("Connector removed: " + c.getName());
                if (swap && Options.isHotSwapJDI()) {
                    HotSwap.unhotswaptargetClasses(c);
                }
            }
        }
        keys = found.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (!loaded.containsKey(key)) {
                Connector c = load((String) found.get(key), dirs);
                if (c != null) {
                    loaded.put(key, c);
                    register(c);
                    Logger.getInstance().showDebug("Connector loaded: " + c.getName());
                    if (swap && Options.isHotSwapJDI()) {
                        HotSwap.hotswaptargetClasses(c);
                    }
                }
            }
        }
    }

    /**
     * A connector is disabled by a <Name>.class.conf file whose first line is not "true".
     */
    protected static boolean isEnabled(File classFile) throws Exception {
        File conf = new File(classFile.getPath() + ".conf");
        if (!conf.exists()) {
            return true;
        }
        BufferedReader reader = new BufferedReader(new FileReader(conf));
        try {
            return Boolean.valueOf(reader.readLine()).booleanValue();
        } finally {
            reader.close();
        }
    }

    protected static Connector load(String name, String[] dirs) {
        try {
            URL[] urls = new URL[dirs.length];
            for (int i = 0; i < dirs.length; i++) {
                urls[i] = new File(dirs[i]).toURI().toURL();
            }
            Class c = new URLClassLoader(urls, Options.getClassLoader()).loadClass("Connector." + name);
            return (Connector) c.getMethod("getConnector", new Class[0]).invoke(null, new Object[0]);
        } catch (Throwable t) {
            Logger.getInstance().showError("Loading connector failed: " + name);
            Logger.getInstance().showError(t);
            return null;
        }
    }

    public static synchronized void register(Connector c) {
        connectors.add(c);
    }

    public static synchronized void unregister(Connector c) {
        connectors.remove(c);
    }

    public static synchronized Iterator getConnectors() {
        start();
        return new Vector(connectors).iterator();
    }

    public static void setThreadFlag() {
        threadFlag.set(Boolean.TRUE);
    }

    public static void releaseThreadFlag() {
        threadFlag.set(null);
    }

    /**
     * True when a connector applies to the method, unless the callback has just set the thread
     * flag to run the original body.
     */
    public static boolean isAdaptedAndThreadFlag(ZenmefenMethod method) {
        if (threadFlag.get() != null) {
            return false;
        }
        Iterator i = getConnectors();
        while (i.hasNext()) {
            if (((Connector) i.next()).getApplicableHooks(method.getSignature()).size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the before, replace and after behaviour of the connectors that apply, in the order of
     * the connectors and of their calls, and returns the result of the call.
     */
    public static Object executeTrap(String signature, Object self, ZenmefenMethod method) throws Exception {
        Vector[] byKind = {new Vector(), new Vector(), new Vector()};
        Iterator i = getConnectors();
        while (i.hasNext()) {
            Connector c = (Connector) i.next();
            c.collectBehaviour(c.getApplicableHooks(signature), byKind);
        }
        return Hook.execute(byKind, new ZenmefenMethod(method));
    }
}
