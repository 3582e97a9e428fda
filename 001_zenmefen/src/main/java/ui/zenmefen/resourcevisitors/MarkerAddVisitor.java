package ui.zenmefen.resourcevisitors;

import zenmefen.runtime.Hook;
import zenmefen.runtime.connector.Connector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.text.Document;

import ui.zenmefen.core.ZenmefenPlugin;
import ui.zenmefen.errorhandling.ErrorHandler;
import ui.zenmefen.util.ProjectClassLoader;

/**
 * Puts an advice marker on the line of every Java method that a hook of an enabled compiled
 * connector of the project applies to, one marker per connector and hook. Accept it on the project.
 */
public class MarkerAddVisitor implements IResourceVisitor {

	private IJavaProject project = null;
	private Vector names = new Vector();
	private Vector connectors = new Vector();

	public boolean visit(IResource resource) throws CoreException {
		if (resource instanceof IProject) loadConnectors((IProject)resource);
		IMethod[] methods = JoinpointVisitor.getMethods(project, resource);
		for (int i = 0; i < methods.length; i++){
			String signature = JoinpointVisitor.getSignature(methods[i]);
			for (int j = 0; j < connectors.size(); j++){
				Vector hooks = ((Connector)connectors.elementAt(j)).getHooks();
				for (int k = 0; k < hooks.size(); k++){
					Hook hook = (Hook)hooks.elementAt(k);
					if (hook.isApplicable(signature)){
						try {
							IMarker marker = resource.createMarker(ZenmefenPlugin.JASCOADVICEMARKER);
							marker.setAttribute("connectorName", names.elementAt(j));
							marker.setAttribute(IMarker.LINE_NUMBER, new Document(methods[i].getCompilationUnit().getSource()).getLineOfOffset(methods[i].getNameRange().getOffset()) + 1);
							// AdviceActionDelegate reads the hook name after these 17 characters.
							marker.setAttribute(IMarker.MESSAGE, "Advised by hook: " + getHookName(hook));
						} catch (Exception e){
							ErrorHandler.printException(e.toString());
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Loads the connectors compiled to "<output>/Connector/<name>.class", leaving out those whose
	 * ".class.conf" file disables them, the way IntrospectorAction reads it.
	 */
	private void loadConnectors(IProject iproject){
		try {
			project = JavaCore.create(iproject);
			ProjectClassLoader loader = new ProjectClassLoader();
			loader.extendClassLoader(project);
			File connectorpath = new File(iproject.getLocation().append(project.getOutputLocation().removeFirstSegments(1)).toOSString(), ZenmefenPlugin.JASCOCONNECTORDIR);
			String[] files = connectorpath.list();
			for (int i = 0; files != null && i < files.length; i++){
				if (!files[i].endsWith(".class")) continue;
				String name = files[i].substring(0, files[i].indexOf('.'));
				File conffile = new File(connectorpath, name + ZenmefenPlugin.JASCOCONFFILEEXTENSION);
				if (conffile.exists()){
					BufferedReader reader = new BufferedReader(new FileReader(conffile));
					boolean enabled = new Boolean(reader.readLine()).booleanValue();
					reader.close();
					if (!enabled) continue;
				}
				Class connectorclass = loader.getClass(ZenmefenPlugin.JASCOCONNECTORDIR + "." + name);
				names.add(name);
				connectors.add(connectorclass.getMethod(ZenmefenPlugin.JASCOGETCONNECTORMETHOD).invoke(null));
			}
		} catch (Exception e){
			ErrorHandler.printException(e.toString());
		}
	}

	/**
	 * The hook's name as a connector writes its type: hook H of aspect p.A is compiled to class
	 * "p.A_H" and named "p.A.H". The aspect is the shortest name before a '_' that is a class.
	 */
	private String getHookName(Hook hook){
		String name = hook.getClass().getName();
		for (int i = name.indexOf('_', name.lastIndexOf('.')); i != -1; i = name.indexOf('_', i + 1)){
			try {
				hook.getClass().getClassLoader().loadClass(name.substring(0, i));
				return name.substring(0, i) + "." + name.substring(i + 1);
			} catch (ClassNotFoundException e){
			}
		}
		return name;
	}
}
