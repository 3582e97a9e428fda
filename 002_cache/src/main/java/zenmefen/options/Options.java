package zenmefen.options;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javassist.CtClass;

import zenmefen.util.logging.Logger;

/**
 * Static settings of the runtime and the tools. Each setting is read from a "zenmefen.*" system
 * property, so a launcher can pass every option as -D; getOptionsLaunchString hands them on to
 * the HotSwap target VM.
 */
public class Options {

    public final static String PATH_SEPARATOR = File.pathSeparator;

    private static String outputDir = ".";
    private static ClassLoader classLoader = Options.class.getClassLoader();
    private static boolean deleteTempFiles = true;
    private static boolean transformAllMethods = false;
    private static boolean hotSwapJDI = false;
    private static boolean transformEvents = true;

    protected static boolean isTrue(String property, boolean def) {
        String tmp = System.getProperty(property);
        if (tmp == null || tmp.equals("")) {
            return def;
        }
        return Boolean.valueOf(tmp).booleanValue();
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    public static boolean showDebugOutput() {
        return isTrue("zenmefen.debug", false);
    }

    public static boolean optimizeLoadTime() {
        return isTrue("zenmefen.hotswap.optimize", false);
    }

    public static boolean systemExitAllowed() {
        return true;
    }

    public static File getTempDir() {
        String tmp = System.getProperty("zenmefen.tempdir");
        if (tmp == null || tmp.equals("")) {
            // One folder per HotSwap run, so that two runs at once don't empty each other's.
            return new File(System.getProperty("java.io.tmpdir"), "zenmefen-hotswap-" + ProcessHandle.current().pid());
        }
        return new File(tmp);
    }

    public static String getClassPath() {
        return System.getProperty("java.class.path");
    }

    /**
     * The directories searched for compiled connectors: the zenmefen.connectorloadpath property,
     * else the directories on the class path.
     */
    public static String getConnectorLoadPath() {
        String tmp = System.getProperty("zenmefen.connectorloadpath");
        if (tmp != null && !tmp.equals("")) {
            return tmp;
        }
        StringBuffer res = new StringBuffer();
        String[] entries = getClassPath().split(PATH_SEPARATOR);
        for (int i = 0; i < entries.length; i++) {
            if (new File(entries[i]).isDirectory()) {
                res.append(res.length() == 0 ? "" : PATH_SEPARATOR).append(new File(entries[i]).getAbsolutePath());
            }
        }
        return res.toString();
    }

    /**
     * Milliseconds between two scans of the connector load path; 0 scans once.
     */
    public static long getConnectorLoadInterval() {
        String tmp = System.getProperty("zenmefen.connectorloadinterval");
        if (tmp == null || tmp.trim().equals("")) {
            return 0;
        }
        return Long.parseLong(tmp.trim());
    }

    /**
     * Every zenmefen.* property of this VM as -D options, with the temp dir and the connector load
     * path resolved here, so the target VM works in the same folder and loads the same connectors.
     */
    public static String getOptionsLaunchString() {
        Map props = new TreeMap();
        Iterator i = System.getProperties().keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            if (key.startsWith("zenmefen.")) {
                props.put(key, System.getProperty(key));
            }
        }
        props.put("zenmefen.tempdir", getTempDir().getAbsolutePath());
        props.put("zenmefen.connectorloadpath", getConnectorLoadPath());
        StringBuffer res = new StringBuffer();
        i = props.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            res.append("\"-D").append(e.getKey()).append("=").append(e.getValue()).append("\" ");
        }
        return res.toString().trim();
    }

    public static String getOutputDir() {
        return outputDir;
    }

    public static void setOutputDir(String dir) {
        outputDir = dir;
    }

    public static ClassLoader getClassLoader() {
        return classLoader;
    }

    public static void setClassLoader(ClassLoader loader) {
        classLoader = loader;
    }

    public static boolean deleteTempFiles() {
        return deleteTempFiles;
    }

    public static void setDeleteTempFiles(boolean b) {
        deleteTempFiles = b;
    }

    public static boolean transformAllMethods() {
        return transformAllMethods;
    }

    public static void setTransformAllMethods(boolean b) {
        transformAllMethods = b;
    }

    public static void doHotSwapJDI(boolean b) {
        hotSwapJDI = b;
    }

    public static boolean isHotSwapJDI() {
        return hotSwapJDI;
    }

    public static void doTransformEvents(boolean b) {
        transformEvents = b;
    }

    /**
     * Classes the transformer wrote itself: its field and callback classes, and the runtime.
     */
    public static boolean isZenmeFenBean(String classname) {
        return classname.startsWith("zenmefen.") || classname.indexOf("$FIELDS") != -1
            || classname.indexOf("$CallbackClass") != -1;
    }

    public static boolean isZenmeFenBean(CtClass clz) throws Exception {
        return isZenmeFenBean(clz.getName()) || isSubtype(clz, "zenmefen.runtime.ZenmeFenBeanCallback");
    }

    public static boolean isAspect(CtClass clz) throws Exception {
        return isSubtype(clz, "zenmefen.runtime.Hook");
    }

    public static boolean isAspectBean(CtClass clz) throws Exception {
        return isSubtype(clz, "zenmefen.runtime.Aspect");
    }

    public static boolean isTraversalConnector(CtClass clz) throws Exception {
        return isSubtype(clz, "zenmefen.runtime.connector.TraversalConnector");
    }

    public static boolean isCombinationStrategy(CtClass clz) throws Exception {
        return isSubtype(clz, "zenmefen.runtime.connector.CombinationStrategy");
    }

    protected static boolean isSubtype(CtClass clz, String type) throws Exception {
        return !clz.getName().equals(type) && clz.subtypeOf(clz.getClassPool().get(type));
    }

    /**
     * An exception the trap did not declare: shown in debug mode, after which the original method
     * body runs.
     */
    public static void doDebugException(Throwable t) {
        if (showDebugOutput()) {
            Logger.getInstance().showError(t);
        }
    }
}
