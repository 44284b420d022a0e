/*
 * Shows a modeless dialog for building a multi-level sort on a given JTable, one sort key per row
 * of an inner table. Each entry in tableData holds the column label, a SortOrder, a
 * delete-checkbox flag and the model column index; SortLayerTableModel shows only the first three.
 * Adding, deleting or reading the table's current keys all change tableData. resortTable turns
 * tableData, in row order, into sort keys on the target table's sorter. Subclasses can override
 * the labels, the model factory and the two extra button actions.
 */
package spry.ui.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.util.SortUtils;

public class TableSortDialog {

    private JDialog dialog;
    private JTable table;
    private JTable sortLevelTable;
    private JComboBox colList;
    private JCheckBox inverted;
    private JButton addLayerButton;
    private JPanel mainPanel;

    /**
     * Each row has four entries: label, SortOrder, Boolean delete flag, Integer model column
     * index. Row order is sort priority, so row 0 is the primary key.
     */
    Vector<Vector<Object>> tableData = new Vector<Vector<Object>>();
    private static final String[] sortColNames = new String[] { "Column",
            "Sort Order", "Delete" };

    /**
     * Create the table sort dialog.
     * 
     * @param t
     *            The table to sort
     */
    public TableSortDialog(JTable t) {
        this.table = t;
        // The cast assumes any sorter already on the table is a TableRowSorter. Its keys are read
        // only to seed the dialog.
        TableRowSorter<? extends TableModel> rs = (TableRowSorter<? extends TableModel>) table
                .getRowSorter();
        // draw must run first because addRow writes into colList and sortLevelTable. The dialog is
        // modeless, so setVisible inside draw returns at once and the seeding below still runs.
        this.draw();
        if (rs == null) {
            // A fresh sorter with no keys makes the loop add no rows, so the dialog opens empty.
            rs = new TableRowSorter<TableModel>();
        }
        List<? extends RowSorter.SortKey> l = rs.getSortKeys();
        for (RowSorter.SortKey key : l) {
            // The key's model column index is used both as the combo box position for the label
            // and as the stored index. This relies on the combo listing columns in model order.
            this.addRow(colList.getItemAt(key.getColumn()),
                    (key.getSortOrder() == SortOrder.DESCENDING),
                    key.getColumn());
        }
    }

    // *****************************************************************************************
    // OVERRIDE ME TO CHANGE LABELS AND BUTTON PROPERTIES
    // *****************************************************************************************

    String[] getColumNames() {
        return sortColNames;
    }

    protected TableModel recreateTableModel() {
        TableModel tm = new SortLayerTableModel();
        return tm;
    }

    protected String getListLabel() {
        return "Column For Next Sort Level";
    }

    protected String getAddButtonLabel() {
        return "Add Sort Column";
    }

    protected Action getRestoreAction() {
        return new AbstractAction("Restore Original Order") {

            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // Both the model passed in and the resulting sorter come from SortUtils. The
                // dialog closes without reading tableData.
                TableRowSorter<TableModel> sorter = SortUtils
                        .setTableModelSorter(table, table.getModel());
                table.setRowSorter(sorter);
                dialog.dispose();
            }
        };
    }

    protected Action getReverseOriginalAction() {
        return new AbstractAction("Reverse Original Order") {

            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // Installs a ReverseRowSorter with an empty key list, so no column keys apply. Any
                // ordering comes from that sorter class itself.
                TableRowSorter<TableModel> rs = new ReverseRowSorter();
                rs.setModel(table.getModel());
                List<RowSorter.SortKey> sortKeyList = new ArrayList<RowSorter.SortKey>();
                rs.setSortKeys(sortKeyList);
                table.setRowSorter(rs);
                dialog.dispose();
            }
        };
    }

    // *****************************************************************************************
    // END OVERRIDE ME TO CHANGE LABELS AND BUTTON PROPERTIES
    // *****************************************************************************************

    private void draw() {
        this.dialog = new JDialog();
        this.mainPanel = new JPanel();
        this.dialog.add(mainPanel);

        this.dialog.setTitle("Column Sort Selection");
        mainPanel.setLayout(new BorderLayout());

        // create a panel with a combo box of columns, a checkbox and an add
        // button
        Box north = Box.createHorizontalBox();
        mainPanel.add(north, BorderLayout.NORTH);
        this.colList = new JComboBox();
        this.colList.setToolTipText("Select a table column to sort by");
        colList.setModel(new TableColumnListModel(this.table));
        // Preselects the first column so that Add works at once. An empty table leaves nothing
        // selected, and the adder then does nothing.
        if (this.colList.getModel().getSize() > 0)
            this.colList.setSelectedIndex(0);
        north.add(new JLabel(this.getListLabel()));
        this.inverted = new JCheckBox();
        this.inverted.setText("Sort Z-A");
        north.add(this.colList);
        north.add(this.inverted);

        this.addLayerButton = new JButton(this.getAddButtonLabel());
        addLayerButton.addActionListener(new SortLayerAdder());
        north.add(this.addLayerButton);
        JButton deleteSelectedButton = new JButton("Delete Selected Rows");
        ActionListener deleteListener = new SortLayerDeleter();
        deleteSelectedButton.addActionListener(deleteListener);
        Action restoreSortAction = this.getRestoreAction();
        // Either action may be null from an override. The null checks further down then leave out
        // that button.
        Action reverseRestoreAction = this.getReverseOriginalAction();

        // now set up the JTable which comprises the sort layers
        sortLevelTable = new JTable();
        // The model reads the enclosing tableData directly, so a new instance shows whatever rows
        // exist at that moment.
        sortLevelTable.setModel(this.recreateTableModel());
        JScrollPane sp = new JScrollPane(sortLevelTable);
        mainPanel.add(sp, BorderLayout.CENTER);

        // now keep cancel, delete selected, and ok buttons
        Box south = Box.createHorizontalBox();
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // OK applies the keys before closing. Cancel only closes, so rows added or deleted
                // are not applied, but Delete has already re-sorted the table.
                TableSortDialog.this.resortTable();
                dialog.dispose();
            }
        });
        south.add(Box.createHorizontalGlue());
        south.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        south.add(cancelButton);
        south.add(deleteSelectedButton);
        if (restoreSortAction != null) {
            JButton restoreSortButton = new JButton(restoreSortAction);
            south.add(restoreSortButton);
        }

        if (reverseRestoreAction != null) {
            JButton reverseSortButton = new JButton(reverseRestoreAction);
            south.add(reverseSortButton);
        }

        mainPanel.add(south, BorderLayout.SOUTH);

        this.dialog.pack();
        this.dialog.setVisible(true);
    }

    private class SortLayerTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        public int getColumnCount() {
            // Exposes three columns. The fourth tableData entry, the model column index, is kept
            // hidden.
            return 3;
        }

        public int getRowCount() {
            return tableData.size();
        }

        public Object getValueAt(int row, int col) {
            Object value = tableData.get(row).get(col);
            if (col == 1) {
                // Any stored value other than ASCENDING shows as "Z-A". DESCENDING is the only
                // other value addRow stores.
                if (value == SortOrder.ASCENDING)
                    return "A-Z";
                return "Z-A";
            } else {
                return value;
            }
        }

        @Override
        public String getColumnName(int col) {
            return sortColNames[col];
        }

        @Override
        public Class<?> getColumnClass(int col) {
            if (col == 0 || col == 1) {
                return String.class;
            } else {
                // Column 2 is typed Boolean so that JTable renders and edits it as a checkbox.
                return Boolean.class;
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the delete checkbox is editable. Label and order are fixed once a row is added.
            if (col == 2) {
                return true;
            }
            return false;
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            // The size check skips an edit that arrives for a row no longer in tableData.
            if (col == 2 && tableData.size() > row) {
                Vector<Object> data = tableData.get(row);
                data.set(2, (Boolean) value);
                fireTableCellUpdated(row, col);
            }
        }

    }

    private class SortLayerDeleter implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            int i = 0;
            int oldRowCount = tableData.size();
            // i advances only when a row is kept, because remove shifts later rows down. For
            // example, flags [true, true, false] remove index 0 twice and then keep the last row.
            while (i < tableData.size()) {
                Vector<Object> row = tableData.get(i);
                if (row.get(2).equals(Boolean.TRUE))
                    tableData.remove(i);
                else
                    i++;
            }
            ((AbstractTableModel) sortLevelTable.getModel()).fireTableRowsDeleted(
                    0, oldRowCount);
            // Deleting re-sorts the target table at once, even before OK is pressed.
            TableSortDialog.this.resortTable();
        }

    }

    private void addRow(Object name, Boolean descending, int index) {
        Vector<Object> row = new Vector<Object>();
        row.add(name);
        // descending must not be null, or unboxing throws.
        row.add(descending.booleanValue() ? SortOrder.DESCENDING
                : SortOrder.ASCENDING);
        // this column is whether or not the row is checked for deletion
        row.add(new Boolean(Boolean.FALSE.booleanValue()));
        // This column is the column index in the table itself
        row.add(Integer.valueOf(index));
        // Appended rows get the lowest priority. The model is rebuilt rather than fired, and the
        // JTable recreates its columns from it.
        tableData.add(row);
        sortLevelTable.setModel(this.recreateTableModel());
    }

    private class SortLayerAdder implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Stores the combo's selected index as the model column index, with the checkbox
            // choosing descending.
            if (TableSortDialog.this.colList.getSelectedItem() != null) {
                TableSortDialog.this
                        .addRow(TableSortDialog.this.colList.getSelectedItem(),
                                TableSortDialog.this.inverted.isSelected(),
                                TableSortDialog.this.colList.getSelectedIndex());
            }
        }
    }

    private void resortTable() {
        // An existing sorter is reused, so only its keys change. Otherwise a TableRowSorter over
        // the table's current model is created.
        RowSorter<? extends TableModel> rs = table.getRowSorter();
        if (rs == null) {
            TableRowSorter<TableModel> trs = new TableRowSorter<TableModel>();
            trs.setModel(table.getModel());
            rs = trs;
        }

        // now build the sort key list from the tableData
        List<RowSorter.SortKey> sortKeyList = new ArrayList<RowSorter.SortKey>();
        TableModel tm = sortLevelTable.getModel();
        // Loops up to the model's row count, which equals tableData.size() for
        // SortLayerTableModel. An empty list gives model order. With rows for column 2 Z-A and
        // then column 0 A-Z, the keys are [(2, DESCENDING), (0, ASCENDING)].
        for (int i = 0; i < tm.getRowCount(); i++) {
            Vector<Object> row = tableData.get(i);
            sortKeyList
                    .add(new RowSorter.SortKey(((Integer) row.get(3)).intValue(),
                            (SortOrder) row.get(1)));
        }
        rs.setSortKeys(sortKeyList);
        table.setRowSorter(rs);
    }

}
