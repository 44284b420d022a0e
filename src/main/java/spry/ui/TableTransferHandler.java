package spry.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.lang.reflect.Constructor;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Copies the selected cells of a table as tab separated text (one line per row), cuts by also clearing the
 * editable ones, and pastes such text into the editable cells from the selected cell on.
 */
public class TableTransferHandler extends TransferHandler {
	private static final long serialVersionUID = 1L;

	public TableTransferHandler() {
		super();
	}

	@Override
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		if (!(c instanceof JTable)) {
			return null;
		}
		JTable table = (JTable) c;
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		if (rows.length == 0 || cols.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int row : rows) {
			for (int i = 0; i < cols.length; i++) {
				if (i > 0) {
					sb.append('\t');
				}
				Object value = table.getValueAt(row, cols[i]);
				sb.append(value == null ? "" : value.toString());
			}
			sb.append('\n');
		}
		return new StringSelection(sb.toString());
	}

	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		if (action != MOVE || !(source instanceof JTable)) {
			return;
		}
		JTable table = (JTable) source;
		for (int row : table.getSelectedRows()) {
			for (int col : table.getSelectedColumns()) {
				if (table.isCellEditable(row, col)) {
					table.setValueAt(table.getColumnClass(col) == String.class ? "" : null, row, col);
				}
			}
		}
	}

	@Override
	public boolean canImport(TransferSupport support) {
		return support.getComponent() instanceof JTable && support.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		JTable table = (JTable) support.getComponent();
		String text;
		try {
			text = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return false;
		}
		int startRow = Math.max(table.getSelectedRow(), 0);
		int startCol = Math.max(table.getSelectedColumn(), 0);
		String[] lines = text.split("\r?\n");
		boolean changed = false;
		for (int r = 0; r < lines.length && startRow + r < table.getRowCount(); r++) {
			String[] cells = lines[r].split("\t", -1);
			for (int c = 0; c < cells.length && startCol + c < table.getColumnCount(); c++) {
				int row = startRow + r;
				int col = startCol + c;
				if (table.isCellEditable(row, col)) {
					table.setValueAt(convert(cells[c], table.getColumnClass(col)), row, col);
					changed = true;
				}
			}
		}
		return changed;
	}

	/** Turns the text into a value of the column's class, as a table cell editor would. */
	private static Object convert(String text, Class<?> type) {
		if (type == null || type == String.class || type == Object.class) {
			return text;
		}
		if (text.isEmpty()) {
			return null;
		}
		try {
			Constructor<?> ctor = type.getConstructor(String.class);
			return ctor.newInstance(text.trim());
		} catch (Exception e) {
			return text;
		}
	}
}
