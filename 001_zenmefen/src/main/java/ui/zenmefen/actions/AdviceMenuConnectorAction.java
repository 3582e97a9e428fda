package ui.zenmefen.actions;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.ide.IDE;

import ui.zenmefen.core.ZenmefenPlugin;
import ui.zenmefen.errorhandling.ErrorHandler;

/**
 * The entry of the advice menu that opens the file of a connector, "<connector>.con".
 */
public class AdviceMenuConnectorAction extends Action {

	private String connectorName = null;
	private IProject project = null;

	public AdviceMenuConnectorAction(String label, String connectorName, IProject project){
		super(label);
		this.connectorName = connectorName;
		this.project = project;
	}

	public void run(){
		openFile(project, connectorName + ".con");
	}

	/**
	 * Opens the first file of the project, outside its output folder, whose path ends with the
	 * given relative path, e.g. "p/A.asp"; does nothing when there is none.
	 */
	static void openFile(final IProject project, final String path){
		try {
			final IFile[] found = new IFile[1];
			final String output = JavaCore.create(project).getOutputLocation().toString();
			project.accept(new IResourceVisitor(){
				public boolean visit(IResource resource){
					if (found[0] == null && resource instanceof IFile && resource.getFullPath().toString().endsWith("/" + path)) found[0] = (IFile)resource;
					return found[0] == null && (resource == project || !resource.getFullPath().toString().equals(output));
				}
			});
			if (found[0] != null) IDE.openEditor(ZenmefenPlugin.getPlugin().getWorkbench().getActiveWorkbenchWindow().getActivePage(), found[0]);
		} catch (Exception e){
			ErrorHandler.printException(e.toString());
		}
	}
}
