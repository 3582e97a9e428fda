package ui.zenmefen.errorhandling;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

import ui.zenmefen.core.ZenmefenPlugin;

/**
 * Basic error handling class which prints the error message on the current workbench windows shell...
 */
public class ErrorHandler{

	/**
	 * @param message Error handling note which gets written to the MessageDialog.
	 */
	public static void printException(String message){
		IWorkbenchWindow window= ZenmefenPlugin.getPlugin().getWorkbench().getActiveWorkbenchWindow();
		Shell shell= window.getShell();
		// The dialog is modal with a fixed title, and the given text is appended to a fixed
		// prefix.
		MessageDialog.openError(shell, "ZenmeFen Plugin Error", "Following error occured: " + message);
	}
}
