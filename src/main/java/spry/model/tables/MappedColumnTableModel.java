/*
 * Shows another TableModel with its columns rearranged, keeping one int entry per visible column
 * that names the source column it displays. The entries start as the identity mapping, and
 * mapColumn then repoints single visible columns. Rows, values, editability and listeners are all
 * passed through to the wrapped model. Column names, classes and values are looked up through the
 * mapping.
 */
package spry.model.tables;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class MappedColumnTableModel implements TableModel {

	private TableModel originalModel;
	private int[] cols;
	
	public MappedColumnTableModel(TableModel model, int columnCount) {
		originalModel = model;
		cols = new int[columnCount];
		for (int index = 0; index < columnCount; index++) {
			cols[index] = index;
		}
	}

	/**
	 * Afterwards view column newCol shows source column originalCol; mapColumn(3, 0) shows source
	 * column 3 first. newCol must be below the count given to the constructor. The same source
	 * column may appear in several view columns.
	 */
	public void mapColumn(int originalCol, int newCol) {
		cols[newCol] = originalCol;
	}
	
	public void addTableModelListener(TableModelListener listener) {
		originalModel.addTableModelListener(listener);
	}

	public Class<?> getColumnClass(int column) {
		return originalModel.getColumnClass(cols[column]);
	}

	public int getColumnCount() {
		return cols.length;
	}

	public String getColumnName(int column) {
		return originalModel.getColumnName(cols[column]);
	}

	public int getRowCount() {
		return originalModel.getRowCount();
	}

	public Object getValueAt(int rowIndex, int column) {
		return originalModel.getValueAt(rowIndex, cols[column]);
	}

	public boolean isCellEditable(int rowIndex, int column) {
		return originalModel.isCellEditable(rowIndex, cols[column]);
	}

	public void removeTableModelListener(TableModelListener listener) {
		originalModel.removeTableModelListener(listener);
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		originalModel.setValueAt(aValue, rowIndex, cols[columnIndex]);
	}

}
