/*
 * Builds the wizard page where the user creates numbered Hook instances from hook types found in
 * the project and attaches contexts to them. createControl calls searchHooks, so setProject must
 * come before the page's controls are built. One TypeFieldsAdapter receives every button press and
 * routes it by comparing field identity. Adding a hook sends the current hook list to the
 * precedence and combination pages through updateInstances, and so does removing one. The Add
 * Context button turns the return-type, class and method fields into a context on the selected
 * hook, then clears those fields.
 */
package ui.zenmefen.wizards.connectorwizard;

import java.lang.reflect.Method;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.internal.ui.dialogs.FilteredTypesSelectionDialog;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.DialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IDialogFieldListener;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IListAdapter;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IStringButtonAdapter;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.ListDialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.Separator;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.StringButtonDialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.StringDialogField;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import ui.zenmefen.resourcevisitors.HookLookupVisitor;
import ui.zenmefen.util.Hook;
import ui.zenmefen.util.ZenmefenCodeGenerator;
import ui.zenmefen.util.MethodSelectionDialog;

public class NewConnectorInstanceCreationPage extends WizardPage{

    
    
    private static String TITLE = "New ZenmeFen Connector";
    private static String DESCR = "Create hook instances";
    /*
	 * Number to create unique hooks
	 */
	private int hookNR = 0;

	
    private IProject theproject;

    private IStructuredSelection selection;

    /**
     * This one adapter is shared by the return-type field and all three list fields, so each of
     * its methods must first check which field called it.
     */
    private TypeFieldsAdapter adapter = new TypeFieldsAdapter();

	/*
	 * Scope for type selection
	 */
	private IJavaSearchScope objectScope= SearchEngine.createWorkspaceScope();

    
    
	/*
	 * Labels of the list dialog field buttons
	 */
	private String[] addClassButtons= new String[] {"Add Class", null , "Remove Class" };
	
    /**
     * The null label puts a gap between the buttons, so Remove sits at index 2, which matches the
     * setRemoveButtonIndex(2) calls in the constructor.
     */
    private String[] addMethodButtons= new String[] {"Add Method", null , "Remove Method" };

    /**
     * The hook list never calls setRemoveButtonIndex, so both Add Hook (index 0) and Remove Hook
     * (index 2) arrive in customButtonPressed and are handled there.
     */
    private String[] addHookButtons= new String[] {"Add Hook", null , "Remove Hook" };
    /******************* For the insertion of dialog fields *********************/
    StringButtonDialogField returnTypeDialogField;
    ListDialogField classTypeDialogField;
    ListDialogField methodDialogField;
    ListDialogField hookDialogField;
    private Combo hookscombo;
    private StringDialogField hookInstanceDialogField;
    private Button addHookContext;
    /**
     * Holds the type last chosen through the return-type Select button; it stays unchanged when
     * that dialog is cancelled.
     */
    private IType selectedType;
    private Vector hooks;

    /**
     * Set through setCodeGenerationPage and used to push the hook list into that page's instance
     * combo.
     */
    NewConnectorPrecendencePage codeGenPage = null;
	private NewConnectorCombinationStrategyPage combinationPage;

    /**
     * Only the dialog-field models are built here; their widgets are made later in createControl.
     * Calling setPageComplete(true) means this page never holds back the wizard's Next or Finish.
     */
    public NewConnectorInstanceCreationPage(String pageName, IStructuredSelection selection) {
        super(pageName);
        
        this.selection = selection;
        
        setTitle(TITLE);
        setDescription(DESCR);  
        hooks = new Vector();
        hookInstanceDialogField = new StringDialogField();
		hookInstanceDialogField.setDialogFieldListener(adapter);
		hookInstanceDialogField.setLabelText("Specify Hook:");
        
        returnTypeDialogField = new StringButtonDialogField(adapter);
        returnTypeDialogField.setDialogFieldListener(adapter);
        returnTypeDialogField.setLabelText("Return Type:");
        returnTypeDialogField.setButtonLabel("Select");
        
        hookDialogField = new ListDialogField(adapter, addHookButtons, new ObjectListLabelProvider(this));
        hookDialogField.setLabelText("Hook Instances:");
        
       
	    classTypeDialogField = new ListDialogField(adapter, addClassButtons,
				new ObjectListLabelProvider(this));

		classTypeDialogField.setLabelText("Classes:");
		// With a remove index set, the list field deletes selected classes on its own, so
		// customButtonPressed only sees the Add button for this field.
		classTypeDialogField.setRemoveButtonIndex(2);
	    
		methodDialogField = new ListDialogField(adapter, addMethodButtons, new ObjectListLabelProvider(this));
		methodDialogField.setLabelText("Methods:");
		methodDialogField.setRemoveButtonIndex(2);
        
        
        
        
        setPageComplete(true); 
    }
	
	/**
	 * Returns the Hook objects in the order they appear in the hook list.
	 */
	public Object[] getConnectorInstances(){
	    return hookDialogField.getElements().toArray();
	}
		
	public void createSeparator(Composite composite, int nColumns) {
		(new Separator(SWT.SEPARATOR | SWT.HORIZONTAL)).doFillIntoGrid(composite, nColumns, 20);
	}

    
	/**
	 * The grid has four columns, and the order of the doFillIntoGrid calls below sets the order of
	 * the rows.
	 */
	public void createControl(Composite parent) {
		int nColumns= 4;

		Composite composite= new Composite(parent, SWT.NONE);
		GridLayout layout= new GridLayout();
		layout.numColumns= nColumns;
		composite.setLayout(layout);
		
        Label label = new Label(composite, SWT.LEFT | SWT.WRAP);
        label.setText("Available hook types:");
        GridData labelgd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        labelgd.horizontalSpan = 1;
        label.setLayoutData(labelgd);
        
        this.hookscombo = new Combo(composite, SWT.DROP_DOWN);
        GridData combogd = new GridData();
        combogd.horizontalAlignment = GridData.FILL;
        combogd.grabExcessHorizontalSpace = false;

        combogd.horizontalSpan = 3;
        this.hookscombo.setLayoutData(combogd);
        // Needs hookscombo to exist already, because searchHooks adds its results straight into
        // it.
        searchHooks();
        
            
		hookDialogField.doFillIntoGrid(composite, nColumns);
		// This runs after doFillIntoGrid, so the list control already exists and a null parent is
		// enough. A height hint of 10, without grabbing vertical space, keeps the list short.
		GridData hgd = (GridData) hookDialogField.getListControl(null).getLayoutData();
		hgd.grabExcessVerticalSpace= false;
		hgd.widthHint = 300;
		hgd.heightHint = 10;

		// Create a separator between the hook list and the context fields
		createSeparator(composite, nColumns);

        returnTypeDialogField.doFillIntoGrid(composite, nColumns);
        GridData rtgd = (GridData) returnTypeDialogField.getTextControl(null).getLayoutData();
        rtgd.widthHint = 300;
        
		//fields
		classTypeDialogField.doFillIntoGrid(composite, nColumns);
		GridData cgd = (GridData) classTypeDialogField.getListControl(null).getLayoutData();
		cgd.grabExcessVerticalSpace= false;
		cgd.widthHint = 300;
		cgd.heightHint = 10;
		
		//fields
		methodDialogField.doFillIntoGrid(composite, nColumns);
		GridData mgd = (GridData) methodDialogField.getListControl(null).getLayoutData();
		mgd.grabExcessVerticalSpace= false;
		mgd.widthHint = 300;
		mgd.heightHint = 10;
		
		
		
		// Create a separator between the context fields and the add button
		createSeparator(composite, nColumns);

		addHookContext = new Button(composite, SWT.PUSH);  
		GridData addGD = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
		addHookContext.setLayoutData(addGD);
		addHookContext.setText("Add Context");
		// addContext works on the first selected hook, and adds nothing when no hook is selected.
		// codeGenPage must be set before this button is used, because it is not checked for null
		// here.
		addHookContext.addSelectionListener(new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent e){
		     	addContext();
		        // reset all fields
		        returnTypeDialogField.setText("");
		        classTypeDialogField.removeAllElements();
		        methodDialogField.removeAllElements();
		        
		        //update the hooklist
		        hookDialogField.refresh();
		          
		        //update the hookinstances in the drop down box of the precedence page
		        codeGenPage.updateInstances(hookDialogField.getElements().toArray());
		 	}
		});
		setControl(composite);
	}

    

    public void setProject(IProject aProject) {
        this.theproject = aProject;
    }
    
    
    /**
     * Visits the project's resources and adds each name the visitor found as a combo item, then
     * selects the first one. Any exception, including one from a project that was never set, is
     * printed and swallowed, which leaves the combo without items.
     */
    public void searchHooks(){
        HookLookupVisitor visitor = new HookLookupVisitor();
        try{
            theproject.accept(visitor);
            Vector results = visitor.getResults();
            for(int i=0;i<results.size();i++)
                hookscombo.add((String) results.elementAt(i));
          
          
			hookscombo.select(0);
        } catch(Exception e){
            System.out.println(e);
        }
    }
    
    /**
     * Decision order: methods win; otherwise two or more classes become one object context; a
     * single class becomes an object context, with the return type if one is given; with no
     * classes, only a non-empty return type is added. For example, class a.B plus return type int
     * gives addObjectContext("a.B", "int").
     */
    final void addContext(){
		// Without a selected hook there is no hook to add the context to.
		if (hookDialogField.getSelectedElements().isEmpty())
			return;
		// If the method context is not empty then the user probably wants to create a method context
		if (!methodDialogField.getElements().isEmpty())
			((Hook) hookDialogField.getSelectedElements().get(0)).addMethodContext(methodDialogField.getElements().toArray());
		else {
			String[] objects = getSpecifiedObjects();
			if (objects.length > 1) {
				((Hook) hookDialogField.getSelectedElements().get(0)).addObjectContext(objects);
			} else {
				String returnType = returnTypeDialogField.getText();
				if (objects.length == 1) {
					if (returnType.equals("")) {
						((Hook) hookDialogField.getSelectedElements().get(0)).addObjectContext(objects[0]);
					} else {
						((Hook) hookDialogField.getSelectedElements().get(0)).addObjectContext(objects[0],
																							   returnType);
					}
				} else if (!returnType.equals("")) ((Hook) hookDialogField.getSelectedElements().get(0)).addReturnTypeContext(returnType);
			}
		}
	}
    
	/**
	 * Turns each IType in the class list into its fully qualified name, keeping the same order; an
	 * empty list gives an empty array.
	 */
	private String[] getSpecifiedObjects() {
		Object[] classes = classTypeDialogField.getElements().toArray();
		String[] objects = new String[classes.length];
		for (int i = 0; i < objects.length; i++)
			objects[i] = ((IType) classes[i]).getFullyQualifiedName();
		return objects;
	}
    
	/**
	 * Sets the pointer to codeGenPage
	 * @param codeGenPage
	 */
	public void setCodeGenerationPage(NewConnectorPrecendencePage codeGenPage){
	    this.codeGenPage = codeGenPage;
	}

	/**
	 * Sets the pointer to combinationPage
	 * @param combinationPage
	 */
	public void setCombinationPage(NewConnectorCombinationStrategyPage combinationPage){
		this.combinationPage = combinationPage;
	}
	  
	/**
	* Opens a type selection dialog and returns the chosen type,
	*  or null if the dialog was cancelled.
	*/ 
	private IType chooseType() {
		// The dialog allows only one selection and lists only classes found anywhere in the
		// workspace.
		FilteredTypesSelectionDialog dialog= new FilteredTypesSelectionDialog(getShell(), false,
															getWizard().getContainer(),
															objectScope,
															IJavaSearchConstants.CLASS);

		dialog.setTitle("Search Type");
		dialog.setMessage("");
		if (dialog.open() == FilteredTypesSelectionDialog.OK) {
			return (IType) dialog.getFirstResult();
		}
		return null;
	}
	
	
	/**
	 * Offers methods from the types currently in the class list; with an empty class list, the
	 * dialog gets an empty array.
	 */
	private Method chooseMethod() {
		Object[] elements = classTypeDialogField.getElements().toArray();
		IType[] objects = new IType[elements.length];
		for (int i = 0; i < elements.length; i++) {
			objects[i] = (IType)elements[i];
		}
		
	 					           
		MethodSelectionDialog dialog = new MethodSelectionDialog(getShell(),
				  getWizard().getContainer(),
				  6,
				  objects);
		dialog.setTitle("Search Method");
		dialog.setMessage("");
		// OK is the constant inherited from the JFace Window class, so comparing against
		// FilteredTypesSelectionDialog.OK also holds for this dialog.
		if (dialog.open() == FilteredTypesSelectionDialog.OK) {
			return (Method) dialog.getFirstResult();
		}
		return null;
	}
	
	  
	 private void browseButtonPressed(){
		 		selectedType= chooseType();
		 		if (selectedType == null)
		 		   return;
		 			// Using '.' as the separator for enclosing types writes nested types as a.B.C,
		 			// not a.B$C.
		 			returnTypeDialogField.setText(selectedType.getFullyQualifiedName('.'));
	}

	/**
	 * Duplicate types are not checked for, so choosing the same class twice lists it twice.
	 */
	private void addClassButtonPressed() {
		IType type = chooseType();
		if (type == null)
			return;
		classTypeDialogField.addElement(type);
		classTypeDialogField.refresh();
	}
	
	private void addMethodButtonPressed() {
		Method method = chooseMethod();
		if (method == null)
			return;
		// The list stores whatever ZenmefenCodeGenerator.createMethod returns, not the reflected
		// Method itself.
		methodDialogField.addElement(ZenmefenCodeGenerator.createMethod(method));
		methodDialogField.refresh();
	}
	
	private class TypeFieldsAdapter implements IStringButtonAdapter, IDialogFieldListener, IListAdapter {
        
		public void changeControlPressed(DialogField field) {
		    if (field == returnTypeDialogField) {
				browseButtonPressed();
			}
			
		}
		
		
		/**
		 * The class and method branches do not check index, because their Remove button is handled
		 * by the list field and only Add reaches here.
		 */
		public void customButtonPressed(ListDialogField field, int index) {
			if (field == classTypeDialogField) {
				addClassButtonPressed();
			}
			
			if (field == methodDialogField) {
				addMethodButtonPressed();
			}
			
			if (field == hookDialogField && index == 0) {
			    // The combo is not read-only, so a hook name typed by hand is accepted too; a
			    // selected item takes priority over the typed text.
			    if(hookscombo.getSelectionIndex()!=-1 || !hookscombo.getText().equals("")){
	    	        Hook hook = null;
	    	        if(hookscombo.getSelectionIndex()!=-1)
	    	            hook= createHook(hookscombo.getItem(hookscombo.getSelectionIndex()));
	    	        else
	    	            hook = createHook(hookscombo.getText());
	    	        hookDialogField.addElement(hook);
	    	        //update the hookinstances in the drop down box of the precedence page
	    	        if(codeGenPage!=null) codeGenPage.updateInstances(hookDialogField.getElements().toArray());
	    	        if(combinationPage!=null) combinationPage.updateInstances(hookDialogField.getElements().toArray());
	    	          
			    }
			}
	
	        // Only the first selected hook is removed, even when several are selected.
	        if (field == hookDialogField && index == 2 && !hookDialogField.getSelectedElements().isEmpty()) { 
	            Hook aHook = (Hook) hookDialogField.getSelectedElements().get(0);
	            hookDialogField.removeElement(aHook);
	            codeGenPage.updateInstances(hookDialogField.getElements().toArray());
	            combinationPage.updateInstances(hookDialogField.getElements().toArray());
	        }
		}
	
		public void selectionChanged(ListDialogField field) {
		}
	
		public void doubleClicked(ListDialogField field) {
	
		}
	
		public void dialogFieldChanged(DialogField field) {
		}
	}

    /**
     * Post-increment gives the first hook 0 and the second 1. Numbers are never reused, so after
     * removing hook 1 the next hook still gets 2.
     */
    private Hook createHook(String name) {
        return new Hook(name,hookNR++);
    }
    
	/**
	 * Shows ITypes by their fully qualified name and everything else, such as Hook objects and
	 * method entries, through toString.
	 */
	private static class ObjectListLabelProvider extends LabelProvider {
		final NewConnectorInstanceCreationPage page;
		
		ObjectListLabelProvider(NewConnectorInstanceCreationPage page) {
			this.page = page;
		}
	
		public String getText(Object element) {
			if (element instanceof IType) {
				IType type = (IType)element;
				return type.getFullyQualifiedName();
			}
			return element.toString();
		}
	}
	
	
}
