package ui.zenmefen.editor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * @see ZenmefenEditor
 * @see ZenmefenConnectorTextTools
 * @see ZenmefenAspectEditor
 */
public class ZenmefenConnectorEditor extends ZenmefenEditor {

	/**
	 * Initialize the editor and add the editor to the list of active ZenmefenEditors in the
	 * ZenmefenEditor class.
	 */
	public ZenmefenConnectorEditor(){
		super();
		// Registration is repeated in doSetInput for file inputs; the shared set keeps a single
		// entry per editor.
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
		ZenmefenConnectorTextTools textTools= new ZenmefenConnectorTextTools(store);
		ZenmefenSourceViewerConfiguration vc= new ZenmefenSourceViewerConfiguration(textTools, this, "___java_partitioning");
		setSourceViewerConfiguration(vc);
	}

	/**
	 * @see CompilationUnitEditor#setSourceViewerConfiguration
	 */
	@Override
	protected void setSourceViewerConfiguration(SourceViewerConfiguration configuration){
		// Any configuration that is not a ZenmefenSourceViewerConfiguration is ignored, which keeps
		// the Zenmefen coloring set in initializeEditor.
		if (configuration instanceof ZenmefenSourceViewerConfiguration)
			super.setSourceViewerConfiguration(configuration);
	}
}
