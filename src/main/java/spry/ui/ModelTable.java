/*
 * Builds a scrolling Swing view for a named model view and either returns it or shows it in a
 * non-modal dialog. The view is filled from a data store or from a ready table model. Both public
 * entry points go through makePanel. It looks the view up by name in the factory configured from
 * the application properties, creates it, attaches one mouse listener and wraps it in a bordered
 * scroll pane. makePanel also records the JTable it finds, so getTable reflects the latest panel
 * built by this instance.
 */
package spry.ui;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.TableModel;

import spry.model.DataStore;
import spry.model.ModelClassFactory;
import spry.ui.view.ModelViewFactoryInitializer;
import spry.ui.view.NewModelView;
import spry.ui.view.TableModelView;

/**
 * Class for generating a table from a data store model.
 * 
 */
public class ModelTable {
	
	
    public void show(String name, DataStore dataStore, TableModel preloadedModel, String desc)
            throws InstantiationException, IllegalAccessException  {
    	// The dialog title joins name and description with a space; the dialog is non-modal, so
    	// show returns while it stays open.
    	showViewInDialog(name + " " + desc, makePanel(name,dataStore,preloadedModel),false);
    }

    public JScrollPane showInPanel(String name, DataStore dataStore, TableModel preloadedModel)
            throws InstantiationException, IllegalAccessException  {
    	JScrollPane pane = makePanel(name,dataStore,preloadedModel);
    	return pane;
    }

	private void showViewInDialog(String viewName, JComponent pane, boolean modal) {
		JDialog dialog = new JDialog();
		dialog.setSize(1200, 600);
	    dialog.setTitle(viewName);
	    dialog.add(pane);
	    dialog.setModal(modal);
	    dialog.setVisible(true);
	}

	/**
	 * Each call asks ModelViewFactoryInitializer for a factory built from the current application
	 * properties and returns the member registered under the name.
	 */
	public static NewModelView getViewForName(String name) {
		ModelClassFactory<NewModelView> factory = ModelViewFactoryInitializer.getModelViewFactory(QuickEditApp.getProperties());
		NewModelView view = factory.getMember(name);
		return view;
	}

	/**
	 * Set as a side effect of makePanel; null until a panel is built, and it keeps the earlier
	 * table if a later view yields none.
	 */
	private JTable table = null;
    private JScrollPane makePanel(String name, DataStore dataStore, TableModel preloadedModel)
            throws InstantiationException, IllegalAccessException   {
    	NewModelView view = getViewForName(name);
    	view.createView();
		DataTableMouseListener listener = new DataTableMouseListener(view);
		view.addMouseListener(listener);
		// A data store wins: preloadedModel is applied only when dataStore is null and the view is
		// a TableModelView, otherwise the view keeps the model createView gave it.
		if (dataStore!=null) {
			view.recreateModel(dataStore);
		} else if (view instanceof TableModelView) {
			((TableModelView)view).setModel(preloadedModel);
		}
		JScrollPane pane = null;
		// A view that is itself a scroll pane is used as is, so it gets no viewport, header
		// listener or pane listener here.
		if (view instanceof JScrollPane) {
			pane = (JScrollPane)view;
		} else {
			pane = new JScrollPane();
			pane.setViewportView(view.getView());
			if (view.getView() instanceof JTable) {
				table = (JTable)view.getView();
				table.setFillsViewportHeight(true);
				table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
				// The same listener instance is shared by the view, the table header and the pane.
				table.getTableHeader().addMouseListener(listener);
			} else {
				if (view instanceof TableModelView) {
					table = ((TableModelView)view).getTable();
				}
			}
			pane.addMouseListener(listener);
		}
		pane.setBorder(new LineBorder(Color.BLACK));
		return pane;
	}

	public JTable getTable() {
		return table;
	}

}
