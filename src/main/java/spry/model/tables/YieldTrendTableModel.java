/*
 * Presents one row per lot from a YieldTrendDataStore as a read-only, five-column table of text
 * cells: lot, finish date, tested count, failed count and yield. makeColumnLists builds a fresh
 * YieldTrendDataStore from the insertions of the base class's data store and rebuilds both fields
 * from it. The no-argument constructor leaves both fields null, so row counts and cell reads need
 * that rebuild, or the other constructor, to run first. getValueAt looks up each lot's map by
 * string key and formats the value anew on every call.
 */
package spry.model.tables;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import spry.model.Lot;
import spry.ui.pro.chart.YieldTrendDataStore;
import spry.util.Counter;

/**
 * Model for table showing yield of all lots in data store.
 */
public class YieldTrendTableModel extends AbstractDataStoreBasedTableModel<Lot> implements TableModel {

    /**
     * Maps a row index to its lot, in the iteration order of the map's key set at the moment the
     * store was set.
     */
    private List<Lot> lots;
    /**
     * For each lot, a map whose "finished", "tested" and "failed" entries are read in getValueAt.
     */
    private Map<Lot, Map<String, Object>> values;

    private static NumberFormat yieldFormat = StatSummaryTableModel.percentFormat;

    public YieldTrendTableModel() {
        // Left empty intentionally.
    }

    public YieldTrendTableModel(YieldTrendDataStore value) {
        setYieldTrendDataStore(value);
    }

    /**
     * Replaces both fields together so the row list and the value map always describe the same
     * lots.
     */
    private void setYieldTrendDataStore(YieldTrendDataStore value) {
        values = YieldTrendDataStore.getLotYields(value.getLotInsertions());
        lots = new ArrayList<>(values.keySet().size());
        for (Lot key : values.keySet()) {
            lots.add(key);
        }
    }

    @Override
    protected void makeColumnLists() {
        // Runs whenever the base class asks for columns, so the rows follow the current data
        // store's insertions.
        YieldTrendDataStore ytds = new YieldTrendDataStore(getDataStore().getLotInsertions());
        setYieldTrendDataStore(ytds);
    }

    @Override
    public Lot getRowUnit(int index) {
        return lots.get(index);
    }

    @Override
    protected void setValue(Object newValue, int origRow, int origCol) {
        // read only table.
    }

    @Override
    protected Object getValue(int origRow, int origCol) {
        // Passes the row and column straight to getValueAt, so both paths read the same lot list
        // order.
        return getValueAt(origRow, origCol);
    }

    @Override
    public int getRowCount() {
        return lots.size();
    }

    @Override
    public int getColumnCount() {
        // This count must match the five cases handled in getColumnName and getValueAt.
        return 5;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0: 
                return "Lot";
            case 1:
                return "Finished";
            case 2:
                return "Tested";
            case 3:
                return "Failed";
            case 4:
                return "Yield";
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Lot key = lots.get(rowIndex);
        // The list is filled from the map's keys, so a null entry arises only if the map holds a
        // null key.
        if (key == null) { return null;}
        
        Map<String, Object> values = this.values.get(key);

        switch (columnIndex) {
            case 0:
                return key;
            case 1:
                Date finish = (Date) values.get("finished");
                // Gives a two-digit day, a month abbreviation in the default locale and a
                // two-digit year.
                DateFormat df = new SimpleDateFormat("dd-MMM-yy");
                return df.format(finish);
            case 2:
                Counter tested = (Counter) values.get("tested");
                // The count is returned as decimal text because getColumnClass reports String for
                // every column.
                return Long.toString(tested.getCount());
            case 3:
                Counter failed = (Counter) values.get("failed");
                return Long.toString(failed.getCount());
            case 4:
                tested = (Counter) values.get("tested");
                failed = (Counter) values.get("failed");
                // Yield is left blank when nothing was tested, which avoids dividing by zero, or
                // when there is no failure counter.
                if (tested == null || tested.getCount() == 0 || failed == null)
                    return "";
                // Yield is one minus the failed fraction: 200 tested and 10 failed give 1 - 0.05 =
                // 0.95, which the percent format shared with StatSummaryTableModel renders as a
                // percentage.
                return yieldFormat.format(1 - ((failed.getCount() * 1.00) / (tested.getCount() * 1.00)));
        }
        return null;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // read only table.
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
    }
}
