/*
 * Backs a Swing table where the user picks, per test, whether to apply sanity limits and edits
 * each test's low and high bounds. The constructor fills two arrays that share row indexes with
 * the test list: a checked flag and a SanityLimit. Each limit comes from the existing map or is
 * derived from the data store's summary. getValueAt and setValueAt read and write those arrays in
 * place, and getSanityLimits hands a test's limit back only while its row is checked. The listener
 * methods keep nothing, so views get no change events from this model.
 */
package spry.model.tables;

import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.SanityLimit;

public class SanityLimitsTableModel implements TableModel {

    /**
     * Row order comes from this list; selected and limits are indexed the same way, so row i of
     * each array belongs to test i.
     */
    private List<Test>        selectedTests;

    protected Boolean[]       selected;
    protected SanityLimit[]   limits;

    /**
     * Allocates a SanityLimitsTableModel with the given info.
     */
    public SanityLimitsTableModel(List<Test> tests,
                                  Map<Test, SanityLimit> existing,
                                  DataStore dataStore) {
        this.selectedTests = tests;
        // Every row starts checked, whether or not a limit is found for it.
        this.selected = new Boolean[selectedTests.size()];
        this.limits = new SanityLimit[selectedTests.size()];
        for (int i = 0; i < this.selected.length; i++) {
            this.selected[i] = true;
            Test test = selectedTests.get(i);
            if (existing != null) {
                this.limits[i] = existing.get(test);
            }
            // If the map has no entry for the test and dataStore is null, the limit stays null,
            // and getValueAt then returns null for both limit columns.
            if (this.limits[i] == null) {
                if (dataStore != null) {
                    BasicSummary<?> bs = dataStore.getPartResultHolder().getBasicSummaryList().getFullySummarized(dataStore, test);
                    if (bs.isMedianValid()) {
                        double iqr = bs.getIqr();
                        double median = bs.getMedian();
                        // IQR / 1.349 estimates the standard deviation of a normal distribution
                        double estimatedDev = iqr / 1.349;
                        // The band is the median plus or minus three estimated deviations; with
                        // median 10 and IQR 2.698, the deviation is 2 and the limits are 4 and 16.
                        limits[i] = new SanityLimit(median - 3*estimatedDev, median + 3*estimatedDev);
                    } else {
                        // Without a valid median the limits span the whole double range, so no
                        // value falls outside them.
                        limits[i] = new SanityLimit(-Double.MAX_VALUE, Double.MAX_VALUE);
                    }
                }
            }
        }
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
    }

    @Override
    public int getRowCount() {
        return selectedTests.size();
    }

    @Override
    public int getColumnCount() {
        return 5;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
        case 0:
            return "Use Limits";
        case 1:
            return "Test Number";
        case 2:
            return "Test Name";
        case 3:
            return "Low Sanity Limit";
        case 4:
            return "High Sanity Limit";
        default:
            ;
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
        case 0:
            return Boolean.class;
        case 1:
            return Long.class;
        case 2:
            return String.class;
        case 3:
        case 4:
            return String.class;
        }
        return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        switch (columnIndex) {
        case 0:
        case 3:
        case 4:
            return true;
        }
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Test test = selectedTests.get(rowIndex);
        if (test == null) {
            return null;
        }
        // Returns early for the limit columns when no SanityLimit exists, before the switch
        // dereferences it.
        if ((columnIndex > 2) && (limits[rowIndex] == null)) {
            return null;
        }
        switch (columnIndex) {
        case 0:
            return selected[rowIndex];
        case 1:
            return test.getNumber();
        case 2:
            return test.getName();
        case 3:
            return limits[rowIndex] == null ? null : limits[rowIndex].getLow();
        case 4:
            return limits[rowIndex] == null ? null : limits[rowIndex].getHigh();
        default:
            ;
        }
        return null;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        switch (columnIndex) {
        case 0:
            selected[rowIndex] = (Boolean)aValue;
            return;
        case 3:
            // The edited text is parsed as a double, so non-numeric input throws
            // NumberFormatException. The SanityLimit is changed in place, and it can be the same
            // object held in the existing map.
            limits[rowIndex].setLow(Double.parseDouble(aValue.toString()));
            return;
        case 4:
            limits[rowIndex].setHigh(Double.parseDouble(aValue.toString()));
            return;
        }
    }

    public SanityLimit getSanityLimits(Test test) {
        SanityLimit limits = null;
        int index = 0;
        int foundIndex = -1;
        // Matches by reference with ==, not equals, and stops at the first matching row.
        while ((foundIndex == -1) && (index < selectedTests.size())) {
            Test nextTest = selectedTests.get(index);
            if (nextTest == test) {
                foundIndex = index;
            }
            else {
                index++;
            }
        }
        // Returns null when the test is not in the list or its row is unchecked.
        if ((foundIndex >= 0) && isSelected(foundIndex)) {
            limits = getLimits(foundIndex);
        }
        return limits;
    }

    /**
     * @param index index of row to test
     * @return return boolean of isSelected
     */
    public boolean isSelected(int index) {
        // A null flag counts as unchecked.
        return (selected[index] == Boolean.TRUE);
    }

    /**
     * @param index model, row
     * @return sanity limits for this row
     */
    public SanityLimit getLimits(int index){
        return limits[index];}
}
