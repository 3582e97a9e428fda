package ui.zenmefen.resourcevisitors;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;

import ui.zenmefen.core.ZenmefenPlugin;

/**
 * Removes every advice marker from the visited resource and all resources below it.
 */
public class MarkerRemoveVisitor implements IResourceVisitor {

	public boolean visit(IResource resource) throws CoreException {
		resource.deleteMarkers(ZenmefenPlugin.JASCOADVICEMARKER, true, IResource.DEPTH_INFINITE);
		// Everything below is already done.
		return false;
	}
}
