/*
 * Opens an aspect file and a connector file and checks syntax colouring by reading the foreground
 * of the StyledText style range at each word. Keywords must have the JDT java_keyword preference
 * colour and names must not. It then appends a word to the connector document, saves through the
 * editor, and checks both the bytes on disk and the colour of the new word. open() does the
 * per-word check and colour() reads a single offset.
 */
package ui.zenmefen.tests;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

import ui.zenmefen.actions.ZenmeFenConnectorEditorActionBarContributor;
import ui.zenmefen.editor.ZenmefenAspectEditor;
import ui.zenmefen.editor.ZenmefenConnectorEditor;

public class EditorTest {

	/**
	 * The reference colour is read once per test instance, from JDT's own preference store.
	 */
	private RGB keyword = PreferenceConverter.getColor(JavaPlugin.getDefault().getPreferenceStore(), "java_keyword");

	/** .asp and .con files open in their editors, keywords in the java_keyword colour, names not; saving works. */
	public void testKeywordsColoured() throws Exception {
		IProject p = TestRunner.javaProject("EditorTest").getProject();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		open(page, TestRunner.file(p, "src/app/Trace.asp", "package app;\nclass Trace {\n\thook Log {\n"
			+ "\t\tLog(method(..args)) { execute(method); }\n\t\tbefore() { int calls; }\n"
			+ "\t\treplace() { return proceed(); }\n\t}\n}\n"), ZenmefenAspectEditor.class,
			"package class hook execute before int replace return proceed", "app Trace Log method calls");
		IFile con = TestRunner.file(p, "src/Tracing.con", "static connector Tracing {\n"
			+ "\tapp.Trace.Log l0 = new app.Trace.Log(int app.Main.*(*));\n\tl0.before();\n}\n");
		IEditorPart e = open(page, con, ZenmefenConnectorEditor.class, "static connector new int before", "Tracing app Trace Log l0 Main");
		TestRunner.check(e.getEditorSite().getActionBarContributor() instanceof ZenmeFenConnectorEditorActionBarContributor, "contributor");
		IDocument doc = ((ITextEditor)e).getDocumentProvider().getDocument(e.getEditorInput());
		// Replacing zero characters at offset getLength() inserts the text at the end of the
		// document.
		doc.replace(doc.getLength(), 0, "perobject\n");
		e.doSave(new NullProgressMonitor());
		TestRunner.check(new String(con.getContents().readAllBytes()).endsWith("}\nperobject\n"), "not saved");
		// getLength() - 3 is the 'c' of "perobject", two characters before the final newline, so
		// the check reads inside the new word.
		TestRunner.check(keyword.equals(colour((StyledText)e.getAdapter(Control.class), doc.getLength() - 3)), "perobject");
	}

	private IEditorPart open(IWorkbenchPage page, IFile f, Class<?> editor, String keywords, String names) throws Exception {
		IEditorPart e = IDE.openEditor(page, f);
		TestRunner.check(editor.isInstance(e), f.getName() + " opened in " + e.getClass().getName());
		StyledText text = (StyledText)e.getAdapter(Control.class);
		// Keywords and names are checked in one loop. A word must show the keyword colour exactly
		// when it appears in the keywords string.
		for (String w : (keywords + " " + names).split(" ")){
			Matcher m = Pattern.compile("\\b" + w + "\\b").matcher(text.getText());
			// Only the first whole-word match is checked. If the word is missing, find() returns
			// false and start() then throws IllegalStateException.
			m.find();
			TestRunner.check(keyword.equals(colour(text, m.start())) == keywords.contains(w), f.getName() + ": " + w);
		}
		return e;
	}

	private RGB colour(StyledText text, int offset){
		StyleRange r = text.getStyleRangeAtOffset(offset);
		// Returns null when there is no range or no foreground, and null never equals the keyword
		// colour.
		return r == null || r.foreground == null ? null : r.foreground.getRGB();
	}
}
