/*
 * Text tools for the aspect editor. They build one ZenmefenAspectCodeScanner at construction, from
 * the inherited colour manager and the given store, and return that instance on every request.
 */
package ui.zenmefen.editor;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Text tools of the aspect editor.
 * @see ZenmefenAspectCodeScanner
 */
public class ZenmefenAspectTextTools extends ZenmefenTextTools {

	private ZenmefenCodeScanner codeScanner;

	public ZenmefenAspectTextTools(IPreferenceStore store){
		super(store);
		codeScanner= new ZenmefenAspectCodeScanner(getColorManager(), store);
	}

	@Override
	public ZenmefenCodeScanner getZenmefenCodeScanner(){
		return codeScanner;
	}
}
