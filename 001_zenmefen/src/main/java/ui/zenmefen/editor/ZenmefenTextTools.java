package ui.zenmefen.editor;

import org.eclipse.jdt.ui.text.JavaTextTools;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Java text tools that also hand out a ZenmefenCodeScanner for the Zenmefen keywords.
 * @see ZenmefenSourceViewerConfiguration
 */
public abstract class ZenmefenTextTools extends JavaTextTools {

	public ZenmefenTextTools(IPreferenceStore store){
		super(store);
	}

	/**
	 * Made visible to the ZenmefenSourceViewerConfiguration.
	 */
	@Override
	public IPreferenceStore getPreferenceStore(){
		return super.getPreferenceStore();
	}

	/**
	 * Returns the scanner that colours Java and the Zenmefen keywords.
	 * @return ZenmefenCodeScanner.
	 */
	public abstract ZenmefenCodeScanner getZenmefenCodeScanner();
}
