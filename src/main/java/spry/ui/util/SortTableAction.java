/*
 * Action labelled "Sort Table Rows" that opens a TableSortDialog for the table it was built with.
 */
package spry.ui.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

/**
 * Opens a table sort chooser dialog.
 *
 */
public class SortTableAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;
	private JTable table = null;

	public SortTableAction(JTable table) {
		super("Sort Table Rows");
		this.table = table;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// A null table makes the action do nothing.
		if (table != null)
		{
			new TableSortDialog(table);
		}
	}

}
