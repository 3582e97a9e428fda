package ui.zenmefen.resourcevisitors;

import java.io.InputStream;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;

/**
 * Collects the hook types declared in the .asp files of the visited resources, named as connectors
 * name them: "p.A.H" for hook H of aspect class A in package p. Derived resources (the output
 * folder and the copies in it) are skipped.
 */
public class HookLookupVisitor implements IResourceVisitor
{
	private static Pattern DECLARATION = Pattern.compile("\\b(package|class|hook)\\s+([\\w.]+)");

	private Vector results = new Vector();

	public boolean visit(IResource resource) throws CoreException
	{
		if (resource.isDerived())
			return false;
		if (resource instanceof IFile && "asp".equals(resource.getFileExtension()))
		{
			String text;
			try (InputStream in = ((IFile) resource).getContents())
			{
				text = new String(in.readAllBytes(), ((IFile) resource).getCharset());
			} catch (java.io.IOException e)
			{
				return false;
			}
			String pkg = "", cls = "";
			Matcher m = DECLARATION.matcher(text);
			while (m.find())
			{
				if (m.group(1).equals("package"))
					pkg = m.group(2) + ".";
				else if (m.group(1).equals("class"))
					cls = m.group(2);
				else
					results.add(pkg + cls + "." + m.group(2));
			}
		}
		return true;
	}

	public Vector getResults()
	{
		return results;
	}
}
