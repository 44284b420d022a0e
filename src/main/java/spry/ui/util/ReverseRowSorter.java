/*
 * Shows the table model's rows in reverse order, so the last model row appears first.
 */
package spry.ui.util;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Flips row order
 *
 */
public class ReverseRowSorter extends TableRowSorter<TableModel>
{
	@Override
	public int convertRowIndexToView(int index) {
		// With 5 rows, model row 0 maps to view row 4; the mapping is its own inverse, so both
		// directions use this formula.
		return getModel().getRowCount() - 1 - index;
	}

	@Override
	public int convertRowIndexToModel(int index) {
		return getModel().getRowCount() - 1 - index;
	}
}
