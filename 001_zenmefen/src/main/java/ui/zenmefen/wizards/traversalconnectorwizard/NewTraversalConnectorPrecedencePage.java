/*
 * Collects an ordered list of advice invocations for the hook instances defined on the instance
 * page, and stores the traversal from and to types pushed from there. The combo is filled only
 * through updateInstances, so createControl must run before any hook is added on the earlier page.
 * The user picks an instance, ticks any of the three checkboxes and presses Add. One invocation
 * string per ticked box is then appended in before, replace, after order. The wizard reads the
 * results through the getters.
 */
package ui.zenmefen.wizards.traversalconnectorwizard;

import org.eclipse.jdt.internal.ui.wizards.dialogfields.DialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IDialogFieldListener;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IListAdapter;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IStringButtonAdapter;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.LayoutUtil;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.ListDialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.SelectionButtonDialogFieldGroup;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import ui.zenmefen.util.ZenmefenCodeGenerator;

public class NewTraversalConnectorPrecedencePage extends WizardPage{
	
	private Button invokeBeforeMethod,
						invokeReplaceMethod,
						invokeAfterMethod,	
						setStatic;
	private Combo hookinstancescombo;
	private ListDialogField hookexecutionslist;
	private String[] hookexecutionslistbuttons = new String[] { "Add", null, "Remove", "Up", "Down" };
	private SelectionButtonDialogFieldGroup hookexecutionsbuttongroup;
	/**
	 * These stay null until the instance page calls updateFromType or updateToType.
	 */
	private String fromtype = null, totype = null;

	private static String TITLE ="New ZenmeFen Traversal Connector";
	private static String DESCR ="Specify advice executions";
	
	public NewTraversalConnectorPrecedencePage(String pageName)
	{
		super(pageName);
		this.setTitle(TITLE);
		this.setDescription(DESCR);
		// Marked complete from the start, so the wizard can move on without any advice executions.
		this.setPageComplete(true);
	}
	
	public void createControl(Composite parent)
	{
		Composite composite= new Composite(parent, SWT.NONE);
		GridLayout layout= new GridLayout();
		layout.numColumns = 3;
		composite.setLayout(layout);
		
		final Label label1 = new Label(composite, SWT.LEFT | SWT.WRAP);
		label1.setText("Available hook Instances:");
		GridData labelgd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		labelgd.horizontalSpan = 1;
		label1.setLayoutData(labelgd);
		hookinstancescombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData combogd = new GridData();
		combogd.horizontalAlignment = GridData.FILL;
		combogd.grabExcessHorizontalSpace = false;
		combogd.horizontalSpan = 2;
		hookinstancescombo.setLayoutData(combogd);		

		hookexecutionslist= new ListDialogField(new HookFieldsAdapter(), hookexecutionslistbuttons, new HookExecutionsListLablelProvider(this));
		hookexecutionslist.setLabelText("Advice executions: ");
		// These indices match the button array: the null at index 1 is a gap, and Remove, Up and
		// Down are at 2, 3 and 4.
		hookexecutionslist.setRemoveButtonIndex(2);
		hookexecutionslist.setUpButtonIndex(3);
		hookexecutionslist.setDownButtonIndex(4);
		hookexecutionslist.doFillIntoGrid(composite, 3);
		GridData hgd = (GridData)hookexecutionslist.getListControl(null).getLayoutData();
		hgd.grabExcessVerticalSpace=false;
		hgd.widthHint=300;
		hgd.heightHint=10;		
		
		String[] hookexecutionsbuttonnames =new String[]{"Invoke before advice on instantiated hook","Invoke replace advice on instantiated hook","Invoke advice method on instantiated hook"};
		// The three checkboxes are laid out in one column; customButtonPressed reads them by index
		// 0, 1 and 2, mapped to BEFORE, REPLACE and AFTER.
		hookexecutionsbuttongroup = new SelectionButtonDialogFieldGroup(SWT.CHECK, hookexecutionsbuttonnames, 1);
		hookexecutionsbuttongroup.setLabelText("Select Hook Behavior method executions:");
		
		// The group label spans all 3 columns, then an empty cell and a 2-column button group,
		// which indents the checkboxes.
		Control labelControl1= hookexecutionsbuttongroup.getLabelControl(composite);
		LayoutUtil.setHorizontalSpan(labelControl1, 3);
		DialogField.createEmptySpace(composite);
		Control buttonGroup1= hookexecutionsbuttongroup.getSelectionButtonsGroup(composite);
		LayoutUtil.setHorizontalSpan(buttonGroup1, 2);
		
		setControl(composite);
	}
	
	private class HookFieldsAdapter implements IStringButtonAdapter, IDialogFieldListener,  IListAdapter
	{
		public void changeControlPressed(DialogField field)
		{
		}
		
		public void dialogFieldChanged(DialogField field)
		{
		}
		
		public void selectionChanged(ListDialogField field)
		{	
		}
		
		public void doubleClicked(ListDialogField field)
		{
		}	
		public void customButtonPressed(ListDialogField field, int index)
		{
			if (field == hookexecutionslist)
			{
				// no hook instance available to add executions for
				if (hookinstancescombo.getSelectionIndex() == -1)
					return;
				String instance = hookinstancescombo.getItem(hookinstancescombo.getSelectionIndex());	
				// Takes the second space-separated token of the instance label as the variable
				// name; for a label such as "A b", the variable is "b".
				String variable = instance.split(" ")[1];
				// The checks are independent, so ticking all three appends three invocations at
				// once, and pressing Add again appends duplicates.
				if (hookexecutionsbuttongroup.getSelectionButton(0).getSelection())
					hookexecutionslist.addElement(ZenmefenCodeGenerator.createInvocation(variable, ZenmefenCodeGenerator.BEFORE));
				if (hookexecutionsbuttongroup.getSelectionButton(1).getSelection())
					hookexecutionslist.addElement(ZenmefenCodeGenerator.createInvocation(variable, ZenmefenCodeGenerator.REPLACE));	
				if (hookexecutionsbuttongroup.getSelectionButton(2).getSelection())
					hookexecutionslist.addElement(ZenmefenCodeGenerator.createInvocation(variable, ZenmefenCodeGenerator.AFTER));		
			}
		}			
	}
	
	private static class HookExecutionsListLablelProvider extends LabelProvider
	{
		final NewTraversalConnectorPrecedencePage page;
		
		HookExecutionsListLablelProvider(NewTraversalConnectorPrecedencePage page)
		{
			this.page=page;
		}	
		
		public String getText(Object element)
		{
			return element.toString();
		}						
	}	
		
	public String[] getHookInstances()
	{
		return hookinstancescombo.getItems();
	}

	public Object[] getBehaviorExecutions()
	{
		return hookexecutionslist.getElements().toArray();
	}
	
	/**
	 * Clears and refills the combo in the given order, using each object's toString. For an empty
	 * array, select(0) falls outside the range and SWT ignores it, so nothing is selected and Add
	 * returns early.
	 */
	public void updateInstances(Object[] objects)
	{
		hookinstancescombo.removeAll();
		for(int i=0;i<objects.length;i++)
			hookinstancescombo.add(objects[i].toString());			
		hookinstancescombo.select(0);
	}
	
	public void updateFromType(String fromType)
	{
		fromtype = fromType;
	}
	
	public void updateToType(String toType)
	{
		totype = toType;
	}
	
	public String getFromType()
	{
		return fromtype;
	}
	
	public String getToType()
	{
		return totype;
	}

}
