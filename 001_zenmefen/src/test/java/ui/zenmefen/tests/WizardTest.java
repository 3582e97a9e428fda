/*
 * Drives three new-file wizards, each in its own non-blocking WizardDialog. open() gives every
 * wizard a fresh project with the nature action run, app.Main and aspect app.Trace (hooks Log and
 * Count), and builds it before the wizard is initialised. Pages are filled through private fields
 * reached by get(), and buttons are pressed with synthetic Selection events. finish() presses
 * Finish, waits for the build, and checks the written file text and the project's error markers.
 * The jp field is set in open() and read by finish() and bin(), so open() must be called first.
 */
package ui.zenmefen.tests;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.ListDialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.SelectionButtonDialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.SelectionButtonDialogFieldGroup;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.StringDialogField;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

import ui.zenmefen.actions.AddNatureAction;

public class WizardTest {

	/**
	 * Set by open() for the project of the current wizard.
	 */
	private IJavaProject jp;

	/** The aspect wizard writes an aspect with the chosen hook and behaviours that compiles. */
	public void testAspectWizard() throws Exception {
		BasicNewResourceWizard w = open("ui.zenmefen.wizards.aspectwizard.NewAspectWizard");
		IWizardPage page = w.getPage("aspectCreation");
		((WizardNewFileCreationPage)page).setFileName("Probe");
		// Finishing must stay disabled until a hook name is given.
		TestRunner.check(!w.canFinish(), "finish without a hook name");
		((StringDialogField)get(page, "hookField")).setText("Enter");
		((SelectionButtonDialogFieldGroup)get(page, "behaviorGroup")).setSelection(1, true);
		// The expected text shows that selection 1 of the behaviour group produces a replace()
		// behaviour.
		finish(w, "src/app/Probe.asp", "package app;", "hook Enter {", "replace() {");
		TestRunner.check(new File(bin(), "app/Probe_Enter.class").isFile(), "Probe_Enter.class");
	}

	/** Two hooks with method, class and return-type contexts, a precedence and a strategy give a connector that compiles. */
	public void testConnectorWizard() throws Exception {
		BasicNewResourceWizard w = open("ui.zenmefen.wizards.connectorwizard.NewConnectorWizard");
		((WizardNewFileCreationPage)w.getPage("connectorCreation")).setFileName("Tracing");
		IWizardPage ip = w.getPage("connectorInstances");
		Combo types = (Combo)get(ip, "hookscombo");
		// The combo is filled from the built aspect, one entry per hook, in the order Log, Count.
		TestRunner.check(Arrays.asList(types.getItems()).equals(List.of("app.Trace.Log", "app.Trace.Count")), "hook types " + Arrays.asList(types.getItems()));
		ListDialogField hooks = (ListDialogField)get(ip, "hookDialogField");
		types.deselectAll();
		types.setText("");
		press(ip.getControl(), "Add Hook");
		// With no hook type chosen, Add Hook must add nothing.
		TestRunner.check(hooks.getSize() == 0, "Add Hook without a type added " + hooks.getElements());
		// Adds Log once by selection and Count twice by typed text, giving three hooks. Removing
		// the third must leave two, and the precedence page's instance combo must follow with two
		// items.
		types.select(0);
		press(ip.getControl(), "Add Hook");
		types.deselectAll();
		types.setText("app.Trace.Count");
		press(ip.getControl(), "Add Hook");
		press(ip.getControl(), "Add Hook");
		hooks.selectElements(new StructuredSelection(hooks.getElement(2)));
		press(ip.getControl(), "Remove Hook");
		IWizardPage pp = w.getPage("connectorPrecedence");
		Combo instances = (Combo)get(pp, "hookinstancescombo");
		TestRunner.check(hooks.getSize() == 2 && instances.getItemCount() == 2, "Remove Hook left " + hooks.getElements());

		ListDialogField classes = (ListDialogField)get(ip, "classTypeDialogField");
		StringDialogField returnType = (StringDialogField)get(ip, "returnTypeDialogField");
		// With no hook selected, Add Context must still clear the input fields.
		hooks.selectElements(StructuredSelection.EMPTY);
		returnType.setText("int");
		press(ip.getControl(), "Add Context");
		TestRunner.check(returnType.getText().isEmpty(), "Add Context without a hook kept its fields");
		hooks.selectElements(new StructuredSelection(hooks.getElement(0)));
		classes.addElement(jp.findType("app.Main"));
		List<String> labels = new ArrayList<>();
		// Add Method opens a modal dialog, so pickMethod is scheduled before the press. It then
		// retries every 200 ms, up to 50 more times.
		Display.getCurrent().timerExec(500, () -> pickMethod(labels, 50));
		press(ip.getControl(), "Add Method");
		// Only the public count(String) of Main may be offered; the private hidden() must not
		// appear.
		TestRunner.check(labels.equals(List.of("int  count( String )  - Main")), "methods offered " + labels);
		// The first context comes from the picked method, the second from class Main with return
		// type int. Together they give the braced list of two signatures expected for h0.
		press(ip.getControl(), "Add Context");
		classes.addElement(jp.findType("app.Main"));
		returnType.setText("int");
		press(ip.getControl(), "Add Context");
		// Hook 1 gets only a return type, which the expected text shows as int *.*(*).
		hooks.selectElements(new StructuredSelection(hooks.getElement(1)));
		returnType.setText("int");
		press(ip.getControl(), "Add Context");

		SelectionButtonDialogFieldGroup kinds = (SelectionButtonDialogFieldGroup)get(pp, "hookexecutionsbuttongroup");
		ListDialogField order = (ListDialogField)get(pp, "hookexecutionslist");
		// The expected text shows that index 0 of the kind group gives before() and index 2 gives
		// after().
		kinds.setSelection(0, true);
		instances.select(0);
		press(pp.getControl(), "Add");
		// Index 0 is deselected first, so the second Add lists only the after kind.
		kinds.setSelection(0, false);
		kinds.setSelection(2, true);
		instances.select(1);
		press(pp.getControl(), "Add");
		order.selectElements(new StructuredSelection(order.getElement(1)));
		// Up moves h1.after() to the top, and Down then moves it back to second place.
		press(pp.getControl(), "Up");
		TestRunner.check(order.getElement(0).toString().trim().equals("h1.after();"), "Up: " + order.getElements());
		press(pp.getControl(), "Down");
		TestRunner.check(order.getElement(1).toString().trim().equals("h1.after();"), "Down: " + order.getElements());

		IWizardPage cp = w.getPage("connectorCombination");
		((SelectionButtonDialogField)get(cp, "createStrategyField")).setSelection(true);
		((StringDialogField)get(cp, "packageField")).setText("app");
		((StringDialogField)get(cp, "nameField")).setText("Strategy");
		// The strategy option must add addCombinationStrategy with both instances, and a compiled
		// app.Strategy class.
		finish(w, "src/app/Tracing.con", "app.Trace.Log h0 = new app.Trace.Log( { int app.Main.count(java.lang.String),int app.Main.*(*) });",
			"app.Trace.Count h1 = new app.Trace.Count(int *.*(*));", "h0.before();\n\th1.after();", "addCombinationStrategy(new app.Strategy(h0, h1));");
		TestRunner.check(new File(bin(), "Connector/Tracing.class").isFile() && new File(bin(), "app/Strategy.class").isFile(), "classes");
	}

	/** The traversal connector wizard writes the traversal, a visiting hook and its advice; it compiles. */
	public void testTraversalWizard() throws Exception {
		BasicNewResourceWizard w = open("ui.zenmefen.wizards.traversalconnectorwizard.NewTraversalConnectorWizard");
		((WizardNewFileCreationPage)w.getPage("traversalCreation")).setFileName("Walk");
		IWizardPage ip = w.getPage("traversalInstances");
		((StringDialogField)get(ip, "fromTypeDialogField")).setText("app.Main");
		((StringDialogField)get(ip, "toTypeDialogField")).setText("java.lang.String");
		((StringDialogField)get(ip, "visitingTypeDialogField")).setText("app.Main");
		// No hook type is picked on this page; the expected text shows app.Trace.Log used for h0.
		press(ip.getControl(), "Add Hook");
		IWizardPage pp = w.getPage("traversalPrecedence");
		((SelectionButtonDialogFieldGroup)get(pp, "hookexecutionsbuttongroup")).setSelection(0, true);
		press(pp.getControl(), "Add");
		finish(w, "src/app/Walk.trv", "package app;", "traversalconnector Walk(from app.Main to java.lang.String) {",
			"app.Trace.Log h0 = new app.Trace.Log(visiting app.Main);", "h0.before();");
		TestRunner.check(new File(bin(), "app/Walk.class").isFile(), "Walk.class");
	}

	/** The wizard from File > New > ZenmeFen, opened on package app of a ZenmeFen project (one per wizard) with app.Main and aspect app.Trace (hooks Log and Count). */
	private BasicNewResourceWizard open(String id) throws Exception {
		IWizardDescriptor wd = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id);
		// The wizard must be registered and shown under the ZenmeFen category.
		TestRunner.check(wd != null && wd.getCategory().getLabel().equals("ZenmeFen"), id + " not under File > New > ZenmeFen");
		BasicNewResourceWizard w = (BasicNewResourceWizard)wd.createWizard();
		// The project is named after the last segment of the wizard id, for example
		// NewAspectWizard.
		jp = TestRunner.javaProject(id.substring(id.lastIndexOf('.') + 1));
		IProject p = jp.getProject();
		AddNatureAction nature = new AddNatureAction();
		nature.selectionChanged(null, new StructuredSelection(jp));
		nature.run(null);
		TestRunner.file(p, "src/app/Main.java", "package app;\npublic class Main {\n\tpublic int count(String s) { return s.length(); }\n"
			+ "\tprivate void hidden() {}\n}\n");
		TestRunner.file(p, "src/app/Trace.asp", "package app;\nclass Trace {\n\thook Log {\n\t\tLog(method(..args)) { execute(method); }\n"
			+ "\t\tbefore() { }\n\t}\n\thook Count {\n\t\tCount(method(..args)) { execute(method); }\n\t\tafter() { }\n\t}\n}\n");
		// The aspect is built before the wizard is initialised, so the connector pages can offer
		// its hook types.
		built();
		// Initialising with the src/app package fragment makes the wizards write into src/app, as
		// the expected paths assume.
		w.init(PlatformUI.getWorkbench(), new StructuredSelection(jp.findPackageFragment(p.getFullPath().append("src/app"))));
		WizardDialog d = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), w);
		d.setBlockOnOpen(false);
		d.open();
		return w;
	}

	/** Presses Finish; the file holds the parts, and the project builds without errors. */
	private void finish(BasicNewResourceWizard w, String path, String... parts) throws Exception {
		press(w.getContainer().getShell(), "Finish");
		built();
		// Platform line separators are replaced with \n so the expected parts, written with \n,
		// match on any platform.
		String text = new String(jp.getProject().getFile(path).getContents().readAllBytes()).replace(System.lineSeparator(), "\n");
		for (String part : parts)
			TestRunner.check(text.contains(part), path + " lacks " + part + ":\n" + text);
		List<String> errors = new ArrayList<>();
		// Collects problem markers across the whole project, but only those of error severity
		// count.
		for (IMarker m : jp.getProject().findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE))
			if (m.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR)
				errors.add(m.getResource().getName() + ":" + m.getAttribute(IMarker.LINE_NUMBER, 0) + " " + m.getAttribute(IMarker.MESSAGE, ""));
		TestRunner.check(errors.isEmpty(), "errors " + errors + " in\n" + text);
	}

	/** Once the method dialog is up: records the methods it lists and presses OK. */
	private void pickMethod(List<String> labels, int tries) {
		// Looks for a visible shell titled "Search Method", records its first table's rows, and
		// presses OK. If the retries run out, labels stays empty and the later labels check fails.
		for (Shell s : Display.getCurrent().getShells())
			if (s.isVisible() && "Search Method".equals(s.getText())){
				for (TableItem i : find(s, Table.class).getItems())
					labels.add(i.getText());
				press(s, "OK");
				return;
			}
		if (tries > 0)
			Display.getCurrent().timerExec(200, () -> pickMethod(labels, tries - 1));
	}

	private File bin() {
		return jp.getProject().getLocation().append("bin").toFile();
	}

	private static void press(Control root, String label) {
		Button b = find(root, Button.class, label);
		TestRunner.check(b != null, "no button " + label);
		b.notifyListeners(SWT.Selection, new Event());
	}

	private static <T> T find(Control c, Class<T> type) {
		return find(c, type, null);
	}

	/**
	 * A non-null label requires a Button type, since the control is cast to Button to read its
	 * text with the & markers removed.
	 */
	private static <T> T find(Control c, Class<T> type, String label) {
		if (type.isInstance(c) && (label == null || ((Button)c).getText().replace("&", "").equals(label)))
			return type.cast(c);
		if (c instanceof Composite)
			for (Control k : ((Composite)c).getChildren()){
				T t = find(k, type, label);
				if (t != null)
					return t;
			}
		return null;
	}

	/**
	 * Walks from the object's class up through its superclasses, so private fields declared in a
	 * superclass are found as well. NoSuchFieldException is only thrown once Object has been
	 * searched.
	 */
	private static Object get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e){
				if (c == Object.class)
					throw e;
			}
	}

	private void built() throws Exception {
		// The same wait as in the builder test: up to a minute of event-loop pumping until no
		// auto-build job remains.
		TestRunner.waitFor(() -> Job.getJobManager().find(ResourcesPlugin.FAMILY_AUTO_BUILD).length == 0, 60000);
	}
}
