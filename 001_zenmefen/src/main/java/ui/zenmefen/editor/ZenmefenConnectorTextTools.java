/*
 * Text tools for the connector editor. They build one ZenmefenConnectorCodeScanner at
 * construction, from the inherited colour manager and the given store, and return that same
 * instance on every call.
 */
package ui.zenmefen.editor;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Text tools of the connector editor.
 * @see ZenmefenConnectorCodeScanner
 */
public class ZenmefenConnectorTextTools extends ZenmefenTextTools {

	private ZenmefenCodeScanner codeScanner;

	public ZenmefenConnectorTextTools(IPreferenceStore store){
		super(store);
		codeScanner= new ZenmefenConnectorCodeScanner(getColorManager(), store);
	}

	@Override
	public ZenmefenCodeScanner getZenmefenCodeScanner(){
		return codeScanner;
	}
}
