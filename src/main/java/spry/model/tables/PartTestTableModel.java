/*
 * Presents the test results of every part insertion in a data store as table rows, with one row
 * per result, or one row per pin value when the MPR-by-pin option is on. makeColumnLists builds
 * the column names and types (the core columns, then optional split-pin and condition columns) and
 * gives each part a run of row indices in partRanges. getRowUnit maps a row index back to its part
 * and result, caching the expanded result list of the last part it resolved. getValue turns a row
 * and column into a cell value. Rows can only be resolved after makeColumnLists has filled
 * partRanges, since getRowCount and getRowUnit both read it.
 */
package spry.model.tables;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.bin.Bin;
import spry.model.part.PartInsertion;
import spry.model.test.FlyweightResult;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTestResult;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.reader.stdf.PRR;
import spry.stdf.RecordList;
import spry.util.IndexRange;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/**
 * Table model representing <i>test data for a series of parts</i>: one row
 * per test result of each {@code PartInsertion}.
 * <p>
 * In order to map a row index back to the appropriate part and TestResult,
 * each part is given a range of row indices in an {@code IndexRange}.
 */
public class PartTestTableModel extends AbstractDataStoreBasedTableModel<TestResult> {

    /**
     * Positions 0 to 19 are the core columns; each index must match the same slot in coreColTypes
     * and the matching case in getValue's switch.
     */
    static final String[] coreColNames = new String[] { "Data_File", "Lot id","SubLotid","Partid","X_Location","Y_Location",
            "Test_Site",
            "Hardware_Bin","Hardware_Bin_Name","Software_Bin","Software_Bin_Name",
            "Part Timestamp",
            "Part Serial",
            "Test#","Test_Name","Result","P/F","Low_Limit","High_Limit","Unit"
                                                                     };

    /**
     * Holds one index range per part; getRowUnit takes a part's row count as the pair's second
     * value minus its first.
     */
    private IndexRange<PartInsertion> partRanges = new IndexRange<PartInsertion>();

    /**
     * for efficiency's sake, we remember the last PartInsertion requested and its results.
     */
    private PartInsertion lastPart = null;

    /**
     * Results of lastPart in row order, with multi-pin results expanded into one entry per pin
     * when that applies; the entry for a row is found by subtracting the part's start index from
     * the row index.
     */
    private List<TestResult> resultsForLastPart = null;

    /**
     * Should the conditions be displayed in the results tables always.
     */
    private boolean showConditions = true;

    /**
     * Maps a column index to a condition name; built in makeColumnLists and read by getValue for
     * columns beyond the core and split-pin columns.
     */
    private Map<Integer,String> colConditions = null;

    /**
     * Should the test names be split into pin columns
     */
    private boolean splitPin = true;

    /**
     * Read once per instance from the options, so a later change to the option does not alter an
     * existing model.
     */
    private boolean showMprByPin = NewOptionsManager.getInstance().optionIsTrue("Make Separate Test Per MPR PIN");

    Logger logger = Logger.getLogger("spry.model.tables");

    public PartTestTableModel() {
        super();
        init();
    }
    public PartTestTableModel(RecordBasedDataStore ds) {
        super(ds);
        init();
    }

    /**
     * Parts that compareTo reports as equal are further ordered by record number when both are PRR
     * records, so distinct PRR records still get separate ranges.
     */
    private void init() {
        partRanges.setComparator(new Comparator<PartInsertion>() {
            @Override
            public int compare(PartInsertion a, PartInsertion b) {
                int cmp = a.compareTo(b);
                if ((cmp == 0) && (a instanceof PRR) && (b instanceof PRR))
                    return (((Integer)(((PRR)a).getRecordNumber())).compareTo
                                ((((PRR)b).getRecordNumber())));
                else return cmp;
            }
        });
    }

    public ParametricTestResult getRowUnit() {
        return null;
    }

    @Override
     public int getRowCount() {
        // The row count is the largest index held by partRanges, so it stays in step with the
        // ranges appended in makeColumnLists.
        return partRanges.getMaxValue();
    }

    @Override
    protected void makeColumnLists() {

        Class<?>[] coreColTypes = new Class<?>[] { String.class,String.class,String.class,String.class,Short.class,Short.class,Integer.class,
                Bin.class,String.class,Bin.class,String.class,String.class,String.class,Long.class,
                String.class,String.class,String.class,String.class,String.class,String.class
                                                 };
        int columnCount = coreColNames.length;

        // The three split-pin columns take indices 20 to 22, which is where getValue expects them.
        if (splitPin) columnCount += 3;
        boolean addConditionCols = false;
        if (showConditions)
            if ((dataStore != null) && (dataStore.getAllConditionNames() != null)) {
                // Condition columns start right after the core and split-pin columns, so at index
                // 23 when splitPin is on.
                int index = columnCount;
                columnCount += dataStore.getAllConditionNames().size();
                addConditionCols = true;

                // create condition names here
                colConditions = new LinkedHashMap<Integer,String>();
                for(String cond : dataStore.getAllConditionNames()) {
                    // Null names and names shorter than two characters are skipped and do not use
                    // up an index. For example, conditions "VDD" and "T" with splitPin on give
                    // "VDD" at 23 and a column count of 24.
                    if ((cond != null) && (cond.length() >= 2))
                    {
                        if (cond != null) {
                            colConditions.put(index, cond);
                        }
                        index ++;
                    }
                }
                // Resetting the count to the next free index sizes the arrays for the kept
                // conditions only, not for every condition name.
                columnCount = index;
            }
        columnNames = new String[columnCount];
        columnTypes = new Class[columnCount];
        int index = 0;
        for(; index < coreColNames.length; index ++) {
            columnNames[index] = coreColNames[index];
            columnTypes[index] = coreColTypes[index];
        }
        if (splitPin) {
            columnNames[index] = "Test_Block";
            columnTypes[index ++] = String.class;
            columnNames[index] = "Channel";
            columnTypes[index ++] = String.class;
            columnNames[index] = "Pin_Name";
            columnTypes[index ++] = String.class;
        }

        // Condition columns are filled by their stored index, so they land after the split-pin
        // columns whatever order the arrays were filled in.
        if (addConditionCols)
            for(Map.Entry<Integer,String> condEntry : colConditions.entrySet()) {
                int i = condEntry.getKey();
                columnNames[i] = condEntry.getValue();
                columnTypes[i] = String.class; //just as if they were strings
            }

        Iterable<PartInsertion> partIter = null;
        if ((dataStore != null) && (dataStore.getPartResultHolder() != null)) {
            partIter = dataStore.getPartResultHolder().getParts();
            if (partIter != null) {
                // Each part's row count is either the sum of getResultCount over its results (one
                // row per pin value) or the number of its results. Parts with no results get no
                // range, and a part already in partRanges is not appended again.
                for(PartInsertion part : partIter) {
                    if (part != null) {
                        int partResultCount = 0;
                        RecordList recordList = part.getPartResultList();
                        if (recordList != null) {
                            ResultsForTest<PartInsertion,Test> results = recordList.getResults(part);
                            if (results != null) {
                                if (showMprByPin)
                                {
                                    for(TestResult tr : results.getResults())
                                        partResultCount += tr.getResultCount();
                                }
                                else partResultCount = part.getPartResultList().getResults(part).getResults().size();
                            }

                        }
                        if (partResultCount > 0) {
                            // now add first/last index to our list

                            Pair<Integer,Integer> existing = partRanges.get(part);
                            if (existing == null) // only append parts not already present
                                partRanges.append(part,partResultCount);
                        }
                    }
                }
            }
        }
    }

    @Override
    public TestResult getRowUnit(int index) {
        // Finds the part whose range contains this row.
        PartInsertion part = partRanges.find(index);
        Integer firstValue = null;

        // The result list is rebuilt only when the row belongs to a different part than the cached
        // one, so consecutive rows of one part reuse it.
        if ((part != null) && ((lastPart == null) || (!lastPart.equals(part)))) {
            lastPart = part;
            ResultsForTest<PartInsertion,Test> partResults = part.getPartResultList().getResults(part);
            Pair<Integer,Integer> indexes = partRanges.get(part);
            if (indexes == null) return null;
            int size = indexes.second - indexes.first;
            // Expansion happens only when the part's range is larger than its result count. For
            // example, results with counts 1 and 3 give a size of 4, which is more than 2, so the
            // list holds the first result plus three FlyweightResults, each carrying one value and
            // its pin-specific test.
            if (showMprByPin && (size > partResults.getResults().size())) {
                resultsForLastPart = new ArrayList<TestResult>(size);
                for(TestResult tr : partResults.getResults())
                {
                    // A result with a count of one is kept as it is; a multi-value result is
                    // expanded only when its test is a MultipleParametricTest.
                    if (tr.getResultCount() == 1) resultsForLastPart.add(tr);
                    else if ((tr.getResultCount() > 1) && (tr.getTest() instanceof MultipleParametricTest)) {
                        MultipleParametricTest mpt = (MultipleParametricTest)tr.getTest();
                        for(int i = 0; i < tr.getResultCount(); i ++)
                            resultsForLastPart.add(new FlyweightResult(tr,tr.getResultN(i),mpt.getPinSpecificTestForRawIndex(i)));
                    }

                }
            }
            else resultsForLastPart = new ArrayList<TestResult>(partResults.getResults());
        }
        if (resultsForLastPart != null) {
            firstValue = partRanges.getValueStart(part);
            if (firstValue == null) System.out.println("here with null firstValue for "+part);
            else {
                // The row's position inside the part's list. For example, a part starting at 10
                // serves row 12 from its third entry; a position past the list's end yields null.
                int relativeIndex = index - firstValue.intValue();

                if (relativeIndex < resultsForLastPart.size())
                    return resultsForLastPart.get(relativeIndex);
            }
        }
        return null;
    }

    @Override
    protected void setValue(Object newValue, int origRow, int origCol) {}

    /**
     * Returns the value of the given column for the test result at the given row.
     *
     * @param origRow the request row index converted to an original index
     * @param col the request col index converted to an original index
     */
    @Override
    protected Object getValue(int origRow, int col) {
        // Every cell first resolves its TestResult, so the last-part cache in getRowUnit is what
        // keeps repeated column reads of one row cheap.
        TestResult tr = getRowUnit(origRow);

        if (tr == null) return null;
        PartInsertion part = tr.getPart();
        if (part == null) return null;

 if (col < coreColNames.length) {
  switch (col)
        {
        // Columns 0 to 2 come from the part's LotInsertion; the data file name is taken from the
        // first data file of that insertion's data store.
        case 0 : case 1 : case 2: {
            LotInsertion li = part.getInsertion();
            if (li == null) return "";
            if (col == 2) return li.getSubLotLabel();
            if (col == 0) return li.getDataStore().getDataFile(0).getName();
            else {
            Lot lot = li.getLot();
            return lot == null ? "" : lot.getLotid();
            }
        }
        case 3 : return part.getId();
        case 4 : return part.getXLocation();
        case 5 : return part.getYLocation();

        case 6 : return part.getHeadSite() == null ? null : part.getHeadSite().getSiteNumber();
        case 7 : return part.getHardwareBin();
        case 8 : return part.getHardwareBin() == null ? null : part.getHardwareBin().getName();
        case 9 : return part.getSoftwareBin();
        case 10 : return part.getSoftwareBin() == null ? null : part.getSoftwareBin().getName();

        case 11 : return part.getTimestamp();
        case 12 : return part.getSerialNumber();

        // Columns 13 to 19 come from the result's test, while 15 and 16 come from the result
        // itself. Limits are shown as float strings, and a null limit gives a null cell.
        case 13: return tr.getTest().getNumber();
        case 14: return tr.getTest().toString();

        case 15: return tr.getResultString();
        case 16: if (!tr.isTestFailedInvalid()) return tr.isTestFailed() ? "F" : "P";
        // an invalid result falls through to the low limit
        case 17: return tr.getTest().getLowLimit() == null ? null : Float.toString(tr.getTest().getLowLimit().floatValue());
        case 18: return tr.getTest().getHighLimit() == null ? null : Float.toString(tr.getTest().getHighLimit().floatValue());
        case 19: return tr.getTest().getUnit();
        }
    } // end of core column names
else
    if (splitPin && (col <= 22)) { // split pin support
        if ((tr.getTest() == null) || (tr.getTest().getName() == null))
            return null;
        String testParts[] = this.testParts.get(tr.getTest());
        if (testParts == null) {
            testParts = tr.getTest().getName().split("\\s+");
            if (testParts.length >= 3) {
                String[] chanParts = testParts[2].split("<>");
                if (chanParts.length == 0) testParts[2] = null; else testParts[2] = chanParts[0].trim();
            }
            this.testParts.put(tr.getTest(), testParts);
        }
        switch(col) {

        // For the name "FUNC ch5 PINA<>x", Test_Block is "FUNC", Channel is "PINA" and Pin_Name is
        // "ch5". Channel reads the third token and Pin_Name the second.
        case 20: return testParts.length > 0 ? testParts[0] : null;
        case 21: return testParts.length > 2 ? testParts[2] : null;
            case 22: return testParts.length > 1 ? testParts[1] : null;
        }
    } // end of split pin support
    else {
        // Any other column is looked up as a condition name, and its value is read from the
        // result's first test condition.
        String cond = colConditions.get(col);
        if (cond != null)
         {
            return tr.getTestConditionN(0).getValue(cond);
         }
    } // end of condition support
    return null;
    }

    /**
     * Cache of split test names keyed by Test. It is filled lazily by getValue and is not cleared
     * anywhere in this class.
     */
    private Map<Test,String[]> testParts = new HashMap<Test,String[]>();
}
