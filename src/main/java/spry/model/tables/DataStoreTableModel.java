/*
 * Shows each record of a RecordBasedDataStore as one row with seven fixed columns: record number,
 * type name, description, test head, test site, pass/fail state and result. Row count and row
 * units come straight from the data store. Each cell is worked out from which holder interfaces or
 * classes the record implements, giving an empty string where a column does not apply to that
 * record.
 */
package spry.model.tables;

import spry.input.DataRecord;
import spry.input.DataRecordTypeList;
import spry.model.NullDataStoreException;
import spry.model.PassFailHolder;
import spry.model.RecordBasedDataStore;
import spry.model.bin.BinSummary;
import spry.model.equipment.TesterHeadSiteHolder;
import spry.model.test.TestResult;
import spry.model.util.ExceptionHandlerManager;

public class DataStoreTableModel extends AbstractDataStoreBasedTableModel<DataRecord>{
    /**
     * Column indices; they must match the order of fixedColNames and fixedColTypes in
     * makeColumnLists.
     */
    private static final int RECORD_NUMBER = 0;
    private static final int RECORD_TYPE = 1;
    private static final int RECORD_DESCRIPTION = 2;
    private static final int TEST_HEAD = 3;
    private static final int TEST_SITE = 4;
    private static final int PF = 5;
    private static final int RESULTS = 6;


	public DataStoreTableModel(RecordBasedDataStore d)
			throws NullDataStoreException {
		super(d);
        setDataStore(d);
	}
    /**
     * Leaves no store; getRowCount, getValue and getRowUnit read dataStore directly, so one must
     * be set before rows are asked for.
     */
    public DataStoreTableModel() {
        dataStore = null;
    }

    //get the key column count
    public int getKeyColumnCount() {
        // Only the record number column is counted as a key.
        return 1;
    }


    protected void makeColumnLists() {
        String[] fixedColNames = new String[]{
                "Record_Number", "Record_Type", "Record_Description", "Test Head", "Test Site", "P/F", "Results"
        };
        Class<?>[] fixedColTypes = new Class[]{
                Integer.class, String.class, String.class, String.class, String.class, String.class, String.class
        };
        int columnCount = fixedColNames.length;
        columnNames = new String[columnCount];
        columnTypes = new Class[columnCount];
        for(int index=0;index < fixedColNames.length;index++) {
            columnNames[index] = fixedColNames[index];
            columnTypes[index] = fixedColTypes[index];

        }
    }
	public int getRowCount() {
        return dataStore.getRecordCount();
	}


	protected Object getValue(int row, int column) {
        DataRecord rowUnit =null;
        try {
            int currentRow = row;
            // The row index is passed to the store unchanged.
            rowUnit = dataStore.getRecord(currentRow);
            if(rowUnit == null) {
                return null;
            }
            if (column == RECORD_NUMBER) {
                return rowUnit.getRecordNumber();
            } else if (column == RECORD_TYPE) {
                return DataRecordTypeList.getInstance().getType(rowUnit).getTypeName();
            } else if (column == RECORD_DESCRIPTION) {
                return rowUnit.getDescription();
            }
            else if (column == TEST_HEAD || column == TEST_SITE) {
                if (rowUnit instanceof TesterHeadSiteHolder) {
                    return (column == TEST_HEAD ?
                            ((TesterHeadSiteHolder) rowUnit).getHead_num() : ((TesterHeadSiteHolder) rowUnit).getSite_num());
                } else {
                    return "";
                }
            }
            else if (column == PF) {
                if (rowUnit instanceof PassFailHolder) {
                    PassFailHolder pfh = (PassFailHolder) rowUnit;
                    // Invalid is checked before failed, so an invalid failing record shows Invalid
                    // rather than F.
                    if (pfh.isFailedInvalid()) {
                        return "Invalid";
                    }
                    return (pfh.isFailed() ? "F" : "P");
                } else {
                    return "";
                }
            }
            else if (column == RESULTS) {
                if (rowUnit instanceof TestResult) {
                    return ((TestResult) rowUnit).getResultString();
                } else if (rowUnit instanceof BinSummary) {
                    // Bin summaries show their total part count in place of a result string.
                    return ((BinSummary) rowUnit).getTotalPartsInBin();
                } else {
                    return "";
                }
            }
        } catch (OutOfMemoryError o) {
            o.printStackTrace();
            return null;
        }
        catch (NullPointerException n) {
            // Null pointers are handed to the shared handler and the cell shows null.
            ExceptionHandlerManager.getInstance().handleException(n);
            return null;
        }
        // Column indices outside the seven fixed ones end up here.
        return null;
	}

	protected void setValue(Object newValue, int row, int column) {
	}





	@Override
	public Class<?> getRowUnitClass() {
		return DataRecord.class;
	}

	@Override
	public DataRecord getRowUnit(int index) {
		return dataStore.getRecord(index);
	}


    public void reorder(int[] newRowOrder) {

    }
}
