/*
 * Adds four pages in fixed order: file creation, hook instances, precedence and combination
 * strategy, and hands the instance page the project and the two later pages. On finish the
 * strategy class is written first and its statement kept in strategy; only then does createNewFile
 * call the creation page's getInitialContents, which collects the hook instances and behaviour
 * executions and renders the connector text. The protected fields and the createConnector taking
 * arrays let the traversal wizard reuse this flow with its own pages.
 */
package ui.zenmefen.wizards.connectorwizard;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

import ui.zenmefen.errorhandling.ErrorHandler;
import ui.zenmefen.util.Connector;
import ui.zenmefen.util.ZenmefenCodeGenerator;

/**
 * File > New > ZenmeFen Connector: name and folder, hook instances, precedence and an optional
 * combination strategy. Writes <Name>.con and the strategy class.
 */
public class NewConnectorWizard extends BasicNewResourceWizard
{
	/**
	 * Protected so a subclass can store its own creation page here; performFinish and
	 * createConnector read the file name and container from whichever page this holds.
	 */
	protected WizardNewFileCreationPage creationPage;
	private NewConnectorInstanceCreationPage instancePage;
	private NewConnectorPrecendencePage precedencePage;
	protected NewConnectorCombinationStrategyPage combinationPage;
	/**
	 * The combination strategy statement, set by performFinish before the file is written.
	 */
	protected String strategy;

	public void addPages()
	{
		setWindowTitle("New ZenmeFen Connector");
		// getInitialContents is overridden so that the file's text is built from the other pages
		// at the moment the file is created.
		creationPage = new WizardNewFileCreationPage("connectorCreation", getSelection())
		{
			protected InputStream getInitialContents()
			{
				return new ByteArrayInputStream(createConnector().getBytes());
			}
		};
		creationPage.setTitle("New ZenmeFen Connector");
		creationPage.setDescription("Specify the connector name and folder");
		creationPage.setFileExtension("con");
		instancePage = new NewConnectorInstanceCreationPage("connectorInstances", getSelection());
		precedencePage = new NewConnectorPrecendencePage("connectorPrecedence");
		combinationPage = new NewConnectorCombinationStrategyPage("connectorCombination");
		instancePage.setProject(getProject(this));
		instancePage.setCodeGenerationPage(precedencePage);
		instancePage.setCombinationPage(combinationPage);
		addPage(creationPage);
		addPage(instancePage);
		addPage(precedencePage);
		addPage(combinationPage);
	}

	/**
	 * The project of the first selected element, or null.
	 */
	public static IProject getProject(BasicNewResourceWizard wizard)
	{
		IResource resource = Adapters.adapt(wizard.getSelection().getFirstElement(), IResource.class);
		return resource == null ? null : resource.getProject();
	}

	/**
	 * The instance lines of the hooks, and the connector name from the file name.
	 */
	protected Connector createConnector(Object[] hooks, String packageName, String traversal, Object[] behavior, boolean isStatic)
	{
		String[] instances = new String[hooks.length];
		for (int i=0; i<hooks.length; i++)
			instances[i] = hooks[i].toString();
		// The connector name is the file name without extension, e.g. "Tracing.con" gives
		// "Tracing".
		String name = new Path(creationPage.getFileName()).removeFileExtension().toString();
		// strategy is still null unless performFinish has already run and the strategy box was
		// checked.
		return new Connector(name, packageName, traversal, instances, behavior, strategy, isStatic);
	}

	private String createConnector()
	{
		// A plain connector has no package name and no traversal, so both are passed as null.
		return ZenmefenCodeGenerator.createConnector(createConnector(instancePage.getConnectorInstances(), null, null,
			precedencePage.getBehaviorExecutions(), precedencePage.isStaticConnector()));
	}

	public boolean performFinish()
	{
		try
		{
			// The project is the first segment of the chosen container, e.g. "/AdviceTest/src"
			// gives AdviceTest. This has to run before createNewFile, because the file's text
			// reads strategy.
			strategy = combinationPage.createCombinationStrategy(
				ResourcesPlugin.getWorkspace().getRoot().getProject(creationPage.getContainerFullPath().segment(0)));
		} catch (Exception e)
		{
			ErrorHandler.printException(e.toString());
			// When writing the strategy fails, no connector file is created and the wizard stays
			// open.
			return false;
		}
		IFile file = creationPage.createNewFile();
		if (file == null)
			return false;
		selectAndReveal(file);
		return true;
	}
}
