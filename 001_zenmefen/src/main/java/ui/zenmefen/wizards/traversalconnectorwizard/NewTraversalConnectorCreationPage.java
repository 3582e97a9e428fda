package ui.zenmefen.wizards.traversalconnectorwizard;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/**
 * Name and package folder of a new traversal connector (.trv); the file gets the text the wizard
 * generates.
 */
public class NewTraversalConnectorCreationPage extends WizardNewFileCreationPage
{
	private static String TITLE ="New ZenmeFen Traversal Connector";
	private static String DESCR ="Specify the traversal connector name and package folder";

	public NewTraversalConnectorCreationPage(String pageName, IStructuredSelection selection)
	{
		super(pageName, selection);
		setTitle(TITLE);
		setDescription(DESCR);
		setFileExtension("trv");
	}

	/**
	 * The package of the chosen folder; "" when it is no package of a source folder.
	 */
	public String getPackageName()
	{
		IJavaElement element = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().findMember(getContainerFullPath()));
		return element instanceof IPackageFragment ? element.getElementName() : "";
	}

	protected InputStream getInitialContents()
	{
		return new ByteArrayInputStream(((NewTraversalConnectorWizard) getWizard()).createTraversalConnector().getBytes());
	}
}
