/*
 * Keeps a Vector of ConnectorLabel elements as the viewer's input; callers empty it with
 * removeConnectors and then add each connector with its checked state. A check-box change goes
 * straight to ConnectorLabel.setEnabled, and when that throws, ErrorHandler reports it and the box
 * stays as clicked.
 */
package ui.zenmefen.views;

import java.util.Vector;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

import ui.zenmefen.errorhandling.ErrorHandler;
import ui.zenmefen.util.ConnectorLabel;

/**
 * Lists the compiled connectors of a project, each checked when it is enabled. Checking or
 * unchecking one writes its new state to its ".class.conf" file.
 */
public class IntrospectorView extends ViewPart {

	private CheckboxTableViewer viewer = null;
	/**
	 * ArrayContentProvider reads this Vector again on each refresh, so a change to it only shows
	 * after viewer.refresh.
	 */
	private Vector connectors = new Vector();

	public void createPartControl(Composite parent){
		viewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER | SWT.V_SCROLL);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setInput(connectors);
		viewer.addCheckStateListener(new ICheckStateListener(){
			public void checkStateChanged(CheckStateChangedEvent event){
				try {
					((ConnectorLabel)event.getElement()).setEnabled(event.getChecked());
				} catch (Exception e){
					ErrorHandler.printException(e.toString());
				}
			}
		});
	}

	public void setFocus(){
		viewer.getControl().setFocus();
	}

	public void removeConnectors(){
		connectors.clear();
		viewer.refresh();
	}

	public void addConnector(ConnectorLabel connector, boolean enabled){
		connectors.add(connector);
		viewer.refresh();
		// Checking must come after refresh, because the table item for the new connector only
		// exists once refresh has created it.
		viewer.setChecked(connector, enabled);
	}
}
