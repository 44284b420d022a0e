/*
 * Reuses the inherited sort dialog to list filters instead of sort keys, changing its labels,
 * column names and the model built for its table. The inner model shows each row of the inherited
 * tableData as read-only filter text and an editable Delete flag. Both reads and writes of that
 * flag use element 2 of the row vector. Restore and reverse actions are returned as null.
 */
package spry.ui.util;

import java.util.Vector;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class TableFilterDialog extends TableSortDialog {

    private static final String[] filterColNames = new String[] { "Filter",
            "Delete" };

    public TableFilterDialog(JTable t) {
        super(t);
    }

    @Override
    protected String getListLabel() {
        return "Column For Next Filter";
    }

    @Override
    protected String getAddButtonLabel() {
        return "Add Filter";
    }

    @Override
    protected TableModel recreateTableModel() {
        TableModel tm = new TableFilterTableModel();
        return tm;
    }

    @Override
    protected Action getRestoreAction() {
        return null;
    }

    @Override
    protected Action getReverseOriginalAction() {
        return null;
    }

    @Override
    String[] getColumNames() {
        return filterColNames;
    }

    private class TableFilterTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        public int getColumnCount() {
            return filterColNames.length;
        }

        public int getRowCount() {
            return tableData.size();
        }

        public Object getValueAt(int row, int col) {
            // Display column 1 reads element 2, skipping element 1, while column 0 reads element
            // 0; getValueAt(3, 1) returns tableData.get(3).get(2).
            Object value = tableData.get(row).get(col == 1 ? 2 : col);
            return value;
        }

        @Override
        public String getColumnName(int col) {
            return filterColNames[col];
        }

        @Override
        public Class<?> getColumnClass(int col) {
            if (col == 0) {
                return String.class;
            } else {
                // Column 1 reports Boolean so the JTable's default renderer and editor show a
                // check box.
                return Boolean.class;
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            if (col == 1) {
                return true;
            }
            return false;
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            // The size check ignores edits to rows no longer in tableData. The flag is stored in
            // element 2 to match getValueAt, and only that cell is refreshed.
            if (col == 1 && tableData.size() > row) {
                Vector<Object> data = tableData.get(row);
                data.set(2, (Boolean) value);
                fireTableCellUpdated(row, col);
            }
        }

    }

}
