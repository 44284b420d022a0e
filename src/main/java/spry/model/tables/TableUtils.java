package spry.model.tables;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class TableUtils {

	private TableUtils() {
	}

	/**
	 * Fixes a column of the table to the given width: the user can no longer resize it.
	 * @param table the table.
	 * @param col the view index of the column.
	 * @param width the width in pixels.
	 */
	public static void fixColumn(JTable table, int col, int width) {
		TableColumn column = table.getColumnModel().getColumn(col);
		column.setMinWidth(width);
		column.setMaxWidth(width);
		column.setPreferredWidth(width);
	}
}
