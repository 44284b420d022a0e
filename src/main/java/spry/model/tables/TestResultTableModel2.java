/*
 * Presents parametric test results as a table with one row per part insertion. Each row has 44
 * fixed descriptive columns (lot, location, bins, MIR header fields, equipment, wafer data, times,
 * pass/fail), then condition columns when conditions are used, then one column per test, each
 * optionally followed by a pass/fail column. makeColumnLists must run first: it reads display
 * options, builds a PartTestMatrix from the data store and the current view's filters, and sets
 * the column layout that getValue, setValue and getTest decode by index. When limits are shown,
 * five rows with test number, name, unit and limits sit above the part rows, and every row index
 * is shifted by five before it reaches the matrix.
 */
package spry.model.tables;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import spry.model.BasicSummary;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.NullDataStoreException;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.equipment.Equipment;
import spry.model.equipment.TestSiteGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.WCR;
import spry.stdf.FTRResult;
import spry.ui.QuickEditApp;
import spry.ui.util.FilterUtils;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

public class TestResultTableModel2 extends AbstractDataStoreBasedTableModel<PartInsertion> implements  TestResultBasedTableModel, FilterableTableModel {

    public static final String NAME = "Parametric Results";

    private static final long serialVersionUID = 1L;
    
    /**
     * Number of fixed descriptive columns; stays 0 until makeColumnLists runs, then 44 (Lot id
     * through Tests_Failed or First_Failed_Test).
     */
    private int fixedColumnCount=0;
    /**
     * When true, condition-name columns sit between the fixed and test columns and are passed to
     * the matrix; makeColumnLists sets it to false before building the layout.
     */
    protected boolean useConditions = false;
    
    /**
     * When true, each test column is followed by a PF column, so from firstTestCol the columns
     * alternate value, PF, value, PF.
     */
    private boolean usePfCol = false;
    /**
     * When true, five limit rows come before the part rows and every row index is shifted by 5;
     * the options listener also updates it after the layout is built.
     */
    private boolean includeLimits = false;
    private boolean usePartSequence = false;
    private boolean showFirstFailOnly = false;
    /**
     * conditionCols counts condition columns; firstTestCol is the model index of the first test
     * column, always fixedColumnCount plus conditionCols once makeColumnLists has run.
     */
    private int conditionCols = 0;
    private int firstTestCol = 0;
    
    private NewOptionsManager optionsManager = NewOptionsManager.getInstance();
    
    /**
     * Parts as rows and tests as columns; null until makeColumnLists, and while null getRowCount
     * reports a single row.
     */
    private PartTestMatrix matrix = null;
    /**
     * Either display flag makes the Unit limit row show the scaled unit instead of the raw test
     * unit.
     */
    private boolean formatResults = false;
    private boolean scaleResults = false;
    
    
    /**
     * Both filters are captured from the current view each time a matrix is built.
     */
    private PartFilter partFilter= null;
    private Predicate<BasicSummary<?>> testFilter = null;
    /**
     * Selects lookup through the data store's result holder by test and part instead of reading
     * the matrix cell; makeColumnLists sets it when the first lot insertion has more than 64
     * sites.
     */
    private boolean useTestBasedResultLookup = false;
    
    /**
     * Passes the store to the superclass and also applies it through setDataStore; columns are not
     * built here.
     */
    public TestResultTableModel2(RecordBasedDataStore d) throws NullDataStoreException  {
        super(d);
        setDataStore(d);
    }
    
    /**
     * Starts with no store; one must be set before makeColumnLists, which reads
     * dataStore.getLotInsertions().
     */
    public TestResultTableModel2()  {
        super();
        dataStore = null;
    }

    /**
     * Key columns are the fixed descriptive ones; condition and test columns follow them.
     */
    @Override
    public int getKeyColumnCount() {
        return fixedColumnCount;
    }
    
    /**
     * Refreshes partFilter and testFilter from the current view before building a new matrix, so
     * the rows and test columns follow that view's filtering.
     */
    protected PartTestMatrix getPartTestMatrix() {
        partFilter = FilterUtils.getCurrentViewPartFilter();
        // If the UI classes cannot be loaded, NoClassDefFoundError is swallowed and testFilter
        // keeps its previous value, which is null on first use.
        try {
            if (QuickEditApp.getInstance() != null && QuickEditApp.getInstance().getCurrentView() != null) {
                testFilter = QuickEditApp.getInstance().getCurrentView().getTestFilter();
            }
        } catch (NoClassDefFoundError e) {
        }
        
        return new PartTestMatrix(dataStore, true, useConditions, 
                NewOptionsManager.getInstance().optionIsTrue("Make Separate Test Per MPR PIN"), 
                testFilter, partFilter);
    }
    
    
    /**
     * The column is ignored: every cell in a row belongs to one part, and limit rows give null.
     */
    public PartInsertion getPartInsertion(int row, int col) {
        return getRowUnit(row);
    }
    

    /**
     * Rebuilds the whole layout: reads options, builds a fresh matrix, then fills columnNames and
     * columnTypes with fixed, condition and test columns in that order. getValue, setValue and
     * getTest decode columns by index against this layout, so they depend on it being current.
     */
    @Override
    protected void makeColumnLists() {
        // Keeps includeLimits in step with the option later on; only the row count and the row
        // offset change, and the columns stay as built.
        optionsManager.addListener((String option, Object value) -> {
            if (option.equals("Show Limits as First Rows")) {
                includeLimits = value.equals(Boolean.TRUE);
            }
        });
        formatResults = optionsManager.optionIsTrue("Display Scaled Test Results Using Format String");
        scaleResults = optionsManager.optionIsTrue("Display Scaled Test Results");
        
        // Because this is reset here, the condition branch below adds no columns and firstTestCol
        // ends up equal to fixedColumnCount.
        useConditions = false;
        usePfCol = NewOptionsManager.getInstance().getOption("Show PF Per Test").equals(Boolean.TRUE);
        includeLimits = NewOptionsManager.getInstance().getOption("Show Limits as First Rows").equals(Boolean.TRUE);
        usePartSequence = NewOptionsManager.getInstance().optionIsTrue("Use Part Sequence Instead of Part ID");
        showFirstFailOnly = NewOptionsManager.getInstance().optionIsTrue("Show Only First Failed Test");
        
        
        // Built after the flags are read, since useConditions is passed to the matrix.
        matrix = getPartTestMatrix();

        
        // Insertion order fixes the model index that getValue and setValue switch on, e.g. Lot id
        // 0, Hardware_Bin 8, Test_Type 14, Spec_Name 26, Handler 27, Tests_Failed 43; reordering
        // keys breaks those switches.
        LinkedHashMap<String, Class<?>> fixedCols = new LinkedHashMap<>();

        fixedCols.put("Lot id", String.class);
        fixedCols.put("SubLotid", String.class);
        fixedCols.put("Waferid", String.class);
        
        // Only the header changes here; getValue column 3 returns part.getIndex() or part.getId()
        // according to the same flag.
        fixedCols.put(usePartSequence ? "Part_Sequence" : "Partid", String.class);
        fixedCols.put("X_Location", Short.class);
        fixedCols.put("Y_Location", Short.class);
        fixedCols.put("Test_Head", Integer.class);
        fixedCols.put("Test_Site", Integer.class);
        fixedCols.put("Hardware_Bin", Integer.class); 
        fixedCols.put("Hardware_Bin_Name", String.class);
        fixedCols.put("Software_Bin", Integer.class); 
        fixedCols.put("Software_Bin_Name", String.class);
        fixedCols.put("Device", String.class);
        fixedCols.put("Device_Rev", String.class);
        fixedCols.put("Test_Type", String.class);
        fixedCols.put("Package", String.class);
        fixedCols.put("Foundry", String.class);
        fixedCols.put("Program", String.class);
        fixedCols.put("Program_Rev", String.class);
        fixedCols.put("Temperature", String.class);
        fixedCols.put("Test_Code", String.class);
        fixedCols.put("Operator", String.class);
        fixedCols.put("Tester", String.class);
        fixedCols.put("Tester_Type", String.class);
        fixedCols.put("Station", Short.class);
        fixedCols.put("User Text", String.class);
        fixedCols.put("Spec_Name", String.class);
        fixedCols.put("Handler", String.class);
        fixedCols.put("Load_Board", String.class);
        fixedCols.put("Contactor", String.class);
        fixedCols.put("Probe_System", String.class);
        fixedCols.put("Probe_Card", String.class);
        fixedCols.put("Flat", String.class);
        fixedCols.put("Die_Length", Float.class);
        fixedCols.put("Die_Width", Float.class);
        fixedCols.put("Start Date", String.class);
        fixedCols.put("End Date", String.class);
        fixedCols.put("Test_Time", Long.class);
        
        
        fixedCols.put("Part Text", String.class);
        fixedCols.put("Part Passed", String.class); //T or F 

        fixedCols.put("Max Site", Integer.class);
        fixedCols.put("Retest", String.class);
        fixedCols.put("Tests_Performed", Integer.class);
        // Only the header differs; column 43 always shows StringUtils.getFailedTestsString, which
        // receives showFirstFailOnly.
        if (showFirstFailOnly) {
            fixedCols.put("First_Failed_Test", String.class);
        } else {
            fixedCols.put("Tests_Failed", String.class);
        }
        
        // Each option above picks one of two keys, so the fixed count is 44 either way.
        fixedColumnCount = fixedCols.size();
        int columnCount = fixedCols.size();
 
        List<String> conditionNames = null;
        
        // Null and empty condition names are dropped, so conditionCols counts only named
        // conditions.
        if (useConditions) {
            Set<String> allCondNameSet = dataStore.getAllConditionNames();
            conditionNames = new ArrayList<>(allCondNameSet.size());
            for (String n : allCondNameSet) {
                if ((n != null) && (!(n.equals("")))) {
                    conditionNames.add(n);
                }
            }
            conditionCols = conditionNames.size();
            columnCount += conditionCols;
            firstTestCol = fixedColumnCount + conditionCols;
        } else {
            firstTestCol = fixedColumnCount;
        }
        
        // One name per matrix test column, in matrix order.
        String[] testColNames = matrix.getColNames();

        columnCount += testColNames.length;
        
        // PF columns double the test span: 44 fixed columns plus 3 tests gives 47 columns, or 50
        // with PF columns.
        if (usePfCol) {
            columnCount += testColNames.length;
        }
        
        String[] newColumnNames = new String[columnCount];
        Class<?>[] newColumnTypes = new Class<?>[columnCount];
        
        int index=0;
        
        for (String col : fixedCols.keySet()) {
            newColumnNames[index] = col;
            newColumnTypes[index] = fixedCols.get(col);
            index++;
        }
        
        // Condition values are shown as strings looked up by column name.
        if (conditionNames != null) {
            for (String conditionName : conditionNames) {
                newColumnNames[index] = conditionName;
                newColumnTypes[index++] = String.class;            
            }
        }
        
        // Walks the test span. A value column takes the next test name and advances testIndex, and
        // a PF column reuses the name of the test just placed (testIndex-1). With tests A and B
        // starting at 44 and PF on, the columns are 44 A, 45 PFA, 46 B, 47 PFB.
        int testIndex = 0;
        
        while (index < columnCount) {
            if (isColPF(index)) {
                newColumnNames[index] = "PF" + testColNames[testIndex-1];
                newColumnTypes[index] = String.class;
            } else {
                newColumnNames[index] = testColNames[testIndex];
                // Object because a test cell can hold a TestResult, a result string or "0"/"1".
                newColumnTypes[index] = Object.class; 
                testIndex++;
            }
            index++;
        }
        
        columnNames = newColumnNames;
        columnTypes = newColumnTypes;
        // Only the first lot insertion's site count is checked; with no insertions the flag keeps
        // its prior value.
        if (dataStore.getLotInsertions() != null && !dataStore.getLotInsertions().isEmpty()) {
            int siteCount = dataStore.getLotInsertions().get(0).getSites().size();
            useTestBasedResultLookup = siteCount > 64;
        }
    }
    
    
    /**
     * Every cell reports itself editable; setValue ignores columns it does not write, such as bin
     * names and limit rows.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        return true;
    }

    /**
     * One placeholder row before a matrix exists; otherwise the matrix rows plus the five limit
     * rows when they are shown.
     */
    @Override
    public int getRowCount() {
        if (matrix == null) {
            return 1;
        }
        return (matrix.getRowCount()+(includeLimits ? 5 : 0));
    }
    
    /**
     * Maps a model column to a matrix test index. With PF columns each test spans two columns, so
     * column 47 with firstTestCol 44 gives offset 3 and integer division gives test 1. It only has
     * meaning for columns at or after firstTestCol.
     */
    private int getTestCol(int col) {
        int testIndex = col-firstTestCol;
        if (usePfCol) {
            return (int) Math.floor(testIndex/2);
        } else {
            return testIndex;
        }
    }
    
    /**
     * With PF columns shown, odd offsets from firstTestCol are PF columns and even offsets are
     * value columns; firstTestCol must be set before the column loop calls this.
     */
    private boolean isColPF(int col) {
        if (usePfCol) {
            if ((col-firstTestCol)%2 == 0) {
                return false;
            } else return true;
        } else return false;
        
    }
    
    /**
     * Converts a view row to a matrix row; limit rows become negative and return null.
     */
    public PartInsertion getRowUnit(int row) {
        if (includeLimits) {
            row -= 5;
        }
        if (row < 0) return null;
        if (row >= getRowCount()) {
            return null;
        }
        return matrix.getPart(row);  
    }
    
    /**
     * Only STDF lot insertions carry a MIR; other insertion types or a missing insertion give
     * null, which callers treat as no value or no edit.
     */
    private MIR getMir(PartInsertion part) {
        StdfLotInsertion insertion = null;
        MIR mir = null;
        if ((part.getInsertion() != null) 
                && (part.getInsertion() instanceof StdfLotInsertion)) {
            insertion = (StdfLotInsertion) part.getInsertion();
            mir = insertion.getMir();
        }
        
        return mir;
    }
    

    
    /**
     * Subtracts the five limit rows when they are shown; a negative result marks a limit row.
     */
    protected int getAdjustedRow(int row) {
        int adjustedRow = row;
        if (includeLimits) { 
            adjustedRow -= 5;
        } 
        return adjustedRow;
    }
    
    /**
     * Resolves a cell in three stages. Limit rows go to getLimitRelatedValue. Fixed columns 0 to
     * 43 are decoded one by one from the part and its insertion, records and site group. Remaining
     * columns come from the row's conditions or the test result.
     */
    @Override
    protected Object getValue(int row, int column) {

            try {
                
                int adjustedRow = getAdjustedRow(row);
                if (adjustedRow < 0) {
                    return getLimitRelatedValue(row, column);
                }
    
                PartInsertion part = getRowUnit(row);
                if (part == null) return null;
    
                // Index of the last fixed column, matching the 44 keys built in makeColumnLists.
                int fixedCols = 43;
                if (column <= fixedCols) {
                    // Test_Type (14) is grouped with the lot columns because it comes from the lot
                    // insertion, not the MIR.
                    if ((column <= 2) || (column == 14)) {
                        LotInsertion li = part.getInsertion();
                        if (li == null) {
                            return "";
                        }
                        if (column == 1) {
                            return li.getSubLotLabel();
                        } else if (column == 2) {
                            return StringUtils.getWaferStr(part);
                        } else if (column == 14) {
                            return li == null ? "" : li.getTestType();
                        } else {
                            // Only column 0 reaches this branch: the lot id, or an empty string
                            // without a lot.
                            Lot lot = li.getLot();
                            return lot == null ? "" : lot.getLotid();
                        }
                    } else if (column == 3) {
                        return usePartSequence ? part.getIndex() : part.getId();
                    } else if (column == 4) {
                        // Null rather than a coordinate when the part has no valid XY.
                        return part.hasValidXY() ? part.getXLocation() : null;
                    } else if (column == 5) {
                        return part.hasValidXY() ? part.getYLocation(): null;
                    } else if (column == 6) {
                        return part.getHead_num();
                    } else if (column == 7) {
                        return part.getSite_num();
                    } else if (column == 8) {
                        
                        if (part.getHardwareBin() != null) {
                            return part.getHardwareBin().getNumber();
                        } else {
                            return null;
                        }
                    } else if (column == 9) {
                       
                        if (part.getHardwareBin() == null) {
                            return null;
                        } else return part.getHardwareBin().getName();
                    } else if (column == 10) {
                        
                        if (part.getSoftwareBin() != null) {
                            return part.getSoftwareBin().getNumber();
                        } else {
                            return null;
                        }
                    } else if (column == 11) {
                       
                        if (part.getSoftwareBin() != null) {
                            return part.getSoftwareBin().getName();
                        } else {
                            return null;
                        }
                        
                    // MIR
                    } else if ((column >= 12) && (column <= 26)) {
                        
                        // Columns 12 to 26 other than 14 map to MIR fields in the same order as
                        // the fixedCols keys; without a MIR all of them are null.
                        MIR mir = getMir(part);
                        
                        if (mir == null) return null;
                        
                        switch (column) {
                        case 12: return mir.getPart_typ();
                        case 13: return mir.getDsgn_rev();
                        case 15: return mir.getPkg_typ();
                        case 16: return mir.getFacil_id();
                        case 17: return mir.getJob_nam();
                        case 18: return mir.getJob_rev();
                        case 19: return mir.getTst_temp();
                        case 20: return mir.getTest_cod();
                        case 21: return mir.getOper_nam();
                        case 22: return mir.getNode_nam();
                        case 23: return mir.getTstr_typ();
                        case 24: return mir.getStat_num();
                        case 25: return mir.getUser_txt();
                        case 26: return mir.getSpec_nam();
                       
                    }
                    // equipment
                    } else if ((column >= 27) && (column <= 31)) {
                        
                        // Columns 27 to 31 come from the site group of the part's head and site;
                        // if either is missing the cell is null.
                        TesterHeadSite ths = part.getHeadSite();
                        
                        if (ths == null) return null;
                        
                        TestSiteGroup siteGroup = ths.getSiteGroup();
                        
                        if (siteGroup == null) return null;
                        
                        switch (column) {
                        case 27: return siteGroup.getHandler();
                        case 28: return siteGroup.getLoadBoard();
                        case 29: return siteGroup.getContactor();
                        case 30: return siteGroup.getProbeSystem();
                        case 31: return siteGroup.getProbeCard();
                       
                        }
                       
                    } else if ((column > 31) && (column <= 34)) {
                        //WCR
                        if ((part.getInsertion() != null) 
                                && (part.getInsertion() instanceof StdfLotInsertion)) {
                            // Columns 32 to 34 come from the insertion's WCR; the Die_Length
                            // column reads die height.
                            StdfLotInsertion insertion = (StdfLotInsertion) part.getInsertion();
                            WCR wcr = insertion.getWcr();
                            if (wcr == null) return null;
                            switch (column) {
                            case 32: return wcr.getWf_flat();
                            case 33: return wcr.getDie_ht();
                            case 34: return wcr.getDie_wid();
                            }
                        } else {
                            return null;
                        }
                    } else if (column == 35) {
                        // start time 
                        if (part.getInsertion() != null) {
                            // Start and finish times are formatted through
                            // StringUtils.makeDateTime; setValue parses the same text back.
                            return StringUtils.makeDateTime(part.getInsertion().getStartTime());
                        } else { 
                            return null;
                        }
                        
                    } else if (column == 36) {
                        // finish time 
                        if (part.getInsertion() != null) { 
                            return StringUtils.makeDateTime(part.getInsertion().getFinishTime());
                        } else { 
                            return null;
                        }
                    } else if (column == 37) {
                        // test_t
                        return part.getTestTime();
                    } else if (column == 38) {
                        // part text
                        return part.getComment();
                        
                    } else if (column == 39) {
                        // PRR part passed flag
                        if (part.isFailedInvalid()) {
                            // Null when the failure flag is invalid, so the cell is blank rather
                            // than T or F.
                            return null;
                        } else { 
                            return part.isPartFailed() ? "F" : "T";
                        }
                        
                    } else if (column == 40) {
                        // max site
                        if (part.getInsertion() != null) { 
                            return part.getInsertion().getMaxSite();
                        } else {
                            return null;
                        }
                        
                    } else if (column == 41) {
                        // Superseded takes precedence over Retest; a part that is neither is
                        // Original.
                        return part.isSuperseded() ? "Superseded" 
                                : (part.isRetestedPart() ? "Retest" : "Original");
                    } else if (column == 42) {
                        return part.getResultCount();
                    } else if (column == 43) {
                        return StringUtils.getFailedTestsString(part, showFirstFailOnly);
                    }
                }
                
                // Columns past 43 but below firstTestCol are condition columns, looked up by
                // column name in this row's condition set, or an empty string when the row has
                // none.
                TestConditionSet rowCondition = matrix.getTestConditions(adjustedRow);
                
                if (column < firstTestCol) {
                    if (rowCondition == null) {
                        return "";
                    } else {
                        return rowCondition.getValue(columnNames[column]);
                    }
                } else {
                    try {
                        TestResult result = null;
                        
                        // The result holder lookup by test and part is used for data with more
                        // than 64 sites or when the base class is retrieving by column; otherwise
                        // the matrix cell is read directly. Both use the same test index from
                        // getTestCol.
                        if (useTestBasedResultLookup || retrievingByColumn) { 
                            result = dataStore.getTestResultHolder().getResultForPart(matrix.getTest(getTestCol(column)), part);
                        } else {
                            result = matrix.getResult(adjustedRow, getTestCol(column));
                        }
                        
                        if (result == null) return null;
    
                        // A PF column shows P or F, or null when the test's fail flag is invalid.
                        if (isColPF(column)) {
                            if (result.isTestFailedInvalid()) {
                                return null;
                            } else {
                                return result.isTestFailed() ? "F" : "P";
                            }
                        } else {
                            if (result.isCompleteResultNotValid()) {
                                return null;
                            } else {
                                // A result with values is returned as the TestResult object
                                // itself. An FTRResult without values shows its result string.
                                // Anything else becomes "0" when failed and "1" when passed, or
                                // null when the fail flag is invalid.
                                if (result.getResultCount() > 0) {
                                    return result;
                                } else if (result instanceof FTRResult) {
                                    return ((FTRResult) result).getResultString();
                                } else {
                                    if (result.isTestFailedInvalid()) {
                                        return null;
                                    } else {
                                        return result.isTestFailed() ? "0" : "1";
                                    }
                                }
                            }
                        }                    
                    } catch (NullPointerException n) {
                        n.printStackTrace();
                        return "";
                    }
                }
            }
            catch (OutOfMemoryError o)
            {
                o.printStackTrace();
                return null;
            } catch (NullPointerException n) {
                throw n;
            }
    }

    public boolean isUseTestBasedResultLookup() {
        return useTestBasedResultLookup;
    }

    /**
     * Overrides the site-count choice until the next makeColumnLists recomputes it.
     */
    public void setUseTestBasedResultLookup(boolean useTestBasedResultLookup) {
        this.useTestBasedResultLookup = useTestBasedResultLookup;
    }
    
    
    /**
     * The row is ignored. Returns null for fixed and condition columns or before a matrix exists;
     * with PF columns the value and PF columns of one test both map to it through integer
     * division.
     */
    @Override
    public Test getTest(int row, int col) {
        if ((matrix != null) && (col >= firstTestCol)) {
            if (usePfCol)  {
                return matrix.getTest((col-firstTestCol)/2);
            } else {
                return matrix.getTest(col-firstTestCol);
            }
        }
        return null;
    }
    
    /**
     * Limit rows 0 to 4: the Waferid column (2) carries the row labels, other fixed columns are
     * blank, and each test column shows that test's number, name, unit, low limit and high limit.
     * Unit and limits need a ParametricTest; other tests give null after the name row.
     */
    private Object getLimitRelatedValue(int row, int column) {
        if (column == 2) {
            switch (row) {
            case 0: return "Test#";
            case 1: return "Test_Name";
            case 2: return "Unit";
            case 3: return "Low_Limit";
            case 4: return "High_Limit";
            }
            return null;
        } else if (column < firstTestCol) {
            return null;
        } else {
            Test test = matrix.getTest(getTestCol(column));
            if (test == null) {
                return null;
            } else if (row == 0) {
                return test.getNumber();
            } else if (row == 1) {
                return test.getName();
            } else if (!(test instanceof ParametricTest)) {
                return null;
            }
            ParametricTest pt = (ParametricTest) test;
            switch (row) {
            // Shows the scaled unit when either display option is on, so the header matches the
            // scaled results.
            case 2: return formatResults || scaleResults ? pt.scaleUnit() : test.getUnit();
            case 3: return pt.formatLowLimit(false);
            case 4: return pt.formatHighLimit(false);
            }
            return null;
        }
    }
    
    /**
     * Null for limit rows; otherwise the matrix condition set of that part row.
     */
    public TestConditionSet getRowConditions(int row) {
        
        row = getAdjustedRow(row);
        
        if (row < 0) return null;
        return matrix.getTestConditions(row);
    }
    
    /**
     * Writes an edit back to the model objects. Limit rows, the bin name columns (9, 11),
     * Test_Type (14) and Spec_Name (26) are read-only. The model column is then remapped to a
     * compact edit index that skips those columns and dispatched on; a missing target object makes
     * the edit a no-op.
     */
    protected void setValue(Object newValue, int row, int column)
    {
        try {
            int adjustedRow = row;
            if (includeLimits) { 
                // Edits to limit rows are ignored.
                if (row < 5) return;
                adjustedRow -= 5;
            } 
            PartInsertion rowUnit = matrix.getPart(adjustedRow);
            if (rowUnit == null) return;
            if (column == 9) return;
            if (column == 11) return;
            if (column == 14 || column == 26) return;
            
            // Remap examples: 10 Software_Bin becomes 9, 12 Device becomes 10, 15 Package becomes
            // 12, 17 Program becomes 15, 27 Handler becomes 24, 35 Start Date becomes 32 and 39
            // Part Passed becomes 36. Columns at or past fixedColumnCount keep their model index.
            if (column == 10) {
                column = 9;
            } else if (column >= fixedColumnCount) {
                // condition and test columns keep their model index
            } else if (column > 26 || (column > 14 && column < 17)) {
                column -= 3;
            } else if (column > 10) {
                column -= 2;
            }
            

            if (column == 0) {
                rowUnit.getInsertion().getLot().setLotid(newValue.toString());
            } else if (column == 1) {
                rowUnit.getInsertion().setSubLotLabel(newValue.toString());
            } else if (column == 2) {
                if (rowUnit.getWafer() != null) {
                    rowUnit.getWafer().setId(newValue.toString());
                }
            } else if (column == 3) {
                rowUnit.setId(newValue.toString());
            } else if (column == 4) {
                // newValue must already be a Short, matching the column class; any other type
                // throws ClassCastException.
                rowUnit.setXLocation((Short) newValue);
            } else if (column == 5) {
                rowUnit.setYLocation((Short) newValue);
            } else if (column == 6) {
                // Head and site are Integer columns narrowed to short for the part.
                rowUnit.setHead_num(((Integer) newValue).shortValue());
            } else if (column == 7) {
                rowUnit.setSite_num(((Integer) newValue).shortValue());
            } else if (column == 8) {
                // Bins are resolved by number through the program's bin list rather than created
                // from the cell text.
                rowUnit.setHardwareBin(rowUnit.getInsertion().getProgram().getBinList().getHardwareBin((Integer)newValue, true));
            } else if (column == 9) {
                rowUnit.setSoftwareBin(rowUnit.getInsertion().getProgram().getBinList().getSoftwareBin((Integer)newValue, true));
               
            } else if ((column >= 10) && (column <= 23)) {
                MIR mir = getMir(rowUnit);
                
                if (mir == null) return;
                
                switch (column) {
                case 10: mir.setPart_typ((String) newValue); break;
                case 11: mir.setDsgn_rev((String) newValue); break;
                case 12: mir.setPkg_typ((String) newValue); break;
                case 13: mir.setFacil_id((String) newValue); break;
                case 14: mir.setProc_id((String) newValue); break;
                case 15: mir.setJob_nam((String) newValue); break;
                case 16: mir.setJob_rev((String) newValue); break;
                case 17: mir.setTst_temp((String) newValue); break;
                case 18: mir.setTest_cod((String) newValue); break;
                case 19: mir.setOper_nam((String) newValue); break;
                case 20: mir.setNode_nam((String) newValue); break;
                case 21: mir.setTstr_typ((String) newValue); break;
                case 22: mir.setStat_num((Short) newValue); break;
                case 23: mir.setUser_txt((String) newValue); break;
           
                }
               
                
            } else if ((column >= 24) && (column <= 28)) {
                // The site group is found on the insertion by the part's head and site numbers;
                // each setter below wraps the typed text in a new Equipment.
                TestSiteGroup siteGroup = rowUnit.getInsertion().getHeadSite(rowUnit.getHead_num(), rowUnit.getSite_num(), false).getSiteGroup();
                if (siteGroup == null) return;
                switch (column) {
                case 24: siteGroup.setHandler(new Equipment((String)newValue)); break;
                case 25: siteGroup.setLoadBoard(new Equipment((String)newValue)); break;
                case 26: siteGroup.setContactor(new Equipment((String)newValue)); break;
                case 27: siteGroup.setProbeSystem(new Equipment((String)newValue)); break;
                case 28: siteGroup.setProbeCard(new Equipment((String)newValue)); break;                      
                }
               
                
            } else if ((column >= 29) && (column <= 31)) {
                if (rowUnit.getInsertion() instanceof StdfLotInsertion) {
                    StdfLotInsertion insertion = (StdfLotInsertion) rowUnit.getInsertion();
                    WCR wcr = insertion.getWcr();
                    if (wcr == null) return;
                    switch (column) {
                    case 29: wcr.setWf_flat((String)newValue); break;
                    // The Die_Length column edits die height, the same field getValue reads for
                    // it.
                    case 30: wcr.setDie_ht((Float)newValue);; break;
                    case 31: wcr.setDie_wid((Float)newValue); break;
                    }
                }
                
            } else if (column <= 40) {
                LotInsertion li = rowUnit.getInsertion();
                switch (column) {
                case 32:
                    if (li != null) li.setStartTime(StringUtils.parseDateTime((String) newValue));
                    return;
                case 33:
                    if (li != null) li.setFinishTime(StringUtils.parseDateTime((String) newValue));
                    return;
                case 34:
                    // Test time and part text are only written when the part is a PRR.
                    if (rowUnit instanceof PRR) ((PRR) rowUnit).setTest_t((Long) newValue);
                    return;
                case 35:
                    if (rowUnit instanceof PRR) ((PRR) rowUnit).setPart_txt((String) newValue);
                    return;
                case 36:
                    // Only exactly T or F changes the pass flag; any other text leaves it as it
                    // was.
                    if (newValue.equals("T")) {
                        rowUnit.setPartFailed(false);
                    } else if (newValue.equals("F")) {
                        rowUnit.setPartFailed(true);
                    }
                    return;
                default:
                    return;
                }
            
            } else if (column < (fixedColumnCount+conditionCols)) {
                return;
            } else if (column > 40) {
                // The test comes from the result already in the matrix cell; when the cell has no
                // result the NullPointerException is swallowed and the edit has no effect.
                int testCol = getTestCol(column);
                try {
                    Test columnUnit = matrix.getResult(adjustedRow, testCol).getTest();
                    rowUnit.changeResult(columnUnit, (String) newValue, 
                            useConditions ? matrix.getTestConditions(adjustedRow) : null);

                } catch (NullPointerException n) {
                    
                }
                
            }
            // Uses the view row, which already includes the limit-row offset, so the table
            // repaints the edited row.
            this.fireTableRowsUpdated(row, row);
        }
        catch (OutOfMemoryError o) {
            o.printStackTrace();
        }
    }
    
    @Override
    public void clear() {
        if (matrix != null) {
            matrix.clear();
        }
    }

    
}
