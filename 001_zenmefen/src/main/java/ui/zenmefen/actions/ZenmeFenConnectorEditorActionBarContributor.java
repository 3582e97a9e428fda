package ui.zenmefen.actions;

import java.net.URL;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.texteditor.BasicTextEditorActionContributor;

import ui.zenmefen.core.ZenmefenPlugin;
import ui.zenmefen.errorhandling.ErrorHandler;

/**
 * This class is responsible for contributing the ZenmeFen menu to the editor's
 * menubar and toolbar.
 */

public class ZenmeFenConnectorEditorActionBarContributor extends BasicTextEditorActionContributor {

	private IntrospectorAction introspectionaction = null;
	private LookupJoinPointAction lookupaction = null;
	
	/**
	 * Both actions are created once here and shared by the menu and the toolbar.
	 */
	public ZenmeFenConnectorEditorActionBarContributor() {
		super();
		this.introspectionaction  = new IntrospectorAction("Introspector");
		this.introspectionaction.setToolTipText("Instrospector");
		this.lookupaction = new LookupJoinPointAction("Lookup Joinpoints");
		this.lookupaction.setToolTipText("Lookup Joinpoints");
		try {
			// Icons are resolved against the plugin bundle root. If this fails, the actions just
			// have no image and the error is reported.
			this.introspectionaction.setImageDescriptor(ImageDescriptor.createFromURL(new URL(ZenmefenPlugin.getPlugin().getBundle().getEntry("/"), "icons/introspect.gif")));
			this.lookupaction.setImageDescriptor(ImageDescriptor.createFromURL(new URL(ZenmefenPlugin.getPlugin().getBundle().getEntry("/"), "icons/search.gif")));
		} catch (Exception e){
			ErrorHandler.printException(e.toString());
		}
	}

	public void contributeToMenu(IMenuManager menuManager) {
		super.contributeToMenu(menuManager);
		MenuManager jascomenu = new MenuManager("ZenmeFen");
		// The ZenmeFen menu goes after the workbench additions group.
		menuManager.insertAfter(IWorkbenchActionConstants.MB_ADDITIONS, jascomenu);
		jascomenu.add(introspectionaction);
		jascomenu.add(lookupaction);
	}
	
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		super.contributeToToolBar(toolBarManager);
		// The separator keeps the ZenmeFen buttons apart from the base editor's toolbar items.
		toolBarManager.add(new Separator());
		toolBarManager.add(introspectionaction);
		toolBarManager.add(lookupaction);
		
	}	
	public void init(IActionBars bars, IWorkbenchPage page) {
		super.init(bars, page);
	}
	
	/**
	 * Both actions must receive the editor, because their run methods cast it to
	 * ZenmefenConnectorEditor.
	 */
	public void setActiveEditor(IEditorPart targetEditor) {
		super.setActiveEditor(targetEditor);
		this.introspectionaction.setActiveEditor(targetEditor);
		this.lookupaction.setActiveEditor(targetEditor);
	}
	
}
