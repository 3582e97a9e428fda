package ui.zenmefen.editor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * @see ZenmefenEditor
 * @see ZenmefenAspectTextTools
 * @see ZenmefenConnectorEditor
 */
public class ZenmefenAspectEditor extends ZenmefenEditor {

	/**
	 * Initialize the editor and add the editor to the list of active ZenmefenEditors in the
	 * ZenmefenEditor class.
	 */
	public ZenmefenAspectEditor(){
		super();
		// doSetInput registers the editor again for file inputs; activeEditorList is a set, so the
		// editor is still listed once.
		ZenmefenEditor.activeEditorList.add(this);
	}

	/**
	 * Initializes the editor.
	 * @see ZenmefenEditor#initializeEditor
	 */
	@Override
	protected void initializeEditor(){
		super.initializeEditor();
		IPreferenceStore store= getPreferenceStore();
		ZenmefenAspectTextTools textTools= new ZenmefenAspectTextTools(store);
		ZenmefenSourceViewerConfiguration vc= new ZenmefenSourceViewerConfiguration(textTools, this, "___java_partitioning");
		setSourceViewerConfiguration(vc);
	}

	/**
	 * @see CompilationUnitEditor#setSourceViewerConfiguration
	 */
	@Override
	protected void setSourceViewerConfiguration(SourceViewerConfiguration configuration){
		// Only Zenmefen configurations are accepted; any other configuration passed in is ignored, so
		// the one built in initializeEditor stays in place.
		if (configuration instanceof ZenmefenSourceViewerConfiguration)
			super.setSourceViewerConfiguration(configuration);
	}
}
