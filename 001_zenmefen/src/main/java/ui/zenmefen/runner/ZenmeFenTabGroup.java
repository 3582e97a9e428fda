/*
 * Sets the tabs of a ZenmeFen launch configuration in the same way for every launch mode, since
 * mode is not read. ZenmeFenOptionsTab sits between the Java arguments and JRE tabs. It is the tab
 * whose options ZenmeFenLaunchDelegate turns into -D properties and into its choice of the HotSwap
 * main type.
 */
package ui.zenmefen.runner;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaClasspathTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaJRETab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaMainTab;

/** The tabs of a ZenmeFen launch configuration: the Java application tabs and the ZenmeFen options. */
public class ZenmeFenTabGroup extends AbstractLaunchConfigurationTabGroup {

    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        // The order of this array is the order in which the dialog shows the tabs.
        setTabs(new ILaunchConfigurationTab[] { new JavaMainTab(), new JavaArgumentsTab(), new ZenmeFenOptionsTab(),
                new JavaJRETab(), new JavaClasspathTab(), new SourceLookupTab(), new EnvironmentTab(), new CommonTab() });
    }
}
