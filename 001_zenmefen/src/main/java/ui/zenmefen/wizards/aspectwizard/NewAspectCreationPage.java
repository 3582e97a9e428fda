/*
 * Extends the standard file creation page with a hook name field and three behaviour check boxes
 * below its own controls. The page is complete only when the base page's checks pass and the hook
 * name is not empty, and each edit of the hook field runs that check again. When the base page
 * creates the file it asks getInitialContents, which builds an Aspect from the chosen folder's
 * package, the file name, the hook name and the three check states, and writes its generated text.
 */
package ui.zenmefen.wizards.aspectwizard;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.DialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IDialogFieldListener;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.SelectionButtonDialogFieldGroup;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.StringDialogField;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

import ui.zenmefen.util.Aspect;
import ui.zenmefen.util.ZenmefenCodeGenerator;

/**
 * Name and package folder of a new aspect (.asp), the name of its hook and the behaviour methods
 * the hook gets.
 */
public class NewAspectCreationPage extends WizardNewFileCreationPage implements IDialogFieldListener
{
	private static String TITLE = "New ZenmeFen Aspect";
	private static String DESCR = "Specify the aspect name, its package folder and its hook";

	private StringDialogField hookField;
	private SelectionButtonDialogFieldGroup behaviorGroup;

	public NewAspectCreationPage(String pageName, IStructuredSelection selection)
	{
		super(pageName, selection);
		setTitle(TITLE);
		setDescription(DESCR);
		setFileExtension("asp");
		hookField = new StringDialogField();
		hookField.setLabelText("Hook name:");
		hookField.setDialogFieldListener(this);
		// The buttons are indexed 0, 1 and 2 in this order, and getInitialContents passes
		// isSelected(0), (1) and (2) to Aspect in the same order, so a new order of labels must be
		// matched there.
		behaviorGroup = new SelectionButtonDialogFieldGroup(SWT.CHECK, new String[] {"before()", "replace()", "after()"}, 3);
		behaviorGroup.setLabelText("Behaviour methods:");
	}

	public void createControl(Composite parent)
	{
		super.createControl(parent);
		// The extra controls are placed inside the base page's control, so super.createControl
		// must run first or getControl would still be null.
		Composite composite = new Composite((Composite) getControl(), SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		hookField.doFillIntoGrid(composite, 2);
		behaviorGroup.doFillIntoGrid(composite, 2);
	}

	protected boolean validatePage()
	{
		// Only the hook field has this page as listener, so the behaviour boxes never change
		// whether the page is complete.
		return super.validatePage() && hookField.getText().length() > 0;
	}

	public void dialogFieldChanged(DialogField field)
	{
		setPageComplete(validatePage());
	}

	protected InputStream getInitialContents()
	{
		IJavaElement element = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().findMember(getContainerFullPath()));
		// A folder that maps to a package gives its name, e.g. src/app gives "app"; any other
		// folder gives the default package "".
		String pkg = element instanceof IPackageFragment ? element.getElementName() : "";
		// The class name is the file name without extension, e.g. "Trace.asp" gives "Trace".
		String name = new Path(getFileName()).removeFileExtension().toString();
		return new ByteArrayInputStream(ZenmefenCodeGenerator.createAspect(new Aspect(pkg, name, hookField.getText(),
			behaviorGroup.isSelected(0), behaviorGroup.isSelected(1), behaviorGroup.isSelected(2))).getBytes());
	}
}
