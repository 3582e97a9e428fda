/*
 * Shows the join points for the cutpoint whose name is selected in the connector editor. With an
 * empty selection it instead runs a marker removal pass and then a marker add pass over the whole
 * project. Otherwise it parses the edited connector file and finds the first cutpoint declaration
 * whose name equals the selected text. It then visits the project with a JoinpointVisitor for that
 * declaration and hands the results to the join point view. setActiveEditor must first receive a
 * ZenmefenConnectorEditor.
 */
package ui.zenmefen.actions;

import zenmefen.tools.connectorparser.PConnector;
import zenmefen.tools.connectorparser.PCutpointDeclaration;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.ui.IEditorPart;

import ui.zenmefen.core.ZenmefenPlugin;
import ui.zenmefen.editor.ZenmefenConnectorEditor;
import ui.zenmefen.errorhandling.ErrorHandler;
import ui.zenmefen.resourcevisitors.JoinpointVisitor;
import ui.zenmefen.resourcevisitors.MarkerAddVisitor;
import ui.zenmefen.resourcevisitors.MarkerRemoveVisitor;
import ui.zenmefen.util.PluginInternalParser;
import ui.zenmefen.views.JoinPointView;

/**
 * This class models the action for listing the join point marker 
 * that are for an edited connector
 */
class LookupJoinPointAction extends Action {

	private IEditorPart activeEditor = null;
	
	public LookupJoinPointAction(String label){
		super(label);
	}
	
	public void setActiveEditor(IEditorPart part){
		activeEditor = part;
	}
	
	public void run(){
		ZenmefenConnectorEditor editor = (ZenmefenConnectorEditor)activeEditor;
		IFile editedFile = editor.getSelectedFile();
		String connectorlocation = editedFile.getLocation().toOSString();
		IProject project = editedFile.getProject();
		JavaProject jp = new JavaProject(project, null);
		// The selection is assumed to be text, and its exact text is later compared with the
		// cutpoint names.
		TextSelection selection = (TextSelection)editor.getSelectionProvider().getSelection();
		String selectedInstance = selection.getText();
		try {
			String outputdir = null;
			if ((ZenmefenPlugin.FILESEPARATOR + project.getLocation().lastSegment()).equals(jp.getOutputLocation().toOSString())) outputdir = project.getLocation().toOSString();
			else outputdir = project.getLocation().append(jp.getOutputLocation().removeFirstSegments(1)).toOSString();
			// An empty selection, such as a bare caret, takes the refresh path; the removal
			// visitor runs before the add visitor.
			if (selectedInstance.equals("")){
				project.accept(new MarkerRemoveVisitor());
				project.accept(new MarkerAddVisitor());
			} else {
				PConnector pconnector = PluginInternalParser.parseConnector(connectorlocation, project);
				// A connector that fails to parse ends the action without any message.
				if (pconnector == null) return;			
				for (int i = 0; i < pconnector.getCutpointDeclarations().getCutpointDeclarationsSize(); i++){
					PCutpointDeclaration declaration = pconnector.getCutpointDeclarations().getCutpointDeclarations(i);
					if (declaration.getCutpointDeclarationName().equals(selectedInstance)){
						// Only the declaration's first parameter is given to the visitor.
						JoinpointVisitor visitor = new JoinpointVisitor(declaration.getCutpointDeclarationParameters().getCutpointDeclarationParameter(0));
						// The visitor is initialised with the Java project before it walks the
						// project's resources.
						visitor.init(jp);
						project.accept(visitor);
						ZenmefenPlugin.getPlugin().getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("zenmefen.joinpointView");  
						((JoinPointView) ZenmefenPlugin.getPlugin().getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("zenmefen.joinpointView")).addInput(visitor.getResults());
						// Stops at the first matching name, so later declarations with the same
						// name are ignored. If no name matches, nothing is shown.
						return;
					}
				}
			}
		} catch (Exception e) {
			ErrorHandler.printException(e.toString());	
		}
	}

}
