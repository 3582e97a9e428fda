package ui.zenmefen.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.eclipse.jdt.core.IJavaProject;

import ui.zenmefen.core.ZenmefenPlugin;

/**
 * Loads classes from the output folders and class paths of the Java projects it is extended with.
 */
public class ProjectClassLoader
{
	private static class Loader extends URLClassLoader
	{
		Loader()
		{
			super(new URL[0], ProjectClassLoader.class.getClassLoader());
		}

		protected void addURL(URL url)
		{
			super.addURL(url);
		}
	}

	private Loader loader = new Loader();

	/**
	 * Adds the project's output folder and its class path entries to the loader and returns them.
	 */
	public URL[] extendClassLoader(IJavaProject project) throws Exception
	{
		String[] classpath = ZenmefenPlugin.getProjectClasspath(project);
		URL[] urls = new URL[classpath.length + 1];
		urls[0] = project.getProject().getLocation().append(project.getOutputLocation().removeFirstSegments(1)).toFile().toURI().toURL();
		for (int i=0; i<classpath.length; i++)
			urls[i + 1] = new File(classpath[i]).toURI().toURL();
		for (int i=0; i<urls.length; i++)
			loader.addURL(urls[i]);
		return urls;
	}

	public ClassLoader getLoader()
	{
		return loader;
	}

	/**
	 * Gives the files of the URLs, each followed by the path separator.
	 */
	public String makeClassPath(URL[] urls) throws Exception
	{
		String result = "";
		for (int i=0; i<urls.length; i++)
			result += new File(urls[i].toURI()).getPath() + ZenmefenPlugin.PATHSEPARATOR;
		return result;
	}

	public Class getClass(String name) throws ClassNotFoundException
	{
		return loader.loadClass(name);
	}
}
