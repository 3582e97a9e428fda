/*
 * Builds the right-click menu of the editor's ruler, listing the connectors whose advice markers
 * sit on the clicked line. The editor from setActiveEditor and the ruler info captured in
 * createAction must both be set before menuAboutToShow runs. That method reads the file's advice
 * markers and groups matching ones into one submenu per connector name, tracked in
 * connectorsubmenus. Each matching marker then adds one hook action under its connector's submenu.
 */
package ui.zenmefen.actions;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

import ui.zenmefen.errorhandling.ErrorHandler;

/**
 * This class is used to handle the popup menus in the "marker" region of the 
 * source editor.
 */

public class AdviceActionDelegate extends AbstractRulerActionDelegate {
	
	private IEditorPart editor = null;
	private IVerticalRulerInfo rulerInfo = null;

	private Vector connectorsubmenus = new Vector();
	
	public void setActiveEditor(IAction callerAction, IEditorPart targetEditor) {
		this.editor = targetEditor;
		super.setActiveEditor(callerAction, targetEditor);		
	}
	
	protected IAction createAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		this.rulerInfo = rulerInfo;
		// No ruler action is made; the call only captures the ruler info that menuAboutToShow
		// needs to find the clicked line.
		return null;
	}
	
	/**
	 * Linear search by menu text that returns the first match or null, so each connector name gets
	 * at most one submenu per pass.
	 */
	private MenuManager submenuExists(String name){
		MenuManager result = null;
		for(int i=0;i<connectorsubmenus.size();i++){
			MenuManager menu = (MenuManager)connectorsubmenus.elementAt(i);
			if(menu.getMenuText().equals(name)){
				result = menu;
				break;
			}
		}
		return result;
	}



	public void menuAboutToShow(IMenuManager manager) {
		try {
			editor.getEditorSite();
			IFile file = ((IFileEditorInput) editor.getEditorInput()).getFile();
			int linenumber = rulerInfo.getLineOfLastMouseButtonActivity(); 
			
			IMarker[] markers = file.findMarkers("zenmefen.advicemarker", true, IResource.DEPTH_ONE);
			// Returning before the submenu is added means a file without advice markers shows no
			// ZenmeFen entry at all.
			if (markers == null || markers.length == 0){
				return;
			}

			MenuManager submenu = new MenuManager("Advised by ZenmeFen connector(s):");
			manager.add(submenu);
			Integer clickedline = new Integer(linenumber+1);
			for(int j=0;j<markers.length;j++){
				IMarker m = markers[j];
					
				Object linenumberattr = m.getAttribute(IMarker.LINE_NUMBER);
				if (linenumberattr.equals(clickedline)){

					String connectorname = (String)m.getAttribute("connectorName");
					String hookname = (String)m.getAttribute(IMarker.MESSAGE);
					// Drops the first 17 characters of the marker message and keeps the rest as
					// the hook name shown in the menu.
					hookname = hookname.substring(17);

					MenuManager consubmenu = submenuExists(connectorname);
					// The first marker seen for a connector creates its submenu, headed by a "Go
					// to definition" entry and a separator. Later markers for that connector only
					// append hook entries.
					if (consubmenu == null){
						consubmenu = new MenuManager(connectorname);
						connectorsubmenus.add(consubmenu);
						
						AdviceMenuConnectorAction conaction = new AdviceMenuConnectorAction("Go to definition",connectorname,file.getProject());
						consubmenu.add(conaction);

						consubmenu.add(new Separator());
						
						submenu.add(consubmenu);
					}

					AdviceMenuAspectAction hookaction = new AdviceMenuAspectAction(hookname,file.getProject());
					consubmenu.add(hookaction);
				}
			}
			// Cleared after each pass, and after a failed one in the catch below, so a later popup
			// builds new connector submenus instead of reusing these.
			connectorsubmenus = new Vector();
		}
		catch (Exception e){
			connectorsubmenus = new Vector();
			ErrorHandler.printException(e.toString());	
		}
	}
}
