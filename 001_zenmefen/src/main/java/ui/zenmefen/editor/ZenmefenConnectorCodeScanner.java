package ui.zenmefen.editor;

import org.eclipse.jdt.ui.text.IColorManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;

/**
 * This scanner defines which Strings should be handled as keywords in the
 * Java editor and in which color this should be done
 * Except for extra keywords, all behaves identical to the ZenmefenCodeScanner
 * superclass the auxiliary methods.
 * @see ZenmefenCodeScanner 
 */
public class ZenmefenConnectorCodeScanner extends ZenmefenCodeScanner {

	/**
	 * Keywords specific to connectors.
	 */
	private static String[] zenmefenConnectorKeywords =
		{"perobject", "permethod", "perall",
         "perclass", "percflow", "default", "traversalconnector",
         "visiting", "before", "after", "replace", "connector", "onevent"};

	public ZenmefenConnectorCodeScanner(IColorManager manager, IPreferenceStore store){	
		super(manager, store);
	}

	/**
	 * Adds the connector specific keywords.
	 * @param wordrule RuleBased scanner configured with default keywords.
	 */
	void addCodeScannerSpecificKeywords(WordRule wordrule){
		Token keyword= getToken("java_keyword");
		// Connector keywords get the same java_keyword token as the base keywords, so they share
		// one color preference.
		for (int i= 0; i < zenmefenConnectorKeywords.length; i++)
			wordrule.addWord(zenmefenConnectorKeywords[i], keyword);
	}
}
