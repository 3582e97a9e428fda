package ui.zenmefen.wizards.connectorwizard;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.CheckedListDialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.DialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IDialogFieldListener;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.SelectionButtonDialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.StringDialogField;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import ui.zenmefen.util.ZenmefenCodeGenerator;

/**
 * Page where the user may ask for a combination strategy class. The checked hook instances are
 * handed to its constructor by the statement this page adds to the connector.
 */
public class NewConnectorCombinationStrategyPage extends WizardPage implements IDialogFieldListener
{
	private static String TITLE = "New ZenmeFen Connector";
	private static String DESCR = "Specify Combination Strategy";

	private SelectionButtonDialogField createStrategyField;
	private StringDialogField packageField;
	private StringDialogField nameField;
	private CheckedListDialogField hooksField;

	public NewConnectorCombinationStrategyPage(String pageName)
	{
		super(pageName);
		setTitle(TITLE);
		setDescription(DESCR);

		createStrategyField = new SelectionButtonDialogField(SWT.CHECK);
		createStrategyField.setLabelText("Create a combination strategy");
		packageField = new StringDialogField();
		packageField.setLabelText("Package:");
		nameField = new StringDialogField();
		nameField.setLabelText("Class name:");
		hooksField = new CheckedListDialogField(null, null, new LabelProvider());
		hooksField.setLabelText("Hook instances given to the strategy:");
		createStrategyField.attachDialogFields(new DialogField[] {packageField, nameField, hooksField});
		createStrategyField.setDialogFieldListener(this);
		packageField.setDialogFieldListener(this);
		nameField.setDialogFieldListener(this);
	}

	public void createControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		createStrategyField.doFillIntoGrid(composite, 3);
		packageField.doFillIntoGrid(composite, 3);
		nameField.doFillIntoGrid(composite, 3);
		hooksField.doFillIntoGrid(composite, 3);
		setControl(composite);
	}

	/**
	 * The list shows the toString of the instances; all of them are checked.
	 */
	public void updateInstances(Object[] objects)
	{
		hooksField.setElements(Arrays.asList(objects));
		hooksField.checkAll(true);
	}

	/**
	 * A strategy needs a package and a class name.
	 */
	public void dialogFieldChanged(DialogField field)
	{
		setPageComplete(!createStrategyField.isSelected()
			|| (packageField.getText().length() > 0 && nameField.getText().length() > 0));
	}

	/**
	 * Writes the strategy class into the first source folder of the project and returns the
	 * statement that adds it to the connector, e.g. "addCombinationStrategy(new p.S(h0, h1));", or
	 * null when no strategy was asked for.
	 */
	public String createCombinationStrategy(IProject project) throws JavaModelException
	{
		if (!createStrategyField.isSelected())
			return null;
		String pkg = packageField.getText();
		String name = nameField.getText();
		List hooks = hooksField.getCheckedElements();
		String args = "";
		for (int i=0; i<hooks.size(); i++)
			args += (i > 0 ? ", " : "") + hooks.get(i).toString().split(" ")[1];

		IPackageFragmentRoot[] roots = JavaCore.create(project).getPackageFragmentRoots();
		for (int i=0; i<roots.length; i++)
		{
			if (roots[i].getKind() == IPackageFragmentRoot.K_SOURCE)
			{
				roots[i].createPackageFragment(pkg, true, null).createCompilationUnit(name + ".java",
					ZenmefenCodeGenerator.createCombinationStrategy(pkg, name, hooks.size()), true, null);
				break;
			}
		}
		return "addCombinationStrategy(new " + pkg + "." + name + "(" + args + "));";
	}
}
