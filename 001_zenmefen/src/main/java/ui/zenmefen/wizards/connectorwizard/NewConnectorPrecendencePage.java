/*
 * Builds the wizard page where the user orders advice invocations on the hook instances and
 * chooses connector options. The instance combo is filled only through updateInstances, which the
 * instance-creation page calls. Add turns the selected instance and each checked advice box into
 * list entries, and Up and Down set their order. getBehaviorExecutions returns the ordered
 * entries, and isStaticConnector reads the single option box, which starts checked.
 */
package ui.zenmefen.wizards.connectorwizard;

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

public class NewConnectorPrecendencePage extends WizardPage {

	private Button invokeBeforeMethod;
	private Button invokeReplaceMethod;
	private Button invokeAfterMethod;
	private Button setStatic;
	private Combo hookinstancescombo;
	private ListDialogField hookexecutionslist;
	/**
	 * Index 0 is the custom Add button and the null leaves a gap; indices 2, 3 and 4 are handed to
	 * the list field as its Remove, Up and Down buttons in createControl.
	 */
	private String[] hookexecutionslistbuttons = new String[] {
			"Add",
			null,
			"Remove",
			"Up",
			"Down"
		};
	private SelectionButtonDialogFieldGroup connectorgenerationoptionsbuttongroup;

	

	private SelectionButtonDialogFieldGroup hookexecutionsbuttongroup;
    private static String TITLE = "New ZenmeFen Connector";
    private static String DESCR = "Specify Precendence Strategy";

	/**
	 * The page is marked complete from the start, so leaving the list empty never blocks the
	 * wizard.
	 */
	public NewConnectorPrecendencePage(String pageName) {
		super(pageName);
		
        setTitle(TITLE);
        setDescription(DESCR);  
        setPageComplete(true);
	}
	
	  /**
	   * The grid has three columns: the label takes one and the combo takes the other two.
	   */
	  public void createControl(Composite parent) {
	        Composite  composite = new Composite(parent, SWT.NULL);
	        GridLayout layout = new GridLayout();
	        layout.numColumns = 3;
	        composite.setLayout(layout);
	        
	        Label label = new Label(composite, SWT.LEFT | SWT.WRAP);
	        label.setText("Available hook Instances:");
	        GridData labelgd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
	        labelgd.horizontalSpan = 1;
	        label.setLayoutData(labelgd);
	        
	        // Read-only means an instance can only be picked from the items pushed in by
	        // updateInstances.
	        this.hookinstancescombo = new Combo(composite, SWT.DROP_DOWN|SWT.READ_ONLY);
	        GridData combogd = new GridData();
	        combogd.horizontalAlignment = GridData.FILL;
	        combogd.grabExcessHorizontalSpace = false;

	        combogd.horizontalSpan = 2;
	        this.hookinstancescombo.setLayoutData(combogd);
	  
	        
	        hookexecutionslist = new ListDialogField(new HookFieldsAdapter(),hookexecutionslistbuttons,
	        		new HookExecutionsListLablelProvider(this));
	        hookexecutionslist.setLabelText("Hook Advice Precedence: ");
	    	hookexecutionslist.setRemoveButtonIndex(2);
	    	hookexecutionslist.setUpButtonIndex(3);
	    	hookexecutionslist.setDownButtonIndex(4);
	    	hookexecutionslist.doFillIntoGrid(composite, 3);	
	    	
			GridData hgd = (GridData) hookexecutionslist.getListControl(null).getLayoutData();
			hgd.grabExcessVerticalSpace= false;
			hgd.widthHint = 300;
			hgd.heightHint = 10;
	    	
	    	String[] hookexecutionsbuttonnames = new String[] { "Invoke before advice on instantiated hook", "Invoke replace advice on instantiated hook", "Invoke after advice on instantiated hook" };
	    	// Check boxes sit in one column; their indices 0, 1 and 2 are before, replace and
	    	// after, the same indices customButtonPressed reads.
	    	hookexecutionsbuttongroup = new SelectionButtonDialogFieldGroup(SWT.CHECK, hookexecutionsbuttonnames,1);
	    	hookexecutionsbuttongroup.setLabelText("Select Hook Behavior method executions:");
	    	Control labelControl1= hookexecutionsbuttongroup.getLabelControl(composite);
	    	LayoutUtil.setHorizontalSpan(labelControl1, 3);
	    	// The empty cell fills the first column, so the button group lines up under the label
	    	// in columns two and three.
	    	DialogField.createEmptySpace(composite);
	    	Control buttonGroup1= hookexecutionsbuttongroup.getSelectionButtonsGroup(composite);
	    	LayoutUtil.setHorizontalSpan(buttonGroup1, 2);

	    	String[] connectorgenerationoptionsbuttonnames = new String[] { "Static connector" };
	    	connectorgenerationoptionsbuttongroup = new SelectionButtonDialogFieldGroup(SWT.CHECK, connectorgenerationoptionsbuttonnames,1);
	    	connectorgenerationoptionsbuttongroup.setLabelText("Connector generation options:");
	    	Control labelControl2= connectorgenerationoptionsbuttongroup.getLabelControl(composite);
	    	LayoutUtil.setHorizontalSpan(labelControl2, 3);
	    	DialogField.createEmptySpace(composite);
	    	Control buttonGroup2= connectorgenerationoptionsbuttongroup.getSelectionButtonsGroup(composite);
	    	LayoutUtil.setHorizontalSpan(buttonGroup2, 2);
	    	// The static connector option is selected by default.
	    	connectorgenerationoptionsbuttongroup.getSelectionButton(0).setSelection(true);
	    	
	        setControl(composite);
	    }	
	
	  /**
	   * Returns the combo items, which are the toString texts of the instances last passed to
	   * updateInstances.
	   */
	  public String[] getHookInstances() {
	      return hookinstancescombo.getItems();
	  }	  

	  public Object[] getBehaviorExecutions() {
		  return hookexecutionslist.getElements().toArray();
	  }
	  
	  public boolean isStaticConnector() {
	      return connectorgenerationoptionsbuttongroup.getSelectionButton(0).getSelection();
	  }
	  
	  private class HookFieldsAdapter implements IStringButtonAdapter, IDialogFieldListener, IListAdapter {
       
		public void changeControlPressed(DialogField field) {
			
		}
		
		
		/**
		 * Because Remove, Up and Down are handled by the list field, only Add reaches here.
		 * Nothing happens while no instance is selected.
		 */
		public void customButtonPressed(ListDialogField field, int index) {
			if (field == hookexecutionslist && hookinstancescombo.getSelectionIndex() != -1) {
				String instance = hookinstancescombo.getItem(hookinstancescombo.getSelectionIndex());
				// The instance text must contain a space; the second token is taken as the
				// variable, so "Foo bar" gives "bar".
				String variable = instance.split(" ")[1];
				// Each checked box adds its own entry in before, replace, after order; with two
				// boxes checked, two entries are added, and with none checked, none are added.
				if (hookexecutionsbuttongroup.getSelectionButton(0).getSelection())
					hookexecutionslist.addElement(ZenmefenCodeGenerator.createInvocation(variable, ZenmefenCodeGenerator.BEFORE));
				if (hookexecutionsbuttongroup.getSelectionButton(1).getSelection())
					hookexecutionslist.addElement(ZenmefenCodeGenerator.createInvocation(variable, ZenmefenCodeGenerator.REPLACE));
				if (hookexecutionsbuttongroup.getSelectionButton(2).getSelection())
					hookexecutionslist.addElement(ZenmefenCodeGenerator.createInvocation(variable, ZenmefenCodeGenerator.AFTER));
			}
	
		}
	
		public void selectionChanged(ListDialogField field) {
		}
	
		public void doubleClicked(ListDialogField field) {
	
		}
	
		public void dialogFieldChanged(DialogField field) {
			
		}
	}

    private static class HookExecutionsListLablelProvider extends LabelProvider {
		final NewConnectorPrecendencePage page;
		
		HookExecutionsListLablelProvider(NewConnectorPrecendencePage page) {
			this.page = page;
		}
	
		public String getText(Object element) {
			return element.toString();
		}
	}
    
	/**
	 * Replaces all combo items with the toString of each given object and selects the first item;
	 * an empty array leaves the combo with no selection.
	 */
	public void updateInstances(Object[] objects) {
	    //remove all
	    hookinstancescombo.removeAll();
	    
	    //add the current instances
		for (int i = 0; i < objects.length; i++) {
			hookinstancescombo.add(objects[i].toString());
		}
		hookinstancescombo.select(0);
	}
}
