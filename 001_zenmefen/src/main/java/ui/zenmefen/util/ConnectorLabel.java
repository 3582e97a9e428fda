package ui.zenmefen.util;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;

import zenmefen.runtime.connector.Connector;

import ui.zenmefen.core.ZenmefenPlugin;

/**
 * A compiled connector as the introspector view lists it: its name, the output directory that
 * holds its "Connector" folder, and the connector it loaded to.
 */
public class ConnectorLabel {

	private String name = null;
	private String outputDir = null;
	private Connector connector = null;

	public ConnectorLabel(String name, String outputDir, Connector connector){
		this.name = name;
		this.outputDir = outputDir;
		this.connector = connector;
	}

	/**
	 * Writes "true" or "false" as the first line of "<output>/Connector/<name>.class.conf", the
	 * file IntrospectorAction and the runtime read the connector's state from.
	 */
	public void setEnabled(boolean enabled) throws Exception {
		File conffile = new File(outputDir + ZenmefenPlugin.FILESEPARATOR + ZenmefenPlugin.JASCOCONNECTORDIR, name + ZenmefenPlugin.JASCOCONFFILEEXTENSION);
		FileWriter writer = new FileWriter(conffile);
		writer.write(enabled + ZenmefenPlugin.NEWLINE);
		writer.close();
	}

	/**
	 * The name followed by the method patterns of the connector's hooks, e.g. "Trace: * p.C.*(*)".
	 */
	public String toString(){
		String result = name + ":";
		Enumeration methods = connector.getMethods();
		while (methods.hasMoreElements()){
			result += " " + methods.nextElement();
		}
		return result;
	}
}
