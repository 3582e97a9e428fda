package ui.zenmefen.actions;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JavaProject;

import ui.zenmefen.core.ZenmefenPlugin;
import ui.zenmefen.errorhandling.ErrorHandler;

/**
 * This class defines a resource change listener that deletes the compiled
 * files of an aspect or connector whose source file is removed.
 */
public class ZenmeFenResourceChangeListener implements IResourceChangeListener, IResourceDeltaVisitor {

	/**
	 * Required by the IResourceChangeListener interface
	 * @param event the event trigger by a resource change
	 */
	public void resourceChanged(IResourceChangeEvent event){
		IResourceDelta delta = event.getDelta();
		// Events that carry no delta are ignored.
		if (delta != null){
			try {
				delta.accept(this);
			} catch (Exception e){
				// Errors from visiting are reported here and not passed back to the workspace.
				ErrorHandler.printException(e.toString());	
			}
		}
	}
	
	/**
	 * Required by the IResourceDeltaVisitor interface
	 * @param delta the state change for the resource
	 */
	public boolean visit(IResourceDelta delta) throws CoreException {
		// A closed or deleted project reports its files as removed, with no location to delete from.
		if (delta.getResource() instanceof IProject && !((IProject)delta.getResource()).isOpen()) return false;
		// Only removals matter. The file extension decides whether compiled aspect or connector
		// output is deleted.
		if (delta.getKind() == IResourceDelta.REMOVED){
			String extension = delta.getResource().getFileExtension();
			if (delta.getResource() instanceof IFile){
				if ("asp".equals(extension)){
					deleteCompiledAspect((IFile)delta.getResource());
				} else if ("con".equals(extension)){
					deleteCompiledConnector((IFile)delta.getResource());
				}
			}
		}
		// Returns true so the visit descends into children, since removed files sit below folder
		// and project deltas.
		return true;
	}
	
	/**
	 * Small utility function that deletes the compiled .class file for an 
	 * aspect.
	 * @param aspect the selected aspect file to delete
	 */
	private void deleteCompiledAspect(IFile aspect){
		try {
			IProject project = aspect.getProject();
			// Drops the four-character ".asp" extension, so "Log.asp" gives "Log".
			String aspectname = aspect.getName().substring(0,(aspect.getName().length() - 4));
			// The aspect's package folder under the output: with the aspect at /P/src/a/Log.asp in
			// the source folder src, this gives "a" (and "" in the default package).
			IJavaElement pkg = JavaCore.create(aspect.getParent());
			String aspectspec = pkg instanceof IPackageFragment ? pkg.getElementName().replace(".", ZenmefenPlugin.FILESEPARATOR) : "";
			JavaProject jp = new JavaProject(project,null);
			// The output location's first segment (the project name) is dropped and the rest is
			// appended to the project location.
			String outputlocation = project.getLocation().append(jp.getOutputLocation().removeFirstSegments(1)).toOSString();
			String outputdir = outputlocation + ZenmefenPlugin.FILESEPARATOR + aspectspec;
			
			File file = new File(outputdir);
			if (file.exists() && file.isDirectory()) {
				File[] contents = file.listFiles();
				for (int i = 0; i < contents.length; i++){
					// Deletes the aspect's own class plus every class starting with its name and
					// an underscore, e.g. Log.class and Log_hook.class.
					if (contents[i].getName().equals(aspectname + ".class") ||
						contents[i].getName().startsWith(aspectname + "_")){
						contents[i].delete();
					}
				}
			}
		} catch (Exception e){
			ErrorHandler.printException(e.toString());	
		}
	}
	
	/**
	 * Small utility function that deletes the compiled .class file for a 
	 * connector.
	 * @param connector the selected connector file to delete
	 */
	private void deleteCompiledConnector(IFile connector){
		try {
			IProject project = connector.getProject();
			// Drops the ".con" extension, so "Tracing.con" gives "Tracing".
			String connectorname = connector.getName().substring(0,(connector.getName().length() - 4));
			JavaProject jp = new JavaProject(project,null);
			String outputlocation = project.getLocation().append(jp.getOutputLocation().removeFirstSegments(1)).toOSString();
			// Compiled connectors always live in the "Connector" folder of the output, wherever
			// the source file was.
			String outputdir = outputlocation + ZenmefenPlugin.FILESEPARATOR + "Connector";
			File file = new File(outputdir);
			if (file.exists() && file.isDirectory()) {
				File[] contents = file.listFiles();
				for (int i = 0; i < contents.length; i++){
					if (contents[i].getName().equals(connectorname + ".class")){
						contents[i].delete();
					}
				}
			}
		} catch (Exception e){
			ErrorHandler.printException(e.toString());	
		}
	}
}
