package ui.zenmefen.preferences;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import ui.zenmefen.core.ZenmefenPlugin;
import ui.zenmefen.errorhandling.ErrorHandler;

/**
 * The preferences in the GUI
 * Puts the tools.jar item in the GUI
 */
public class ZenmefenPreferencePage extends PreferencePage implements IWorkbenchPreferencePage, SelectionListener,
ModifyListener{

	/**
	 * Holds the tools.jar path shown to the user; it is written to the store under
	 * zenmefen.tools_file only in storeValues.
	 */
	private Text        toolspath;
	private Button      toolschoosebutton;

	/**
	 * Creates a composite with a grid layout of the given number of columns {@link Composite}
	 */
	private Composite createComposite(Composite parent, int numColumns){
		Composite composite= new Composite(parent, SWT.NULL);

		// GridLayout
		GridLayout layout= new GridLayout();
		layout.numColumns= numColumns;
		composite.setLayout(layout);

		// GridData
		GridData data= new GridData();
		data.verticalAlignment= GridData.FILL;
		data.horizontalAlignment= GridData.FILL;
		composite.setLayoutData(data);

		return composite;
	}

	/**
	 * Creates a label {@link Label}
	 */
	private Label createLabel(Composite parent, String text){
		Label label= new Label(parent, SWT.LEFT);
		label.setText(text);
		GridData data= new GridData();
		// The label spans both columns of the two-column composite, so the text field and the
		// Browse button share the next row.
		data.horizontalSpan= 2;
		data.horizontalAlignment= GridData.FILL;
		label.setLayoutData(data);
		return label;
	}

	/**
	 * Creates a Text field {@link Text}
	 */
	private Text createTextField(Composite parent){
		Text text= new Text(parent, SWT.BORDER | SWT.SINGLE);
		// The page listens for edits, but modifyText does nothing, so typing changes nothing until
		// OK is pressed.
		text.addModifyListener(this);
		GridData data= new GridData();
		data.horizontalAlignment= GridData.FILL;
		data.grabExcessHorizontalSpace= true;
		data.verticalAlignment= GridData.CENTER;
		data.grabExcessVerticalSpace= false;
		text.setLayoutData(data);
		return text;
	}

	/**
	 * Creates a push button field {@link Button}
	 */
	private Button createPushButton(Composite parent, String label){
		Button button= new Button(parent, SWT.PUSH);
		button.setText(label);
		button.addSelectionListener(this);
		GridData data= new GridData();
		data.horizontalAlignment= GridData.FILL;
		button.setLayoutData(data);
		return button;
	}

	/**
	 * Create a Checkbox button.
	 */
	private Button createCheckBox(Composite parent, String label){
		Button checkbox= new Button(parent, SWT.CHECK);
		checkbox.setText(label);
		GridData data= new GridData();
		data.horizontalAlignment= GridData.FILL;
		checkbox.setLayoutData(data);
		return checkbox;
	}

	/**
	 * @see PreferencePage#createContents
	 */
	@Override
	protected Control createContents(Composite parent){

        // First part (tools.jar)
        
        // Creates compositefor the first part
        Composite installdiroptions= createComposite(parent, 2);

        // Description for the option in the first string
        // (Tools.jar location :)
        createLabel(installdiroptions, "tools.jar location:");

        // The option itself is only a text field
        this.toolspath= createTextField(installdiroptions);
        this.toolspath.setToolTipText(
            "The tools.jar Java System jar-file. Located in the /lib directory of your JDK install dir.");
        this.toolschoosebutton= createPushButton(installdiroptions, "Browse");

        // Must run after toolspath is created, since it writes the stored path into that field.
        initializeValues();
				
		return new Composite(parent, SWT.NULL);
	}

	/**
	 * @see PreferencePage#doGetPreferenceStore
	 */
	@Override
	protected IPreferenceStore doGetPreferenceStore(){
			return ZenmefenPlugin.getPlugin().getPreferenceStore();
	}
    
	/**
	 * Get the current preference values into the GUI dialog
	 */
	private void initializeValues(){
		IPreferenceStore store= getPreferenceStore();
		// Shows the currently stored tools.jar path; an unset key shows as an empty field.
		this.toolspath.setText(store.getString("zenmefen.tools_file"));
	}

	/**
	 * Store Changed preferences in the GUI
	 */
	private void storeValues(){
		IPreferenceStore store= getPreferenceStore();
		// The value is written before any check, so an empty or invalid path is still stored.
		store.setValue("zenmefen.tools_file", this.toolspath.getText());

		// An empty path only triggers an error dialog here; the value stays stored and performOk
		// goes on.
		if ((this.toolspath.getText()).equals("")) {
            ErrorHandler.printException("Not all required fields are filled in correctly.");
        }
	}

	/**
	 * Reset to the default values in the dialog
	 * @see PreferencePage#performDefaults
	 */
	@Override
	protected void performDefaults(){
		super.performDefaults();
	}

	/**
	 * Save preferences when OK button in dialog was pressed
	 * @see PreferencePage#performOk
	 */
	@Override
	public boolean performOk(){
		storeValues();
        
        boolean result = false;
        try {
            // The path checked here is whatever getToolsJarFile returns after storeValues has run.
            String toolsfilename = ZenmefenPlugin.getToolsJarFile();
            File toolsfile = new File(toolsfilename);
            // Valid only if the name contains tools.jar anywhere and the file exists; for example,
            // a path ending in lib/tools.jar passes, and a path to a missing file fails.
            if (toolsfilename.indexOf("tools.jar") != -1 && toolsfile.exists()) {
                // Preferences are saved to disk only when the check passes; otherwise the new
                // value is only in the in-memory store.
                ZenmefenPlugin.getPlugin().savePluginPreferences();
                result = true;
            }
            else{
                ErrorHandler.printException("The file given as input does not appear to be a valid tools.jar file.");
            }
        }
        catch (Exception e) {
            // Any exception, including one from a null path, is shown to the user and leaves
            // result false.
            ErrorHandler.printException(e.toString());
        }
        // A false result keeps the preference page open after OK.
        return result;
	}

	/**
	 * Listener in the GUI activates a selection
	 * @see SelectionListener#widgetSelected
	 */
	public void widgetSelected(SelectionEvent e){
		// Only the Browse button is handled; other selection events do nothing.
		if (e.getSource().equals(this.toolschoosebutton)){
			IPath path= chooseToolsFile();
			// null when the dialog was cancelled
			if (path != null)
				this.toolspath.setText(path.toOSString());
		}

	}

	/**
	 * @see SelectionListener#widgetDefaultSelected
	 */
	public void widgetDefaultSelected(SelectionEvent e){
	}

	/**
	 * Creates the FileDialog
	 */
	private IPath chooseToolsFile(){
		FileDialog dialog= new FileDialog(getShell());
		dialog.setText("Select Tools.jar File");
		String result= dialog.open();
		// Null when the user cancels; the caller then leaves the text field unchanged.
		if (result != null)
			return new Path(result).makeAbsolute();
		else
			return null;
	}

	/**
	 * @see ModifyListener#modifyText
	 */
	public void modifyText(ModifyEvent e){
		// use this if you want the event-listener
	}

	/**
	 * @see IWorkbenchPreferencePage#init
	 */
	public void init(IWorkbench workbench){
	}
}
