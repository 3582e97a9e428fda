/*
 * Builds the Options tab of a launch configuration dialog, which shows ZenmeFen runtime options as
 * checkboxes and text fields and moves their values between the widgets and boolean and string
 * attributes of the launch configuration. createControl lays out every widget once in a
 * three-column grid with general, Jutta and HotSwap sections, and wires each widget to
 * updateLaunchConfigurationDialog so that every click or keystroke reaches the dialog.
 * initializeFrom and setDefaults both go through updateRuntimeOption, which reads each attribute
 * with its default and sets the selection, text and enablement of the widgets. performApply writes
 * every widget back under the same keys. Enablement follows two rules: a value field is usable
 * only while its own checkbox is ticked, and the Jutta and HotSwap sub-options only while their
 * master checkbox is ticked. The widget fields stay null until createControl has run, so the
 * reading and writing methods depend on it being called first.
 */
package ui.zenmefen.runner;

import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaLaunchTab;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import ui.zenmefen.core.ZenmefenPlugin;

/** This class provides a tab that allows the user to edit the zenmefen options. */

public class ZenmeFenOptionsTab extends JavaLaunchTab {
    
    /**
     * Each option is a checkbox. Options that take a value pair the checkbox with a Text whose
     * enabled state follows it. All values are stored under "zenmefen.*" attributes of the launch
     * configuration.
     */
    private Button debugbutton;
    
    /**
     * Gates the interval text field. Its state is saved as zenmefen.connectorloadintervaloption,
     * apart from the interval value, so unticking it keeps the typed interval.
     */
    private Button connectorloadintervalbutton;
    
    /**
     * Interval text, saved verbatim as zenmefen.connectorloadinterval. It shows "1000" when the
     * attribute is absent. This class does no parsing or range check, so any string is stored.
     */
    private Text connectorloadinterval;
    
    /**
     * Gates the load path text and is saved as zenmefen.connectorloadpathoption. It defaults to
     * unticked.
     */
    private Button connectorloadpathbutton;
    
    /**
     * Path list text, saved as zenmefen.connectorloadpath. It defaults to the empty string and is
     * stored exactly as typed.
     */
    private Text connectorloadpath;
    
    /**
     * Master checkbox for Jutta, saved as zenmefen.jutta and defaulting to ticked.
     * enablejuttaoptions switches the predefined-cache and cache-size controls with it.
     */
    private Button juttabutton;
    
    private Button juttacachebutton;
    
    /**
     * Gates the cache size text and is itself enabled only while Jutta is ticked.
     */
    private Button juttacachesizebutton;
    
    /**
     * Cache size text, saved as zenmefen.juttacachesize. It shows "10000" when the attribute is
     * absent.
     */
    private Text juttacachesize;
    
    /**
     * Sits in the HotSwap section and is enabled and disabled together with the other HotSwap
     * sub-options. It is saved as zenmefen.inlinecompiler and defaults to unticked.
     */
    private Button inlinecompilerbutton;
    
    /**
     * Master checkbox for HotSwap, saved as zenmefen.hotswap and defaulting to ticked.
     * enableHotSwapOptions switches eight checkboxes with it, plus the excluded types and port
     * fields when their boxes are ticked.
     */
    private Button hotswapbutton;
    
    /**
     * Saved as zenmefen.hotswapclassloader. It is one of the two HotSwap sub-options that default
     * to ticked, together with the master box itself.
     */
    private Button jascoclassloaderbutton;
    
    private Button jascosuspendbutton;
    
    private Button jascotrapallbutton;
    
    private Button optimizehotswapbutton;
    
    /**
     * Saved as zenmefen.hotswapexcluded. It is a plain flag with no text field of its own, unlike
     * excludedtypesbutton below.
     */
    private Button hotswapexcludedtypesbutton;
    
    private Button excludedtypesbutton;
    
    /**
     * Excluded types list, saved verbatim as zenmefen.hotswapexcludedtypestext. This class does
     * not split or check it.
     */
    private Text excludedtypestext;
    
    private Button jascohotswapportbutton;
    
    /**
     * Port text, stored as a string under zenmefen.hotswapport. It shows "8898" when the attribute
     * is absent.
     */
    private Text jascohotswapport;
    
    /**
     * Tab icon, created lazily by getImage and released in dispose. It stays null until a load
     * succeeds.
     */
    private Image image;
    
    /**
     * Helper method to create a new Composite.
     * 
     * @return the Composite.
     */
    private Composite createComposite(final Composite parent, final int numColumns) {
        Composite composite = new Composite(parent, SWT.NONE);
        
        GridLayout layout = new GridLayout();
        // The caller picks the column count, and children then flow left to right, wrapping after
        // that many cells.
        layout.numColumns = numColumns;
        composite.setLayout(layout);
        
        GridData data = new GridData();
        // Both alignments are FILL without grab flags, so the composite fills its cell but does
        // not claim spare space in its row or column.
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment = GridData.FILL;
        composite.setLayoutData(data);
        return composite;
    }
    
    /**
     * Helper method to create a new Label.
     */
    private Label createLabel(final Composite parent, final String text) {
        Label label = new Label(parent, SWT.LEFT);
        label.setText(text);
        
        GridData data = new GridData();
        // Spanning two columns leaves one free cell in a three-column row. createControl fills it
        // with a spacer so the next widget starts a new row.
        data.horizontalSpan = 2;
        data.horizontalAlignment = GridData.FILL;
        label.setLayoutData(data);
        return label;
    }
    
    /**
     * Helper method to create a new text field.
     */
    private Text createTextField(final Composite parent) {
        Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        // Grabbing spare width lets the text column absorb the space left by the checkbox column,
        // so the fields widen with the dialog.
        data.grabExcessHorizontalSpace = true;
        data.verticalAlignment = GridData.CENTER;
        data.grabExcessVerticalSpace = false;
        text.setLayoutData(data);
        return text;
    }

    /**
     * Helper method to create a new button.
     */
    private Button createPushButton(final Composite parent, final String label) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(label);
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        button.setLayoutData(data);
        return button;
    }

    /**
     * Helper method to create a empty line.
     */
    private Label createVerticalSpacer(Composite comp){
       // An empty label that occupies exactly one grid cell. createControl uses it to pad rows to
       // three cells, and three in a row give an empty line.
       return new Label(comp, 1);
    }
    
    public void createLineSeparator(Composite composite, int nColumns) {
		// The separator spans nColumns cells, so passing the grid's column count gives it a row of
		// its own.
		new Separator(SWT.SEPARATOR | SWT.HORIZONTAL).doFillIntoGrid(composite, nColumns, 20);
	}
    
    private Button createCheckBox(final Composite parent, final String label) {
        // A check-style Button. Its ticked state is read and written through getSelection and
        // setSelection.
        Button checkbox = new Button(parent, SWT.CHECK);
        checkbox.setText(label);
        
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        checkbox.setLayoutData(data);
        return checkbox;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#createControl(org.eclipse.swt.widgets.Composite)
     */
    
    public void createControl(final Composite parent) {
        Font font = parent.getFont();
        Composite comp = new Composite(parent, SWT.NONE);
        // The root composite becomes the tab's control in the dialog, and every widget created
        // below is a descendant of it.
        setControl(comp);
        GridLayout topLayout = new GridLayout();
        comp.setLayout(topLayout);
        
        Composite projComp = new Composite(comp, SWT.NONE);
        GridLayout projLayout = new GridLayout();
        // Three columns: checkbox, then value field or filler, then a trailing filler. For
        // example, the load interval row is checkbox, text, spacer, while a row with no value is
        // checkbox, spacer, spacer.
        projLayout.numColumns = 3;
        // Zero margins keep this inner grid flush with the outer composite's own margins.
        projLayout.marginHeight = 0;
        projLayout.marginWidth = 0;
        projComp.setLayout(projLayout);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        projComp.setLayoutData(gd);
        projComp.setFont(font);
        
        
        // These three fillers make an empty first row, so the first heading starts on the next
        // row.
        createVerticalSpacer(projComp);
        
        createVerticalSpacer(projComp);
        createVerticalSpacer(projComp);
        
        
        //ZENMEFEN main options
        createLabel(projComp, "ZenmeFen general runtime options:");
        
        // Completes the heading row, since the label spans only two of the three columns.
        createVerticalSpacer(projComp);
        
        
        debugbutton = createCheckBox(projComp, "ZenmeFen debug");
        debugbutton
                .setToolTipText("When activated, ZenmeFen prints debugging information concerning joinpoints encountered and which hook are applicable at these points.");
        debugbutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
                // Ticking debug also ticks Optimize Load time, while unticking it leaves that box
                // alone. SWT fires no selection event for a setSelection made in code, so no
                // listener runs for this change.
                if (ZenmeFenOptionsTab.this.debugbutton.getSelection())
                    ZenmeFenOptionsTab.this.selectHotswapOptimize(true);
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        createVerticalSpacer(projComp);
        
        createVerticalSpacer(projComp);
        
        connectorloadintervalbutton = createCheckBox(projComp, "Connector load interval:");
        connectorloadintervalbutton
                .setToolTipText("Defines the number of milliseconds the system waits for checking whether there are new connectors or removed connectors.  When 0, the connector searching is disabled.  Adding additional connectors does not influence the system any longer.");
        connectorloadintervalbutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                // The value field is enabled or disabled to match the checkbox just clicked. Its
                // text is kept either way.
                ZenmeFenOptionsTab.this.enableLoadIntervalText(ZenmeFenOptionsTab.this.connectorloadintervalbutton.getSelection());
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        connectorloadinterval = createTextField(projComp);
        // The dialog is refreshed on every keystroke. SWT also sends modify events for setText, so
        // loading values in updateRuntimeOption triggers these listeners too.
        connectorloadinterval.addModifyListener(new ModifyListener() {
            
            public void modifyText(ModifyEvent evt) {
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
        });
        
        createVerticalSpacer(projComp);
        
        connectorloadpathbutton = createCheckBox(projComp, "Connector load path:");
        connectorloadpathbutton
                .setToolTipText("Defines the paths where ZenmeFen searches for connectors.  Separated by ';' on windows and by ':' on linux.");
        connectorloadpathbutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                ZenmeFenOptionsTab.this.enableLoadPathText(ZenmeFenOptionsTab.this.connectorloadpathbutton.getSelection());
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        connectorloadpath = createTextField(projComp);
        connectorloadpath.addModifyListener(new ModifyListener() {
            
            public void modifyText(ModifyEvent evt) {
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
        });
        
        createVerticalSpacer(projComp);
	
		// A full-width separator closes the general section. It takes a whole row, so the Jutta
		// heading starts cleanly.
		createLineSeparator(projComp, projLayout.numColumns);
		
		
		//ZenmeFen Jutta options
        
        createLabel(projComp, "ZenmeFen Jutta runtime options:");
        
        createVerticalSpacer(projComp);
        
        juttabutton = createCheckBox(projComp, "ZenmeFen Jutta system");
        juttabutton
                .setToolTipText("When the ZenmeFen Jutta system is enabled, the behavior of aspects is cached in order to improve the performance.");
        juttabutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
                // The dialog is refreshed first, and then the Jutta sub-options follow the master
                // box. enablejuttaoptions handles the size field specially.
                ZenmeFenOptionsTab.this.enablejuttaoptions(ZenmeFenOptionsTab.this.juttabutton.getSelection());
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        createVerticalSpacer(projComp);
        
        createVerticalSpacer(projComp);
        
        juttacachebutton = createCheckBox(projComp, "ZenmeFen predefined cache");
        // A plain flag with no value field, enabled only while Jutta is ticked.
        juttacachebutton.setToolTipText("When enabled, ZenmeFen uses a predefined set of combined aspect behavior when applicable.");
        juttacachebutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        createVerticalSpacer(projComp);
        
        createVerticalSpacer(projComp);
        
        juttacachesizebutton = createCheckBox(projComp, "Cache size:");
        juttacachesizebutton.setToolTipText("Defines the starting cache size for jutta.");
        juttacachesizebutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                // Same pattern as the load interval: the size field follows this checkbox, but
                // only while Jutta has left the checkbox enabled.
                ZenmeFenOptionsTab.this.enableCacheSizeText(ZenmeFenOptionsTab.this.juttacachesizebutton.getSelection());
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        juttacachesize = createTextField(projComp);
        juttacachesize.addModifyListener(new ModifyListener() {
            
            public void modifyText(ModifyEvent evt) {
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
        });
        
        createVerticalSpacer(projComp);
	
		createLineSeparator(projComp, projLayout.numColumns);
		
		
		//ZenmeFen HotSwap options
        
        createLabel(projComp, "ZenmeFen HotSwap runtime options:");
        
        createVerticalSpacer(projComp);
        
        hotswapbutton = createCheckBox(projComp, "ZenmeFen HotSwap system");
        hotswapbutton
                .setToolTipText("When the ZenmeFen HotSwap system is enable, only those joinpoints are trapped where aspect are applied upon.");
        hotswapbutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                // Switches all HotSwap sub-options, then refreshes the dialog.
                ZenmeFenOptionsTab.this.enableHotSwapOptions(ZenmeFenOptionsTab.this.hotswapbutton.getSelection());
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        createVerticalSpacer(projComp);
        
        createVerticalSpacer(projComp);
        
        inlinecompilerbutton = createCheckBox(projComp, "ZenmeFen Run-time Weaver");
        inlinecompilerbutton.setToolTipText("Enables the experimental run-time weaver, which induces a huge performance gain.");
        inlinecompilerbutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        createVerticalSpacer(projComp);
        
        createVerticalSpacer(projComp);
        
        jascoclassloaderbutton = createCheckBox(projComp, "ZenmeFen custom classloader");
        jascoclassloaderbutton
                .setToolTipText("When enabled, ZenmeFen replaces the standard classloader in order to be notified of class loading events.");
        jascoclassloaderbutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        createVerticalSpacer(projComp);
        
        createVerticalSpacer(projComp);
        
        jascosuspendbutton = createCheckBox(projComp, "Suspend JVM during HotSwap");
        jascosuspendbutton.setToolTipText("When enabled, the JVM is suspended during the hotswapping of classes.");
        jascosuspendbutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        createVerticalSpacer(projComp);
        
        createVerticalSpacer(projComp);
        
        jascotrapallbutton = createCheckBox(projComp, "Trap private methods");
        jascotrapallbutton
                .setToolTipText("Per default, ZenmeFen only hotswaps public methods. When enabled, also private methods are hotswapped for a trapped version.");
        jascotrapallbutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        createVerticalSpacer(projComp);
        
        createVerticalSpacer(projComp);
        
        optimizehotswapbutton = createCheckBox(projComp, "Optimize Load time");
        optimizehotswapbutton.setToolTipText("Optimzes the hotswap loadtime by 50%. Downgrades the run-time performance");
        optimizehotswapbutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        createVerticalSpacer(projComp);
        
        createVerticalSpacer(projComp);
        
        hotswapexcludedtypesbutton = createCheckBox(projComp, "Hotswap standard excluded types");
        hotswapexcludedtypesbutton
                .setToolTipText("By default, all classes located in the package java, javax, sun and com.sun are not hotswap.  When selected, these classes are also hotswapped at run-time");
        hotswapexcludedtypesbutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        createVerticalSpacer(projComp);
        
        createVerticalSpacer(projComp);
        
        excludedtypesbutton = createCheckBox(projComp, "User-defined excluded types:");
        excludedtypesbutton
                .setToolTipText("Specyfies the user-defined list of types which should be never be hotswapped at run-time.  Seperate types using ';'. (Supports wildcards)");
        excludedtypesbutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                ZenmeFenOptionsTab.this.enablesExcludedTypesText(ZenmeFenOptionsTab.this.excludedtypesbutton.getSelection());
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        excludedtypestext = createTextField(projComp);
        // Replaces the layout data from createTextField. FILL_HORIZONTAL combines horizontal fill
        // with horizontal grab, so the field still widens with the dialog.
        excludedtypestext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        excludedtypestext.addModifyListener(new ModifyListener() {
            
            public void modifyText(ModifyEvent evt) {
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
        });
        
        createVerticalSpacer(projComp);
        
        jascohotswapportbutton = createCheckBox(projComp, "ZenmeFen HotSwap TCP/IP port:");
        jascohotswapportbutton
                .setToolTipText("Defines the TCP/IP port ZenmeFen employs to connect to the running VM.  To be changed if port already in used.");
        jascohotswapportbutton.addSelectionListener(new SelectionListener() {
            
            public void widgetSelected(SelectionEvent evt) {
                ZenmeFenOptionsTab.this.enableHotSwapPortText(ZenmeFenOptionsTab.this.jascohotswapportbutton.getSelection());
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
                
            }
            
            public void widgetDefaultSelected(SelectionEvent evt) {
            }
        });
        
        // The port checkbox and field form the last row. Nothing follows, so the row is not padded
        // to three cells.
        jascohotswapport = createTextField(projComp);
        jascohotswapport.addModifyListener(new ModifyListener() {
            
            public void modifyText(ModifyEvent evt) {
                ZenmeFenOptionsTab.this.updateLaunchConfigurationDialog();
            }
        });
    }

    public void initializeFrom(ILaunchConfiguration config) {
        // Every widget is reset from the stored attributes. Values not present come out at the
        // defaults coded in updateRuntimeOption.
        updateRuntimeOption(config);
    }
    
    public void enableLoadIntervalText(boolean selected) {
        connectorloadinterval.setEnabled(selected);
    }
    
    public void selectHotswapOptimize(boolean selected) {
    	// Called from the debug listener. This programmatic change fires no selection event.
    	optimizehotswapbutton.setSelection(selected);
    }
    
    public void enableLoadPathText(boolean selected) {
        connectorloadpath.setEnabled(selected);
    }
    
    public void enablejuttaoptions(boolean selected) {
        // Both checkboxes always follow the master box. The size field is touched only when its
        // own checkbox is ticked.
        juttacachebutton.setEnabled(selected);
        juttacachesizebutton.setEnabled(selected);
        
        // For example, with the size box unticked and Jutta ticked again, the field stays
        // disabled, as set when that box was unticked or when values were read.
        if (juttacachesizebutton.getSelection())
            juttacachesize.setEnabled(selected);
    }
    
    public void enableHotSwapOptions(boolean selected) {
        // The eight sub-option checkboxes always follow the master box. The two value fields are
        // handled below.
        jascoclassloaderbutton.setEnabled(selected);
        jascosuspendbutton.setEnabled(selected);
        jascotrapallbutton.setEnabled(selected);
        jascohotswapportbutton.setEnabled(selected);
        inlinecompilerbutton.setEnabled(selected);
        optimizehotswapbutton.setEnabled(selected);
        excludedtypesbutton.setEnabled(selected);
        hotswapexcludedtypesbutton.setEnabled(selected);
        
        // The port and excluded-types fields change only when their own checkbox is ticked. An
        // unticked box's field is already disabled and stays so.
        if (jascohotswapportbutton.getSelection())
            jascohotswapport.setEnabled(selected);
        if (excludedtypesbutton.getSelection())
          excludedtypestext.setEnabled(selected);
    }
    
    public void enableCacheSizeText(boolean selected) {
        juttacachesize.setEnabled(selected);
    }
    
    public void enableHotSwapPortText(boolean selected) {
        jascohotswapport.setEnabled(selected);
    }
    
    public void enablesExcludedTypesText(boolean selected) {
      excludedtypestext.setEnabled(selected);
  }
    
    /**
     * Reads the 20 zenmefen.* attributes in a fixed order and pushes each one into its widget.
     * Every read is guarded on its own: a CoreException is logged and the local variable keeps its
     * initial value, and the remaining reads still run.
     */
    private void updateRuntimeOption(ILaunchConfiguration config) {
        
        boolean jascodebug = false;
        try {
            jascodebug = config.getAttribute("zenmefen.debug", false);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        debugbutton.setSelection(jascodebug);
        
        boolean loadintervalok = false;
        try {
            loadintervalok = config.getAttribute("zenmefen.connectorloadintervaloption", false);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        connectorloadintervalbutton.setSelection(loadintervalok);
        // Enablement is set directly from the stored value, because setSelection fires no event
        // and the checkbox listener would not run.
        connectorloadinterval.setEnabled(loadintervalok);
        
        // After a failed read the field shows "" (this initial value), not the "1000" used when
        // the attribute is merely absent. The same holds for cache size and port.
        String loadinterval = "";
        try {
            loadinterval = config.getAttribute("zenmefen.connectorloadinterval", "1000");
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        connectorloadinterval.setText(loadinterval);
        
        boolean loadpathok = false;
        try {
            loadpathok = config.getAttribute("zenmefen.connectorloadpathoption", false);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        connectorloadpathbutton.setSelection(loadpathok);
        connectorloadpath.setEnabled(loadpathok);
        
        String loadpath = "";
        try {
            loadpath = config.getAttribute("zenmefen.connectorloadpath", "");
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
       
        connectorloadpath.setText(loadpath);
        
        boolean jascojutta = true;
        try {
            // Jutta defaults to ticked, so a configuration without this attribute shows the Jutta
            // controls enabled.
            jascojutta = config.getAttribute("zenmefen.jutta", true);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        juttabutton.setSelection(jascojutta);
        // The predefined-cache and cache size checkboxes are usable only while Jutta is on.
        juttacachebutton.setEnabled(jascojutta);
        juttacachesizebutton.setEnabled(jascojutta);
        
        boolean jascojuttacacheok = true;
        try {
            jascojuttacacheok = config.getAttribute("zenmefen.juttacache", true);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        juttacachebutton.setSelection(jascojuttacacheok);
        
        boolean cachesizeok = false;
        try {
            cachesizeok = config.getAttribute("zenmefen.juttacachesizeoption", false);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        juttacachesizebutton.setSelection(cachesizeok);
        
        // The size field is enabled only if both Jutta and the size option are on. With Jutta true
        // and the option false, the field is disabled. With Jutta false, both the box and the
        // field are disabled, whatever the option holds.
        if (jascojutta)
            juttacachesize.setEnabled(cachesizeok);
        else {
            juttacachesizebutton.setEnabled(false);
            juttacachesize.setEnabled(false);
        }
        
        String cachesize = "";
        try {
            cachesize = config.getAttribute("zenmefen.juttacachesize", "10000");
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        juttacachesize.setText(cachesize);
        
        //hotswap options
        
        boolean jascohotswapok = true;
        try {
            jascohotswapok = config.getAttribute("zenmefen.hotswap", true);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        hotswapbutton.setSelection(jascohotswapok);
        // The dependent options are usable only while HotSwap is on.
        enableHotSwapOptions(jascohotswapok);
        
        boolean inlinecompilerok = false;
        try {
            inlinecompilerok = config.getAttribute("zenmefen.inlinecompiler", false);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        inlinecompilerbutton.setSelection(inlinecompilerok);
        
        boolean jascoclassloaderok = true;
        try {
            jascoclassloaderok = config.getAttribute("zenmefen.hotswapclassloader", true);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        jascoclassloaderbutton.setSelection(jascoclassloaderok);
        
        boolean jascosuspendok = false;
        try {
            jascosuspendok = config.getAttribute("zenmefen.hotswapsuspend", false);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        jascosuspendbutton.setSelection(jascosuspendok);
        
        boolean jascotrapallok = false;
        try {
            jascotrapallok = config.getAttribute("zenmefen.hotswaptrapall", false);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        jascotrapallbutton.setSelection(jascotrapallok);
        
        boolean hotswapoptimizeok = false;
        try {
            hotswapoptimizeok = config.getAttribute("zenmefen.hotswapoptimize", false);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        optimizehotswapbutton.setSelection(hotswapoptimizeok);
        
        boolean hotswapexcludedok = false;
        try {
            hotswapexcludedok = config.getAttribute("zenmefen.hotswapexcluded", false);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        hotswapexcludedtypesbutton.setSelection(hotswapexcludedok);
        
        
        boolean excludedtypesok = false;
        try {
          excludedtypesok = config.getAttribute("zenmefen.hotswapexcludedoption", false);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        excludedtypesbutton.setSelection(excludedtypesok);
        
        // Final state of the excluded types field: enabled only when HotSwap is on and the
        // excluded types option is ticked. Otherwise both the box and the field are disabled.
        if (jascohotswapok)
            excludedtypestext.setEnabled(excludedtypesok);
        else {
            excludedtypesbutton.setEnabled(false);
            excludedtypestext.setEnabled(false);
        }
        
        String hotswapexcludedtypestext = "";
        try {
            hotswapexcludedtypestext = config.getAttribute("zenmefen.hotswapexcludedtypestext", "");
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        excludedtypestext.setText(hotswapexcludedtypestext);
        
        boolean hotswapportok = false;
        try {
            hotswapportok = config.getAttribute("zenmefen.hotswapportoption", false);
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        jascohotswapportbutton.setSelection(hotswapportok);
        
        // Same rule for the port: the field is enabled only when HotSwap and the port option are
        // both on.
        if (jascohotswapok)
            jascohotswapport.setEnabled(hotswapportok);
        else {
            jascohotswapportbutton.setEnabled(false);
            jascohotswapport.setEnabled(false);
        }
        String hotswapport = "";
        try {
            hotswapport = config.getAttribute("zenmefen.hotswapport", "8898");
        } catch (CoreException ce) {
            JDIDebugUIPlugin.log(ce);
        }
        // setText fires the modify listener, so the dialog is refreshed after this last read as
        // well.
        jascohotswapport.setText(hotswapport);
    }
    
    public void performApply(ILaunchConfigurationWorkingCopy config) {
        // Every widget is written whether it is enabled or not. A disabled field keeps its text in
        // the configuration, and the text comes back when its option is ticked again. Texts are
        // stored as typed, without trimming or number checks.
        config.setAttribute("zenmefen.debug", debugbutton.getSelection());
        config.setAttribute("zenmefen.connectorloadintervaloption", connectorloadintervalbutton.getSelection());
        config.setAttribute("zenmefen.connectorloadinterval", connectorloadinterval.getText());
        config.setAttribute("zenmefen.connectorloadpathoption", connectorloadpathbutton.getSelection());
        config.setAttribute("zenmefen.connectorloadpath", connectorloadpath.getText());
        config.setAttribute("zenmefen.jutta", juttabutton.getSelection());
        config.setAttribute("zenmefen.juttacache", juttacachebutton.getSelection());
        config.setAttribute("zenmefen.juttacachesizeoption", juttacachesizebutton.getSelection());
        config.setAttribute("zenmefen.juttacachesize", juttacachesize.getText());
        // Sub-options are saved with their own selection even when HotSwap is off, so turning
        // HotSwap back on restores them.
        config.setAttribute("zenmefen.hotswap", hotswapbutton.getSelection());
        config.setAttribute("zenmefen.hotswapclassloader", jascoclassloaderbutton.getSelection());
        config.setAttribute("zenmefen.hotswapsuspend", jascosuspendbutton.getSelection());
        config.setAttribute("zenmefen.hotswaptrapall", jascotrapallbutton.getSelection());
        config.setAttribute("zenmefen.hotswapportoption", jascohotswapportbutton.getSelection());
        config.setAttribute("zenmefen.hotswapport", jascohotswapport.getText());
        config.setAttribute("zenmefen.hotswapoptimize", optimizehotswapbutton.getSelection());
        config.setAttribute("zenmefen.hotswapexcluded", hotswapexcludedtypesbutton.getSelection());
        config.setAttribute("zenmefen.hotswapexcludedoption", excludedtypesbutton.getSelection());
        config.setAttribute("zenmefen.hotswapexcludedtypestext", excludedtypestext.getText());
        config.setAttribute("zenmefen.inlinecompiler", inlinecompilerbutton.getSelection());
        
    }
    
    public void dispose() {
        // image is null until getImage succeeds, so the check avoids disposing a null reference.
        if (image != null)
            image.dispose();
    }

    
    private void initializeDefaults(IJavaElement javaElement,
            ILaunchConfigurationWorkingCopy config) {
        try {
            // The body is the same as setDefaults: read the copy into the widgets.
            updateRuntimeOption(config);
        } catch (Exception e) {
            // Output goes to standard output, not to the plugin log that updateRuntimeOption uses
            // for CoreException.
            System.out.println(e);
        }
    }
    
    
    /**
     * updateRuntimeOption catches each CoreException itself, so this catch only sees runtime
     * exceptions. For example, if this runs before createControl, the widget fields are null and
     * the first setSelection throws a NullPointerException.
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
        try {
            // The working copy is read into the widgets without saving it, so a cancelled dialog
            // leaves nothing on disk. Attributes that are not set yet come out at the defaults
            // given in updateRuntimeOption, the same that ZenmeFenLaunchDelegate reads. Any
            // exception is only printed, and the widgets keep their previous state.
            updateRuntimeOption(config);
        } catch (Exception e) {
            System.out.println(e);
        }
    }
    
    private void initializeHardCodedDefaults(ILaunchConfigurationWorkingCopy config) {
        // Same read as setDefaults. Nothing is written to the working copy, so the defaults reach
        // the configuration only through a later performApply.
        try {
            updateRuntimeOption(config);
        } catch (Exception e) {
            System.out.println(e);
        }
    }
    
    
    public String getName() {
        // The label shown on this tab in the launch dialog.
        return "Options";
    }
    
    public Image getImage() {
        // A cached image is reused. After a failed load, image stays null, so each later call
        // tries to load it again.
        if (image != null)
            return image;
        try {
          // The icon path is resolved against the root entry of the plugin bundle. Any failure,
          // including a missing entry or a malformed URL, is swallowed and null is returned. The
          // Image is created on the first call, kept for later ones and disposed with the tab.
          ImageDescriptor descriptor = ImageDescriptor.createFromURL(new URL(
                    ZenmefenPlugin.getPlugin().getBundle().getEntry("/"), "icons/zenmefen_file.gif"));
            image = descriptor.createImage();
        } catch (Exception e) {
        }
        
        // Null when loading failed, otherwise the same Image on every call until dispose.
        return image;
    }
    
}
