/*
 * Builds a table model that lays out test results with tests as rows and part insertions as
 * columns, optionally pairing each part column with a pass/fail column. recreateTable first fills
 * the parallel row arrays (rowTest, rowPin, rowPinIndex) and then the column arrays, parts list
 * and partsEffectiveColumn map; getValue resolves each cell through that shared state to a test
 * and a part. A multi-result parametric test spans one row per pin or result index, and seven
 * non-test rows (site, bins, test time, start date, start time, file description) are placed
 * before or after the test rows depending on an option.
 */
package spry.model.tables;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.LotInsertion;
import spry.model.NullDataStoreException;
import spry.model.Pin;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.test.MultipleParametricTest;
import spry.model.test.MultiplePartParametricTestResult;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.model.test.TestResultList;
import spry.stdf.FTRResult;
import spry.ui.QuickEditApp;
import spry.ui.util.FilterUtils;
import spry.util.NewOptionsManager;
import spry.util.SortUtils;
import spry.util.StringUtils;

/**
 * Model for displaying Test/PartInsertion results in rows of tests and columns of parts
 */
public class MultipleTestResultByTestTableModel extends AbstractDataStoreBasedTableModel<Test> implements FilterableTableModel, TestResultBasedTableModel {

    /**
     * Shared options manager; getValue consults it per cell to decide whether units are shown
     * scaled.
     */
    private static NewOptionsManager om = NewOptionsManager.getInstance();

    /**
     * Test objects for each row
     */
    private Test[] rowTest;
    /**
     * Pin map key for multi-value result rows
     */
    private Integer[] rowPin;
    /**
     * Result index for multi-value result rows
     */
    private int[] rowPinIndex;
    /**
     * Maps a table column index to a position in parts; a data column and its _PF column map to
     * the same part, e.g. with PF columns on, columns 7 and 8 map to part 0 and columns 9 and 10
     * to part 1.
     */
    private HashMap<Integer, Integer> partsEffectiveColumn = new HashMap<>();
    private ArrayList<PartInsertion> parts = new ArrayList<>(); //Parts shown as columns

    /**
     * Re-read from the options on every makeColumnLists call, so it always matches the current
     * column layout.
     */
    private boolean usePfCol = false;
    
    /**
     * Read once at construction, so later changes to this option do not move the non-test rows of
     * an existing model.
     */
    private boolean nonTestRowsFirst = NewOptionsManager.getInstance().optionIsTrue("Show Non-Test Rows First in Results by Test");

    public MultipleTestResultByTestTableModel(RecordBasedDataStore d) throws NullDataStoreException {
        super(d);
        setDataStore(d);
    }

    /**
     * Leaves the row arrays null, so getRowCount reports 0 until rows are built.
     */
    public MultipleTestResultByTestTableModel() {
        dataStore = null;
    }

    @Override
    public void recreateTable() {
        // Rows are rebuilt before columns, and the structure change is fired before the data
        // change, so listeners see the new column set before reading cells.
        recreateTestRows();
        makeColumnLists();
        fireTableStructureChanged();
        fireTableDataChanged();
    }
    
    /**
     * Works in two passes over the same filtered, sorted test list: the first counts rows to size
     * the arrays, the second fills them. Both passes must branch identically or the arrays are
     * under- or over-filled.
     */
    protected void recreateTestRows() {
        List<Test> tests = dataStore.getTestHolder().getTestList().getTests();
        int testPinCount = 0;
        int singleTestCount = 0;
        Predicate<BasicSummary<?>> testFilter = null;
        // The UI lookup is guarded so that if the UI class cannot be loaded, testFilter stays null
        // and every test with a non-negative number is kept.
        try {
            if (QuickEditApp.getInstance() != null && QuickEditApp.getInstance().getCurrentView() != null) {
                testFilter = QuickEditApp.getInstance().getCurrentView().getTestFilter();
            }
        } catch (NoClassDefFoundError e) {
        }
        final Predicate<BasicSummary<?>> finalTf = testFilter;
        if (tests != null) {
            final BasicSummaryList<TesterHeadSite> bsl = dataStore.getPartResultHolder().getBasicSummaryList();
            // Keeps tests numbered zero or higher whose complete summary passes the view's filter,
            // then sorts them with the shared test sorter.
            tests = tests.stream().filter(test -> test.getNumber() >= 0 && (finalTf == null || finalTf.test(bsl.getCompleteSummary(test)))).sorted(SortUtils.getTestSorter()).collect(Collectors.toList());
            for (Test test : tests) {
                if (test instanceof MultipleParametricTest) {
                    MultipleParametricTest multiTest = (MultipleParametricTest) test;
                    // A multi-result test with default return indexes {3, 5, 9} adds 3 rows; one
                    // without them and a max result count of 4 adds 4 rows; any other test adds 1
                    // row.
                    int[] pinIndexes = multiTest.getDefaultRtn_indx();
                    if (pinIndexes != null && pinIndexes.length > 0) {
                        testPinCount += pinIndexes.length;
                    } else {
                        testPinCount += multiTest.getMaxResultCount();
                    }
                } else {
                    singleTestCount++;
                }
            }
        }
        // The three arrays are parallel and share the index of a test row, not of a table row.
        rowTest = new Test[testPinCount + singleTestCount];
        rowPin = new Integer[testPinCount + singleTestCount];
        rowPinIndex = new int[testPinCount + singleTestCount];
        int testPin = 0;
        if (tests != null) {
            for (Iterator<Test> testIter = tests.iterator(); testIter.hasNext(); ) {
                Test nextTest = testIter.next();
                if (nextTest instanceof MultipleParametricTest) {
                    MultipleParametricTest mpTest = (MultipleParametricTest) nextTest;
                    if (mpTest.getDefaultRtn_indx() != null && mpTest.getDefaultRtn_indx().length > 0) {
                        for (int pinIndex = 0; pinIndex < mpTest.getDefaultRtn_indx().length; pinIndex++) {
                            rowTest[testPin] = mpTest;
                            // rowPin holds the pin map key for that position while rowPinIndex
                            // holds the position itself, which getValue uses as the result index.
                            rowPin[testPin] = mpTest.getDefaultRtn_indx(pinIndex);
                            rowPinIndex[testPin] = pinIndex;
                            testPin++;
                        }
                    } else {
                        for (int resIndex = 0; resIndex < mpTest.getMaxResultCount(); resIndex++) {
                            rowTest[testPin] = mpTest;
                            // No pin key is known here, so -1 is stored and the result index alone
                            // identifies the row.
                            rowPin[testPin] = -1;
                            rowPinIndex[testPin] = resIndex;
                            testPin++;
                        }
                    }
                } else {
                    rowTest[testPin] = nextTest;
                    // Both -1 mark a single-result row; getValue leaves the pin name blank and
                    // reads result index 0 for it.
                    rowPin[testPin] = -1;
                    rowPinIndex[testPin] = -1;
                    testPin++;
                }
            }
        }
    }

    /**
     * Lays out seven fixed columns followed by one column per non-null part, or two per part when
     * PF columns are on; e.g. three parts with PF on gives 7 + 6 = 13 columns.
     */
    @Override
    protected void makeColumnLists() {
        usePfCol = NewOptionsManager.getInstance().optionIsTrue("Show PF Per Test");
        String[] fixedColNames = {"Test_Index", "Test#", "Test_Name", "Pin_Name", "Unit", "Low_Limit", "High_Limit"};
        Class[] fixedColTypes = {Long.class, Long.class, String.class, String.class, String.class, String.class, String.class};
        int columnCount = 7;
        Iterable<PartInsertion> partIter = null;
        if (getDataStore() != null) {
            List<PartInsertion> usableCols = new ArrayList<PartInsertion>();
            PartFilter partFilter = FilterUtils.getCurrentViewPartFilter();
            if (dataStore != null && dataStore.getPartResultHolder() != null) {
                partIter = dataStore.getPartResultHolder().getParts();
            }
            if (partFilter != null && partIter != null) {
                // The filtered parts are collected into a list because the iterable is walked
                // twice, once to count and once to fill.
                partIter = StreamSupport.stream(partIter.spliterator(), false).filter(partFilter).collect(Collectors.toList());
            }
            if (partIter != null) {
                for (PartInsertion part : partIter) {
                    if (part != null) {
                        usableCols.add(part);
                    }
                }
            }
            // Only non-null parts are counted, matching the second loop, which also skips nulls,
            // so the array sizes agree.
            columnCount += usableCols.size();
            if (usePfCol) {
                columnCount += usableCols.size();
                // pfCols is only reset when PF columns are on; every reader checks usePfCol before
                // touching it.
                pfCols = new BitSet();
            }
        }
        columnNames = new String[columnCount];
        columnTypes = new Class[columnCount];
        int index = 0;
        for (index = 0; index < fixedColNames.length; index++) {
            columnNames[index] = fixedColNames[index];
            columnTypes[index] = fixedColTypes[index];
        }
        // Cleared before refilling so mappings from a previous layout cannot point at removed
        // parts.
        partsEffectiveColumn.clear();
        parts.clear();
        if (partIter != null) {
            int partsIndex = 0;
            for (PartInsertion value : partIter) {
                if (value != null) {
                    columnNames[index] = value.toString();
                    // partsIndex advances once per part, not per column, so a part's PF column
                    // resolves to the same entry in parts.
                    partsEffectiveColumn.put(index, partsIndex);
                    parts.add(value);
                    columnTypes[index++] = String.class;
                    if (usePfCol) {
                        columnNames[index] = value.toString() + "_PF";
                        partsEffectiveColumn.put(index, partsIndex);
                        pfCols.set(index);
                        columnTypes[index++] = String.class;
                    }
                    partsIndex++;
                }
            }
        }
    }

    /**
     * Set bits mark the column indexes that show P/F instead of a value.
     */
    private BitSet pfCols = null;

    @Override
    public Class<?> getColumnClass(int col) {
        // Out-of-range columns return null instead of throwing.
        if (col >= 0 && col < columnTypes.length) {
            return columnTypes[col];
        } else {
            return null;
        }
    }

    @Override
    public int getColumnCount() {
        return columnTypes.length;
    }

    @Override
    public String getColumnName(int col) {
        if (col >= 0 && col < columnNames.length) {
            return columnNames[col];
        } else {
            return null;
        }
    }

    @Override
    public int getRowCount() {
        // rowPin is null until recreateTestRows has run.
        if (rowPin == null) {
            return 0;
        }
        // seven non-test rows (indexes 0 to 6) follow or precede the test rows
        return rowPin.length + 7;
    }

    /**
     * Here row is 0 to 6 within the non-test block. Column 2 carries the row labels, PF columns
     * and the other fixed columns stay blank, and part columns read per-part values. Rows 4 to 6
     * come from the part's lot insertion; row 6 falls back to the start date when there is no
     * first data file, and rows 4 to 6 give null when there is no lot insertion.
     */
    private Object getNonTestValue(int row, int column) {
        if (usePfCol && pfCols.get(column)) {
            return "";
        } else if (column == 2) {
            if (row == 6) {
                return "File Desc";
            } else if (row == 3) {
                return "Test_Time";
            } else if (row == 5) {
                return "Start Time";
            } else if (row == 4) {
                return "Start Date";
            } else if (row == 2) {
                return "Hardware_Bin";
            } else if (row == 1) {
                return "Software_Bin";
            } else if (row == 0) {
                return "Test_Site";
            }
        }
        if (column < 7) {
            return "";
        } // filler
        // Any column 7 or higher is taken as a part column and resolved through
        // partsEffectiveColumn.
        PartInsertion columnUnit = parts.get(partsEffectiveColumn.get(column));
        if (columnUnit == null) {
            return null;
        }
        if (row >= 4) {
            LotInsertion li = columnUnit.getInsertion();
            if (li != null) { // values up top
                if (row == 6 && li.getDataStore() != null && li.getDataStore().getDataFile(0) != null) {
                    return li.getDataStore().getDataFile(0).getDescription();
                } else if (row == 5) {
                    return (StringUtils.makeTime(li.getStartTime()));
                }
                return (StringUtils.makeDate(li.getStartTime()));
            }
        }

        if (row == 1) {
            return (columnUnit.getSoftwareBin());
        } else if (row == 2) {
            return (columnUnit.getHardwareBin());
        } else if (row == 3) {
            return (columnUnit.getTestTime());
        } else if (row == 0) {
            // Blank when the part has no head site.
            return columnUnit.getHeadSite() == null ? "" : columnUnit.getHeadSite().getSiteNumber();
        }
        return null;
    }

    @Override
    public Test getRowUnit(int index) {
        // index is a test-row index; indexes at or past the end give null.
        if (rowTest != null && rowTest.length > index) {
            return rowTest[index];
        }
        return null;
    }

    @Override
    public Test getTest(int row, int col) {
        if (nonTestRowsFirst) {
            // Converts a table row to a test row: with non-test rows first the first seven rows
            // give null and the rest shift by 7; otherwise the trailing seven rows fall past
            // rowTest and give null.
            return row < 7 ? null : getRowUnit(row - 7);
        }
        return getRowUnit(row);
    }

    @Override
    public PartInsertion getPartInsertion(int row, int col) {
        // Fixed columns have no map entry and give null.
        Integer originalColumn = partsEffectiveColumn.get(col);
        if (originalColumn == null) {
            return null;
        } else {
            return parts.get(originalColumn);
        }
    }

    /**
     * Translates the table row before reading: with non-test rows first and 10 test rows, table
     * row 9 is test row 2; with them last, table row 12 is non-test row 2 (Hardware_Bin).
     */
    @Override
    protected Object getValue(int row, int column) {
        try {
            if (nonTestRowsFirst) {
                if (row < 7) {
                    return getNonTestValue(row, column);
                }
                row -= 7;
            } else if (row >= rowTest.length) {
                return getNonTestValue(row - rowTest.length, column);
            }
            if (column == 0) {
                // Shows the 1-based position of the test row.
                return row + 1;
            }
            Test test = rowTest[row];
            if (column == 1) {
                return test == null ? null : test.getNumber();
            } else if (column == 2) {
                return test == null ? null : test.getName();
            } else if (column == 3) {
                // Only rows that carry a result index get a pin name.
                if (rowPinIndex[row] != -1 && test != null) { // multi-result row
                    return StringUtils.formatPinName((Pin) test.getPinMap().get(rowPin[row]));
                }
                return "";
            } else if (column == 4) {
                if (test == null || test.getUnit() == null) {
                    return "";
                } else {
                    // Either scaling option switches to the parametric test's scaled unit.
                    if (om.optionIsTrue("Display Scaled Test Results Using Format String") || om.optionIsTrue("Display Scaled Test Results")) {
                        return ((ParametricTest) test).scaleUnit();
                    } else {
                        return test.getUnit();
                    }
                }
            } else if (column == 5) {
                return test == null || !(test instanceof ParametricTest) ? "" : ((ParametricTest) test).formatLowLimit(true);
            } else if (column == 6) {
                return test == null || !(test instanceof ParametricTest) ? "" : ((ParametricTest) test).formatHighLimit(true);
            } else {
                int runningList = 7;
                // Guards that the column falls inside the part columns before looking up the part.
                if (column < (runningList + partsEffectiveColumn.size())) {
                    Integer originalColumn = partsEffectiveColumn.get(column);
                    PartInsertion columnUnit = parts.get(originalColumn);
                    // Depending on isRetrievingByColumn, the result is read from the part itself
                    // or looked up in the store's test result holder for this test and part.
                    TestResult result = isRetrievingByColumn() ? columnUnit.getResultForTest(test) : dataStore.getTestResultHolder().getResultForPart(test, columnUnit);
                    if (result == null) {
                        return "";
                    } else if (result instanceof TestResultList) {
                        // When a part has several results for a test, the latest one is shown.
                        result = ((TestResultList<TestResult>) result).getLatestResult();
                    }
                    MultiplePartParametricTestResult multiResult = (result instanceof MultiplePartParametricTestResult) ? (MultiplePartParametricTestResult) result : null;
                    float resultNum;
                    boolean isPf = false;
                    // Single-value results answer a PF column directly (blank when flagged
                    // invalid); multi-value results go on and are judged per index against the
                    // limits.
                    if (usePfCol && pfCols.get(column)) {
                        if (multiResult == null) {
                            if (result.isTestFailedInvalid()) {
                                return "";
                            } else {
                                return result.isTestFailed() ? "F" : "P";
                            }
                        }
                        isPf = true;
                    }
                    // Functional results show their result string; other single results show their
                    // first value.
                    if (multiResult == null) {
                        if (result == null) {
                            return "";
                        }
                        if (result instanceof FTRResult) {
                            return ((FTRResult) result).getResultString();
                        }
                        resultNum = result.getResultN(0);
                    } else {
                        try {
                            int resultIndex = rowPinIndex[row];
                            // A single-result row with index -1 reads index 0.
                            if (resultIndex == -1) { // no result index, single result row
                                resultIndex = 0;
                            }
                            // A part that recorded fewer values than this row's index shows blank.
                            if (multiResult.getResultCount() <= resultIndex) {
                                return "";
                            }

                            try {
                                resultNum = multiResult.getResultValue(resultIndex);
                                if (isPf) {
                                    // A missing limit is not checked; e.g. low 1.0, high 2.0 and
                                    // value 2.5 gives F, while 1.5 gives P.
                                    if ((test.getLowLimit() != null && resultNum < test.getLowLimit())
                                            || (test.getHighLimit() != null && resultNum > test.getHighLimit())) {
                                        return "F";
                                    } else {
                                        return "P";
                                    }
                                }
                            } catch (ArrayIndexOutOfBoundsException ai) {
                                return ""; //should not get here.
                            }
                        } catch (NullPointerException n) {
                            // Failures while reading a multi-value result are logged and the cell
                            // shows blank.
                            n.printStackTrace();
                            System.out.println("Null pointer for " + row + "," + column);
                            return "";
                        } catch (ArrayIndexOutOfBoundsException a) {
                            a.printStackTrace();
                            System.out.println("Array out of bounds for " + row + "," + column);
                            return "";
                        }
                    }
                    // The value is formatted by the test; the raw float is returned only when
                    // there is no test.
                    if (test != null) {
                        return ((ParametricTest) test).formatResult(resultNum);
                    }
                    return resultNum;

                }
            }
            return null;
        } catch (OutOfMemoryError o) {
            o.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Edits are discarded; the model does not write values back.
     */
    @Override
    protected void setValue(Object obj, int row, int column) {
    }
}
