/*
 * Refills a menu each time it opens with one check box per view known to the current data file
 * view. Depending on useReports, it keeps only report views or only non-report views. Ticking a
 * box asks the current view to select that item. Unticking removes its tab and stores false under
 * the name in the user preferences node for DataFileView's package.
 */
package spry.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import spry.ui.view.NewModelView;
import spry.ui.view.ViewUtilities;

public class ReportMenuBuilder implements MenuListener {
	private JComponent parent;
	private ActionListener selectListener;
	private boolean useReports = true;
	public ReportMenuBuilder(JComponent parent, boolean useReports) {
		this.parent = parent;
		
		selectListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
				String itemName = item.getText();
				DataFileView currentView = QuickEditApp.getInstance().getCurrentView();
				if (item.isSelected()) {
					if (currentView!=null) {
						currentView.selectItem(itemName);
					}
				} else {
					if (currentView!=null) {
						// The tab is found by the item text, which is the view name given when the
						// item was built.
						JComponent itemDisplay = currentView.tabMap.get(itemName);
						currentView.tabMap.remove(itemName);
            			currentView.tabPane.remove(itemDisplay);
					}
            		// Written even when no view is open, so the choice is still remembered.
            		Preferences.userNodeForPackage(DataFileView.class).putBoolean(itemName, false);
				}
				
			}
		};
		this.useReports = useReports;
	}

	@Override
	public void menuCanceled(MenuEvent m) {
		
	}

	@Override
	public void menuSelected(MenuEvent m) {
		// Items are rebuilt on every opening so the list follows the currently active view.
		parent.removeAll();
		
		DataFileView currentView = QuickEditApp.getInstance().getCurrentView();
		
		ArrayList<NewModelView> viewList = new ArrayList<>();
		if (currentView!=null) {
			viewList.addAll(currentView.getViewFactory().getMembers());
		}
		// Uses NewModelView's natural ordering, so menu order depends on its compareTo.
		Collections.sort(viewList);
		
		for (NewModelView nextView : viewList) {
			boolean viewIsReport = ViewUtilities.isReport(nextView);
			
			if (viewIsReport==useReports) {
				JCheckBoxMenuItem item = new JCheckBoxMenuItem(nextView.getName());
				// currentView cannot be null here, because viewList stays empty when it is.
				item.setSelected(currentView.isTableEnabled(nextView.getName()));
				item.addActionListener(selectListener);
				parent.add(item);
			}
		}
	}

	@Override
	public void menuDeselected(MenuEvent m) {
		
	}

}
