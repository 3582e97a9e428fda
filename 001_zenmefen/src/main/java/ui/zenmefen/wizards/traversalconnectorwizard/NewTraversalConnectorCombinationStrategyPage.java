package ui.zenmefen.wizards.traversalconnectorwizard;

import ui.zenmefen.wizards.connectorwizard.NewConnectorCombinationStrategyPage;

/**
 * The combination strategy page of the connector wizard, titled for traversal connectors.
 */
public class NewTraversalConnectorCombinationStrategyPage extends NewConnectorCombinationStrategyPage
{
	public NewTraversalConnectorCombinationStrategyPage(String pageName)
	{
		super(pageName);
		setTitle("New ZenmeFen Traversal Connector");
	}
}
