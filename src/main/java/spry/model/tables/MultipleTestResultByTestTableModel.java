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
 * This model allows a series of multi-pin tests to be shown
 * on a series of rows. Rows show unique combinations of tests
 * and pins. Columns represent individual parts. 
 */
public class MultipleTestResultByTestTableModel extends AbstractDataStoreBasedTableModel<Test>
	implements FilterableTableModel, TestResultBasedTableModel{
	
	private static NewOptionsManager om = NewOptionsManager.getInstance();
	
	/**
	 * Keeps track of the test associated to a row index.
	 */
	private Test[] rowTest;
	
	/**
	 * Determines the pin number to display for a row index.
	 */
	private Integer[] rowPin;
	
	/**
	 * Holds the index of the pin result value associated to a row
	 * of the table, or -1 for tests with a single result.
	 */
	private int[] rowPinIndex;
	
	/**
	 * Since we have to account for both separate PF and data columns, the 
	 * actual column you get in code doesn't correspond to you expect
	 * when talking about parts. This map accounts for that. It maps
	 * this instance's column index to the index in the parts list
	 * that corresponds to it.
	 */
	private HashMap<Integer, Integer> partsEffectiveColumn = new HashMap<Integer, Integer>();
	
	/**
	 * Keeps track of all parts that this table model is referencing.
	 */
	private ArrayList<PartInsertion> parts = new ArrayList<PartInsertion>();
	
	/**
	 * Determines if we're showing a PF column for each part.
	 * Enabled with option "Show PF Per Test"
	 */
	private boolean usePfCol = false;
	
	/**
	 * Determines to show non-test rows first.
	 * Enabled by option "Show Non-Test Rows First in Results by Test"
	 */
	private boolean nonTestRowsFirst = NewOptionsManager.getInstance().optionIsTrue("Show Non-Test Rows First in Results by Test");
	
	
	
	/**
	 * Creates the model for the given data store.
	 */
	public MultipleTestResultByTestTableModel(RecordBasedDataStore store) throws NullDataStoreException {
		super(store);
		setDataStore(store);
	}
	
	/**
	 * Creates the model without a data store.
	 */
	public MultipleTestResultByTestTableModel() {
		super();
		// A data store must be set before recreateTable, because recreateTestRows reads it without
		// a null check.
		dataStore = null;
	}


	@Override
	public void recreateTable() {
		recreateTestRows();
		makeColumnLists();
		fireTableStructureChanged();
		fireTableDataChanged();
	}
	
	
	/**
	 * Builds three parallel arrays with one entry per displayed test row. The counting loop and
	 * the filling loop below must use the same conditions, or the filling loop will overrun the
	 * arrays. For example, a multi-pin test with 3 return indexes, one with none and a max result
	 * count of 2, and one ordinary test give 3 + 2 + 1 = 6 rows.
	 */
	protected void recreateTestRows() {
		// Need to figure out the number of rows we've got.
		List<Test> tests = dataStore.getTestHolder().getTestList().getTests();
		int testPinCount = 0;
		int singleTestCount = 0;
		
		// Get the test filter of the current view, if there is one.
		Predicate<BasicSummary<?>> testFilter = null;
		
		try{
			if(QuickEditApp.getInstance() != null && QuickEditApp.getInstance().getCurrentView() != null){
				testFilter = QuickEditApp.getInstance().getCurrentView().getTestFilter();
			}
		} catch(NoClassDefFoundError e){
			// Filters are not applied when the app classes are unavailable.
		}
		
		final Predicate<BasicSummary<?>> finalTf = testFilter;
		
		// Need at least one test to do anything.
		if(tests != null){
			// Drop tests with negative numbers and tests rejected by the view's filter, then sort.
			BasicSummaryList<TesterHeadSite> bsl = dataStore.getPartResultHolder().getBasicSummaryList();
			// Tests with negative numbers are never shown. The view filter is applied to each
			// test's complete summary.
			tests = tests.stream().filter(test -> test.getNumber() >= 0 && (finalTf == null || finalTf.test(bsl.getCompleteSummary(test)))).sorted(SortUtils.getTestSorter()).collect(Collectors.toList());
			
			// Count tests: evaluate multitests as number of pirs, ordinary tests as 1 each.
			for (Test test : tests) {
				if (test instanceof MultipleParametricTest) {
					MultipleParametricTest multiTest = (MultipleParametricTest) test;
					int pinIndexes[] = multiTest.getDefaultRtn_indx();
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
		
		// The arrays are allocated even when there are no tests, so getRowCount then reports only
		// the seven non-test rows.
		rowTest = new Test[testPinCount + singleTestCount];
		rowPin = new Integer[testPinCount + singleTestCount];
		rowPinIndex = new int[testPinCount + singleTestCount];
		
		if (tests == null) {
			return;
		}
		
		// Pair tests with row indexes.
		int testPin = 0;
		Iterator<Test> testIter = tests.iterator();
		while (testIter.hasNext()) {
			Test nextTest = testIter.next();
			if (nextTest instanceof MultipleParametricTest) {
				MultipleParametricTest mpTest = (MultipleParametricTest) nextTest;
				if (mpTest.getDefaultRtn_indx() != null && mpTest.getDefaultRtn_indx().length > 0) {
					int pinIndex = 0;
					while (pinIndex < mpTest.getDefaultRtn_indx().length) {
						rowTest[testPin] = mpTest;
						rowPin[testPin] = mpTest.getDefaultRtn_indx(pinIndex);
						rowPinIndex[testPin] = pinIndex;
						pinIndex++;
						testPin++;
					}
				} else {
					int resIndex = 0;
					while (resIndex < mpTest.getMaxResultCount()) {
						rowTest[testPin] = mpTest;
						// There is no pin number for these rows, but rowPinIndex still holds the
						// result index used to pick the value.
						rowPin[testPin] = -1;
						rowPinIndex[testPin] = resIndex;
						resIndex++;
						testPin++;
					}
				}
			} else {
				rowTest[testPin] = nextTest;
				rowPin[testPin] = -1;
				// A rowPinIndex of -1 marks a single-result test. Column 3 shows no pin name for
				// it, and getValue reads result index 0.
				rowPinIndex[testPin] = -1;
				testPin++;
			}
		}
	}
	
	
	@Override
	protected void makeColumnLists() {
		// This option is read only when the columns are rebuilt, so changing it takes effect only
		// after recreateTable.
		usePfCol = NewOptionsManager.getInstance().optionIsTrue("Show PF Per Test");
		String[] fixedColNames = {"Test_Index", "Test#", "Test_Name", "Pin_Name", "Unit", "Low_Limit", "High_Limit"};
		Class<?>[] fixedColTypes = {Long.class, Long.class, String.class, String.class, String.class, 
				String.class, String.class};
		
		// As usual, we first count the columns we'll need.
		int columnCount = fixedColNames.length;
		// List of parts we'll want to add as columns.
		Iterable<PartInsertion> partIter = null;
		// The part source is traversed twice, once to size the column arrays and once to fill
		// them, so both passes must see the same non-null parts.
		if(getDataStore() != null){
			List<PartInsertion> usableCols = new ArrayList<PartInsertion>();
			
			// the filter we need to use for parts
			PartFilter partFilter = FilterUtils.getCurrentViewPartFilter();
			if (dataStore != null && dataStore.getPartResultHolder() != null){
				partIter = dataStore.getPartResultHolder().getParts();
			}
			
			// If there's an active part filter in the current view, use it.
			if(partFilter != null && partIter != null){
				partIter = StreamSupport.stream(partIter.spliterator(), false).filter(partFilter).collect(Collectors.toList());
			}
			
			// Add parts that aren't null to parts list.
			if (partIter != null) {
				for (PartInsertion part : partIter) {
					if (part != null) {
						usableCols.add(part);
					}
				}
			}
			
			columnCount += usableCols.size();
			
			// Double column count if PF per test is turned on.
			// Each part's PF column follows its data column.
			if(usePfCol){
				// With PF columns on, two parts give data/PF pairs at columns 7,8 and 9,10. Both
				// columns of a pair map to the same index in parts.
				columnCount += usableCols.size();
				// pfCols exists only when usePfCol is true, so every pfCols.get must be checked
				// against usePfCol first.
				pfCols = new BitSet();
			}
		}
		
		columnNames = new String[columnCount];
		columnTypes = new Class[columnCount];
		int index;
		for (index = 0; index < fixedColNames.length; index++) {
			columnNames[index] = fixedColNames[index];
			columnTypes[index] = fixedColTypes[index];
		}
		
		partsEffectiveColumn.clear();
		parts.clear();
		if (partIter != null) {
			// partsIndex counts only non-null parts, so it always matches the position of that
			// part in parts.
			int partsIndex = 0;
			for (PartInsertion value : partIter) {
				if (value != null) {
					columnNames[index] = value.toString();
					partsEffectiveColumn.put(index, partsIndex);
					parts.add(value);
					columnTypes[index++] = String.class;
					if(usePfCol){
						// Keep track of which columns are PF columns (as opposed to data columns) 
						// in a separate internal instance field.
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
	 * Stays null until makeColumnLists runs with PF columns enabled.
	 */
	private BitSet pfCols = null;

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	@Override
	public Class<?> getColumnClass(int col) {
		if (col >=0 && col < columnTypes.length) {
			return columnTypes[col];
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return columnTypes.length;
	}
	
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int col) {
		if (col >=0 && col < columnNames.length) {
			return columnNames[col];
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		if (rowPin == null) {
			return 0;
		} else {
			// One row per test/pin plus the seven non-test rows.
			return rowPin.length + 7;
		}
	}
	
	/**
	 * Retrieves values for the non-test rows.
	 */
	private Object getNonTestValue(int row, int column){
		// Need to handle pf columns separately.
		if ( usePfCol && pfCols.get(column)) {
			return "";
		}
		
		// The labels for the non-test rows are static and can always be returned for the test name column.
		if (column == 2) {
			if(row == 6){
				return "File Desc";
			}
			else if(row == 3){
				return "Test_Time";
			}
			else if(row == 5){
				return "Start Time";
			}
			else if(row == 4){
				return "Start Date";
			}
			else if(row == 2){
				return "Hardware_Bin";
			}
			else if(row == 1){
				return "Software_Bin";
			}
			else if(row == 0){
				return "Test_Site";
			}
		}
		
		// No other info is available for test columns other than the name.
		if(column < 7){
			return "";
		}
		
		PartInsertion columnUnit = parts.get(partsEffectiveColumn.get(column));
		// Need to handle the case where there is no part for this column.
		if(columnUnit == null){
			return null;
		}
		
		// Get records having to do with test runs.
		// Rows 6,5,4 are just lot info.
		if(row >= 4){
			LotInsertion li = columnUnit.getInsertion();
			if(li != null){
				if(row == 6 && li.getDataStore() != null && li.getDataStore().getDataFile(0) != null){
					return li.getDataStore().getDataFile(0).getDescription();
				}
				else if(row == 5){
					return StringUtils.makeTime(li.getStartTime());
				}
				else{
					return StringUtils.makeDate(li.getStartTime());
				}
			}
		}
		
		// Part info
		if(row == 1){
			return columnUnit.getSoftwareBin();
		}
		else if(row == 2){
			return columnUnit.getHardwareBin();
		}
		else if(row == 3){
			return columnUnit.getTestTime();
		}
		else if(row == 0){
			return columnUnit.getHeadSite() == null ? "" : columnUnit.getHeadSite().getSiteNumber();
		}
		
		return null;
	}
	
	/**
	 * Returns the {@link Test} shown on the given row index, or null.
	 */
	@Override
	public Test getRowUnit(int index) {
		if (rowTest != null && rowTest.length > index) {
			return rowTest[index];
		}
		return null;
	}
	
	/**
	 * This method will properly get the {@link Test} for a test result
	 * cell in this model at given row and column.
	 */
	@Override
	public Test getTest(int row, int col) {
		if (nonTestRowsFirst) {
			// In this layout the seven non-test rows come first and hold no test, so later rows
			// are shifted down by seven.
			return row < 7 ? null : getRowUnit(row - 7);
		}
		return getRowUnit(row);
	}
	
	/**
	 * This method will properly get the {@link PartInsertion} for a test
	 * result cell in this model at given row and column.
	 */
	@Override
	public PartInsertion getPartInsertion(int row, int col) {
		Integer originalColumn = partsEffectiveColumn.get(col);
		// The fixed columns 0 to 6 are not in the map, so they have no part.
		if (originalColumn == null) {
			return null;
		}
		return parts.get(originalColumn);
	}
	
	@Override
	protected void setValue(Object obj, int row, int column){}

	@Override
	protected Object getValue(int row, int column) {
		try {
			if(nonTestRowsFirst){
				if(row < 7){
					return getNonTestValue(row, column);
				}
				row -= 7;
			}
			else if (row >= rowTest.length) {
				return getNonTestValue(row - rowTest.length, column);
			}
			// First column is just a numbering of the rows
			if (column == 0) {
				// Numbering is one-based and taken after the non-test offset, so test rows always
				// start at 1.
				return (row + 1);
			}
			Test test = rowTest[row];
			// Second column is the test number
			if (column == 1) {
				return (test == null) ? null : Long.valueOf(test.getNumber());
			}
			// Third column is the test name
			if (column == 2) {
				return (test == null) ? null : test.getName();
			}
			// Fourth column is the pin name
			if (column == 3) {
				if (rowPinIndex[row] != -1  && test != null){
					return StringUtils.formatPinName(test.getPinMap().get(rowPin[row]));
				} else {
					return "";
				}
			}
			// Fifth column is unit
			if (column == 4) {
				if (test == null || test.getUnit() == null) {
					return "";
				}
				else if(test instanceof ParametricTest && (om.optionIsTrue("Display Scaled Test Results Using Format String") || om.optionIsTrue("Display Scaled Test Results"))) {
					return ((ParametricTest) test).scaleUnit();
				}
				else {
					return test.getUnit();
				}
			}
			// Sixth column is low limit
			if (column == 5) {
				return (test == null || (!(test instanceof ParametricTest))) ? "" : 
					((ParametricTest) test).formatLowLimit(true);
			}
			// Seventh column is high limit
			if (column == 6) {
				return (test == null || (!(test instanceof ParametricTest))) ? "" : 
					((ParametricTest) test).formatHighLimit(true);
			}
			// The rest will pull the results for particular parts
			int runningList = 7;
			// The map holds one entry per part column, including PF columns, so this bounds the
			// part columns.
			if (column < runningList + partsEffectiveColumn.size()) {
				Integer originalColumn = partsEffectiveColumn.get(column);
				PartInsertion columnUnit = parts.get(originalColumn);
				// This has to check the appropriate result holder based on what type of
				// data store is being used.
				TestResult result = isRetrievingByColumn() ? columnUnit.getResultForTest(test) : dataStore.getTestResultHolder().getResultForPart(test, columnUnit);
				if (result == null) {
					return "";
				} else {
					// If it's a list, just get the last result because this isn't really meant for looking at multiple runs of the same test.
					if(result instanceof TestResultList){
						result = ((TestResultList) result).getLatestResult();
					}
					MultiplePartParametricTestResult multiResult = (result instanceof MultiplePartParametricTestResult ? 
							(MultiplePartParametricTestResult)result : null);
						
					boolean isPf = false;
					if (usePfCol && pfCols.get(column)) {
						if(multiResult == null){// It's a PF column for a single-result test, so return its pass/fail state.
							// An invalid result shows an empty cell. Otherwise a failed result
							// shows F and any other result shows P.
							return result.isTestFailedInvalid() ? "" : (result.isTestFailed() ? "F" : "P");
						}
						isPf = true;
					}
					float resultNum;
					if (multiResult == null) {
						if (result == null) {
							return "";
						} else {
							if (result instanceof FTRResult) {
								return ((FTRResult) result).getResultString();
							} else {
								resultNum = result.getResultN(0);
							}
						}
					} else {
						try {
							int resultIndex = rowPinIndex[row];
							if (resultIndex == -1) resultIndex = 0;
							// A part can return fewer values than the row's result index needs,
							// and that cell is left empty.
							if (multiResult.getResultCount() <= resultIndex) {
								return "";
							}
							try {
								resultNum = multiResult.getResultValue(resultIndex);
								if (isPf) {
									// Pass/fail for a single pin is worked out from the test
									// limits, and a null limit leaves that side unchecked. For
									// example, with limits 1.0 and 2.0, a value of 2.5 gives F.
									if ( (test.getLowLimit() != null && resultNum < test.getLowLimit())
											|| (test.getHighLimit() != null && resultNum > test.getHighLimit()) ) {
										return "F";
									} else {
										return "P";
									}
								}
							} catch (ArrayIndexOutOfBoundsException ai) {
								return "";
							}
						} catch (NullPointerException n) {
							n.printStackTrace();
								System.out.println("Null pointer for " + row + "," + column);
							return "";
						} catch (ArrayIndexOutOfBoundsException a) {
							a.printStackTrace();
							System.out.println("Array out of bounds for " + row + "," + column);
							return "";
						}
					}
					// A test that is not a ParametricTest throws ClassCastException here, and the
					// outer catch turns it into null.
					return (test != null) ? ((ParametricTest) test).formatResult(resultNum) : resultNum;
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

}
