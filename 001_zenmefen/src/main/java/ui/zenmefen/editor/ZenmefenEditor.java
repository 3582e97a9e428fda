package ui.zenmefen.editor;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor;
import org.eclipse.jdt.internal.ui.javaeditor.JavaOutlinePage;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

/**
 * Extends the Java editor with the ZenmefenSourceViewerConfiguration.
 */
public class ZenmefenEditor extends CompilationUnitEditor{

	/**
	 * Statically inititalized list of active ZenmeFenEditors (for communication from the Outline Page
	 * towards the editor and vice versa).
	 */
	protected static Set activeEditorList = new HashSet();

	/**
	 * The active IFile being worked on by the editor.
	 */
	protected IFile activeFile = null;

	/**
	 * Holds the IContentOutlinePage class once getAdapter has looked it up; stays null until the
	 * first call.
	 */
	static Class contentOutlinePageClass = null;


	/**
	 * Sets the Java preference store that the subclasses' initializeEditor reads (the Java editor
	 * itself sets it only when its input is set).
	 */
	@Override
	protected void initializeEditor(){
		super.initializeEditor();
		setPreferenceStore(JavaPlugin.getDefault().getCombinedPreferenceStore());
	}

	/**
	 * Returns the adapter for a certain key Class. For the content outline page class
	 * the result of getContentOutlinePage is returned.
	 * @param key Class key.
	 * @return Object adapter.
	 * @see #getContentOutlinePage
	 */
	@Override
	public Object getAdapter(Class key){
		Class outlinePageClass= contentOutlinePageClass;
		if (outlinePageClass == null){
			try{
				// The class is found by name and then cached statically, so the lookup runs only
				// once; if it is missing, the checked exception is rethrown as
				// NoClassDefFoundError.
				outlinePageClass= Class.forName("org.eclipse.ui.views.contentoutline.IContentOutlinePage");
			}
			catch (ClassNotFoundException e){
				throw new NoClassDefFoundError(e.getMessage());
			}
			contentOutlinePageClass= outlinePageClass;
		}
		// Only a key equal to the outline page interface goes to getContentOutlinePage; every
		// other key uses the Java editor's adapters.
		if (key.equals(outlinePageClass))
			return getContentOutlinePage(key);
		else
			return super.getAdapter(key);
	}

	/**
	 * @see CompilationUnitEditor#editorContextMenuAboutToShow
	 */
	@Override
	public void editorContextMenuAboutToShow(IMenuManager menu){
		super.editorContextMenuAboutToShow(menu);
	}

	/**
	 * Returns a ContentOutlinePage; currently always null.
	 * @param key Class key.
	 * @return Object ContentOutlinePage.
	 */
	private Object getContentOutlinePage(Class key){
		Object outlinePage= null;
		IEditorInput input= getEditorInput();
		if (input instanceof IFileEditorInput){
			IFile f= ((IFileEditorInput)input).getFile();
			f.getProject();
		}
		return outlinePage;
	}

	/**
	 * Getter function returning the IFile that this editor currently has as input.
     * @return IFile active Java file for this editor
	 */
	public IFile getSelectedFile(){
		return this.activeFile;
	}

	/**
	 * @see CompilationUnitEditor#doSetInput
	 */
	@Override
	public void doSetInput(IEditorInput input)throws CoreException{
		super.doSetInput(input);
		if (input instanceof IFileEditorInput){
			this.activeFile= ((IFileEditorInput)input).getFile();
			// Editors with a non-file input are neither registered here nor given an activeFile,
			// so getSelectedFile keeps its previous value, null at first.
			ZenmefenEditor.activeEditorList.add(this);
		}
	}

	/**
	 * Cleans up this editor, removing it from the list of active ZenmeFenEditors if applicable.
	 */
	@Override
	public void dispose(){
		// Every editor is removed from the shared set, whatever its input, since the aspect and
		// connector editors add themselves when they are made.
		ZenmefenEditor.activeEditorList.remove(this);
		super.dispose();
	}

	/**
	 * Returns the element selected in the editor.
	 * @param offset increase on selection.
	 * @return IJavaElement null.
	 * @see #getCorrespondingElement
	 */
	@Override
	protected IJavaElement getElementAt(int offset){
		// Returning null means no Java element is resolved for any offset.
		return null;
	}

	/**
	 * Same as getElementAt()
	 * @param element IJavaElement.
	 * @return IJavaElement null.
	 * @see #getElementAt
	 */
	@Override
	protected IJavaElement getCorrespondingElement(IJavaElement element){
		return null;
	}

	/**
	 * Currently not functional.
	 * @param javaOutlinePage JavaOutlinePage.
	 * @param input ediotrInput.
	 * @see #getInputJavaElement
	 */
	@Override
	protected void setOutlinePageInput(JavaOutlinePage javaOutlinePage, IEditorInput input){
	}

	/**
	 * Returns the object which supports IJavaElement.
	 * @return IJavaElement null.
	 * @see #setOutlinePageInput
	 */
	@Override
	protected ITypeRoot getInputJavaElement(){
		return null;
	}

}
