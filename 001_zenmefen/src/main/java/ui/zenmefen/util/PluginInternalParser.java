package ui.zenmefen.util;

import org.eclipse.core.resources.IProject;

import zenmefen.tools.PSource;
import zenmefen.tools.connectorparser.PConnector;

/**
 * Parses ZenmeFen files for the editor actions.
 */
public class PluginInternalParser
{
	/**
	 * The parsed connector file, or null when it cannot be read or does not parse.
	 */
	public static PConnector parseConnector(String file, IProject project)
	{
		try
		{
			return new PConnector(PSource.read(file));
		} catch (Exception e)
		{
			return null;
		}
	}
}
