/*
 * Builds a table from the children of one or more parent DataHolders. Each child found under the
 * named sublists becomes a row, optionally limited to a given class, and the parent, key and value
 * names of those children become the columns. makeColumnLists, run by init, walks each distinct
 * parent once to gather the column names and records in parentRanges how many matching children
 * each parent gives. getRowUnit turns a row index back into a child by finding its parent and
 * start, then re-walking that parent's sublists with the same filter, and caches the result per
 * row. getValue and setValue read or write that child according to the column's source kind.
 */
package spry.model.tables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.TableModelListener;

import spry.model.DataHolder;
import spry.util.IndexRange;
import spry.util.SizeLimitedLinkedHashMap;

public class DataHolderValuesModel extends AbstractDataStoreBasedTableModel<DataHolder> {
    private Class<?> holderClass = null;
    private String[] columnNames;
    /**
     * Source kinds stored in columnSource; parent columns come first, then key columns, then value
     * columns.
     */
    private final static byte KEY = 1, VALUE = 2, PARENT = 0;
    private byte[] columnSource;
    private Collection<String> subListNames;
    private Collection<DataHolder> parents;
    private boolean showChildParents = false;
    private int keyColumnCount = 0;
    private LinkedHashSet<String> valueNames = null;
    int rowCount = 0;
    static final int cacheSize = 1000;

    /**
     * Caches found children by row index, up to cacheSize entries, so repeated cell reads skip the
     * sublist walk.
     */
    private Map<Integer, DataHolder> rowCache = new SizeLimitedLinkedHashMap<Integer, DataHolder>(cacheSize);
    /**
     * Holds each parent with its count of matching children, in the order parents were visited;
     * row indices are resolved against it.
     */
    private IndexRange<DataHolder> parentRanges = new IndexRange<DataHolder>();

    public DataHolderValuesModel(List<DataHolder> parents, String sl) {
        this.parents = parents;
        if (parents == null) {
            parents = new ArrayList<>();
        }
        subListNames = new ArrayList<String>();
        subListNames.add(sl);
    }

    public DataHolderValuesModel(DataHolder p, Collection<String> sl) {
        parents = new ArrayList<>();
        parents.add(p);
        subListNames = sl;
        // A null sublist collection becomes empty, which yields no rows.
        if (subListNames == null) {
            subListNames = new ArrayList<String>();
        }
    }

    public DataHolderValuesModel(DataHolder p, Class<?> holder, String sl) {
        parents = new ArrayList<>();
        parents.add(p);
        this.holderClass = holder;
        subListNames = new ArrayList<String>();
        subListNames.add(sl);
    }

    public void init() {
        makeColumnLists();
    }

    public DataHolderValuesModel() {
    }

    public void setShowChildParents(boolean value) {
        showChildParents = value;
    }

    /**
     * Names added before init fix the value columns and their order; with none added,
     * makeColumnLists collects every value name from the children instead.
     */
    public void addValueName(String name) {
        if (valueNames == null) {
            valueNames = new LinkedHashSet<String>();
        }
        valueNames.add(name);
    }

    protected void makeColumnLists() {
        //create the value list from the contained records
        parentRanges.clear();
        // Decided once before any parent is walked, so a valueNames set created here is filled
        // from the children rather than taken as a fixed choice.
        boolean useAllValueNames = false;
        if (valueNames == null) {
            valueNames = new LinkedHashSet<String>();
            useAllValueNames = true;
        }
        LinkedHashSet<String> keyNames = new LinkedHashSet<String>();
        LinkedHashSet<String> parentNames = new LinkedHashSet<String>();
        if (parents != null) {
            // TreeSet drops parents that compare as equal and orders the rest by natural ordering,
            // so DataHolder must be comparable, and row order follows this order.
            Set<DataHolder> uniqueParentSet = new TreeSet<DataHolder>(parents);
            for (DataHolder parent : uniqueParentSet) {
                addParent(keyNames, parentNames, parent, subListNames, useAllValueNames);
            }
        }
        //load the column names
        columnNames = new String[valueNames.size() + keyNames.size() + parentNames.size()];
        columnSource = new byte[columnNames.length];
        int index = 0;
        // Parent and key columns both add to keyColumnCount; with 2 parent names and 3 key names
        // it grows by 5 and value columns start at index 5.
        for (String colName : parentNames) {
            columnSource[index] = PARENT;
            columnNames[index++] = colName;
            keyColumnCount++;
        }
        for (String colName : keyNames) {
            columnSource[index] = KEY;
            columnNames[index++] = colName;
            keyColumnCount++;
        }
        for (String colName : valueNames) {
            columnSource[index] = VALUE;
            columnNames[index++] = colName;
        }
    }

    private void addParent(Set<String> keyNames, Set<String> parentNames, DataHolder parent, Collection<String> subListNames, boolean useAllValueNames) {
        //find appropriate children
        LinkedHashSet<DataHolder> rowValues = new LinkedHashSet<DataHolder>();
        int countForParent = 0;
        for (String subListName : subListNames) {
            Iterable<? extends DataHolder> subList = parent.getSubList(subListName);
            if (subList != null) {
                for (DataHolder subListMember : subList) {
                    // A child matches when no class is set or its class is holderClass or a
                    // subclass of it; getRowUnit applies the same test so its counting lines up
                    // with the counts recorded here.
                    if ((holderClass == null) || holderClass.isAssignableFrom(subListMember.getClass())) {
                        rowValues.add(subListMember);
                        countForParent++;
                        if (useAllValueNames) {
                            Iterator<String> valueNameIter = subListMember.getValueNames();
                            while ((valueNameIter != null) && valueNameIter.hasNext()) {
                                valueNames.add(valueNameIter.next());
                            }
                        }
                        Iterator<String> keyNameIter = subListMember.getKeyNames();
                        while ((keyNameIter != null) && keyNameIter.hasNext()) {
                            keyNames.add(keyNameIter.next());
                        }
                        if (showChildParents) {
                            Iterator<String> parentNameIter = subListMember.getParentNames();
                            // A child without its own parent names falls back to its parent's key
                            // names, the same fallback getValue uses for parent columns.
                            if (parentNameIter == null) {
                                parentNameIter = parent.getKeyNames();
                            }
                            if (parentNameIter != null) {
                                while (parentNameIter.hasNext()) {
                                    parentNames.add(parentNameIter.next());
                                }
                            }
                        }
                    }
                }
            }
        }
        // Appended once per parent even when its count is zero.
        parentRanges.append(parent, countForParent);

        rowValues.clear();
    }

    public DataHolder getRowParent(int index) {
        return parentRanges.find(index);
    }

    public DataHolder getRowUnit(int index) {
        DataHolder rowUnit = rowCache.get(index);
        if (rowUnit != null) {
            return rowUnit;
        }
        DataHolder parent = getRowParent(index);
        Integer parentFirst = parentRanges.getValueStart(parent);
        // No start means the row maps to no recorded parent.
        if (parentFirst == null) {
            return null;
        }
        // The row's position among this parent's matching children; a start of 10 and index 12
        // give offset 2, the third match counted across sublists in subListNames order.
        int parentOffset = index - parentFirst;
        int seenIndex = 0;
        for (String subListName : subListNames) {
            Iterable<? extends DataHolder> subListValues = parent.getSubList(subListName);
            if (subListValues != null) {
                for (DataHolder nextValue : subListValues) {
                    if ((holderClass == null) || holderClass.isAssignableFrom(nextValue.getClass())) {
                        if (seenIndex == parentOffset) {
                            rowCache.put(index, nextValue);
                            return nextValue;
                        }
                        seenIndex++;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int getKeyColumnCount() {
        return keyColumnCount;
    }

    public int getRowCount() {
        // The row count is taken from the end of the recorded ranges, which is the total of
        // matching children.
        return parentRanges.getMaxValue();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Class<?> getColumnClass(int column) {
        return Object.class;
    }

    public Object getValue(int row, int col) {
        DataHolder rowValue = getRowUnit(row);
        if ((rowValue == null) || (col < 0) || (col >= columnSource.length)) {
            return null;
        }
        if (columnSource[col] == VALUE) {
            return rowValue.getValue(columnNames[col]);
        } else if (columnSource[col] == KEY) {
            return rowValue.getKey(columnNames[col]);
        } else if (columnSource[col] == PARENT) {
            Object value = rowValue.getParent(columnNames[col]);
            if (value == null) {
                DataHolder parent = getRowParent(row);
                if (parent != null) {
                    return parent.getKey(columnNames[col]);
                }
            }
            return value;
        }
        return null;
    }

    public void setValue(Object value, int row, int col) {
        // Null writes are ignored, values are stored as strings, and parent columns are never
        // written.
        if (value == null) {
            return;
        }
        DataHolder rowUnit = getRowUnit(row);
        if (rowUnit == null) {
            return;
        }
        if (columnSource[col] == VALUE) {
            rowUnit.setValue(columnNames[col], value.toString());
        } else if (columnSource[col] == KEY) {
            rowUnit.setKey(columnNames[col], value.toString());
        }
    }

    public void addTableModelListener(TableModelListener listener) {
    }

    public void removeTableModelListener(TableModelListener listener) {
    }

    public boolean isCellEditable(int row, int col) {
        return true;
    }
}
