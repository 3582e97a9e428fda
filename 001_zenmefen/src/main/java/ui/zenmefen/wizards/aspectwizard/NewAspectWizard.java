/*
 * Has a single page; on finish that page creates the file, filling it from its getInitialContents,
 * and the new file is then selected and shown in the workbench.
 */
package ui.zenmefen.wizards.aspectwizard;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * File > New > ZenmeFen Aspect: writes <Name>.asp with one hook.
 */
public class NewAspectWizard extends BasicNewResourceWizard
{
	private NewAspectCreationPage creationPage;

	public void addPages()
	{
		setWindowTitle("New ZenmeFen Aspect");
		creationPage = new NewAspectCreationPage("aspectCreation", getSelection());
		addPage(creationPage);
	}

	public boolean performFinish()
	{
		IFile file = creationPage.createNewFile();
		// Returning false keeps the wizard open when the page could not create the file.
		if (file == null)
			return false;
		selectAndReveal(file);
		return true;
	}
}
