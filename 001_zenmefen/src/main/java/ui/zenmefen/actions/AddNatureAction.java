package ui.zenmefen.actions;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

import ui.zenmefen.builders.ZenmefenNature;
import ui.zenmefen.errorhandling.ErrorHandler;

/**
 * The project context-menu entry that adds the ZenmeFen nature, and with it the ZenmeFen builder,
 * to the selected project.
 */
public class AddNatureAction implements IObjectActionDelegate {

	private ISelection selection = null;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
	}

	public void run(IAction action) {
		try {
			IProject project = Adapters.adapt(((IStructuredSelection)selection).getFirstElement(), IResource.class).getProject();
			IProjectDescription description = project.getDescription();
			// A project that has the nature already is left as it is.
			if (project.hasNature(ZenmefenNature.ID)) return;
			String[] natures = description.getNatureIds();
			String[] newnatures = new String[natures.length + 1];
			System.arraycopy(natures, 0, newnatures, 0, natures.length);
			newnatures[natures.length] = ZenmefenNature.ID;
			description.setNatureIds(newnatures);
			project.setDescription(description, null);
		} catch (Exception e){
			ErrorHandler.printException(e.toString());
		}
	}
}
