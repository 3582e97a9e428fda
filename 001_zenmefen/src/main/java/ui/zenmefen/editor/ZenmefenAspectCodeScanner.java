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
public class ZenmefenAspectCodeScanner extends ZenmefenCodeScanner {

	/**
	 * Keywords specific to aspects.
	 */
	private static String[] zenmefenAspectKeywords = {"hook", "execute", "replace",
                                                   "before", "after", "calledobject", "calledmethod",
                                                   "isApplicable", "cflow", "withincode", "global",
                                                   "start", "proceed", "throwing", "refinable", "complement"};

	public ZenmefenAspectCodeScanner(IColorManager manager, IPreferenceStore store){	
		super(manager, store);
	}

	/**
	 * Adds the aspect specific keywords.
	 * @param wordrule RuleBased scanner configured with default keywords.
	 */
	void addCodeScannerSpecificKeywords(WordRule wordrule){
		// All aspect keywords get the token stored under the java_keyword key, so they are colored
		// like standard Java keywords.
		Token keyword= getToken("java_keyword");
		// Some words, such as before, after and replace, also appear in the connector list; each
		// scanner registers only its own array.
		for (int i= 0; i < zenmefenAspectKeywords.length; i++)
			wordrule.addWord(zenmefenAspectKeywords[i], keyword);
	}
}
