/*
 * Drives the plugin's UI end to end in a running workbench. The test builds a project with the
 * ZenmeFen nature, one aspect and two static connectors, waits for the auto-build, and then works
 * through the connector editor's ZenmeFen menu, both views, the advice markers and the Java
 * editor's ruler menu. Widgets are reached as a user would reach them: a view is focused and its
 * focus control taken as its table, and check boxes and menu items are clicked by sending SWT
 * events. Each step checks its outcome with TestRunner.check.
 */
package ui.zenmefen.tests;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.texteditor.ITextEditor;

import ui.zenmefen.actions.AddNatureAction;

public class AdviceTest {

	private IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	/** Two compiled connectors, Other disabled: Introspector states, Lookup Joinpoints, advice markers, ruler menu. */
	public void testIntrospectLookupAndAdviceMenu() throws Exception {
		IJavaProject jp = TestRunner.javaProject("AdviceTest");
		IProject p = jp.getProject();
		AddNatureAction nature = new AddNatureAction();
		nature.selectionChanged(null, new StructuredSelection(jp));
		nature.run(null);
		IFile main = TestRunner.file(p, "src/app/Main.java", "package app;\npublic class Main {\n\tpublic int add(int a, int b) {\n"
			+ "\t\treturn a + b;\n\t}\n\tpublic void log(String s) {\n\t}\n}\n");
		IFile asp = TestRunner.file(p, "src/app/Trace.asp", "package app;\nclass Trace {\n\thook Log {\n"
			+ "\t\tLog(method(..args)) { execute(method); }\n\t\tbefore() { }\n\t}\n}\n");
		IFile con = TestRunner.file(p, "src/Tracing.con", "static connector Tracing {\n"
			+ "\tapp.Trace.Log l0 = new app.Trace.Log(int app.Main.*(*));\n\tl0.before();\n}\n");
		TestRunner.file(p, "src/Other.con", "static connector Other {\n"
			+ "\tapp.Trace.Log o0 = new app.Trace.Log(void app.Main.log(java.lang.String));\n\to0.before();\n}\n");
		// Waits up to 60000 ms until no auto-build job is left, so the compiled connectors and
		// their folder exist before the conf file is written.
		TestRunner.waitFor(() -> Job.getJobManager().find(ResourcesPlugin.FAMILY_AUTO_BUILD).length == 0, 60000);
		File conf = p.getLocation().append("bin/Connector/Other.class.conf").toFile();
		// Other is disabled before the Introspector runs, so the view must read this "false" back
		// as an unchecked item.
		Files.writeString(conf.toPath(), "false\n");

		ITextEditor editor = (ITextEditor)IDE.openEditor(page, con);
		run(editor, "Introspector");
		Table table = table("zenmefen.introspectorView");
		// Items are found by the prefix "<connector name>:" of their label.
		TestRunner.check(table.getItemCount() == 2 && item(table, "Tracing:").getChecked() && !item(table, "Other:").getChecked(), "states");
		toggle(table, "Other:");
		TestRunner.check(Files.readAllLines(conf.toPath()).get(0).equals("true"), "Other not enabled");
		// Running the Introspector again reloads the states from the conf files, which shows that
		// the "true" written by the toggle is read back.
		run(editor, "Introspector");
		TestRunner.check(item(table, "Other:").getChecked(), "enabled state not read back");
		toggle(table, "Other:");
		TestRunner.check(Files.readAllLines(conf.toPath()).get(0).equals("false"), "Other not disabled");

		String text = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
		// Selects "l0", the hook instance variable. Only add returns int, so the cutpoint int
		// app.Main.*(*) should give exactly one join point.
		select(editor, text.indexOf("l0"), 2);
		run(editor, "Lookup Joinpoints");
		Table joinpoints = table("zenmefen.joinpointView");
		TestRunner.check(joinpoints.getItemCount() == 1 && joinpoints.getItem(0).getText().startsWith("add(int, int) : int"), "join points");
		joinpoints.setSelection(0);
		// A DefaultSelection event, as a double click sends, fires the view's open listener, which
		// should open Main.java at add.
		joinpoints.notifyListeners(SWT.DefaultSelection, new Event());
		IEditorPart java = page.getActiveEditor();
		TestRunner.check(main.equals(ResourceUtil.getFile(java.getEditorInput()))
			&& ((ITextSelection)((ITextEditor)java).getSelectionProvider().getSelection()).getText().equals("add"), "not at add");

		// The view is closed so that its absence afterwards shows that the next lookup did not
		// open it.
		page.hideView(page.findView("zenmefen.joinpointView"));
		// "Tracing" is the connector's name and not a cutpoint, so no view and no markers are
		// expected.
		select(editor, text.indexOf("Tracing"), 7);
		run(editor, "Lookup Joinpoints");
		TestRunner.check(page.findView("zenmefen.joinpointView") == null && markers(p).length == 0, "no cutpoint did something");
		select(editor, 0, 0);
		run(editor, "Lookup Joinpoints");
		run(editor, "Lookup Joinpoints");
		IMarker[] m = markers(p);
		TestRunner.check(m.length == 1 && m[0].getResource().equals(main) && m[0].getAttribute(IMarker.LINE_NUMBER, 0) == 3
			&& "Tracing".equals(m[0].getAttribute("connectorName")) && "Advised by hook: app.Trace.Log".equals(m[0].getAttribute(IMarker.MESSAGE)),
			"markers " + m.length);

		// "Go to definition" should open the connector, and the hook's entry should open the
		// aspect that defines it.
		item(connectorMenu((ITextEditor)java), "Go to definition").notifyListeners(SWT.Selection, new Event());
		TestRunner.check(con.equals(ResourceUtil.getFile(page.getActiveEditor().getEditorInput())), "connector not opened");
		item(connectorMenu((ITextEditor)java), "app.Trace.Log").notifyListeners(SWT.Selection, new Event());
		TestRunner.check(asp.equals(ResourceUtil.getFile(page.getActiveEditor().getEditorInput())), "aspect not opened");
	}

	/** Runs an entry of the ZenmeFen menu the connector editor adds to the menu bar. */
	private void run(IEditorPart editor, String label){
		page.activate(editor);
		for (IContributionItem menu : editor.getEditorSite().getActionBars().getMenuManager().getItems()){
			// Editor action bars wrap their contributions, so the real menu is the inner item.
			if (menu instanceof SubContributionItem)
				menu = ((SubContributionItem)menu).getInnerItem();
			if (menu instanceof MenuManager && "ZenmeFen".equals(((MenuManager)menu).getMenuText()))
				for (IContributionItem i : ((MenuManager)menu).getItems())
					if (label.equals(((ActionContributionItem)i).getAction().getText()))
						((ActionContributionItem)i).getAction().run();
		}
	}

	private void select(ITextEditor editor, int offset, int length){
		page.activate(editor);
		editor.selectAndReveal(offset, length);
	}

	private Table table(String view) throws Exception {
		page.showView(view).setFocus();
		// Relies on the view's setFocus handing focus to its table.
		return (Table)Display.getCurrent().getFocusControl();
	}

	private TableItem item(Table table, String prefix){
		for (TableItem i : table.getItems())
			if (i.getText().startsWith(prefix))
				return i;
		// Fails the test at once instead of returning null.
		throw new AssertionError("no " + prefix);
	}

	/** Clicks the check box of an item as the user does. */
	private void toggle(Table table, String prefix){
		Event e = new Event();
		e.item = item(table, prefix);
		e.detail = SWT.CHECK;
		((TableItem)e.item).setChecked(!((TableItem)e.item).getChecked());
		table.notifyListeners(SWT.Selection, e);
	}

	/** The Tracing submenu of the ruler context menu after a right click on the line of Main.add. */
	private Menu connectorMenu(ITextEditor java){
		page.activate(java);
		Menu advised = item(rulerMenu(java, 2), "Advised by ZenmeFen connector(s):").getMenu();
		return show(item(show(advised), "Tracing").getMenu());
	}

	/** The ruler context menu of the editor after a right click on the zero-based line. */
	private Menu rulerMenu(ITextEditor editor, int line){
		IVerticalRulerInfo ruler = editor.getAdapter(IVerticalRulerInfo.class);
		((CompositeRuler)ruler).setLocationOfLastMouseButtonActivity(0, ((StyledText)editor.getAdapter(Control.class)).getLinePixel(line) + 1);
		return show(ruler.getControl().getMenu());
	}

	private Menu show(Menu menu){
		// Menus fill their items in Show listeners, so without this event the menu would stay
		// empty.
		menu.notifyListeners(SWT.Show, new Event());
		return menu;
	}

	private MenuItem item(Menu menu, String text){
		String all = "";
		for (MenuItem i : menu.getItems()){
			if (i.getText().equals(text))
				return i;
			// Collects the labels seen, so a failure names what the menu did hold.
			all += "|" + i.getText();
		}
		throw new AssertionError("no " + text + " in " + all);
	}

	private IMarker[] markers(IProject p) throws Exception {
		// Searches the whole project, including markers of subtypes of this type.
		return p.findMarkers("zenmefen.advicemarker", true, IResource.DEPTH_INFINITE);
	}
}
