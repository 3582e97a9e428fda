package ui.zenmefen.editor;

import org.eclipse.jdt.ui.text.JavaSourceViewerConfiguration;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * This ViewerConfiguration is assigned to the ZenmefenEditor. It takes care of the coloring of the code.
 * @see ZenmefenTextTools
 * @see ZenmefenEditor
 */
public class ZenmefenSourceViewerConfiguration extends JavaSourceViewerConfiguration{

	ZenmefenTextTools texttools= null;

	public ZenmefenSourceViewerConfiguration(ZenmefenTextTools textTools, ZenmefenEditor editor, String partitioning){
		// Color manager and preference store come from the given text tools, so the Java
		// configuration and the Zenmefen scanner read the same preferences.
		super(textTools.getColorManager(), textTools.getPreferenceStore(), editor, "___java_partitioning");
		texttools= textTools;
	}

	/**
	 * Returns the Java editor specific code scanner, instead of ZenmefenCodeScanner.
	 * @return RuleBasedScanner Java code scanner for Java editor (superclass).
	 * @see #getTagScanner()
	 */
	@Override
	protected RuleBasedScanner getCodeScanner(){
		// The scanner comes from the text tools passed to the constructor, so aspect and connector
		// editors each get their own.
		return texttools.getCodeScanner();
	}

	/**
	 * Returns whether or not this supports a certain behavior (preference change).
	 * @param event PropertyChangeEvent.
	 * @return boolean, false if not supported, true if supported.
	 */
	@Override
	public boolean affectsTextPresentation(PropertyChangeEvent event){
		// A preference change needs a repaint when either the Zenmefen scanner or the Java
		// configuration reacts to it.
		if (texttools.getZenmefenCodeScanner().affectsBehavior(event) || super.affectsTextPresentation(event))
			return true;
		else
			return false;
	}

	/**
	 * Returns the ZenmefenCodeScanner (Zenmefen extra keywords).
	 * @return ZenmefenCodeScanner.
	 * @see #getCodeScanner()
	 */
	protected ZenmefenCodeScanner getTagScanner(){
		return texttools.getZenmefenCodeScanner();
	}

	/**
	 * This is used to attach scanners to tokens under the ZenmeFenEditor.
	 * Only the default content type is handled, using the ZenmefenCodeScanner.
	 * @see IPresentationReconciler
	 */
	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceView){
		// Initialize the reconciler
		PresentationReconciler reconciler= new PresentationReconciler();

		// Initialize the default attributes
		DefaultDamagerRepairer dr= new DefaultDamagerRepairer(getTagScanner());
		// One damager-repairer fills both roles, so every damaged region of default content is
		// rescanned with the Zenmefen scanner.
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		// No other content type is registered, so comments and strings get no scanner from this
		// reconciler.
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
        
        
		// Built anew on each call; nothing is cached in this configuration.
		return reconciler;
	}
}
