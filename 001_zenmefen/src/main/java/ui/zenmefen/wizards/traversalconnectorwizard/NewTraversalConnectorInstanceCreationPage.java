/*
 * Collects a traversal strategy (a from type and a to type) and a list of hook instances for a new
 * connector. The three Browse buttons open a workspace class search and write the chosen fully
 * qualified name into their field. From and to changes are pushed to the precedence page. Hook
 * types are gathered by running a visitor over the project when the controls are built, so
 * setProject must come before createControl. Each hook added or removed causes the whole current
 * hook list to be pushed to the precedence and combination pages through updateInstances, and the
 * wizard reads the final list through getConnectorInstances.
 */
package ui.zenmefen.wizards.traversalconnectorwizard;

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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import ui.zenmefen.resourcevisitors.HookLookupVisitor;
import ui.zenmefen.util.Hook;

public class NewTraversalConnectorInstanceCreationPage extends WizardPage
{
	private static String TITLE ="New ZenmeFen Traversal Connector";
	private static String DESCR ="Specify traversal strategy and create hook instances";	
	/**
	 * Number handed to each new Hook and then incremented, so the first hook gets 0 and the next
	 * 1; it is never reset, and removing a hook does not free its number.
	 */
	private int hookNR=0;
	
	private IStructuredSelection selection;
	private StringButtonDialogField visitingTypeDialogField;
	private StringButtonDialogField fromTypeDialogField;
	private StringButtonDialogField toTypeDialogField;
	private ListDialogField hookDialogField;
	private StringDialogField hookInstanceDialogField;
	private TypeFieldsAdapter adapter = new TypeFieldsAdapter();
	private IJavaSearchScope objectScope = SearchEngine.createWorkspaceScope();
	/**
	 * The null entry takes index 1, so Remove sits at index 2, which is the index
	 * customButtonPressed checks.
	 */
	private String[] addHookButtons = new String[] {"Add Hook",null,"Remove Hook"};
	private Button addHookContext;
	private IType selectedType;
	private Vector hooks;
	/**
	 * The next three pages stay null until their setters are called; only the Add path checks for
	 * null before using them.
	 */
	private NewTraversalConnectorPrecedencePage codeGenPage;
	private NewTraversalConnectorCombinationStrategyPage combinationPage;
	private Combo hookscombo;
	private NewTraversalConnectorCreationPage creationpage;
	private IProject theproject;
	
	public NewTraversalConnectorInstanceCreationPage(String pageName, IStructuredSelection selection)
	{
		super(pageName);
		codeGenPage = null;
		combinationPage = null;
		creationpage = null;
		this.selection = selection;
		this.setTitle(TITLE);
		this.setDescription(DESCR);
		hooks = new Vector();
		
		fromTypeDialogField = new StringButtonDialogField(adapter);
		fromTypeDialogField.setDialogFieldListener(adapter);
		fromTypeDialogField.setLabelText("Traverse from type:");
		fromTypeDialogField.setButtonLabel("Browse");
		
		toTypeDialogField= new StringButtonDialogField(adapter);
		toTypeDialogField.setDialogFieldListener(adapter);
		toTypeDialogField.setLabelText("Traverse to type:");
		toTypeDialogField.setButtonLabel("Browse");
		
		// The list gets the shared adapter as its list adapter only; no dialog field listener is
		// set on it.
		hookDialogField = new ListDialogField(adapter,addHookButtons,new ObjectListLabelProvider(this));
		hookDialogField.setLabelText("Hook Instances:");
		
		visitingTypeDialogField= new StringButtonDialogField(adapter);
		visitingTypeDialogField.setDialogFieldListener(adapter);
		visitingTypeDialogField.setLabelText("Visit type:");
		visitingTypeDialogField.setButtonLabel("Browse");
	}
	
	public void setTraversalConnectorCreationPage(NewTraversalConnectorCreationPage thePage)
	{
		this.creationpage =  thePage;
	}
	
	/**
	 * Returns the list's elements in display order, which are the Hook objects created by addHook.
	 */
	public Object[] getConnectorInstances()
	{
		return (hookDialogField.getElements().toArray());
	}
	
	/**
	 * The separator spans every column, and 20 is passed as its height.
	 */
	public void createSeparator(Composite composite, int nColumns)
	{
		(new Separator(SWT.SEPARATOR | SWT.HORIZONTAL)).doFillIntoGrid(composite, nColumns,20);
	}
	
	/**
	 * The label spans 2 of the 4 columns; callers follow it with two one-cell spacers so the next
	 * field starts on a fresh row.
	 */
	private Label createLabel(Composite parent, String text)
	{
		Label label = new Label(parent, SWT.LEFT);
		label.setText(text);
		GridData data = new GridData();
		data.horizontalSpan = 2;
		data.horizontalAlignment = GridData.FILL;
		label.setLayoutData(data);
		return label;
	}
	
	private Label createVerticalSpacer(Composite comp)
	{
		return new Label(comp, 1);
	}
	
	public void createControl(Composite parent)
	{
		// Each StringButtonDialogField is told to fill all four columns, so label, text and Browse
		// button share one row.
		int nColumns= 4;
		
		Composite composite= new Composite(parent, SWT.NONE);
		GridLayout layout= new GridLayout();
		layout.numColumns= nColumns;
		composite.setLayout(layout);	
		
		createLabel(composite,"Specify the traversal strategy employed within the connector:");
		createVerticalSpacer(composite);
		createVerticalSpacer(composite);			
		
		fromTypeDialogField.doFillIntoGrid(composite,nColumns);
		((GridData)fromTypeDialogField.getTextControl(null).getLayoutData()).widthHint= 300;
		toTypeDialogField.doFillIntoGrid(composite,nColumns);
		((GridData)toTypeDialogField.getTextControl(null).getLayoutData()).widthHint= 300;
		
		createSeparator(composite,nColumns);
		
		createLabel(composite, "Add one or more hooks:");
		createVerticalSpacer(composite);
		createVerticalSpacer(composite);

		//hook intance creation
		final Label hookTypeLabel = new Label(composite, SWT.LEFT | SWT.WRAP);
		hookTypeLabel.setText("Available hook types:");
		GridData labelgd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		labelgd.horizontalSpan = 1;
		hookTypeLabel.setLayoutData(labelgd);
		// Hooks-drop-down-menu combobox
		hookscombo = new Combo(composite, SWT.DROP_DOWN);
		GridData combogd = new GridData();
		combogd.horizontalAlignment = GridData.FILL;
		combogd.grabExcessHorizontalSpace = false;
		combogd.horizontalSpan = 3;
		hookscombo.setLayoutData(combogd);		
		// Must run after the combo is created, because it fills hookscombo.
		searchHooks();
		
		visitingTypeDialogField.doFillIntoGrid(composite,nColumns);
		((GridData)visitingTypeDialogField.getTextControl(null).getLayoutData()).widthHint= 300;
		hookDialogField.doFillIntoGrid(composite,nColumns);
		GridData hgd = (GridData)hookDialogField.getListControl(null).getLayoutData();
		hgd.grabExcessVerticalSpace=false;
		hgd.widthHint=300;
		// A small height hint and no vertical grab keep the list short instead of letting it fill
		// the page.
		hgd.heightHint=10;		
		setControl(composite);
	}
	
	public void setProject(IProject aProject)
	{
		this.theproject = aProject;
	}
	
	/**
	 * Walks the project with HookLookupVisitor and adds each result as a String to the combo, in
	 * result order, then selects the first. theproject must already be set through setProject; if
	 * the walk or any step throws, the exception is printed and the combo keeps whatever was added
	 * before the failure.
	 */
	public void searchHooks()
	{
		//create a hook search visitor.
		HookLookupVisitor visitor = new HookLookupVisitor();
		//get the list of results and add it to the drop down menu
		try
		{	
			theproject.accept(visitor);
			Vector results = visitor.getResults();
			for(int i=0;i<results.size();i++)
			{		 
				hookscombo.add((String)results.elementAt(i));
			}
			hookscombo.select(0);
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
		
		
	}	
	
	/**
	 * One adapter serves every field on the page; each callback compares the field by identity to
	 * decide which action to run.
	 */
	private class TypeFieldsAdapter implements IStringButtonAdapter, IDialogFieldListener,  IListAdapter
	{
		TypeFieldsAdapter()
		{
		}
		
		public void changeControlPressed(DialogField field)
		{
			if (field == visitingTypeDialogField)
				browseVisitingTypeButtonPressed();			
			if (field == fromTypeDialogField)
				browseFromTypeButtonPressed();
			if (field == toTypeDialogField)
				browseToTypeButtonPressed();
		}
		
		/**
		 * Index 0 is Add and index 2 is Remove; after either one, both later pages get the full
		 * current hook list, not only the change.
		 */
		public void customButtonPressed(ListDialogField field, int index)
		{	
			if (field == hookDialogField && index == 0)
			{
				addHook();
				if (codeGenPage != null)
					codeGenPage.updateInstances(hookDialogField.getElements().toArray());
				if (combinationPage != null)
					combinationPage.updateInstances(hookDialogField.getElements().toArray());	
			}
			if (field == hookDialogField && index == 2)
			{
				// nothing to remove when no hook is selected
				if (hookDialogField.getSelectedElements().isEmpty())
					return;
				// Only the first selected hook is removed, even if several are selected.
				Hook aHook = (Hook)hookDialogField.getSelectedElements().get(0);
					hookDialogField.removeElement(aHook);
				codeGenPage.updateInstances(hookDialogField.getElements().toArray());	
				combinationPage.updateInstances(hookDialogField.getElements().toArray());	
				
			}
		}
		
		public void selectionChanged(ListDialogField field)
		{
		}
			
		/**
		 * Fires on edits typed into the from and to fields and sends the new text to the
		 * precedence page; the browse methods also forward it themselves.
		 */
		public void dialogFieldChanged(DialogField field)
		{
			if (field == fromTypeDialogField)
				codeGenPage.updateFromType(fromTypeDialogField.getText());
			if (field == toTypeDialogField)
				codeGenPage.updateToType(toTypeDialogField.getText());
		}
		
		public void doubleClicked(ListDialogField field)
		{
			//nothing
		}		
	}
	
	/**
	 * A combo item takes priority over typed text. For example, with no item selected and "MyHook"
	 * typed, the hook is created from "MyHook". The visiting type text is attached as it stands,
	 * even when empty, and the field is then cleared for the next hook.
	 */
	private void addHook()
	{
		// dont do anything in case no hook type has been selected or typed in the drop down menu
		if ((hookscombo.getSelectionIndex() != -1) || (!hookscombo.getText().equals("")))
		{
			// create the hook from the selected item, or else from the typed text
			Hook hook =null;
			if (hookscombo.getSelectionIndex() != -1)
				hook =createHook(hookscombo.getItem(hookscombo.getSelectionIndex()));
			else	
				hook =createHook(hookscombo.getText());
			hook.addVisitingContext(visitingTypeDialogField.getText());
			hookDialogField.addElement(hook);
			visitingTypeDialogField.setText("");
			hookDialogField.refresh();
		}
	}
	
	public void setCodeGenerationPage(NewTraversalConnectorPrecedencePage codeGenPage)
	{
		this.codeGenPage = codeGenPage;
	}	
	
	public void setCombinationPage(NewTraversalConnectorCombinationStrategyPage combinationPage)
	{
		this.combinationPage = combinationPage;
	}
	
	/**
	 * Opens a single-selection dialog limited to classes in the workspace scope and returns the
	 * first chosen type; it returns null if the dialog is not closed with OK.
	 */
	private IType chooseType()
	{
		FilteredTypesSelectionDialog dialog = new FilteredTypesSelectionDialog(
			getShell(), false,
			getWizard().getContainer(),
			objectScope,
			IJavaSearchConstants.CLASS);
			
		dialog.setTitle("Search Type");
		dialog.setMessage("");
		
		if (dialog.open() == FilteredTypesSelectionDialog.OK)
			return (IType) dialog.getFirstResult();
		
		return null;
	}
	private void browseVisitingTypeButtonPressed()
	{
		// selectedType is shared by all three browse buttons and holds whichever type was chosen
		// last.
		selectedType = chooseType();
		if (selectedType != null)
			visitingTypeDialogField.setText(selectedType.getFullyQualifiedName('.'));
	}
	
	/**
	 * Unlike the visiting type, the chosen from type is also pushed straight to the precedence
	 * page.
	 */
	private void browseFromTypeButtonPressed()
	{
		selectedType = chooseType();
		if (selectedType != null)
		{
			fromTypeDialogField.setText(selectedType.getFullyQualifiedName('.'));
			codeGenPage.updateFromType(fromTypeDialogField.getText());
		}
	}
	private void browseToTypeButtonPressed()
	{
		selectedType = chooseType();
		if (selectedType != null)
		{
			toTypeDialogField.setText(selectedType.getFullyQualifiedName('.'));
			codeGenPage.updateToType(toTypeDialogField.getText());
		}
	}	
	
	/**
	 * Uses the current hookNR and then increments it, so every hook made here gets a distinct
	 * number.
	 */
	private Hook createHook(String name)
	{
		return new Hook(name,hookNR++);
	}
	
	/**
	 * IType elements are shown by their fully qualified name; anything else, including Hook, is
	 * shown through toString.
	 */
	private static class ObjectListLabelProvider extends LabelProvider
	{
		final NewTraversalConnectorInstanceCreationPage page;
		
		ObjectListLabelProvider( NewTraversalConnectorInstanceCreationPage page)
		{
			this.page = page;
		}
		
		public String getText(Object element)
		{
			if (element instanceof IType)
			{
				IType type = (IType) element;
				return type.getFullyQualifiedName();
			}
			else
			{
				return element.toString();
			}
		}
	}	
}
