package spry.ui.util;

import java.awt.Component;
import java.util.TreeMap;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import spry.model.tables.DataStoreBasedTableModel;

/**
 * Sets the preferred width of each table column to fit its header and its cells.
 */
public class ColumnResizer {
	/** Only this many rows are measured, so that large tables stay quick to format. */
	private static final int MAX_ROWS_MEASURED = 200;

	private static final int MARGIN = 8;

	public static void adjustColumnPreferredWidths(JTable table) {
		adjustColumnPreferredWidths(table, null);
	}

	/**
	 * @param maxWidths upper limit of the width of a column by column index; a column without an entry is limited
	 *        by its model's maxWidth when the model gives one
	 */
	public static void adjustColumnPreferredWidths(JTable table, TreeMap<Integer, Integer> maxWidths) {
		if (table == null) {
			return;
		}
		TableColumnModel columnModel = table.getColumnModel();
		JTableHeader header = table.getTableHeader();
		int rows = Math.min(table.getRowCount(), MAX_ROWS_MEASURED);
		for (int col = 0; col < columnModel.getColumnCount(); col++) {
			TableColumn column = columnModel.getColumn(col);
			int width = 0;
			TableCellRenderer headerRenderer = column.getHeaderRenderer();
			if (headerRenderer == null && header != null) {
				headerRenderer = header.getDefaultRenderer();
			}
			if (headerRenderer != null) {
				Component c = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false,
						-1, col);
				width = c.getPreferredSize().width;
			}
			for (int row = 0; row < rows; row++) {
				Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
				width = Math.max(width, c.getPreferredSize().width);
			}
			width += MARGIN;
			Integer max = maxWidths == null ? null : maxWidths.get(column.getModelIndex());
			if (max == null && table.getModel() instanceof DataStoreBasedTableModel) {
				max = ((DataStoreBasedTableModel<?>) table.getModel()).maxWidth(column.getModelIndex());
			}
			if (max != null && width > max) {
				width = max;
			}
			column.setPreferredWidth(width);
		}
	}
}
