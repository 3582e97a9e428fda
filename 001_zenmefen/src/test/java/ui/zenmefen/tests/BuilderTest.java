/*
 * Drives a builder end to end on one fresh Java project. It generates an aspect and a connector
 * with the code generator, writes them next to a plain class, and after each auto-build checks the
 * class files in bin and the problem markers on both sources. Next it puts a type error into the
 * aspect, expects exactly one marker on the computed line, and restores the text. Last it deletes
 * the sources one at a time. Each write is followed by built(), so every check sees a finished
 * build rather than one still running.
 */
package ui.zenmefen.tests;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.StructuredSelection;

import ui.zenmefen.actions.AddNatureAction;
import ui.zenmefen.util.Aspect;
import ui.zenmefen.util.Connector;
import ui.zenmefen.util.ZenmefenCodeGenerator;

public class BuilderTest {

	/** With the nature added from the project menu, saving compiles (generated instance lines of every form); a mistake is one marker on its line; deleting removes the classes. */
	public void testBuildMarkAndDelete() throws Exception {
		IJavaProject jp = TestRunner.javaProject("BuilderTest");
		IProject p = jp.getProject();
		AddNatureAction action = new AddNatureAction();
		// The action is handed the Java project as its selection before run, so run has a target
		// to work on.
		action.selectionChanged(null, new StructuredSelection(jp));
		action.run(null);
		// The generated aspect text is kept in asp so that the broken variant can be derived from
		// it and the exact original written back later.
		String asp = ZenmefenCodeGenerator.createAspect(new Aspect("app", "Trace", "Log", true, true, false));
		Vector context = new Vector();
		context.add("int app.Main.*(*)");
		// Three hook instances in three forms: l0 with a method context, l1 with no context, and
		// l2 from createDefaultHook, to which the tab and semicolon are added here. Only l0 gets a
		// BEFORE invocation.
		String con = ZenmefenCodeGenerator.createConnector(new Connector("Tracing", null, null,
			new String[] {ZenmefenCodeGenerator.createHookInstance("app.Trace.Log", "l0", context),
				ZenmefenCodeGenerator.createHookInstance("app.Trace.Log", "l1"), "\t" + ZenmefenCodeGenerator.createDefaultHook("app.Trace.Log", "l2") + ";"},
			new Object[] {ZenmefenCodeGenerator.createInvocation("l0", ZenmefenCodeGenerator.BEFORE)}, null, true));
		IFile a = TestRunner.file(p, "src/app/Trace.asp", asp);
		IFile c = TestRunner.file(p, "src/Tracing.con", con);
		TestRunner.file(p, "src/app/Main.java", "package app;\npublic class Main {\n}\n");
		File bin = p.getLocation().append("bin").toFile();
		// The expected outputs: two classes from the aspect (the aspect and its hook Log) and one
		// from the connector, under package Connector.
		File[] classes = {new File(bin, "app/Trace.class"), new File(bin, "app/Trace_Log.class"), new File(bin, "Connector/Tracing.class")};
		built();
		for (File f : classes)
			TestRunner.check(f.isFile(), "not compiled: " + f);
		TestRunner.check(markers(a).length + markers(c).length == 0, "markers on correct files");

		String bad = asp.replace("before() {", "before() {\n\t\t\tint x = \"s\";");
		int line = asp.substring(0, asp.indexOf("before() {")).split("\n", -1).length + 1;
		TestRunner.file(p, "src/app/Trace.asp", bad);
		built();
		IMarker[] m = markers(a);
		// Exactly one marker is wanted, on that line, with a message of the form file:line: error:
		// followed by the incompatible-types text.
		TestRunner.check(m.length == 1 && m[0].getAttribute(IMarker.LINE_NUMBER, -1) == line
			&& m[0].getAttribute(IMarker.MESSAGE, "").matches(".*Trace.asp:\\d+: error: incompatible types: .*String cannot be converted to int"),
			"want one marker on line " + line + ", got " + (m.length == 0 ? "none" : m.length + " first " + m[0].getAttributes()));
		// Writing the original back must clear the marker on the next build.
		TestRunner.file(p, "src/app/Trace.asp", asp);
		built();
		TestRunner.check(markers(a).length == 0, "marker kept after mending");

		c.delete(true, null);
		// These checks run straight after delete, with no built() in between. Trace.class must
		// survive, so deleting the connector removes only the connector's own output.
		TestRunner.check(!classes[2].exists() && classes[0].exists(), "connector class left after deleting Tracing.con");
		a.delete(true, null);
		TestRunner.check(!classes[0].exists() && !classes[1].exists() && new File(bin, "app/Main.class").exists(),
			"aspect classes left, or Main.class deleted, after deleting Trace.asp");
		built();
		// The log may not exist yet. The whole file is searched for the builders package, not only
		// the part written during the tests.
		File log = Platform.getLogFileLocation().toFile();
		TestRunner.check(!log.exists() || !new String(Files.readAllBytes(log.toPath())).contains("ui.zenmefen.builders"), "builder error logged");
	}

	private IMarker[] markers(IFile f) throws Exception {
		// true includes subtypes of PROBLEM; DEPTH_ZERO limits the search to the file itself.
		return f.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
	}

	private void built() throws Exception {
		// Pumps the UI event loop until no auto-build job is queued or running, for at most a
		// minute. The result is not checked, so after a timeout the caller goes on and its own
		// checks decide.
		TestRunner.waitFor(() -> Job.getJobManager().find(ResourcesPlugin.FAMILY_AUTO_BUILD).length == 0, 60000);
	}
}
