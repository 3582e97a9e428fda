/*
 * Adjusts the main type, program arguments, class path and VM arguments that the Java launch
 * delegate computes. When the "zenmefen.hotswap" attribute is true, which is the default when it
 * is unset, the launched main type becomes HOTSWAP and the configured main type moves to the front
 * of the program arguments. Jars located by ZenmefenPlugin are appended after the project class
 * path. The VM arguments gain one quoted -D property for each option.
 */
package ui.zenmefen.runner;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

import ui.zenmefen.core.ZenmefenPlugin;

/**
 * Runs the main class of a ZenmeFen launch configuration, under zenmefen.runtime.cache.HotSwap when
 * the HotSwap option is on, with the ZenmeFen runtime jars on the class path and each option of
 * ZenmeFenOptionsTab passed as the -D system property the runtime reads.
 */
public class ZenmeFenLaunchDelegate extends JavaLaunchDelegate {

    public static final String HOTSWAP = "zenmefen.runtime.cache.HotSwap";

    /**
     * super.verifyMainTypeName still runs first, so a configuration without a valid main type is
     * rejected even when HotSwap replaces it.
     */
    public String verifyMainTypeName(ILaunchConfiguration config) throws CoreException {
        String main = super.verifyMainTypeName(config);
        return config.getAttribute("zenmefen.hotswap", true) ? HOTSWAP : main;
    }

    /** HotSwap takes the application's main class as its first argument. */
    public String getProgramArguments(ILaunchConfiguration config) throws CoreException {
        String args = super.getProgramArguments(config);
        // For example, main type p.App with arguments "a b" gives "p.App a b"; when super returns
        // an empty string the result is "p.App " with a trailing space.
        return config.getAttribute("zenmefen.hotswap", true) ? getMainTypeName(config) + " " + args : args;
    }

    public String[] getClasspath(ILaunchConfiguration config) throws CoreException {
        String[] cp = super.getClasspath(config);
        String tools = ZenmefenPlugin.getToolsJarFile();
        // There are always three slots for the runtime, Javassist and regexp jars, plus one when
        // getToolsJarFile returns a non-empty path. For example, 5 project entries with a tools
        // jar give 9.
        String[] res = new String[cp.length + (tools.equals("") ? 3 : 4)];
        System.arraycopy(cp, 0, res, 0, cp.length);
        // If any of the three jars cannot be found, the launch is aborted with an error status
        // instead of leaving null slots in the class path.
        try {
            res[cp.length] = ZenmefenPlugin.getZenmeFenJarFile();
            res[cp.length + 1] = ZenmefenPlugin.getJavassistJarFile();
            res[cp.length + 2] = ZenmefenPlugin.getRegExpJarFile();
        } catch (Exception e) {
            throw new CoreException(new Status(IStatus.ERROR, ZenmefenPlugin.getPlugin().getBundle().getSymbolicName(), e.toString()));
        }
        if (!tools.equals(""))
            res[cp.length + 3] = tools;
        return res;
    }

    public String getVMArguments(ILaunchConfiguration config) throws CoreException {
        StringBuffer res = new StringBuffer(super.getVMArguments(config));
        // Options that have their own "...option" switch are passed only when that switch is on;
        // the rest are always passed, with the second getAttribute argument as the default.
        prop(res, "zenmefen.debug", "" + config.getAttribute("zenmefen.debug", false));
        if (config.getAttribute("zenmefen.connectorloadintervaloption", false))
            prop(res, "zenmefen.connectorloadinterval", config.getAttribute("zenmefen.connectorloadinterval", "1000"));
        if (config.getAttribute("zenmefen.connectorloadpathoption", false))
            prop(res, "zenmefen.connectorloadpath", config.getAttribute("zenmefen.connectorloadpath", ""));
        prop(res, "zenmefen.jutta", "" + config.getAttribute("zenmefen.jutta", true));
        // The configuration key and the property name differ here ("juttacache" versus
        // "zenmefen.jutta.cache"), as they do in several entries below.
        prop(res, "zenmefen.jutta.cache", "" + config.getAttribute("zenmefen.juttacache", true));
        if (config.getAttribute("zenmefen.juttacachesizeoption", false))
            prop(res, "zenmefen.jutta.cachesize", config.getAttribute("zenmefen.juttacachesize", "10000"));
        prop(res, "zenmefen.inlinecompiler", "" + config.getAttribute("zenmefen.inlinecompiler", false));
        prop(res, "zenmefen.hotswap.replace.classloader", "" + config.getAttribute("zenmefen.hotswapclassloader", true));
        prop(res, "zenmefen.hotswap.suspend", "" + config.getAttribute("zenmefen.hotswapsuspend", false));
        prop(res, "zenmefen.hotswap.trapall", "" + config.getAttribute("zenmefen.hotswaptrapall", false));
        prop(res, "zenmefen.hotswap.optimize", "" + config.getAttribute("zenmefen.hotswapoptimize", false));
        prop(res, "zenmefen.hotswap.replaceexcludedtypes", "" + config.getAttribute("zenmefen.hotswapexcluded", false));
        // The tab separates types by ';', HotSwap by the path separator; the trailing separator keeps the
        // property set, so that replacing the standard excluded types works without user-defined ones too.
        String excluded = config.getAttribute("zenmefen.hotswapexcludedoption", false)
                ? config.getAttribute("zenmefen.hotswapexcludedtypestext", "").replace(';', File.pathSeparatorChar) : "";
        // For example, "a.B;c.D" gives "a.B:c.D:" where the path separator is ':'. With the option
        // off the value is just ":".
        prop(res, "zenmefen.hotswap.excludedtypes", excluded + File.pathSeparator);
        if (config.getAttribute("zenmefen.hotswapportoption", false))
            prop(res, "zenmefen.hotswap.port", config.getAttribute("zenmefen.hotswapport", "8898"));
        return res.toString();
    }

    /**
     * Wraps the whole -Dname=value in double quotes so that a value containing spaces, such as a
     * load path, stays one VM argument.
     */
    private static void prop(StringBuffer res, String name, String value) {
        res.append(" \"-D").append(name).append("=").append(value).append("\"");
    }
}
