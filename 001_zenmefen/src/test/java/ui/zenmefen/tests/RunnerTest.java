/*
 * Two workbench tests for the launcher side, both driving real dialogs. Widgets are located with
 * the recursive find() and activated through click(), which sends synthetic Selection events. The
 * preference test checks that the tools.jar path is validated and then saved to the instance-scope
 * settings file. The launch test opens the dialog of a ZenmeFen-type configuration from a timer
 * callback, because openLaunchConfigurationDialog does not return until the dialog closes. It then
 * launches twice through run(), which returns the command line and the console output, so
 * assertions cover both JVM arguments and program output.
 */
package ui.zenmefen.tests;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

import ui.zenmefen.core.ZenmefenPlugin;
import ui.zenmefen.runner.ZenmeFenOptionsTab;

public class RunnerTest {

	/** Preferences > ZenmeFen: OK with an empty field is refused; with an existing tools.jar the dialog closes and the path is saved to disk. */
	public void testToolsJarPreference() throws Exception {
		// The file only has to exist. An empty archive, made by closing a fresh JarOutputStream,
		// is enough.
		File tools = new File(System.getProperty("java.io.tmpdir"), "zf-jdk/lib/tools.jar");
		tools.getParentFile().mkdirs();
		new JarOutputStream(new FileOutputStream(tools)).close();
		PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(null, "ui.zenmefen.preferences.ZenmefenPreferencePage", null, null);
		// Without this, open() would block the test until a user closed the dialog.
		d.setBlockOnOpen(false);
		d.open();
		// A null text selects the first Text on the page and, for buttons, the dialog's OK button.
		Text path = (Text)find(((PreferencePage)d.getSelectedPage()).getControl(), Text.class, null);
		Control ok = find(d.getShell(), Button.class, null);
		path.setText("");
		click(ok);
		// A refused OK leaves the shell open. TestRunner closes the error dialog on its own and
		// keeps its text, which is then taken here.
		TestRunner.check(d.getShell() != null && TestRunner.takeDialogs().toString().contains("valid tools.jar"), "empty path accepted");
		path.setText(tools.getPath());
		click(ok);
		// getShell() returns null once the dialog has closed, which is what an accepted path
		// should do.
		TestRunner.check(d.getShell() == null, "valid path refused: " + TestRunner.takeDialogs());
		Properties saved = new Properties();
		// The preference is expected in the instance-scope settings file under the workspace
		// metadata, under the key zenmefen.tools_file.
		saved.load(new FileInputStream(ResourcesPlugin.getWorkspace().getRoot().getLocation()
			.append(".metadata/.plugins/org.eclipse.core.runtime/.settings/ui.zenmefen.prefs").toFile()));
		TestRunner.check(tools.getPath().equals(saved.getProperty("zenmefen.tools_file")), "not saved: " + saved);
	}

	/**
	 * A ZenmeFen launch configuration on a project holding an aspect and a connector (their compiled forms):
	 * the launch dialog shows the Options tab with its defaults, enables the HotSwap and Jutta options again after
	 * a configuration with them off, and keeps debug switched on; the run shows
	 * the advice and the debug output; with HotSwap and debug switched off the program runs directly.
	 */
	public void testLaunch() throws Exception {
		IJavaProject jp = TestRunner.javaProject("RunnerTest");
		IProject p = jp.getProject();
		IClasspathEntry[] cp = jp.getRawClasspath();
		// Keeps the first two entries set by TestRunner.javaProject (the src folder, then the JRE
		// container) and adds the ZenmeFen runtime jar.
		jp.setRawClasspath(new IClasspathEntry[] {cp[0], cp[1], JavaCore.newLibraryEntry(new Path(ZenmefenPlugin.getZenmeFenJarFile()), null, null)}, null);
		// Hand-written Java stands in for the compiled aspect, hook and connector. The connector
		// binds hook l0 to app.Main.greet with BEFORE advice.
		TestRunner.file(p, "src/app/Main.java", "package app;\npublic class Main {\n\tpublic static void main(String[] a) { System.out.println(new Main().greet(a[0])); }\n"
			+ "\tpublic String greet(String s) { return \"hello \" + s; }\n}\n");
		TestRunner.file(p, "src/app/Trace.java", "package app;\npublic class Trace implements zenmefen.runtime.Aspect {}\n");
		TestRunner.file(p, "src/app/Trace_Log.java", "package app;\npublic class Trace_Log extends zenmefen.runtime.Hook {\n"
			+ "\tpublic Trace_Log(String[] p) { super(p); }\n\tpublic void before() { System.out.println(\"advice \" + calledmethod.getName()); }\n}\n");
		TestRunner.file(p, "src/Connector/Tracing.java", "package Connector;\npublic class Tracing extends zenmefen.runtime.connector.Connector {\n"
			+ "\tstatic Tracing c = new Tracing();\n\tpublic static zenmefen.runtime.connector.Connector getConnector() { return c; }\n"
			+ "\tTracing() {\n\t\tsuper(\"Tracing\");\n\t\tapp.Trace_Log l0 = new app.Trace_Log(new String[] {\"* app.Main.greet(*)\"});\n"
			+ "\t\taddHook(\"l0\", l0);\n\t\taddBehaviour(l0, BEFORE);\n\t}\n}\n");
		// A synchronous full build, so the class files exist before the launch.
		p.build(IncrementalProjectBuilder.FULL_BUILD, null);
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
			.getLaunchConfigurationType("ui.zenmefen.launchConfigurationType").newInstance(null, "RunnerTest");
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "RunnerTest");
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "app.Main");
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "x");
		ILaunchConfiguration config = wc.doSave();
		// A one-element array, because the anonymous Runnable can only capture effectively final
		// locals but must report a result.
		String[] defaults = {null};
		Display display = Display.getCurrent();
		// The callback reschedules itself every 500 ms until the active shell contains the
		// "ZenmeFen debug" checkbox, meaning the launch dialog and its Options tab are up.
		display.timerExec(500, new Runnable() {
			public void run(){
				Shell s = display.getActiveShell();
				Button debug = s == null ? null : (Button)find(s, Button.class, "ZenmeFen debug");
				if (debug == null){
					display.timerExec(500, this);
					return;
				}
				try {
					defaults[0] = "";
					// Builds a space-separated record: five selection states here, then two
					// enabled states below. The expected "false true true false false true true "
					// means debug off, HotSwap and custom classloader on, the last two off, and
					// both later controls enabled.
					for (String box : new String[] {"ZenmeFen debug", "ZenmeFen HotSwap system", "ZenmeFen custom classloader", "Optimize Load time", "Trap private methods"})
						defaults[0] += ((Button)find(s, Button.class, box)).getSelection() + " ";
					// the dialog shows a configuration with HotSwap and Jutta off, then this one again
					ILaunchConfigurationWorkingCopy off = config.getWorkingCopy();
					off.setAttribute("zenmefen.hotswap", false);
					off.setAttribute("zenmefen.jutta", false);
					for (ILaunchConfigurationTab tab : ((ILaunchConfigurationDialog)s.getData()).getTabs())
						if (tab instanceof ZenmeFenOptionsTab){
							// Loading the configuration with both options off and then the saved
							// one checks that initializeFrom enables the controls again rather
							// than leaving them as the previous configuration set them.
							tab.initializeFrom(off);
							tab.initializeFrom(config);
						}
					for (String box : new String[] {"ZenmeFen custom classloader", "Cache size:"})
						defaults[0] += find(s, Button.class, box).isEnabled() + " ";
					// setSelection fires no event, so click() is needed to run the tab's listeners
					// before Apply writes the change into config.
					debug.setSelection(true);
					click(debug);
					click(find(s, Button.class, "Apply"));
				} catch (Exception e){
					// The exception text is appended so a failure shows up in the defaults
					// mismatch message.
					defaults[0] += e;
				}
				// Closing the shell lets the blocking openLaunchConfigurationDialog call below
				// return.
				s.close();
			}
		});
		DebugUITools.openLaunchConfigurationDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), config, IDebugUIConstants.ID_RUN_LAUNCH_GROUP, null);
		TestRunner.check("false true true false false true true ".equals(defaults[0]), "Options tab defaults, enabled after HotSwap and Jutta off: " + defaults[0]);
		TestRunner.check(config.getAttribute("zenmefen.debug", false), "debug not kept");
		String out = run(config);
		// Debug must reach the command line as a system property, and the advice line must come
		// directly before the program's "hello x".
		TestRunner.check(out.contains("-Dzenmefen.debug=true") && out.contains("advice greet\nhello x") && out.contains("(VM1)"), out);
		wc = config.getWorkingCopy();
		wc.setAttribute("zenmefen.hotswap", false);
		wc.setAttribute("zenmefen.debug", false);
		out = run(wc.doSave());
		// With HotSwap and debug off, the same program must print "hello x" with no advice and
		// nothing mentioning HotSwap.
		TestRunner.check(out.contains("-Dzenmefen.debug=false") && out.contains("\nhello x") && !out.contains("HotSwap") && !out.contains("advice"), out);
	}

	/** The command line and the console output of a run of config. */
	private static String run(ILaunchConfiguration config) throws Exception {
		// Removed first, so a non-zero length can only come from this launch.
		File console = new File(System.getProperty("java.io.tmpdir"), "zf-console.txt");
		console.delete();
		ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
		wc.setAttribute(IDebugUIConstants.ATTR_CAPTURE_IN_FILE, console.getPath());
		ILaunch l = wc.launch(ILaunchManager.RUN_MODE, null);
		// Waits up to two minutes for the process to end and for output to reach the file.
		TestRunner.waitFor(() -> l.isTerminated() && console.length() > 0, 120000);
		// The condition never holds, so this just pumps the event loop for a full second, giving
		// the capture time to finish writing.
		TestRunner.waitFor(() -> false, 1000);
		// The result is the command line of the first process, a newline, then the captured
		// console text.
		return l.getProcesses()[0].getAttribute(IProcess.ATTR_CMDLINE) + "\n" + new String(Files.readAllBytes(console.toPath()));
	}

	/** The first control of the type under c whose text is text (the dialog's OK button when text is null). */
	private static Control find(Control c, Class<?> type, String text){
		// With a null text, any non-Button of the type matches, or a Button whose data is the OK
		// id. A non-null text is compared to the button label with the & mnemonic markers removed,
		// so it only suits the Button type. The search is depth-first and returns the first match
		// in child order.
		if (type.isInstance(c) && (text == null ? !(c instanceof Button) || Integer.valueOf(IDialogConstants.OK_ID).equals(c.getData())
				: text.equals(((Button)c).getText().replace("&", ""))))
			return c;
		if (c instanceof Composite)
			for (Control k : ((Composite)c).getChildren()){
				Control f = find(k, type, text);
				if (f != null)
					return f;
			}
		return null;
	}

	private static void click(Control c){
		// Runs the widget's Selection listeners directly without changing its state, as a real
		// click would trigger them.
		c.notifyListeners(SWT.Selection, new Event());
	}
}
