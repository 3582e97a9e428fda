/*
 * Fills the introspector view with the connectors compiled into the project's output folder. run
 * resolves the edited file's project and opens and empties the view. For each .class file in the
 * output's Connector directory, it loads the class through a project class loader and calls its
 * static getConnector method. It reads an optional .class.conf file for an enabled flag, then adds
 * a labelled entry to the view. setActiveEditor must first receive a ZenmefenConnectorEditor,
 * because run casts to it. Any exception ends the scan and is reported through ErrorHandler.
 */
package ui.zenmefen.actions;

import zenmefen.runtime.connector.Connector;
import zenmefen.tools.aspectparser.PAspect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;

import ui.zenmefen.core.ZenmefenPlugin;
import ui.zenmefen.editor.ZenmefenConnectorEditor;
import ui.zenmefen.errorhandling.ErrorHandler;
import ui.zenmefen.util.ConnectorLabel;
import ui.zenmefen.util.ProjectClassLoader;
import ui.zenmefen.views.IntrospectorView;

/**
 * This class models the action for listing the connectors that 
 * are used in the edited project.
 */

class IntrospectorAction extends Action {

	private PAspect aspect = null;
	private IEditorPart activeEditor = null;
	
	public IntrospectorAction(String label){
		super(label);
	}
	
	public void setActiveEditor(IEditorPart part){
		activeEditor = part;
	}
	
	public void run(){
		ZenmefenConnectorEditor editor = (ZenmefenConnectorEditor)activeEditor;
		IFile editedFile = editor.getSelectedFile();
		editedFile.getLocation().toOSString();
		IProject project = editedFile.getProject();
		JavaProject jp = new JavaProject(project, null);
		
		try {
			ZenmefenPlugin.getPlugin().getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("zenmefen.introspectorView");  
			((IntrospectorView) ZenmefenPlugin.getPlugin().getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("zenmefen.introspectorView")).removeConnectors();
			String outputdir = null;
			// When the output location is the project folder itself, classes sit at the project
			// root. Otherwise the leading project segment is removed and the rest is appended to
			// the project's disk location, so /P/bin becomes <location of P>/bin.
			if ((ZenmefenPlugin.FILESEPARATOR + project.getLocation().lastSegment()).equals(jp.getOutputLocation().toOSString())) outputdir = project.getLocation().toOSString();
			else outputdir = project.getLocation().append(jp.getOutputLocation().removeFirstSegments(1)).toOSString();
			File connectorpath = new File(outputdir, "Connector");
			// Without a Connector folder the view stays empty, since it was cleared above.
			if (!connectorpath.exists() || !connectorpath.isDirectory()) return;
			String[] files = connectorpath.list();
			for (int i = 0; i < files.length; i++) {
				File tfile = new File(connectorpath, files[i]);
				String classname = tfile.getName();
				if (classname.endsWith(".class")){
					// Cuts at the first dot, so "Foo.class" gives "Foo"; files like
					// "Foo.class.conf" fail the endsWith test and are skipped.
					int j = classname.indexOf('.');
					if (j == -1) continue;
					else classname = classname.substring(0,j);
					String connectorclassname = "Connector." + classname;
					ProjectClassLoader loader = new ProjectClassLoader();
					// The loader is extended with the Java project's classpath so classes in
					// package Connector can be resolved.
					loader.extendClassLoader(jp);
					Class connectorclass = loader.getClass(connectorclassname);
					// A null parameter list selects the no-argument getConnector, and invoke with
					// a null target requires it to be static. A class without it throws, which
					// ends the whole loop.
					Method connectormethod = connectorclass.getMethod("getConnector",null);	
					Connector theconnector = (Connector)connectormethod.invoke(null,null);
					
					boolean enabled = true;
					File conffile = new File(connectorpath
											+ ZenmefenPlugin.FILESEPARATOR
											+ classname
											+ ".class.conf");
					if (conffile.exists()){
						BufferedReader reader = new BufferedReader(new FileReader(conffile));
						// The flag is true only when the first line reads "true" in any case;
						// other text or an empty file gives false. With no .conf file, enabled
						// stays true.
						Boolean b = new Boolean(reader.readLine());
						reader.close();
						enabled = b.booleanValue();
					}
					
					ConnectorLabel connectorlabel = new ConnectorLabel(classname,outputdir,theconnector);
					((IntrospectorView) ZenmefenPlugin.getPlugin().getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("zenmefen.introspectorView")).addConnector(connectorlabel, enabled);
				}
			}
		} catch (Exception e) {
			ErrorHandler.printException(e.toString());	
		}
	}
}
