/*
 * Static helpers that build comparators and attach Swing row sorters to tables. Most comparators
 * place null values after non-null ones, either by calling compareComparables or by repeating its
 * null checks inline. setTableModelSorter chooses a comparator for each column from its declared
 * class, while setXYSort finds the location columns by their exact names and sets sort keys for
 * them. getTestSorter reads a user option each time it is called, so a changed option takes effect
 * on the next call.
 */
package spry.util;

import com.google.common.primitives.Doubles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.model.Test;
import spry.model.test.TestResult;
import spry.model.test.TestResultComparator;
import spry.model.util.NumberStringSorter;
import spry.model.util.TestSorter;

public class SortUtils {
    /**
     * Handles comparisons that may have null values. Null sorts last.
     */
    static public <C extends Comparable<C>> int compareComparables(C c1, C c2) {
        // A null first argument sorts after any non-null value: compareComparables(null, 5)
        // returns 1 and compareComparables(5, null) returns -1.
        if (c1 == null) {
            if (c2 != null) {
                return 1;
            } else {
                return 0;
            }
        } else if (c2 == null) {
            return -1;
        } else {
            return c1.compareTo(c2);
        }
    }
    
    /**
     * Returns the proposed default comparitor. Handles the null check and assume that the underlying
     * classes implements comparable.
     */
    static Comparator<Object> getComparator() {
        // Both arguments are cast to raw Comparable, so every value this comparator sees must be
        // null or implement Comparable, or compare throws ClassCastException.
        return new Comparator<Object>() {
            @Override
            public boolean equals(Object o) {
                return o == this;
            }
            
            @Override
            public int compare(Object o1, Object o2) {
                return SortUtils.compareComparables((Comparable) o1, (Comparable) o2);
            }
            
        };
    }
    
    static public TableRowSorter<TableModel> setTableModelSorter(JTable table, TableModel model) {
        TableRowSorter<TableModel> sorter = new TableRowSorter<>();
        sorter.setModel(model);
        // A single NumberStringSorter instance is shared by every column whose class is not
        // exactly TestResult.
        NumberStringSorter ns = new NumberStringSorter();
        for (int i = 0; i < model.getColumnCount(); i++) {
            // The class is tested with ==, so a column declaring a subclass of TestResult gets the
            // NumberStringSorter instead.
            if (model.getColumnClass(i) == TestResult.class) {
                sorter.setComparator(i, TestResultComparator.getInstance());
            } else {
                sorter.setComparator(i, ns);
            }
        }
        table.setRowSorter(sorter);
        return sorter;
    }

    /**
     * Set to sort by X,Y descending, if available. Note that null X,Y elements sort last.
     */
    static public TableRowSorter<TableModel> setXYSort(JTable table) {
        TableRowSorter<TableModel> trs = null;
            trs = new TableRowSorter<>();
            trs.setModel(table.getModel());
        // Arguments are swapped in the final compareTo, so for non-null values compare(5, 3)
        // returns a negative number and 5 is ordered before 3; a null on either side is ordered
        // after the non-null value.
        Comparator<Short> nullLastComparator = (Short n1, Short n2) -> {
            if ( n1 == null ) {
                if ( n2 == null ) {
                    return 0;
                } else {
                    System.out.println("Return 1 for " + n1 + " " + n2);
                    return 1;
                }
            } else if ( n2 == null ) {
                System.out.println("Return -1 for " + n1 + " " + n2);
                return -1;
            } else {
                return n2.compareTo(n1);
            }
        };

        List<RowSorter.SortKey> sortKeyList = new ArrayList<>();
        TableModel dataTM = table.getModel();
        RowSorter.SortKey xKey = null;
        RowSorter.SortKey yKey = null;
        for ( int i =0; i < dataTM.getColumnCount(); ++i ) {
            // Column names must match exactly. The X key is added as soon as it is found, but the
            // Y key is held and appended after the loop, so X stays the primary key even when
            // Y_Location comes first in the model.
            if ( dataTM.getColumnName(i).equals("X_Location")) {
                xKey = new RowSorter.SortKey(i, SortOrder.DESCENDING);
                sortKeyList.add(xKey);
                trs.setComparator(i, nullLastComparator);
            } else if ( dataTM.getColumnName(i).equals("Y_Location")) {
                yKey = new RowSorter.SortKey(i, SortOrder.DESCENDING);
                trs.setComparator(i, nullLastComparator);
            }
        }
        // When neither column exists, the key list stays empty and the sorter is installed with no
        // sort keys.
        if ( yKey != null ) {
            sortKeyList.add(yKey);
        }
        trs.setSortKeys(sortKeyList);
        table.setRowSorter(trs);
        return trs;

    }
    
    static public Comparator<String> getPercentageSorter() {
        return new Comparator<String>() {

            @Override
            public boolean equals(Object o) {
                return o == this;
            }

            @Override
            public int compare(String o1, String o2) {
                if ( o1 == null) {
                    return o2 == null ? 0 : 1;
                } else if ( o2 == null ) {
                    return -1;
                }
                // Only one trailing percent sign is removed, so "45%" is compared as "45".
                if ( o1.endsWith("%")) {
                    o1 = o1.substring(0, o1.length()-1);
                }
                if ( o2.endsWith("%")) {
                    o2 = o2.substring(0, o2.length()-1);
                }
                // Try to do it as a number
                try {
                    // Both strings must parse, so "9%" vs "10%" compares 9 with 10. If either
                    // fails, for example "9%" vs "n/a", the stripped strings are compared
                    // lexicographically instead.
                    double d1 = Double.parseDouble(o1);
                    double d2 = Double.parseDouble(o2);

                    return Doubles.compare(d1, d2);
                } catch (NumberFormatException nfe) {
                    return o1.compareTo(o2);
                }
            }
            
        };
    }

    static public Comparator<Test> getTestSorter() {
        // The option is read on every call, and the result passes 2 to TestSorter when the option
        // is true and 1 when it is not.
        return new TestSorter(NewOptionsManager.getInstance().optionIsTrue("Sort Tests By Test Order") ? 2 : 1);
    }

    static public Comparator<String[]> getStringArraySorter() {
        // Arrays are ordered by element 0, then by element 1, with nulls last at each level; for
        // example {"a", null} vs {"a", "b"} returns 1. Element 1 is read only when the first
        // elements tie.
        return (v1, v2) -> {
            if ( v1[0] == null ) {
                return v2[0] == null ? 0 : 1;
            } else if ( v2[0] == null ) {
                return -1;
            }
            int cmp = v1[0].compareTo(v2[0]);
            if ( cmp == 0 ) {
                if ( v1[1] == null ) {
                    return v2[1] == null ? 0 : 1;
                } else if ( v2[1] == null ) {
                    return -1;
                }
                cmp = v1[1].compareTo(v2[1]);
            }
            return cmp;
        };
    }

}
