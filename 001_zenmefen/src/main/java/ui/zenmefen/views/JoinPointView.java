package ui.zenmefen.views;

import java.util.Vector;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

import ui.zenmefen.errorhandling.ErrorHandler;

/**
 * Lists the join points of a cutpoint, the Java methods it matches, each with its declaring type.
 * Opening one shows the method in its editor.
 */
public class JoinPointView extends ViewPart {

	private TableViewer viewer = null;

	public void createPartControl(Composite parent){
		viewer = new TableViewer(parent, SWT.BORDER | SWT.V_SCROLL);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_DEFAULT | JavaElementLabelProvider.SHOW_RETURN_TYPE | JavaElementLabelProvider.SHOW_POST_QUALIFIED));
		viewer.addOpenListener(new IOpenListener(){
			public void open(OpenEvent event){
				try {
					JavaUI.openInEditor((IJavaElement)((IStructuredSelection)event.getSelection()).getFirstElement());
				} catch (Exception e){
					ErrorHandler.printException(e.toString());
				}
			}
		});
	}

	public void setFocus(){
		viewer.getControl().setFocus();
	}

	/**
	 * Replaces the listed join points with the given methods (IMethod elements).
	 */
	public void addInput(Vector methods){
		viewer.setInput(methods);
	}
}
