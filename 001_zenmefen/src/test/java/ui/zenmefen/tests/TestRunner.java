package ui.zenmefen.tests;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the plug-in's tests inside the workbench when -Dzenmefen.tests=true: every public no-argument
 * method named test* of every class named *Test in this fragment, on the UI thread, a new instance per
 * method. Prints one line per failure, then "N passed, M failed", and closes the workbench.
 * Message and error dialogs the code opens (ErrorHandler) are closed at once and kept: a test that expects one
 * takes them with takeDialogs(); one left over fails the test.
 */
public class TestRunner implements IStartup {

	/** Length of the workspace log when the tests started. */
	static long logLength;

	private static List<String> dialogs = new ArrayList<>();

	public void earlyStartup(){
		if (!Boolean.getBoolean("zenmefen.tests"))
			return;
		logLength = Platform.getLogFileLocation().toFile().length();
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(() -> {
			closeDialogs(display);
			int passed = 0, failed = 0;
			Enumeration<?> e = Platform.getBundle("ui.zenmefen.tests").findEntries("/", "*Test.class", true);
			List<String> names = new ArrayList<>();
			while (e != null && e.hasMoreElements())
				names.add(((java.net.URL)e.nextElement()).getPath().replaceAll("^/|\\.class$", "").replace('/', '.'));
			Collections.sort(names);
			for (String name : names){
				Method[] methods;
				try {
					methods = TestRunner.class.getClassLoader().loadClass(name).getMethods();
				} catch (Throwable t){
					System.out.println("FAIL " + name + ": " + t);
					failed++;
					continue;
				}
				Arrays.sort(methods, Comparator.comparing(Method::getName));
				for (Method m : methods){
					if (!m.getName().startsWith("test") || m.getParameterCount() != 0)
						continue;
					dialogs.clear();
					String test = m.getDeclaringClass().getSimpleName() + "." + m.getName();
					try {
						m.invoke(m.getDeclaringClass().getConstructor().newInstance());
						check(dialogs.isEmpty(), "unexpected dialog: " + dialogs);
						passed++;
					} catch (Throwable t){
						if (t instanceof InvocationTargetException)
							t = t.getCause();
						String at = "";
						for (StackTraceElement s : t.getStackTrace())
							if (s.getClassName().matches(".*Test(\\$.*)?") && at.isEmpty())
								at = " (" + s.getFileName() + ":" + s.getLineNumber() + ")";
						System.out.println("FAIL " + test + ": " + t + at);
						failed++;
					}
				}
			}
			System.out.println(passed + " passed, " + failed + " failed");
			System.out.flush();
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
			PlatformUI.getWorkbench().close();
		});
	}

	public static void check(boolean ok, String message){
		if (!ok)
			throw new AssertionError(message);
	}

	/** Runs the UI event loop until done holds or millis pass; returns done. */
	public static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.sleep(10);
		return done.getAsBoolean();
	}

	/** The title and text of each message dialog closed since the test began; forgets them. */
	public static List<String> takeDialogs(){
		List<String> taken = new ArrayList<>(dialogs);
		dialogs.clear();
		return taken;
	}

	/** A new Java project: source folder src, output bin, the running JRE. */
	public static IJavaProject javaProject(String name) throws CoreException {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (p.exists())
			p.delete(true, true, null);
		p.create(null);
		p.open(null);
		IProjectDescription d = p.getDescription();
		d.setNatureIds(new String[] {JavaCore.NATURE_ID});
		p.setDescription(d, null);
		p.getFolder("src").create(true, true, null);
		IJavaProject jp = JavaCore.create(p);
		jp.setRawClasspath(new IClasspathEntry[] {JavaCore.newSourceEntry(p.getFullPath().append("src")),
			JavaRuntime.getDefaultJREContainerEntry()}, p.getFullPath().append("bin"), null);
		return jp;
	}

	/** Creates (or overwrites) the file at path in the project, with its folders. */
	public static IFile file(IProject p, String path, String content) throws CoreException {
		IFile f = p.getFile(path);
		mkdirs(f.getParent());
		if (f.exists())
			f.setContents(new ByteArrayInputStream(content.getBytes()), true, false, null);
		else
			f.create(new ByteArrayInputStream(content.getBytes()), true, null);
		return f;
	}

	private static void mkdirs(IContainer c) throws CoreException {
		if (c instanceof IFolder && !c.exists()){
			mkdirs(c.getParent());
			((IFolder)c).create(true, true, null);
		}
	}

	private static void closeDialogs(Display display){
		for (Shell s : display.getShells())
			if (s.isVisible() && (s.getData() instanceof MessageDialog || s.getData() instanceof ErrorDialog)){
				dialogs.add(s.getText() + ": " + text(s).trim());
				s.close();
			}
		display.timerExec(200, () -> closeDialogs(display));
	}

	private static String text(Control c){
		String t = c instanceof Label ? ((Label)c).getText() + " " : "";
		if (c instanceof Composite)
			for (Control k : ((Composite)c).getChildren())
				t += text(k);
		return t;
	}
}
