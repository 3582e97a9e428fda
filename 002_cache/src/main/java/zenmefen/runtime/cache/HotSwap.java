/*
 * Starts or attaches to a second Java VM through JDI and rewrites its classes with Javassist, so
 * that classes named by the registered connectors' method patterns are transformed and pushed in
 * with redefineClasses. main clears the temp folder, prepares the class pool and launches the
 * target with the temp folder first on its classpath. It then starts ConnectorRegistry and hooks
 * class loading, either by patching ClassLoader.defineClass inside the target or by handling
 * ClassPrepare events on an EventThread. hotswaptargetClasses and unhotswaptargetClasses swap
 * classes in and out for one connector, and adaptedMethods records which methods each class
 * already had adapted. All state is static, and theVM must be set before any swapping method runs.
 */
package zenmefen.runtime.cache;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.ClassPrepareRequest;

import gnu.regexp.RE;

import zenmefen.options.Options;
import zenmefen.runtime.ConnectorRegistry;
import zenmefen.runtime.connector.Connector;
import zenmefen.util.RegexpMatcher;
import zenmefen.util.logging.ErrorOutputLogger;
import zenmefen.util.logging.Logger;
import zenmefen.util.logging.OutputLogger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

/**
 * Every field and method is static, so one process drives at most one target VM at a time, the one
 * held in theVM.
 */
public class HotSwap {

    /**
     * One transformer serves every transformation. transformClass resets its class pool on each
     * call and reads its adapted methods and resulting class straight after transformBean, so two
     * transformations must not run at the same time.
     */
    private final static RuntimeBeanTransformerJavassist beantransformer = new RuntimeBeanTransformerJavassist();
    /**
     * Null until runDefaultHotswapmachine or connectToHotSwapMachine assigns it after checkVM. The
     * swapping methods use it without a null check, while ShutdownHookThread does check it.
     */
    private static VirtualMachine theVM;

    /**
     * The default pool, extended by initClassPool in main. redirectClassLoader reads
     * java.lang.ClassLoader from it, while type checks and transformations each build a fresh pool
     * through getClassPool.
     */
    private static ClassPool classPool = ClassPool.getDefault();

    /**
     * Contains the adapted methods per class (the whole class name)
     *
     */
    private final static Hashtable adaptedMethods = new Hashtable();

    /**
     * Plain prefixes, matched with startsWith in checkValidType. interceptClassLoading also passes
     * each one, with ".*" appended, to a ClassPrepare exclusion filter.
     */
    private static String[] excludedtypes = {"Connector.", "zenmefen.", "javassist.", "gnu.regexp."};
    /**
     * These are wildcard patterns converted with makeGNUReg. The zenmefen.hotswap.excludedtypes
     * property extends this list, or replaces it when zenmefen.hotswap.replaceexcludedtypes is true.
     */
    private static String[] userexcludedtypes = {"sun.*", "com.sun.*", "java.*", "javax.*"};
    /**
     * Compared by exact equality, so only a name that is exactly one of these primitive names is
     * rejected.
     */
    private static String[] nativetypes = {"short", "boolean", "int", "float", "long", "char", "void", "double"};

    public static synchronized void saveOriginal(String classname) {
    }

    /**
     * Creates the list for a class the first time it is seen. Vector.addAll keeps duplicates, so
     * adding the same method twice records it twice.
     */
    public static synchronized void saveAdaptedMethods(String classname, Vector adapted) {
        Vector v = (Vector) adaptedMethods.get(classname);
        if (v == null) {
            v = new Vector();
            adaptedMethods.put(classname, v);
        }
        v.addAll(adapted);
    }

    static {
        // This must be read before zenmefen.hotswap.excludedtypes, because initUserExcludedTypes
        // needs to know whether to keep the defaults. new Boolean(s) is true only for "true" in
        // any case, so other text counts as false.
        String tmp = System.getProperty("zenmefen.hotswap.replaceexcludedtypes");
        boolean overwrite = false;
        if (tmp != null && !tmp.equals("")) {
            overwrite = new Boolean(tmp).booleanValue();
        }
        tmp = System.getProperty("zenmefen.hotswap.excludedtypes");
        if (tmp != null && !tmp.equals("")) {
            initUserExcludedTypes(tmp, overwrite);
        }
        // The value is negated, so keeptemp=true turns deletion of temp files off.
        tmp = System.getProperty("zenmefen.hotswap.keeptemp");
        if (tmp != null && !tmp.equals("")) {
            Options.setDeleteTempFiles(!(new Boolean(tmp).booleanValue()));
        }
        // Passed straight through, so trapall=true makes the transformer handle all methods.
        tmp = System.getProperty("zenmefen.hotswap.trapall");
        if (tmp != null && !tmp.equals("")) {
            Options.setTransformAllMethods(new Boolean(tmp).booleanValue());
        }
    }

    /**
     * Splits s on Options.PATH_SEPARATOR, and StringTokenizer skips empty tokens. With overwrite
     * false and two user patterns, the result has six entries: the four defaults, then the two new
     * ones. The array reference is replaced, so only checks made after this call see the new list.
     */
    protected static void initUserExcludedTypes(String s, boolean overwrite) {
        Vector res = new Vector();
        if (!overwrite) {
            //fill in the default values
            for (int i = 0; i < userexcludedtypes.length; i++) {
                res.add(userexcludedtypes[i]);
            }
        }
        StringTokenizer tokenizer = new StringTokenizer(s, Options.PATH_SEPARATOR);
        while (tokenizer.hasMoreElements()) {
            res.add(tokenizer.nextElement());
        }
        userexcludedtypes = new String[res.size()];
        res.toArray(userexcludedtypes);
    }

    public static VirtualMachine getVM() {
        return theVM;
    }

    /**
     * The property is read again on every call. If it is unset, new Boolean(null) gives false, so
     * the VM is not suspended.
     */
    public static boolean suspendVMWhileSwapping() {
        String tmp = System.getProperty("zenmefen.hotswap.suspend");
        return new Boolean(tmp).booleanValue();
    }

    /**
     * For each connector signature, takes the class pattern and method name and scans every class
     * now loaded in the target. Each class that passes checkValidType and matches the pattern is
     * transformed. All results go into a single redefineClasses call. An exception for one type is
     * logged and that type is skipped, so the other matches still get swapped.
     */
    public static void hotswaptargetClasses(Connector c) {
        if (suspendVMWhileSwapping()) {
            theVM.suspend();

        }
        // Maps each JDI ReferenceType to its new bytecode, so that every class for this connector
        // is redefined in one batch.
        Hashtable swaptable = new Hashtable();

        Enumeration enumer = c.getMethods();
        while (enumer.hasMoreElements()) {
            String em = (String) enumer.nextElement();
            //find adviced method, and classname to hotswap

	    String classname = getClassname(em);
	    String methodname = getMethodname(em);

	    // getClassname returns null for a signature that has no space, no "(" or no "." in the
	    // right place, and such signatures are skipped.
	    if (classname == null)
		continue;
		
	    // alreadyTransformed decides from the class name alone, so every method of a bean class is
	    // skipped here.
	    if (alreadyTransformed(classname, methodname))
		continue;
		
	    try {
		// The class pattern is compiled once per signature, before the scan over all loaded
		// classes.
		RE re = new RE(makeGNUReg(classname));
		// allClasses covers only classes already loaded. Classes loaded later are left to the
		// load-time path chosen in runDefaultHotswapmachine.
		List classes = theVM.allClasses();
		ReferenceType type;
		Iterator classIter = classes.iterator();
		while (classIter.hasNext()) {
		    type = (ReferenceType)classIter.next();
		    try {	    
			if (checkValidType(type.name())) {
			    // find the specific type
			    if (re.isMatch(makeGNUReg(type.name()))) {
				byte[] code = transformClassAndMethod(type, methodname);
				// A null result means the transformer declined this class, so it is not redefined.
				if (code != null)
				    swaptable.put(type, code);
			    }
			}
		    } catch (Exception ex) {
			Logger.getInstance().showError("Transforming failed: " + type.name());
			Logger.getInstance().showError(ex);
		    }
		}
	    } catch (Exception ex) {
		Logger.getInstance().showError("Transforming failed: " + classname);
		Logger.getInstance().showError(ex);
	    }
        }
        try {
            // Runs even when nothing matched. Any exception here is reported against the connector
            // as a whole, not against one class.
            theVM.redefineClasses(swaptable);
	} catch (Exception ex) {
	    Logger.getInstance().showError("Hotswapping failed for connector: " + c.getName());
	    Logger.getInstance().showError(ex);
	}
        // Reads the property again, so the resume pairs with the suspend above only if the
        // property still has the same value.
        if (suspendVMWhileSwapping()) {
            theVM.resume();
        }
    }


    /**
     *  Empty the temporary folder used to transform and store the bytecodes
     */
    protected static void emptyTempFolder() {
        File tmp = Options.getTempDir();
        // Stops the current working directory from being deleted recursively when the temp dir is
        // configured as ".".
        if (tmp.equals(new File("."))) {
            return;
        }
        emptyFolder(tmp);
    }

    /**
     * Recursively empty a folder with all of its subdirs.
     * @param dir folder which will be emptied
     */
    protected static void emptyFolder(File dir) {
        // Deletes depth first: children before their parent, and the folder itself last, so the
        // folder is gone afterwards. main recreates it with mkdirs. The results of delete are not
        // checked.
        String[] files = dir.list();
        // the folder does not exist (yet) or cannot be read
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            File f = new File(dir, files[i]);
            if (f.isDirectory()) {
                emptyFolder(f);
            }
            f.delete();
        }
        dir.delete();
    }

    /**
     * If specified, aspects (hooks) themselves can be transformed.
     * @return true if transformation of aspect is possible.
     */
    protected static boolean transformAspects() {
	// Always false, so the aspect and aspect-bean checks in checkValidType always reject such
	// classes.
	return false;
    }

    /**
     * These two names skip the "$", prefix, user-exclusion, primitive and array checks. They must
     * still pass the Options checks made first in checkValidType.
     */
    protected static boolean isTestType(String name) {
	if (name.equals("javax.swing.MyJButton") || name.equals("sunw.demo.juggler.Juggler"))
	    return true;
	
	return false;
    }

    /**
     * Classifies the class with Options on a CtClass from a fresh pool, then filters by name. Any
     * exception while loading or classifying gives false. Examples: "a.b.Outer$Inner" fails the
     * "$" rule, "$Proxy0" passes it, "java.util.List" matches the default "java.*" pattern, and
     * "int[]" reaches the array check.
     */
    public static boolean checkValidType(String name) throws Exception {
	try {
            // If getClassPool returned null, this call throws, and the catch below turns that into
            // false.
            CtClass clz = getClassPool().get(name);
            if (Options.isZenmeFenBean(clz)) {
		Logger.getInstance().showDebug("Checking valid type failed (is zenmefen bean): " + name);
                return false;
            }
            if (!transformAspects() && Options.isAspect(clz)) {        //look for hooks
		if (Options.showDebugOutput())
		    Logger.getInstance().showDebug("Checking valid type failed (is hook): " + name);
                return false;
            }
            if (!transformAspects() && Options.isAspectBean(clz)) {
		if (Options.showDebugOutput())
		    Logger.getInstance().showDebug("Checking valid type failed (is aspect bean): " + name);
                return false;
            }
            if (Options.isTraversalConnector(clz)) {
		if (Options.showDebugOutput())
		    Logger.getInstance().showDebug("Checking valid type failed (is traversal): " + name);
                return false;
            }
            if (Options.isCombinationStrategy(clz)) {
		if (Options.showDebugOutput())
		    Logger.getInstance().showDebug("Checking valid type failed (is combination strategy): " + name);
                return false;
            }
        } catch (Exception ex) {
	    if (Options.showDebugOutput()) {
		Logger.getInstance().showDebug("Checking valid type failed (exception " + ex.getClass().getName() + "): " + name);
		Logger.getInstance().showError(ex);
	    }
            return false;
        }

	if (isTestType(name))
	    return true;

        // Inner and anonymous class names contain "$" after the first character and are rejected.
        // Names that begin with "$" go on to the next checks.
        if (!name.startsWith("$") && name.indexOf("$") != -1) {
	    Logger.getInstance().showDebug("Checking valid type failed (contains $): " + name);
	    return false;
	}

        for (int i = 0; i < excludedtypes.length; i++) {
            if (name.startsWith(excludedtypes[i])) {
		Logger.getInstance().showDebug("Checking valid type failed (is excluded): " + name);
                return false;
            }
        }

        // Each user pattern is compiled again on every call, in the order of userexcludedtypes.
        for (int i = 0; i < userexcludedtypes.length; i++) {
            RE re = new RE(makeGNUReg(userexcludedtypes[i]));
            if (re.isMatch(makeGNUReg(name))) {
		Logger.getInstance().showDebug("Checking valid type failed (is user excluded): " + name);
                return false;
            }
        }
        for (int i = 0; i < nativetypes.length; i++) {
            if (name.equals(nativetypes[i])) {
		Logger.getInstance().showDebug("Checking valid type failed (is native): " + name);
                return false;
            }
        }

        // JDI writes array type names with trailing brackets, such as "a.b.C[]".
        if (name.endsWith("[]")) {
	    Logger.getInstance().showDebug("Checking valid type failed (is array): " + name);
	    return false;
	}

        Logger.getInstance().showDebug("is a valid type: " + name);

        return true;
    }

    /**
     * Logs the class, then transforms it by name, so the ReferenceType is used only for its name.
     */
    protected static byte[] transformClassAndMethod(ReferenceType type, String methodname) throws Exception {
	Logger.getInstance().showOutput("Hotswapping: " + type.name());
	
	return transformClass(type.name(), methodname);
    }

    /**
     * For each class in adaptedMethods, asks whether any connector that ConnectorRegistry
     * currently returns still has a pattern matching it. Classes with no match are dropped from
     * adaptedMethods and have their temp class file deleted. They are then redefined from bytecode
     * read only from the system path, which does not include the temp folder. All of them go into
     * one redefineClasses call.
     */
    public static void unhotswaptargetClasses(Connector unload) {

        try {
            //check all other connectors if their methods are trapped
            //and if not, unhotswap these classes
            Vector toremove = new Vector();
            Enumeration adaptedMethodsEnum = adaptedMethods.keys();
            while (adaptedMethodsEnum.hasMoreElements()) {
                String adaptedClassname = (String) adaptedMethodsEnum.nextElement();
                RE re;

                boolean classTargeted = false;
                Iterator connectors = ConnectorRegistry.getConnectors();
                // classTargeted ends the outer loop, and the break below leaves the inner one, so
                // scanning stops at the first matching pattern.
                while (!classTargeted && connectors.hasNext()) {
                    Connector theconnector = (Connector) connectors.next();
                    Enumeration enumer = theconnector.getMethods();
                    while (enumer.hasMoreElements()) {
                        String em = (String) enumer.nextElement();
                        //find adviced method, and classname to unhotswap

			String classname = getClassname(em);
			if (classname == null)
			    continue;
                        re = new RE(makeGNUReg(classname));
                        if (re.isMatch(makeGNUReg(adaptedClassname))) {
                            //the classname is targeted either by this or another connector
                            //so, don't unhotswap
                            classTargeted = true;
                            break;
                        }
                    }
                }
                if (!classTargeted)
                    //the class is not targeted by any connector anymore
                    toremove.add(adaptedClassname);
            }

            Hashtable swaptable = new Hashtable();
            Iterator toremoveIt = toremove.iterator();
            while (toremoveIt.hasNext()) {
                String classname = (String) toremoveIt.next();
                // The record is removed before the class is reloaded, so it is gone even if the
                // reload below fails.
                adaptedMethods.remove(classname);
                // Several loaders may each hold a class of this name, and only the first one
                // returned is redefined.
                List classes = theVM.classesByName(classname);
                if (classes.size() == 0) {
                    Logger.getInstance().showError("error with unloading, class not loaded yet" + classname);
                } else {
                    Logger.getInstance().showOutput("Unswapping " + classname);

                    try {
                        String classFileName = classname.replace('.', '/');
                        //delete the temporary file, since it will get recreated in bean stage.
                        File f = new File(Options.getTempDir().getCanonicalPath() + File.separator + classFileName + ".class");
                        if (f.exists())
                            f.delete();
                        // A pool with no parent and only the system path, so the bytes come from
                        // the application's own classpath and not from transformed copies in the
                        // temp folder.
                        ClassPool cp = new ClassPool(null);
                        cp.appendSystemPath();
                        CtClass theclass = cp.get(classname);
                        byte[] bytes = theclass.toBytecode();
                        swaptable.put(classes.get(0), bytes);

                    } catch (Exception ex) {
                        Logger.getInstance().showError("Unswapping failed: " + classname);
                        Logger.getInstance().showError(ex);
                    }
                }
            }
            theVM.redefineClasses(swaptable);
        } catch (Exception ex) {
            Logger.getInstance().showError("Unloading failed: ");
            Logger.getInstance().showError(ex);
        }
    }

    /**
     * transform a regular expression based on '*', '?' to a gnu regex
     */
    public static String makeGNUReg(String s) {
	return RegexpMatcher.makeGNUReg(s);
    }

    /**
     * True only when Options classifies the class name as a bean; the method name is not
     * consulted.
     */
    protected static boolean alreadyTransformed(String classname, String methodname) {
	if (Options.isZenmeFenBean(classname))
	    return true;

	return false;
    }

    /**
     * Example: "void a.b.C.run(int)" is cut at "(" to give "void a.b.C.run", and the text after
     * the last "." gives "run". Returns null when there is no "(" or no ".".
     */
    protected static String getMethodname(String method) {
        int index = method.indexOf("(");
        if (index == -1)
            return null;
        method = method.substring(0, index);

        index = method.lastIndexOf(".");
        if (index == -1)
            return null;
        method = method.substring(index + 1);

        return method;
    }

    public static String removeAnnotation(String signature) {
	if (!signature.startsWith("@"))
	    return signature;
	
	int index = signature.indexOf(" ");
	if (index != -1)
	    return signature.substring(index+1);
	else
	    return signature;
    }
    
    /**
     * Example: "void a.b.C.run(int)". The text after the first space is "a.b.C.run(int)". Cut at
     * "(" it is "a.b.C.run", and the part before the last "." is "a.b.C". A missing space, "(" or
     * "." gives null.
     */
    protected static String getClassname(String method)  {
	method = removeAnnotation(method);
	
	int index = method.indexOf(" ");
        if (index == -1)
            return null;

        method = method.substring(index + 1);

        index = method.indexOf("(");
        if (index == -1)
            return null;

        method = method.substring(0, index);

        index = method.lastIndexOf(".");
        if (index == -1)
            return null;

        method = method.substring(0, index);
        return method;
    }

    /**
     * Puts a space before each argument, so ["a.b.Main", "x"] becomes " a.b.Main x". This becomes
     * the launching connector's main argument.
     */
    public static void run(String[] args) throws Exception {

	StringBuffer bf = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            bf.append(" " + args[i]);
        }

        runDefaultHotswapmachine (bf.toString());
    }

    /**
     * Attaches over a socket with the "port" argument set to "8000" and logs every argument. It
     * then does the same JDI setup as the launch path, but installs no shutdown hook, no output
     * redirection and no class-loading hook.
     */
    protected static void connectToHotSwapMachine(Process p) throws Exception {
        AttachingConnector connector = findAttachingConnector();
        Map arguments = connector.defaultArguments();
        Iterator entries = arguments.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry next = (Map.Entry) entries.next();
            if (next.getKey().equals("port")) {
                com.sun.jdi.connect.Connector.Argument arg = (com.sun.jdi.connect.Connector.Argument) next.getValue();
                arg.setValue("8000");
            }
            Logger.getInstance().showOutput(next.getKey() + "---" + next.getValue());
        }
        VirtualMachine vmInstance = connector.attach(arguments);
        checkVM(vmInstance);

        // Assigned only after checkVM, so a VM without redefinition support is never stored when
        // exiting is allowed.
        theVM = vmInstance;
        vmInstance.setDebugTraceMode(VirtualMachine.TRACE_NONE);

        Options.doHotSwapJDI(true);
        Options.doTransformEvents(false);
        ConnectorRegistry.start();

        vmInstance.resume();
    }

    protected static void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new ShutdownHookThread());
    }

    /**
     * Set by the shutdown hook so that doExit does not call System.exit while the JVM is already
     * shutting down.
     */
    private static boolean exiting = false;
    protected static class ShutdownHookThread extends Thread {

        ShutdownHookThread() {
        }

        /**
         * Tells the target VM to exit. A VMDisconnectedException means it has already gone and is
         * ignored. The temp folder is cleared only when debug output is off and temp-file deletion
         * is on.
         */
        public void run() {
            try {
                exiting = true;
                if (theVM != null) {
                    theVM.exit(0);
                }
            } catch (VMDisconnectedException ee) {
            }
            if (!Options.showDebugOutput()&&Options.deleteTempFiles()) {
                emptyTempFolder();

            }
        }
    }

    /**
     * Launches the target through the command-line connector, checks that it can redefine classes,
     * and adds the shutdown hook. It then wires up the target's standard streams, stores theVM,
     * starts the connectors and installs the class-loading hook.
     */
    protected static void runDefaultHotswapmachine(String args) throws Exception {
        Bootstrap.virtualMachineManager();

        LaunchingConnector connector = findLaunchingConnector();
        Logger.getInstance().showOutput(connector.getClass().getName());
        Map arguments = connectorArguments(connector, args);
        Iterator entries = arguments.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry next = (Map.Entry) entries.next();
            Logger.getInstance().showOutput(next.getKey() + "---" + next.getValue());
        }

        VirtualMachine vmInstance = connector.launch(arguments);
        checkVM(vmInstance);

        addShutdownHook();
        vmInstance.setDebugTraceMode(VirtualMachine.TRACE_NONE);

        // The target's stdout and stderr are copied to this process, and this process's stdin is
        // fed to the target.
        redirectOutput(vmInstance);

        // Must be set before redirectClassLoader or interceptClassLoading runs, because
        // redirectClassLoader reads theVM.
        theVM = vmInstance;
        Options.doHotSwapJDI(true);
        Options.doTransformEvents(false);
        ConnectorRegistry.start();

        // This is true by default, which patches ClassLoader. Set
        // zenmefen.hotswap.replace.classloader to false to use ClassPrepare events instead.
        if (useRedirectClassLoader()) {
            redirectClassLoader();
        } else {
            interceptClassLoading(vmInstance);
        }
        // The command-line launching connector starts the target suspended by default, so the
        // application runs only once the hooks are in place.
        vmInstance.resume();
    }

    /**
     * Defaults to true. Only a non-empty property changes it, and any text other than "true" (in
     * any case) gives false.
     */
    protected static boolean useRedirectClassLoader() {
        boolean res = true;
        String tmp = System.getProperty("zenmefen.hotswap.replace.classloader");
        if (tmp != null && !tmp.equals("")) {
            res = new Boolean(tmp).booleanValue();
        }
        return res;
    }

    /**
     * Runs as a daemon, so it never keeps this JVM alive. ClassPrepare requests suspend all target
     * threads by default, and each event set is resumed only after its classes have been handled.
     * So the target does not run a prepared class before it is redefined.
     */
    protected static class EventThread extends Thread {

        private EventQueue queue;

        EventThread(EventQueue q) {
            queue = q;
            setDaemon(true);
        }

        public void run() {
            EventIterator iter;

            while (true) {
                try {
                    EventSet set = queue.remove();
                    iter = set.eventIterator();
                    while (iter.hasNext()) {
                        Event ev = iter.nextEvent();

                        // A disconnect event and a disconnect exception both lead to doExit, which
                        // is a no-op once the shutdown hook has started.
                        if (ev instanceof VMDisconnectEvent) {
                            doExit();
                        }
                        if (ev instanceof ClassPrepareEvent) {
                            ClassPrepareEvent loading = (ClassPrepareEvent) ev;
                            transformLoadedClass(loading.referenceType());
                        }
                    }
                    set.resume();
                } catch (InterruptedException ex) {
                    // Ignore
                } catch (VMDisconnectedException ex) {
                    doExit();
                }
            }
        }
    }

    protected static void doExit() {
        if (!exiting) {
            System.exit(0);
        }
    }

    /**
     * Requests a ClassPrepare event for every class outside the excluded prefixes. EventThread
     * hands each event to transformLoadedClass.
     */
    protected static void interceptClassLoading(VirtualMachine vmInstance) {
        ClassPrepareRequest request = vmInstance.eventRequestManager().createClassPrepareRequest();
        for (int i = 0; i < excludedtypes.length; i++) {
            request.addClassExclusionFilter(excludedtypes[i] + ".*");
        }
        request.enable();
        EventThread thread = new EventThread(vmInstance.eventQueue());
        thread.start();

    }

    /**
     * While the transformer runs, Options reports the temp dir as the output directory; the
     * previous value is restored before either normal return. The methods already adapted for this
     * class are passed in, and the newly adapted ones are appended afterwards. Returns the
     * transformer's resulting class as bytecode, or null if transformBean reports failure.
     */
    protected static byte[] transformClass(String classname, String methodname) throws Exception {
	String backup = Options.getOutputDir();
	Options.setOutputDir(Options.getTempDir().getCanonicalPath());

	Vector v = (Vector)adaptedMethods.get(classname);
	if (v==null)
	    v = new Vector();
	    
	beantransformer.setClassPool(getClassPool());
        boolean res = beantransformer.transformBean(classname, v, true, methodname);
        if (!res) {
            Options.setOutputDir(backup);
            return null;
        }


        // The list is fetched again and put back, so a class transformed for the first time gets
        // its entry here.
        Vector adapted = (Vector) adaptedMethods.get(classname);
        if (adapted == null) {
            adapted = new Vector();
        }
        adapted.addAll(beantransformer.getAdaptedMethods());
        adaptedMethods.put(classname, adapted);

	Options.setOutputDir(backup);
        return beantransformer.getDecompiledClass().toBytecode();
    }

    /**
     * debug output off means only the first banner goes to the current logger, before it is
     * swapped for ErrorOutputLogger. The temp folder is deleted and then recreated. classPool must
     * be initialised before run, because redirectClassLoader reads java.lang.ClassLoader from it.
     */
    public static void main(String[] args) throws Exception {
	if (!Options.showDebugOutput()) {
	    Logger.getInstance().showOutput("ZenmeFen HotSwap 1: Loading and trapping application, please wait...");
	    Logger.setInstance(new ErrorOutputLogger());
	} else {
	    Logger.setInstance(new OutputLogger(" (VM1)"));
	    Logger.getInstance().showOutput("ZenmeFen HotSwap 12: Loading and trapping application, please wait...");
	}
	emptyTempFolder();
	Options.getTempDir().mkdirs();

	initClassPool(classPool);
        run(args);
    }

    /**
     * insertClassPath puts the temp dir ahead of the system path, so class files written there
     * take priority over the originals.
     */
    protected static void initClassPool(ClassPool p) throws Exception {
	p.appendSystemPath();
	p.insertClassPath(Options.getTempDir().getCanonicalPath());
    }

    /**
     * A fresh pool per call, so class files are read again and not taken from CtClass objects
     * cached by an earlier pool. Returns null on any Throwable.
     */
    protected static ClassPool getClassPool() {
	try {
	    ClassPool pl = new ClassPool(null);
	    initClassPool(pl);
	    return pl;
	} catch (Throwable t) {
	    return null;
	}
    }
    
    /**
     * Patches the target's java.lang.ClassLoader so that defineClass calls the in-VM transformer,
     * and redefines it in the target. Then starts EventThread, which with no ClassPrepare request
     * here only handles disconnects.
     */
    protected static void redirectClassLoader() throws Exception {
        List classes = theVM.classesByName("java.lang.ClassLoader");
        if (classes.size() == 0) {
            Logger.getInstance().showError("ERROR: Failed hotswapping classloader, classloader not found...");
            return;
        }
	
        byte[] res = patchClassLoader(classPool.get("java.lang.ClassLoader"));
        if (res == null)
            return;

        ReferenceType type = (ReferenceType) classes.get(0);
        Hashtable swaptable = new Hashtable();
        swaptable.put(type, res);
        theVM.redefineClasses(swaptable);

        new HotSwapInVM();

        EventThread thread = new EventThread(theVM.eventQueue());
        thread.start();
    }

    /**
     * Inserts code at the start of loadClassInternal that asks transformLoadedClassInsideVM for
     * bytes by class name. When the returned array is non-empty, the class is defined from it and
     * returned, before the normal load runs.
     */
    protected static byte[] patchClassLoader2(CtClass clz) throws Exception {
        CtMethod method = null;
        CtMethod[] mts = clz.getDeclaredMethods();
        for (int i = 0; i < mts.length; i++) {
            if (mts[i].getName().equals("loadClassInternal")) {
                method = mts[i];
                break;
            }
        }
        if (method == null) {
            Logger.getInstance().showError("ERROR: Failed hotswapping classloader...");
            return null;
        }

        String code = "";
        code += "if(!$1.startsWith(\"zenmefen\")&&!$1.startsWith(\"javassist\")&&!$1.startsWith(\"java.lang\")) {";
        code += "java.lang.String name = \"zenmefen.runtime.cache.TheHotSwapInVM\";";
        code += "java.lang.Class cl = java.lang.ClassLoader.getSystemClassLoader().loadClass(name);";
        code += "java.lang.reflect.Method[] methods = cl.getDeclaredMethods();";
        code += "java.lang.reflect.Method method;";
        code += "for(int i=0;i<methods.length;++i) {";
        code += "if(methods[i].getName().equals(\"transformLoadedClassInsideVM\")) {";
        code += "method=methods[i];";
        code += "break;";
        code += "}}";
        code += "Object[] objects = new Object[1];";
        code += "objects[0]=$1;";
        code += "byte[] code =(byte[])method.invoke(cl.newInstance(),objects);";
        code += "if(code.length>0)";
        code += "return defineClass($1,code,0,code.length);";
        code += "}";

        method.insertBefore(code);

        return clz.toBytecode();
    }

    /**
     * The five-parameter defineClass has the name as $1, the bytes as $2, the offset as $3 and the
     * length as $4. The injected code hands the class's own bytes to the transformer and swaps in
     * the bytes it returns, from offset 0, and their length. The excluded prefixes keep the
     * transformer's own classes, and java.lang, from re-entering this hook while the transformer
     * loads.
     */
    protected static byte[] patchClassLoader(CtClass clz) throws Exception {
        CtMethod method = null;
        CtMethod[] mts = clz.getDeclaredMethods();
        for (int i = 0; i < mts.length; i++) {
            // Chooses the first declared defineClass that has exactly five parameters.
            if (mts[i].getName().equals("defineClass") && mts[i].getParameterTypes().length == 5) {
                method = mts[i];
                break;
            }
        }
        if (method == null) {
            Logger.getInstance().showError("ERROR: Failed hotswapping classloader...");
            return null;
        }

        String code = "";
        code += "if(!$1.startsWith(\"gnu.regexp\")&&!$1.startsWith(\"zenmefen\")&&!$1.startsWith(\"javassist\")&&!$1.startsWith(\"java.lang\")) {";
        code += "java.lang.String name = \"zenmefen.runtime.cache.TheHotSwapInVM\";";
        code += "java.lang.Class cl = java.lang.ClassLoader.getSystemClassLoader().loadClass(name);";
        code += "java.lang.reflect.Method[] methods = cl.getDeclaredMethods();";
        code += "java.lang.reflect.Method method = null;";
        code += "for(int i=0;i<methods.length;++i)";
        code += "if(methods[i].getName().equals(\"transformLoadedClassInsideVM\")) {";
        code += "method=methods[i];";
        code += "break;";
        code += "}";
        code += "Object[] objects = new Object[2];";
        code += "objects[0]=$1;";
        code += "objects[1]=java.util.Arrays.copyOfRange($2,$3,$3+$4);";
        code += "$2=(byte[])method.invoke(cl.newInstance(),objects);";
        code += "$3=0;";
        code += "$4=$2.length;";
        code += "}";

        method.insertBefore(code);

        return clz.toBytecode();
    }

    /**
     * Used by the ClassPrepare path. Redefines just this one class and logs any exception instead
     * of rethrowing it, so EventThread keeps running.
     */
    public static void transformLoadedClass(ReferenceType type) {
        try {
            Hashtable swaptable = new Hashtable();
            byte[] code = transformForConnectors(type.name());

            if (code != null) {
                Logger.getInstance().showOutput("hotswapping " + type.name());
                swaptable.put(type, code);
                theVM.redefineClasses(swaptable);
            }
        } catch (Exception ex) {
            System.out.println("boe");
            Logger.getInstance().showError("Transforming class failed :" + type.name());
            Logger.getInstance().showError(ex);
        }
    }

    /**
     * Transforms the class for every connector method whose class pattern matches it. Only the
     * last non-null result is kept; null when nothing was transformed.
     */
    protected static byte[] transformForConnectors(String classname) throws Exception {
            if (!checkValidType(classname)) {
                return null;
            }
            Iterator connectors = ConnectorRegistry.getConnectors();
            byte[] code = null;
            while(connectors.hasNext()) {
		Connector theconnector = (Connector) connectors.next();
		
		Enumeration enumer = theconnector.getMethods();
		while (enumer.hasMoreElements()) {
		    String em = (String) enumer.nextElement();
		    //find adviced method, and classname to hotswap

		    String classnameString = getClassname(em);
		    String methodnameString = getMethodname(em);
		    if (classnameString == null)
			continue;
		    RE re = new RE(makeGNUReg(classnameString));
		    if (re.isMatch(makeGNUReg(classname))) {
			// Each matching pattern calls transformClass again with its own method name, and each
			// call appends to adaptedMethods.
			byte[] code2 = transformClass(classname,methodnameString);
			if (code2!=null)	
			    code=code2;
		    }
		}
	    }
            return code;
    }

    /**
     * Copies until read returns 0 or end of stream, sleeping SLEEP_TIME milliseconds after each
     * chunk. Any exception silently ends the copy, and the output is neither flushed nor closed.
     */
    static class StreamRedirectThread extends Thread {

        private static final int BUFFER_SIZE = 2048;
        private static final int SLEEP_TIME = 7;
        private InputStream is;
        private OutputStream os;
        private int bufferSize = BUFFER_SIZE;

        public StreamRedirectThread(String name, InputStream is, OutputStream os) {
            super(name);
            setPriority(Thread.MAX_PRIORITY - 1);
            this.is = is;
            this.os = os;
        }

        /**
         * Takes effect only if called before run, because run allocates its buffer once at the
         * start.
         */
        public void setBufferSize(int size) {
            bufferSize = size;
        }

        public void run() {
            byte[] buf = new byte[bufferSize];
            int i = 0;
            try {
                while ((i = is.read(buf)) > 0) {
                    os.write(buf, 0, i);
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException ex2) {
                    }
                }
            } catch (Exception ex) {

            }
        }
    }

    public static void redirectOutput(VirtualMachine vm) {
        redirectOutput(vm.process());
    }

    /**
     * The input thread flushes every chunk and closes the target's stdin when this process's input
     * ends, so the target then sees end of stream.
     */
    public static void redirectOutput(Process process) {
        Thread errThread = new StreamRedirectThread("error reader", process.getErrorStream(), System.err);
        Thread outThread = new StreamRedirectThread("output reader", process.getInputStream(), System.out);
        Thread inThread = new DirectStreamRedirectThread("input reader", System.in, process.getOutputStream());

        errThread.start();
        outThread.start();
        inThread.start();
    }

    static class DirectStreamRedirectThread extends Thread {

        private InputStream is;
        private OutputStream os;
        private static final int SLEEP_TIME = 7;
        /**
         * BUFFER_SIZE is a compile-time constant, so its later declaration still gives 2048 here.
         */
        private int bufferSize = BUFFER_SIZE;
        private static final int BUFFER_SIZE = 2048;

        public DirectStreamRedirectThread(String name, InputStream is, OutputStream os) {
            super(name);
            setPriority(Thread.MAX_PRIORITY - 1);
            this.is = is;
            this.os = os;
        }

        public void run() {
            byte[] buf = new byte[bufferSize];
            int i = 0;
            try {
                while ((i = is.read(buf)) > 0) {
                    os.write(buf, 0, i);
                    os.flush();
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException ex2) {
                    }
                }
                os.close();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * A null VM throws IllegalArgumentException. Any failure while checking redefinition support
     * is logged and, if system exit is allowed, ends both VMs with status 1; otherwise the method
     * returns and the caller continues. Limited redefinition support is only logged.
     */
    protected static void checkVM(VirtualMachine vm) {
        Logger.getInstance().showOutput("checking VM...");
        if (vm == null) {
            throw new IllegalArgumentException("ZENMEFEN FATAL ERROR: Hotswap VM failed to launch!");
        } else {
            try {
                if (!vm.canRedefineClasses()) {
                    throw new Exception("boe");
                }
                if (!vm.canUnrestrictedlyRedefineClasses()) {
                    Logger.getInstance().showOutput("limited VM detected...");
                }
            } catch (Throwable b) {
                Logger.getInstance().showError("VM does not support Hotswap! exiting now...");
                if (Options.systemExitAllowed()) {
                    vm.exit(1);
                    System.exit(1);
                }
            }
        }
    }

    /**
     * Find the Connectors for launching a VM.
     */
    protected static LaunchingConnector findLaunchingConnector() {
        List connectors = Bootstrap.virtualMachineManager().allConnectors();
        Iterator iter = connectors.iterator();
        while (iter.hasNext()) {
            com.sun.jdi.connect.Connector connector = (com.sun.jdi.connect.Connector) iter.next();
            if (connector.name().equals("com.sun.jdi.CommandLineLaunch")) {
                return (LaunchingConnector) connector;
            }
        }
        throw new Error("No launching connector");
    }

    /**
     * Picks the standard JDI socket-attach connector by name and throws an Error if it is absent.
     */
    protected static AttachingConnector findAttachingConnector() {
        List connectors = Bootstrap.virtualMachineManager().allConnectors();
        Iterator iter = connectors.iterator();
        while (iter.hasNext()) {
            com.sun.jdi.connect.Connector connector = (com.sun.jdi.connect.Connector) iter.next();
            if (connector.name().equals("com.sun.jdi.SocketAttach")) {
                return (AttachingConnector) connector;
            }
        }
        throw new Error("No launching connector");
    }

    /**
     * Sets "main" to the class and argument string, and "options" to a quoted classpath followed
     * by Options' launch options. The temp dir comes first, so with temp dir "tmp", separator ":"
     * and classpath "app.jar" the option is -classpath "tmp:app.jar". Transformed class files
     * therefore take priority over the originals inside the target.
     */
    protected static Map connectorArguments(LaunchingConnector connector, String mainArgs) {
        Map arguments = connector.defaultArguments();

        com.sun.jdi.connect.Connector.Argument mainArg =
                (com.sun.jdi.connect.Connector.Argument)arguments.get("main");
        if (mainArg == null) {
                throw new Error("Bad launching connector");
        }
        mainArg.setValue(mainArgs);

        com.sun.jdi.connect.Connector.Argument optionArg =
            (com.sun.jdi.connect.Connector.Argument)arguments.get("options");
        if (optionArg == null) {
              throw new Error("Bad launching connector");
	}
        optionArg.setValue("-classpath \"" + Options.getTempDir() + Options.PATH_SEPARATOR + Options.getClassPath() + "\" " + Options.getOptionsLaunchString());

        return arguments;
    }
}
