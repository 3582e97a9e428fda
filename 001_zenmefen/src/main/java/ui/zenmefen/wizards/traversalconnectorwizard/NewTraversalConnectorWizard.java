package ui.zenmefen.wizards.traversalconnectorwizard;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

import ui.zenmefen.errorhandling.ErrorHandler;
import ui.zenmefen.util.Connector;
import ui.zenmefen.util.ZenmefenCodeGenerator;
import ui.zenmefen.wizards.connectorwizard.NewConnectorWizard;

/**
 * File > New > ZenmeFen Traversal Connector: name and package, traversal and hook instances, advice
 * executions and an optional combination strategy. Writes <Name>.trv and the strategy class.
 */
public class NewTraversalConnectorWizard extends BasicNewResourceWizard
{
	private NewTraversalConnectorCreationPage creationPage;
	private NewTraversalConnectorInstanceCreationPage instancePage;
	private NewTraversalConnectorPrecedencePage precedencePage;
	private NewTraversalConnectorCombinationStrategyPage combinationPage;
	private String strategy;

	public void addPages()
	{
		setWindowTitle("New ZenmeFen Traversal Connector");
		creationPage = new NewTraversalConnectorCreationPage("traversalCreation", getSelection());
		instancePage = new NewTraversalConnectorInstanceCreationPage("traversalInstances", getSelection());
		precedencePage = new NewTraversalConnectorPrecedencePage("traversalPrecedence");
		combinationPage = new NewTraversalConnectorCombinationStrategyPage("traversalCombination");
		instancePage.setProject(NewConnectorWizard.getProject(this));
		instancePage.setTraversalConnectorCreationPage(creationPage);
		instancePage.setCodeGenerationPage(precedencePage);
		instancePage.setCombinationPage(combinationPage);
		addPage(creationPage);
		addPage(instancePage);
		addPage(precedencePage);
		addPage(combinationPage);
	}

	/**
	 * The traversal is written "from <from type> to <to type>".
	 */
	String createTraversalConnector()
	{
		Object[] hooks = instancePage.getConnectorInstances();
		String[] instances = new String[hooks.length];
		for (int i=0; i<hooks.length; i++)
			instances[i] = hooks[i].toString();
		String name = new Path(creationPage.getFileName()).removeFileExtension().toString();
		String traversal = "from " + precedencePage.getFromType() + " to " + precedencePage.getToType();
		return ZenmefenCodeGenerator.createConnector(new Connector(name, creationPage.getPackageName(), traversal,
			instances, precedencePage.getBehaviorExecutions(), strategy, false));
	}

	public boolean performFinish()
	{
		try
		{
			strategy = combinationPage.createCombinationStrategy(
				ResourcesPlugin.getWorkspace().getRoot().getProject(creationPage.getContainerFullPath().segment(0)));
		} catch (Exception e)
		{
			ErrorHandler.printException(e.toString());
			return false;
		}
		IFile file = creationPage.createNewFile();
		if (file == null)
			return false;
		selectAndReveal(file);
		return true;
	}
}
