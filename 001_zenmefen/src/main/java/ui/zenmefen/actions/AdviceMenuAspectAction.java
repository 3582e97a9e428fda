package ui.zenmefen.actions;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;

/**
 * The entry of the advice menu that names a hook, e.g. "p.A.H", and opens the aspect file that
 * declares it, "p/A.asp".
 */
public class AdviceMenuAspectAction extends Action {

	private String hookName = null;
	private IProject project = null;

	public AdviceMenuAspectAction(String hookName, IProject project){
		super(hookName);
		this.hookName = hookName;
		this.project = project;
	}

	public void run(){
		AdviceMenuConnectorAction.openFile(project, hookName.substring(0, hookName.lastIndexOf('.')).replace('.', '/') + ".asp");
	}
}
