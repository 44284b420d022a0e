/*
 * Shows the properties of one object in a modal dialog, one PropertiesTableModel row per property,
 * with header-click sorting. The constructor builds everything and show only makes it visible.
 */
package spry.ui;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import spry.model.tables.PropertiesTableModel;

public class PropertyEditor {
	private JDialog dialog = new JDialog();
	
    public PropertyEditor(Object record) {
    	// With a null record the dialog stays empty and untitled.
    	if (record==null) {
    		return;
    	}
		JTable propertyTable = new JTable();
		propertyTable.addMouseListener(new DataTableMouseListener());
		PropertiesTableModel model = new PropertiesTableModel(record);
		propertyTable.setModel(model);
		propertyTable.getTableHeader().addMouseListener(new TableModelSortListener(propertyTable));

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(propertyTable);
		propertyTable.setColumnSelectionAllowed(false);
		propertyTable.setRowSelectionAllowed(true);
		
		dialog.getContentPane().add(scrollPane);
		// Keeps the text after the last dot, so a.b.Lot gives "Lot"; a class with no package keeps
		// its whole name because lastIndexOf returns -1.
		String shortName = record.getClass().getName().substring(record.getClass().getName().lastIndexOf(".")+1);
		dialog.setTitle(shortName+" "+record.toString());
		dialog.setSize(200, 350);
		dialog.setModal(true);
       
    }

    public void show() {
    	dialog.setVisible(true);
    }
}
