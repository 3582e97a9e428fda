/*
 * Reuses the parent's finish and connector rendering but swaps in traversal variants of all four
 * pages, storing the creation and combination pages in the inherited fields so that performFinish
 * uses them. The file's text comes from createTraversalConnector, which the traversal creation
 * page calls from its getInitialContents. Unlike the parent, the instance page is also given the
 * creation page.
 */
package ui.zenmefen.wizards.traversalconnectorwizard;

import ui.zenmefen.util.ZenmefenCodeGenerator;
import ui.zenmefen.wizards.connectorwizard.NewConnectorWizard;

/**
 * File > New > ZenmeFen Traversal Connector: name and package, traversal and hook instances, advice
 * executions and an optional combination strategy. Writes <Name>.trv and the strategy class.
 */
public class NewTraversalConnectorWizard extends NewConnectorWizard
{
	private NewTraversalConnectorCreationPage traversalCreationPage;
	private NewTraversalConnectorInstanceCreationPage instancePage;
	private NewTraversalConnectorPrecedencePage precedencePage;
	private NewTraversalConnectorCombinationStrategyPage traversalCombinationPage;

	public void addPages()
	{
		setWindowTitle("New ZenmeFen Traversal Connector");
		// Assigned twice: the inherited field is read by performFinish and createConnector, and
		// the typed field is needed for getPackageName.
		creationPage = traversalCreationPage = new NewTraversalConnectorCreationPage("traversalCreation", getSelection());
		instancePage = new NewTraversalConnectorInstanceCreationPage("traversalInstances", getSelection());
		precedencePage = new NewTraversalConnectorPrecedencePage("traversalPrecedence");
		combinationPage = traversalCombinationPage = new NewTraversalConnectorCombinationStrategyPage("traversalCombination");
		instancePage.setProject(getProject(this));
		instancePage.setTraversalConnectorCreationPage(traversalCreationPage);
		instancePage.setCodeGenerationPage(precedencePage);
		instancePage.setCombinationPage(traversalCombinationPage);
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
		// For example, from type A and to type B give "from A to B".
		String traversal = "from " + precedencePage.getFromType() + " to " + precedencePage.getToType();
		// The package comes from the chosen folder, and the connector is never static here.
		return ZenmefenCodeGenerator.createConnector(createConnector(instancePage.getConnectorInstances(),
			traversalCreationPage.getPackageName(), traversal, precedencePage.getBehaviorExecutions(), false));
	}
}
