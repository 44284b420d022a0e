package spry.model.tables;

/**
 * Finds rows in the table models for the table model tests.
 */
class TablesTestData {

	/** @return the first row whose column col holds value, or -1 */
	static int findRow(javax.swing.table.TableModel model, int col, Object value) {
		for (int row = 0; row < model.getRowCount(); row++) {
			if (value.equals(model.getValueAt(row, col))) {
				return row;
			}
		}
		return -1;
	}

}
