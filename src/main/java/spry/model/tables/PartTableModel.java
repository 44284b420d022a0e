/*
 * A Swing table model listing parts with 17 fixed summary columns, covering identity, position,
 * pass and retest flags, bins, test time and failed tests. Rows come from one of two sources: a
 * list filtered from a PartResultHolder with the current view's part filter, or, when that list is
 * null, the data store's PRR-type records fetched by index. getValue and setValue map a column
 * index to a getter or setter on PartInsertion. Part flag, test count and test time need a cast to
 * PRR.
 */
package spry.model.tables;

import com.google.common.base.Joiner;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.NullDataStoreException;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.reader.stdf.PRR;
import spry.reader.stdf.StdfRecordTypes;
import spry.ui.util.FilterUtils;
import spry.util.StringUtils;

/**
 * Implements the {@link javax.swing.table.TableModel} for parts in a given lot
 * or a sublot.
 *
 **/
public class PartTableModel extends
	AbstractDataStoreBasedTableModel<PartInsertion> {

    public static final String NAME = "Part Summary";

    private PartResultHolder partResultHolder = null;

    /**
     * Non-null only when built from a PartResultHolder, and it then replaces the data store as the
     * row source.
     */
    private List<PartInsertion> parts = null;

    public PartTableModel(RecordBasedDataStore d) throws NullDataStoreException {
	super(d);
	setDataStore(d);
    }

    /**
     * The filter is applied once here, so the row list does not follow later filter changes.
     */
    public PartTableModel(final PartResultHolder prh) {
	this.partResultHolder = prh;
	makeColumnLists();
	initParts();
    }

    /**
     * No rows are available until a data store is set.
     */
    public PartTableModel() {
	dataStore = null;
    }

    @Override
    public int getKeyColumnCount() {
	// The first 13 columns, from "Lot id" to "Tests_Performed", are the key columns.
	return 13;
    }

    @Override
    protected void makeColumnLists() {
	String[] fixedColNames = { "Lot id", "SubLotid", "Waferid", "Partid", "Test_Head",
		"Test_Site", "X_Location", "Y_Location", "Part_flag", "Pass", "Retest", "Superseded",
		"Tests_Performed", "Hardware_Bin", "Software_Bin", "Test_Time", "Tests_Failed" };
	// Lot id is typed String because getValue returns the lot's identifier, not the Lot.
	Class<?>[] fixedColTypes = { String.class, String.class, String.class, String.class,
		Integer.class, Integer.class, Short.class, Short.class, Short.class, String.class,
		String.class, String.class, Integer.class, Integer.class, Integer.class,
		Integer.class, String.class };

	int columnCount = fixedColNames.length;
	columnNames = new String[columnCount];
	columnTypes = new Class<?>[columnCount];

	for (int index = 0; index < fixedColNames.length; index++) {
	    columnNames[index] = fixedColNames[index];
	    columnTypes[index] = fixedColTypes[index];
	}
    }

    private void initParts() {
	// Without a holder, parts stays null and rows come from the data store.
	if (partResultHolder != null) {
	    parts = PartFilter.includeFromPartResultHolder(
		    FilterUtils.getCurrentViewPartFilter(), partResultHolder)
		    .collect(Collectors.toList());
	}
    }

    @Override
    public int getRowCount() {
	if (parts != null) {
	    return parts.size();
	}
	// Counts the stored PRR-type records.
	return dataStore.getTypeCount(StdfRecordTypes.PRR_TYPE);
    }

    @Override
    public PartInsertion getRowUnit(int index) {
	if (parts != null) {
	    return parts.get(index);
	}
	// Each record of this type must be a PartInsertion or the cast fails.
	return (PartInsertion) dataStore.getRecordByType(StdfRecordTypes.PRR_TYPE, index);
    }

    @Override
    protected Object getValue(final int row, final int column) {
	try {
	    PartInsertion rowUnit = getRowUnit(row);
	    if (rowUnit == null) {
		return null;
	    }
	    if (column == 0 || column == 1) {
		LotInsertion li = rowUnit.getInsertion();
		// A part without an insertion gives null for both the lot and sublot columns.
		if (li == null) {
		    return null;
		}
		if (column == 0) {
		    Lot lot = li.getLot();
		    return lot == null ? null : lot.getIdentifier();
		}
		return li.getSubLotLabel();
	    }
	    if (column == 2) {
		return StringUtils.getWaferStr(rowUnit);
	    }
	    if (column == 3) {
		return rowUnit.getId();
	    }
	    if (column == 4) {
		return rowUnit.getHead_num();
	    }
	    if (column == 5) {
		return rowUnit.getSite_num();
	    }
	    if (column == 6) {
		return rowUnit.getXLocation();
	    }
	    if (column == 7) {
		return rowUnit.getYLocation();
	    }
	    if (column == 8) {
		// Columns 8, 12 and 15 need the row to be a PRR.
		return ((PRR) rowUnit).getPart_flg();
	    }
	    if (column == 9) {
		// An aborted part gives "Unknown"; otherwise a failed part gives "false" and a passing one
		// gives "true".
		if (rowUnit.isPartTestingAborted()) {
		    return "Unknown";
		}
		return Boolean.toString(!rowUnit.isPartFailed());
	    }
	    if (column == 10) {
		return Boolean.toString(rowUnit.isRetestedPart());
	    }
	    if (column == 11) {
		return Boolean.toString(rowUnit.isSuperseded());
	    }
	    if (column == 12) {
		return ((PRR) rowUnit).getNum_test();
	    }
	    if (column == 13) {
		return rowUnit.getHardwareBin().getNumber();
	    }
	    if (column == 14) {
		return rowUnit.getSoftwareBin().getNumber();
	    }
	    if (column == 15) {
		return ((PRR) rowUnit).getTest_t();
	    }
	    if (column == 16) {
		Collection<Test> failedTests = rowUnit.getFailedTests();
		if (failedTests == null) {
		    return "";
		}
		// Joins the failed tests' string forms with spaces and drops null entries, so T1, null, T2
		// gives "T1 T2".
		return Joiner.on(" ").skipNulls().join(failedTests);
	    }
	} catch (OutOfMemoryError o) {
	    o.printStackTrace();
	    return null;
	}
	// Columns outside 0 to 16 give null.
	return null;
    }

    @Override
    protected void setValue(final Object newValue, final int row, final int column) {
	try {
	    PartInsertion rowUnit = getRowUnit(row);
	    if (rowUnit == null) {
		return;
	    }
	    // Columns 2, 9, 10, 11 and 16 are not written, but the row update still fires.
	    if (column == 0) {
		try {
		    // When the insertion or lot is missing, the lot id is left unchanged.
		    rowUnit.getInsertion().getLot().setLotid((String) newValue);
		} catch (NullPointerException n) {
		}
	    } else {
		if (column == 1) {
		    rowUnit.getInsertion().setSubLotLabel(newValue.toString());
		} else {
		    if (column == 4) {
			// The Integer is narrowed to short, so out-of-range values wrap; 40000 becomes -25536.
			rowUnit.setHead_num(((Integer) newValue).shortValue());
		    } else {
			if (column == 5) {
			    rowUnit.setSite_num(((Integer) newValue).shortValue());
			} else {
			    if (column == 6) {
				rowUnit.setXLocation((Short) newValue);
			    } else {
				if (column == 7) {
				    rowUnit.setYLocation((Short) newValue);
				} else {
				    if (column == 8) {
					((PRR) rowUnit).setPart_flg((Short) newValue);
				    } else {
					if (column == 12) {
					    ((PRR) rowUnit)
						    .setNum_test((Integer) newValue);
					} else {
					    if (column == 13) {
						rowUnit.setHardwareBin(rowUnit
							.getInsertion()
							.getProgram()
							.getBinList()
							.getHardwareBin(
								(Integer) newValue, true));
					    } else {
						if (column == 14) {
						    rowUnit.setSoftwareBin(rowUnit
							    .getInsertion()
							    .getProgram()
							    .getBinList()
							    .getSoftwareBin(
								    (Integer) newValue, true));
						} else {
						    if (column == 15) {
							((PRR) rowUnit)
								.setTest_t((int) newValue);
						    } else {
							if (column == 3) {
							    rowUnit.setId((String) newValue);
							}
						    }
						}
					    }
					}
				    }
				}
			    }
			}
		    }
		}
	    }
	    // Tells listeners that this row changed, even when no field was written.
	    fireTableRowsUpdated(row, row);
	} catch (OutOfMemoryError o) {
	    o.printStackTrace();
	}
    }

}
