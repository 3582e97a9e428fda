/*
 * Eclipse UI plugin class that keeps the first instance created in a static field and offers path
 * and classpath helpers to the rest of the plugin. Library jar paths are built by appending fixed
 * "libs" subpaths to the resolved bundle root. Project classpaths come from the JDT expanded
 * classpath, with each entry resolved against the workspace location where that file exists. The
 * constructor also registers a workspace resource change listener. The editor text tools are
 * created lazily on first request and then reused.
 */
package ui.zenmefen.core;

import java.io.File;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;

import ui.zenmefen.actions.ZenmeFenResourceChangeListener;
import ui.zenmefen.editor.ZenmefenAspectTextTools;
import ui.zenmefen.editor.ZenmefenConnectorTextTools;
import ui.zenmefen.errorhandling.ErrorHandler;

/**
 * Provide access to the ZenmeFenPlugin plugin. This is a singleton class.
 * Provide access to global resources. Provide access to common
 * functionality.
 *
 */

public class ZenmefenPlugin
    extends AbstractUIPlugin
    implements IStartup
{
    public final static String PATHSEPARATOR = System.getProperty("path.separator");
    public final static String FILESEPARATOR = System.getProperty("file.separator");
    /**
     * Line separator of the running platform; ZenmefenBuildVisitor uses it to find where the "//N"
     * line number in a compile message ends.
     */
    public final static String NEWLINE = System.getProperty("line.separator");
    public final static String OSNAME = System.getProperty("os.name");

    public final static String JASCOADVICEMARKER = "zenmefen.advicemarker";
    public final static String JASCOINTROSPECTORVIEW = "zenmefen.introspectorView";
    public final static String JASCOCONNECTORDIR = "Connector";
    public final static String JASCOCONFFILEEXTENSION = ".class.conf";
    public final static String JASCOGETCONNECTORMETHOD = "getConnector";
    public final static String JASCOTOOLSJARFILE = "zenmefen.tools_file";

    private ZenmefenAspectTextTools zenmefenAspectTextTools;
    private ZenmefenConnectorTextTools zenmefenConnectorTextTools;

    /**
     * Static helpers such as getPluginPath and getToolsJarFile dereference this, so they work only
     * after an instance has been constructed.
     */
    private static ZenmefenPlugin plugin;
    public static ZenmefenPlugin getPlugin() {
        return plugin;
    }

    public static IWorkspace getWorkspace() {
        return ResourcesPlugin.getWorkspace();
    }

    public ZenmefenPlugin() {
    	super();
        // Only the first constructed instance becomes the shared plugin; later instances still
        // register their own listener below.
        if(plugin == null) {
            plugin = this;
        }
        getWorkspace().addResourceChangeListener(new ZenmeFenResourceChangeListener());
    }

    public static String getToolsJarFile() {
        // Reads the preference stored under JASCOTOOLSJARFILE from this plugin's preference store.
        return getPlugin().getPreferenceStore().getString(JASCOTOOLSJARFILE);
    }
    
    // get the root path (string) of this plugin
    public static String getPluginPath() {
        String path = "";
        try {
            path = Platform.resolve(getPlugin().getBundle().getEntry("/")).getPath();
            // On non-Linux systems a leading slash is removed; for example,
            // "/C:/eclipse/plugins/p/" becomes "C:/eclipse/plugins/p/". If resolving fails, the
            // error is reported and "" is returned.
            if(!OSNAME.equals("Linux")
                && path.substring(0, 1).equals("/"))
                path = path.substring(1);
        }
        catch(Exception e) {
            ErrorHandler.printException(e.toString());
        }
        return path;
    }

    public static String getRegExpJarFile()
        throws Exception
    {
        // Plain concatenation: with root "/opt/p/" on Unix this gives
        // "/opt/p/libs/regexp/regexp.jar"; the root must already end in a separator.
        return getPluginPath()
            + "libs"
            + FILESEPARATOR
            + "regexp"
            + FILESEPARATOR
            + "regexp.jar";
    }

    public static String getZenmeFenJarFile()
        throws Exception
    {
        return getPluginPath()
            + "libs"
            + FILESEPARATOR
            + "zenmefen.jar";
    }
    
    public static String getJavassistJarFile()
        throws Exception
    {
    	return getPluginPath()
	    + "libs"
	    + FILESEPARATOR
	    + "javassist"
	    + FILESEPARATOR
	    + "javassist.jar";
    }

    public static String getZenmefenLibsJarFile()
        throws Exception
    {
    	return getPluginPath()
	    + "libs"
	    + FILESEPARATOR
	    + "zenmefen-libs.jar";
    }

    public static String getDjAlphaJarFile() throws Exception {
        return getPluginPath() + "libs" + FILESEPARATOR + "dj" + FILESEPARATOR + "alpha.jar";
    }

    public static String getDjRtJarFile() throws Exception {
        return getPluginPath() + "libs" + FILESEPARATOR + "dj" + FILESEPARATOR + "rt.jar";
    }
    
    /**
     * Returns one OS path per expanded classpath entry, in classpath order, or null when JDT
     * cannot expand the classpath.
     */
    public static String[] getProjectClasspath(JavaProject project) {
        String[] result = null;
        try {
            IClasspathEntry[] classpaths = project.getExpandedClasspath(true);
            result = new String[classpaths.length];
            for(int i = 0; i < classpaths.length; i++) {
                String path = classpaths[i].getPath().makeAbsolute().toOSString(); 
                // Workspace-relative entries become real paths, and external ones keep their own
                // path. For example, with workspace "/ws", entry "/p/lib/a.jar" becomes
                // "/ws/p/lib/a.jar" when that file exists. Entry "/usr/lib/x.jar" stays as is,
                // because "/ws/usr/lib/x.jar" does not exist.
                String absolute = getWorkspacePath() + path;
                File absolutecheck = new File(absolute);
                if(absolutecheck.exists()) {
                    result[i] = absolute;
                }
                else {
                    result[i] = path;
                }
            }
            return result;
        }
        catch(JavaModelException e) {
            ErrorHandler.printException(e.toString());
        }
        return result;
    }    

    public static String getWorkspacePath() {
        return getWorkspace().getRoot().getLocation().toOSString();
    }
    
    public static String[] getProjectClasspath(IJavaProject project) {
        // Wraps the underlying project in a new JDT JavaProject so the JavaProject overload does
        // the work.
        JavaProject jp = new JavaProject(project.getProject(), null);
        return getProjectClasspath(jp); 
    }

    public static String getProjectClasspathString(JavaProject project) {
        String result = "";
        String[] classpaths = getProjectClasspath(project);
        // Every entry, the last one included, is followed by the path separator, for example
        // "a.jar:b.jar:". A classpath that cannot be expanded gives "".
        for(int i = 0; classpaths != null && i < classpaths.length; i++) {
            result += classpaths[i] + PATHSEPARATOR;
        }
        return result;
    }

    /**
     * Gets the aspect text tools
     *
     * @return the aspect text tools
     */
    public ZenmefenAspectTextTools getZenmefenAspectTextTools() {
        // The JDT preference store is fetched on every call but only passed in when the tools are
        // first created; later calls return the cached instance.
        IPreferenceStore textToolPreferences =
            JavaPlugin.getDefault().getPreferenceStore();

        if(zenmefenAspectTextTools == null) {
            zenmefenAspectTextTools = new ZenmefenAspectTextTools(textToolPreferences);
        }
        return zenmefenAspectTextTools;
    }

    /**
     * Gets the connector text tools
     *
     * @return the connector text tools
     */
    public ZenmefenConnectorTextTools getZenmefenConnectorTextTools() {
        // As with the aspect tools, the connector tools are built once from the JDT preferences
        // and reused afterwards.
        IPreferenceStore textToolPreferences =
            JavaPlugin.getDefault().getPreferenceStore();

        if(zenmefenConnectorTextTools == null) {
            zenmefenConnectorTextTools = new ZenmefenConnectorTextTools(textToolPreferences);
        }
        return zenmefenConnectorTextTools;
    }

   /**
    * It is empty by default. Overwrite in extending classes for initialization
    * during plugin startup.
    */
    public void earlyStartup() {
    }
}
