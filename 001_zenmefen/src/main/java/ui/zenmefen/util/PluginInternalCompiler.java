package ui.zenmefen.util;

import java.util.Iterator;

/**
 * The builders' way into the ZenmeFen compiler: each method compiles one file into the output
 * directory set with zenmefen.Zenmefen.setOutputDir and returns an Iterator of the
 * zenmefen.util.javacompiler.CompileErrors, empty when the file compiled.
 */
public class PluginInternalCompiler
{
	public static Iterator compileAspect(String fileName)
	{
		return zenmefen.Zenmefen.compileAspect(fileName).iterator();
	}

	public static Iterator compileConnector(String fileName)
	{
		return zenmefen.Zenmefen.compileConnector(fileName).iterator();
	}

	public static Iterator compileTraversalConnector(String fileName)
	{
		return zenmefen.Zenmefen.compileTraversalConnector(fileName).iterator();
	}
}
