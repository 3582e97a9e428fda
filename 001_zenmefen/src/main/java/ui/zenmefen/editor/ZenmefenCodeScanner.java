/*
 * Base scanner for the ZenmeFen editors that builds its colouring rules once, through initialize
 * in the constructor, from the Java colour preferences. Rules are tried in order: line comments,
 * block comments, double-quoted and single-quoted text, then a word rule. The word rule marks Java
 * keywords and any words the subclass adds, and gives every other identifier, like any unmatched
 * character, the default colour.
 */
package ui.zenmefen.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.internal.ui.text.AbstractJavaScanner;
import org.eclipse.jdt.ui.text.IColorManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Colours comments, strings, the Java keywords and the keywords a subclass adds.
 * @see ZenmefenAspectCodeScanner
 * @see ZenmefenConnectorCodeScanner
 */
public abstract class ZenmefenCodeScanner extends AbstractJavaScanner {

	/**
	 * These are matched as whole words by the word rule, so "int" is a keyword but "interval" and
	 * "int2" stay in the default colour.
	 */
	private static String[] javaKeywords = {"abstract", "assert", "boolean", "break", "byte", "case", "catch",
		"char", "class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "false",
		"final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
		"interface", "long", "native", "new", "null", "package", "private", "protected", "public", "return",
		"short", "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws",
		"transient", "true", "try", "void", "volatile", "while"};

	/**
	 * Preference keys the inherited scanner turns into tokens; each name passed to getToken in
	 * createRules is one of these five.
	 */
	private static String[] tokenProperties = {"java_default", "java_keyword", "java_string",
		"java_single_line_comment", "java_multi_line_comment"};

	public ZenmefenCodeScanner(IColorManager manager, IPreferenceStore store){
		super(manager, store);
		// This runs createRules before the subclass constructor body and field initialisers, so
		// addCodeScannerSpecificKeywords must not rely on fields the subclass sets.
		initialize();
	}

	/**
	 * Adds the keywords of the scanner's language.
	 * @param wordrule rule holding the Java keywords.
	 */
	abstract void addCodeScannerSpecificKeywords(WordRule wordrule);

	@Override
	protected String[] getTokenProperties(){
		return tokenProperties;
	}

	@Override
	protected List<IRule> createRules(){
		List<IRule> rules= new ArrayList<>();
		rules.add(new EndOfLineRule("//", getToken("java_single_line_comment")));
		rules.add(new MultiLineRule("/*", "*/", getToken("java_multi_line_comment"), (char) 0, true));
		// A backslash escapes the quote, so "a\"b" is coloured as one string; single-quoted
		// character literals get the same string colour.
		rules.add(new SingleLineRule("\"", "\"", getToken("java_string"), '\\'));
		rules.add(new SingleLineRule("'", "'", getToken("java_string"), '\\'));
		// Identifiers are read whole by Java's identifier rules and get the default token unless
		// the word was registered as a keyword.
		WordRule wordrule= new WordRule(new IWordDetector(){
			public boolean isWordStart(char c){
				return Character.isJavaIdentifierStart(c);
			}
			public boolean isWordPart(char c){
				return Character.isJavaIdentifierPart(c);
			}
		}, getToken("java_default"));
		Token keyword= getToken("java_keyword");
		for (int i= 0; i < javaKeywords.length; i++)
			wordrule.addWord(javaKeywords[i], keyword);
		// Subclass keywords go into the same rule after the Java ones; a word added again keeps
		// the token given last.
		addCodeScannerSpecificKeywords(wordrule);
		rules.add(wordrule);
		// Characters no rule matches, such as operators and white space, get the default colour.
		setDefaultReturnToken(getToken("java_default"));
		return rules;
	}
}
