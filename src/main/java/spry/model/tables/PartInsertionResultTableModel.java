/*
 * A Swing table model with one row per part result from the data store's part-result holder: nine
 * fixed key columns, then one String column for each test in the data store's test list.
 * makeColumnLists builds parallel name and type arrays and fills testsEffectiveColumn, which maps
 * a table column to a position in the test list. getValue and setValue use that map to find the
 * Test for a column and to read or write the part's result string for it. Rows and test lookups go
 * through dataStore, so reads need a data store set first.
 */
package spry.model.tables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import spry.model.Lot;
import spry.model.NullDataStoreException;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;

/**
 * Implements the {@link javax.swing.table.TableModel} for parts in a given
 * {@link LotInsertion}.
 *
 **/
public class PartInsertionResultTableModel extends
	AbstractDataStoreBasedTableModel<PartInsertion> {

    /**
     * Maps each test column's table index (9 and up) to a position in the test list; with two
     * tests, column 9 maps to 0 and column 10 maps to 1.
     */
    private HashMap<Integer, Integer> testsEffectiveColumn = new HashMap<>();

    /**
     * Filled by makeColumnLists from the data store; it stays null without one, so only the fixed
     * columns exist.
     */
    private Collection<Test> tests = null;

    /**
     * @throws NullDataStoreException
     */
    public PartInsertionResultTableModel(RecordBasedDataStore d) throws NullDataStoreException {
	super(d);
	setDataStore(d);
    }

    /**
     * Leaves dataStore null, so getRowCount, getRowUnit and the value methods need a data store
     * set before they are used.
     */
    public PartInsertionResultTableModel() {
	this.dataStore = null;
    }

    /**
     * Matches the nine fixed columns built in makeColumnLists; test columns follow these.
     */
    @Override
    public int getKeyColumnCount() {
	/*
	 * Lot Id, SubLot Id, Part Id, X Location, Y Location, Head, Site,
	 * Hardware Bin, Software Bin.
	 */
	return 9;
    }

    @Override
    protected void makeColumnLists() {
	// Names and types are parallel arrays, and index i of each describes column i in the order
	// getValue returns them; column 0 returns the Lot object itself.
	String[] fixedColNames = { "Lotid", "SubLotid", "Partid", "X_Location", "Y_Location",
		"Test_Head", "Test_Site", "Hardware_Bin", "Software_Bin" };
	Class<?>[] fixedColTypes = { Lot.class, String.class, String.class, Short.class, Short.class,
		Integer.class, Integer.class, Integer.class, Integer.class };

	int columnCount = fixedColNames.length;
	if (getDataStore() != null) {
	    // Every entry of the test collection is counted, so the arrays are sized for all tests.
	    List<Test> usableCols = new ArrayList<>();
	    tests = dataStore.getTestHolder().getTestList().getTests();
	    if (tests != null) {
		for (Test value : tests) {
		    usableCols.add(value);
		}
	    }
	    columnCount += usableCols.size();
	}
	columnNames = new String[columnCount];
	columnTypes = new Class<?>[columnCount];

	int index;
	for (index = 0; index < fixedColNames.length; index++) {
	    columnNames[index] = fixedColNames[index];
	    columnTypes[index] = fixedColTypes[index];
	}

	// index is 9 here, left by the fixed-column loop, so test columns start right after the key
	// columns.
	if (tests != null) {
	    int testsIndex = 0;
	    for (Test value : tests) {
		if (value != null) {
		    columnNames[index] = value.toString();
		    testsEffectiveColumn.put(index, testsIndex);
		    // The post-increment sets the type for the current column before moving to the next
		    // one.
		    columnTypes[index++] = String.class;
		    testsIndex++;
		}
	    }
	}
    }

    @Override
    public int getRowCount() {
	return dataStore.getPartResultHolder().getPartResultCount();
    }

    @Override
    public PartInsertion getRowUnit(int index) {
	return dataStore.getPartResultHolder().getResult(index);
    }

    @Override
    protected Object getValue(final int row, final int column) {
	try {
	    PartInsertion rowUnit = getRowUnit(row);
	    if (rowUnit == null) {
		return null;
	    }
	    if (column == 0) {
		return rowUnit.getInsertion().getLot();
	    }
	    if (column == 1) {
		return rowUnit.getInsertion().getSubLotLabel();
	    }
	    if (column == 2) {
		return rowUnit.getId();
	    }
	    if (column == 3) {
		return rowUnit.getXLocation();
	    }
	    if (column == 4) {
		return rowUnit.getYLocation();
	    }
	    if (column == 5) {
		return rowUnit.getHead_num();
	    }
	    if (column == 6) {
		return rowUnit.getSite_num();
	    }
	    if (column == 7) {
		return rowUnit.getHardwareBin().getNumber();
	    }
	    if (column == 8) {
		return rowUnit.getSoftwareBin().getNumber();
	    }

	    // Columns at or beyond 9 plus the mapped test count return null; with three test columns,
	    // column 12 returns null.
	    int runningList = 9;
	    if (column >= runningList + testsEffectiveColumn.size()) {
		runningList += dataStore.getTestHolder().getTestList().getTests().size();
		return null;
	    }
	    Integer originalColumn = testsEffectiveColumn.get(column);
	    try {
		Test columnUnit = dataStore.getTestHolder().getTestList().getTests().get(originalColumn);
		// Returns the part's result string for this test, or null when the part has no result for
		// it.
		return rowUnit.getResultForTest(columnUnit) != null ? rowUnit
			.getResultForTest(columnUnit).getResultString() : null;
	    } catch (NullPointerException n) {
		// A part may have no results for some of the tests.
		return "";
	    }
	} catch (OutOfMemoryError o) {
	    // On OutOfMemoryError the trace is printed and the cell gets null.
	    o.printStackTrace();
	    return null;
	}
    }

    @Override
    protected void setValue(final Object newValue, final int row, final int column) {
	try {
	    PartInsertion rowUnit = getRowUnit(row);
	    if (rowUnit == null) {
		return;
	    }
	    // Column 1 writes the wafer id when the part has a wafer, and the sublot label otherwise;
	    // columns 3 and 4 need a Short and the bin columns need an Integer.
	    if (column == 0) {
		rowUnit.getInsertion().getLot().setLotid(newValue.toString());
	    } else {
		if (column == 1) {
		    if (rowUnit.getWafer() == null) {
			rowUnit.getInsertion().setSubLotLabel(newValue.toString());
		    } else {
			rowUnit.getWafer().setId(newValue.toString());
		    }
		} else {
		    if (column == 2) {
			rowUnit.setId(newValue.toString());
		    } else {
			if (column == 3) {
			    rowUnit.setXLocation((Short) newValue);
			} else {
			    if (column == 4) {
				rowUnit.setYLocation((Short) newValue);
			    } else {
				if (column == 5) {
				    // Head is not editable.
				} else {
				    if (column == 6) {
					// Site is not editable.
				    } else {
					if (column == 7) {
					    // The bin is looked up by number in the bin list of the insertion's
					    // program.
					    rowUnit.setHardwareBin(rowUnit
						    .getInsertion().getProgram().getBinList()
						    .getHardwareBin((Integer) newValue, true));
					} else {
					    if (column == 8) {
						rowUnit.setSoftwareBin(rowUnit
							.getInsertion().getProgram().getBinList()
							.getSoftwareBin((Integer) newValue, true));
					    }
					}
				    }
				}
			    }
			}
		    }
		}
	    }
	    int runningList = 9;
	    if (column < runningList + testsEffectiveColumn.size()) {
		// For a test column the new value is cast to String and stored on the part's result for
		// that test; a missing result leaves it unchanged.
		Integer originalColumn = testsEffectiveColumn.get(column);
		try {
		    Test columnUnit = dataStore.getTestHolder().getTestList().getTests()
			    .get(originalColumn);
		    rowUnit.getResultForTest(columnUnit).setResultString((String) newValue);
		} catch (NullPointerException n) {
		}
	    }
	    runningList += dataStore.getTestHolder().getTestList().getTests().size();
	    // Tells listeners that this row changed.
	    fireTableRowsUpdated(row, row);
	} catch (OutOfMemoryError o) {
	    o.printStackTrace();
	}
    }

}
