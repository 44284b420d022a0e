/*
 * Presents one site's back-to-back test results as a read-only grid for Swing and spreadsheet
 * export. Thirteen header rows come first, then one row per part. The constructor fixes the column
 * layout once, in two parallel lists: relCol holds each column's offset inside its group, and
 * colTests holds its test or null. Configured tests are split into option 1 (one column each) and
 * option 2 (four columns each), and all other tests fall into option 3. Every cell getter then
 * dispatches on row constants, named column indices and that offset. It reads results, limits and
 * ranges from SiteResults and PartResult.
 */
package spry.ext.carsem;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.poi.hssf.util.HSSFColor;

import spry.model.Test;
import spry.util.ExcelFormatSource;
import spry.util.Pair;

public class BtBTableModel implements TableModel, ExcelFormatSource {
	/**
	 * Labels for the double unit column: DU when a failing part is marked as a double unit,
	 * POTENTIAL when it failed overall without that mark.
	 */
	private static final String POTENTIAL = "<< Potential DU";

	private static final String DU = "<< Double Unit";
	private SiteResults results;
	private List<Test> tests;
	/**
	 * Parallel to relCol: the test shown in each column, or null for leading and summary columns.
	 */
	private List<Test> colTests = new ArrayList<>();
	private Map<String, String> headerValues;
	private boolean fileFailed;
	private Table<Long, String, ConfiguredTest> currentConfiguredTests;
	private NumberFormat pctFormat;
	private List<Test> option1Tests=new ArrayList<>();
	private List<Test> option2Tests=new ArrayList<>();
	private List<Test> option3Tests=new ArrayList<>();
	/**
	 * Offset of each column inside its group, 0 for the first. Per-test cells branch on it: 0 raw
	 * result, 1 BTB value, 2 range percent, 3 flag.
	 */
	public List<Integer> relCol=new ArrayList<>();
	/**
	 * Column indices of named summary columns. They stay -1 when their group is not built, so they
	 * then match no real column.
	 */
	int firstOption2Col=-1;
	int noTriggerCol=-1;
	int endOption2Col=-1;
	int btbPctCol=-1;
	int doubleUnitCol=-1;
	int dupSerialCol=-1;
	int firstOption3Col=-1;
	int option3PctCol=-1;
	int option3TestedCol=-1;
	int option3FlaggedCol=-1;
	private int opt1Failed=-1;
	private int opt2Failed=-1;
	/**
	 * The constructor always reassigns these two to columns near the end of the layout.
	 */
	private int opt3Failed=5;
	private int overallFailed=6;
	
	/**
	 * Bit per part index, set while option 1 and option 2 result cells are rendered for a flagged
	 * configured test.
	 */
	private BitSet partHasOptionFlag=new BitSet();
	
	/**
	 * Serial, hard bin and site columns precede all test columns.
	 */
	private static final int COLS_BEFORE_TESTS=3;

	/**
	 * Header row indices 0 to 12, so part rows start at 13. FORMAT, PROGRAM and LOTID also serve
	 * as the column indices 0, 1 and 2.
	 */
	private static final int FORMAT = 0;
	private static final int PROGRAM = FORMAT+1;
	private static final int LOTID = PROGRAM+1;
	private static final int SUBLOTID = LOTID+1;
	private static final int OPERATOR = SUBLOTID+1;
	private static final int COMPUTER = OPERATOR+1;
	private static final int DATE = COMPUTER+1;
	private static final int LOAD_BOARD = DATE+1;
	private static final int MAX_BTB = LOAD_BOARD+1;
	private static final int MIN_BTB = MAX_BTB+1;
	private static final int BTB_RANGE = MIN_BTB+1;
	private static final int LOW_LIMIT_ROW = BTB_RANGE+1;
	private static final int LAST_COL_HEADER = LOW_LIMIT_ROW+1;

	
	/**
	 * Appends diagnostics about cells that match no rendering rule; it stays null if the file
	 * cannot be opened.
	 */
	private BufferedWriter b2bLog=null;
	
	/**
	 * Column order is fixed here: three leading columns, then option 1 tests, opt1Failed, option 2
	 * tests, option 2 summaries, then option 3 tests and the trailing summaries. Each named index
	 * is the list size just before its column is added.
	 */
	public BtBTableModel(SiteResults sr, Map<String, String> headerValues, boolean fileFailed, Table<Long,String,BtbTestFilterRule> filterRules, Table<Long,String,ConfiguredTest> configuredTests) {
		results=sr;
		this.fileFailed=fileFailed;
		tests=Lists.newArrayList();
		tests.addAll(results.getTests());
		// Configured tests match by both number and name, so a test with the right number but
		// another name is reported and skipped.
		Table<Long,String,Test> testLookup = HashBasedTable.create();
		for(Test t : results.getTests()) {
			if(t==null) {
				System.err.println("Null test found in test list");
				continue;
			}
			if(t.getName()==null) {
				System.err.println("Null test name found for test "+t.getNumber()+", using empty name");
				// The empty name keeps the test usable as a lookup key.
				t.setName("");
			}
			testLookup.put(t.getNumber(), t.getName(), t);
		}
		this.headerValues=headerValues;
		pctFormat=NumberFormat.getPercentInstance();
		currentConfiguredTests=configuredTests;
		
		addRelCols(COLS_BEFORE_TESTS, null);
		
		Set<Test> covered=new HashSet<>();
		if(currentConfiguredTests!=null&&!currentConfiguredTests.isEmpty()) {
			for(ConfiguredTest ct : currentConfiguredTests.values()) {
				Test t=testLookup.get(ct.getTestNumber(), ct.getTestName());
				if(t==null) {
					System.err.format("Did not see configured test %d %s\n", ct.getTestNumber(), ct.getTestName());
					continue;
				}
				covered.add(t);
				// Option 2 tests only get their four columns after this loop, so option 1 columns
				// stay contiguous from index 3 up to opt1Failed.
				if(ct.isPv())
					option2Tests.add(t);
				else {
					option1Tests.add(t);
					addRelCols(1, t);
				}
			}
			
			if(!option1Tests.isEmpty()) {
				opt1Failed=relCol.size();
				addRelCols(1, null);
			}
			
			firstOption2Col=relCol.size();
			
			for(Test t : option2Tests)
				addRelCols(4,t);
			
			noTriggerCol=relCol.size();
			addRelCols(1,null);
			
			endOption2Col=relCol.size();
			addRelCols(1,null);
			
			btbPctCol=relCol.size();
			addRelCols(1,null);
			
			opt2Failed=relCol.size();
			addRelCols(1,null);
			
			
			firstOption3Col=relCol.size();
		}

		// Without configured tests, every test gets the four-column option 2 layout, and all
		// option 1 and option 2 summary indices stay -1.
		for(Test t : tests) {
			if(!covered.contains(t)) {
				if(currentConfiguredTests!=null&&!currentConfiguredTests.isEmpty()) {
					option3Tests.add(t);
					addRelCols(1, t);
				} else {
					option2Tests.add(t);
					addRelCols(4,t);
				}
			}
		}
		
		// Trailing summary columns are always added. Here each index is the size after adding,
		// minus one.
		addRelCols(1,null);
		option3TestedCol=relCol.size()-1;
		addRelCols(1,null);
		option3FlaggedCol=relCol.size()-1;
		addRelCols(1,null);
		option3PctCol=relCol.size()-1;
		addRelCols(1,null);
		opt3Failed=relCol.size()-1;
		addRelCols(1,null);
		dupSerialCol=relCol.size()-1;
		
		addRelCols(1,null);
		overallFailed=relCol.size()-1;
		addRelCols(1,null);
		doubleUnitCol=relCol.size()-1;
		
		
		File logFile=new File(System.getProperty("java.io.tmpdir"),"b2blog.txt");
		System.out.println("Log is "+logFile.getAbsolutePath());
		try {
			b2bLog=new BufferedWriter(new FileWriter(logFile,true));
		} catch (IOException io) {
			io.printStackTrace();
		}
	}
	/**
	 * Appends cols columns with offsets 0 to cols-1, all tied to t. For example, addRelCols(4, t)
	 * adds offsets 0, 1, 2 and 3.
	 */
	private void addRelCols(int cols,Test t) {
		for(int i=0;i<cols;i++) {
			relCol.add(i);
			colTests.add(t);
		}
	}
	@Override
	public int getRowCount() {
		// Thirteen header rows plus one row per part.
		return results.getSiteParts().size()+LAST_COL_HEADER+1;
	}

	@Override
	public int getColumnCount() {
		return relCol.size();
	}

	@Override
	public String getColumnName(int columnIndex) {
		return "";
	}

	private Object getFormat(int columnIndex) {
		if(columnIndex==FORMAT)
			return "Spreadsheet:";
		if(columnIndex==PROGRAM)
			return "Format";
		// Column 3 is the first test column. The header puts the file verdict there, or Not
		// Applicable when the site has no parts.
		if(columnIndex==COLS_BEFORE_TESTS) {
			if(results.getSiteParts().isEmpty())
				return "Not Applicable";
			else return fileFailed?"DOUBLE UNIT":"PASS";
		}
		return "";
	}

	private Object getTestProgram(int columnIndex) {
		if(columnIndex==FORMAT)
			return "Test Program:";
		if(columnIndex==PROGRAM)
			return headerValues.get("PROGRAM");
		return "";
	}

	private Object getLotID(int columnIndex) {
		if(columnIndex==FORMAT)
			return "Lot ID:";
		if(columnIndex==PROGRAM)
			return headerValues.get("LOTID");
		if(columnIndex==COLS_BEFORE_TESTS)
			return "Test Result (Raw Data)";
		return "";
	}

	private Object getSubLotID(int columnIndex) {
		if(columnIndex==FORMAT)
			return "SubLot ID:";
		if(columnIndex==PROGRAM)
			return headerValues.get("SUBLOTID");
		return "";
	}

	private Object getOperator(int columnIndex) {
		if(columnIndex==FORMAT)
			return "Operator:";
		if(columnIndex==PROGRAM)
			return headerValues.get("OPERATOR");
		return "";
	}

	private Object getComputer(int columnIndex) {
		if(columnIndex==FORMAT)
			return "Computer:";
		if(columnIndex==PROGRAM)
			return "";
		return "";
	}

	private Object getDate(int columnIndex) {
		if(columnIndex==FORMAT)
			return "Date:";
		if(columnIndex==PROGRAM)
			return headerValues.get("DATE");
		// Columns 0 to 4 stay blank in this row.
		if(columnIndex<=OPERATOR)
			return "";
		int mod=getTestRelCol(columnIndex);
		if(mod==0) {
			return "";
		}
		return "";
	}

	private Object getLoadBoard(int columnIndex) {
		if(columnIndex==FORMAT)
			return "Load Board:";
		if(columnIndex==PROGRAM)
			return headerValues.get("LOAD_BOARD");
		if(columnIndex<=OPERATOR)
			return "";
		int mod=getTestRelCol(columnIndex);
		if(mod==2) {
			return "BTB Range";
		}
		return "";
	}

	/**
	 * The range array holds the range at index 0, the minimum at index 1 and the maximum at index
	 * 2, as the header rows show.
	 */
	private float[] getTestRange(int columnIndex) {
		if(results.testRanges==null) {
			System.err.println("testRanges is null");
			return null;
		}
		Test test=getColTest(columnIndex);
		if(test==null)
			return null;
		float testRange[]=results.testRanges.get(test);
		return testRange;
	}

	private Object getMaxBtb(int columnIndex) {
		if(columnIndex<COLS_BEFORE_TESTS||tests.isEmpty())
			return "";

		// Offset 0 shows the test number, offset 2 the maximum BTB, and offset 3 the label.
		// Single-column summaries have offset 0 and a null test, so they show blank.
		int mod=getTestRelCol(columnIndex);
		if(mod==0) {
			Test t=getColTest(columnIndex);
			if(t==null)
				return "";
			return t.getNumber();
		} else if(mod==1) {
			return "";
		} else if(mod==2) {
			float testRange[]=getTestRange(columnIndex);
			return testRange==null?null:testRange[2];
		}
		return "MAX BTB";
	}

	private Object getMinBtb(int columnIndex) {
		if(columnIndex<COLS_BEFORE_TESTS||tests.isEmpty())
			return "";

		int mod=getTestRelCol(columnIndex);
		if(mod==0) {
			Test t=getColTest(columnIndex);
			if(t==null) {
				return "";
			}
			return t.getName();
		} else if(mod==1) {
			return "";
		} else if(mod==2) {
			float testRange[]=getTestRange(columnIndex);
			return testRange==null?null:testRange[1];
		}
		return "MIN BTB";
	}

	private Object getBtbRange(int columnIndex) {
		
		if(columnIndex<COLS_BEFORE_TESTS||tests.isEmpty())
			return "";

		int mod=getTestRelCol(columnIndex);
		if(mod==0) {
			Test t=getColTest(columnIndex);
			if(t==null)
				return "";
			// Infinite or NaN limits are shown as blank.
			Float lim=t.getHighLimit();
			if(lim==null||lim.isInfinite()||lim.isNaN())
				return "";
			return lim;
		} else if(mod==1) {
			return "";
		} else if(mod==2) {
			float testRange[]=getTestRange(columnIndex);
			return testRange==null?null:testRange[0];
		}
		return "BTB Range";
	}
	
	private int getTestRelCol(int columnIndex) {
		return relCol.get(columnIndex);
	}
	/**
	 * Column 2 holds the label and column 1 the count of all tests at the site.
	 */
	private Object getLowLimitRow(int columnIndex) {
		if(columnIndex==LOTID)
			return "Total Processed Parameters";
		if(columnIndex==PROGRAM)
			return tests.size();
		if(columnIndex<=OPERATOR||tests.isEmpty())
			return "";

		int mod=getTestRelCol(columnIndex);
		if(mod==0) {
			Test t=getColTest(columnIndex);
			if(t==null)
				return "";
			Float lim=t.getLowLimit();
			if(lim==null||lim.isInfinite()||lim.isNaN())
				return "";
			return lim;
		} else {
			return "";
		}
	}

	/**
	 * Fixed labels are checked before the empty-tests guard, so they still appear when the site
	 * has no tests. Indices left at -1 never match.
	 */
	private Object getLastColHeader(int columnIndex) {
		if(columnIndex==FORMAT)
			return "Serial#";
		if(columnIndex==btbPctCol)
			return "% Opt2 Triggered";
		if(columnIndex==PROGRAM)
			return "HardBin#";
		if(columnIndex==LOTID)
			return "Site";
		if(columnIndex==opt1Failed)
			return "Opt 1";
		if(columnIndex==opt2Failed)
			return "Opt 2";
		if(columnIndex==opt3Failed)
			return "Opt 3";
		if(columnIndex==overallFailed)
			return "Overall Result";
		
		if(tests.isEmpty())
			return "";
		
		if(columnIndex==endOption2Col)
			return "Opt 2 Param";
		if(columnIndex==noTriggerCol)
			return "Opt 2 Num Trigger";
		if(columnIndex==option3TestedCol)
			return "Option 3 Param";
		if(columnIndex==option3FlaggedCol)
			return "Option 3 Flagged";
		if(columnIndex==option3PctCol)
			return "Option 3 Pct Flagged";
		if(columnIndex==dupSerialCol)
			return "Duplicate Serial";
		if(columnIndex==doubleUnitCol)
			return "Double Unit";

		int mod=getTestRelCol(columnIndex);
		if(mod==0) {
			Test t=getColTest(columnIndex);
			if(t==null)
				return "";
			return t.getUnit();
		} else if(mod==1) {
			return "BTB Value";
		} else if(mod==2) {
			return "BTB Range%";
		}
		return "Flagged";
	}
	
	/**
	 * Returns null when the site has no tests. An index beyond the layout is printed and rethrown.
	 */
	private Test getColTest(int columnIndex) {
		if(tests.isEmpty())
			return null;
		try {
			return colTests.get(columnIndex);
		} catch(IndexOutOfBoundsException i) {
			System.out.println("out of bounds for "+columnIndex);
			throw i;
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return Object.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	private String returnPassFail(Boolean value) {
		if(value==null)
			return "";
		return value?"Pass":"Fail";
	}
	/**
	 * Header rows go to per-row helpers. Part rows resolve fixed columns and summary columns
	 * first, then per-test cells by their offset.
	 */
	@Override
	public Object getValueAt(int row, int col) {
		if(row==FORMAT)
			return getFormat(col);
		if(row==PROGRAM)
			return getTestProgram(col);
		if(row==LOTID)
			return getLotID(col);
		if(row==SUBLOTID)
			return getSubLotID(col);
		if(row==OPERATOR)
			return getOperator(col);
		if(row==COMPUTER)
			return getComputer(col);
		if(row==DATE)
			return getDate(col);
		if(row==LOAD_BOARD)
			return getLoadBoard(col);
		if(row==MAX_BTB)
			return getMaxBtb(col);
		if(row==MIN_BTB)
			return getMinBtb(col);
		if(row==BTB_RANGE)
			return getBtbRange(col);
		if(row==LOW_LIMIT_ROW)
			return getLowLimitRow(col);
		if(row==LAST_COL_HEADER)
			return getLastColHeader(col);
		
		// The absolute row is kept because getNumTests and getNumTriggers call back into
		// getValueAt with it.
		int origRow=row;
		row=row-(LAST_COL_HEADER+1);
		if(col==PROGRAM)
			return "1";
		if(col==LOTID)
			return results.site;
		
		String part=results.getSiteParts().get(row);
		if(col==FORMAT)
			return part;
		
		PartResult partResult=results.partResults.get(part);
		if(col==opt1Failed)
			return partResult==null?"":returnPassFail(partResult.opt1Passed);
		if(col==opt2Failed)
			return partResult==null?"":returnPassFail(partResult.opt2Passed);
		if(col==opt3Failed) {
			return partResult==null?"":returnPassFail(partResult.opt3Passed);
		}
		// Percentage of option 2 flags over option 2 tests with a numeric result. For example, 1
		// trigger over 4 tests formats as 25%.
		if(col==btbPctCol) {
			if(partResult!=null) {
				int tests=getNumTests(origRow);
				int triggered=getNumTriggers(origRow);
				if(tests==0)
					return "NA";
				double flaggedPct=(1.0*triggered)/tests;
				return pctFormat.format(flaggedPct);
			} else return "";
		}
		if(col==option3PctCol) {
			if(partResult!=null) {
				if(partResult.opt3Tested==0)
					return "NA";
				else {
					// For example, 3 flagged of 12 tested formats as 25%, and zero tested yields
					// NA.
					double flaggedPct=(1.0*partResult.opt3Flagged)/partResult.opt3Tested;
					return pctFormat.format(flaggedPct);
				}
			} else return "";
		}
		if(col==option3FlaggedCol) {
			if(partResult!=null)
				return partResult.opt3Flagged;
			else return "";
		}
		if(col==option3TestedCol) {
			if(partResult!=null)
				return partResult.opt3Tested;
			else return "";
		}

		if(col==dupSerialCol) {
			if(partResult!=null)
				return partResult.duplicateSerial?"YES":"NO";
			else return "";
		}

		if(col==overallFailed) {
			if(partResult==null)
				return "";
			else {

				return partResult.isOverallFail()?"FAIL":"PASS";
			}
		}
		// When the part did not fail overall, control falls through to the test lookup below. That
		// finds no test for this column, logs it and returns an empty string.
		if(col==doubleUnitCol) {
			if(partResult==null)
				return "";
			else {
				if(partResult.isOverallFail()) {
					return partResult.doubleUnit?DU:POTENTIAL;
				}
			}
		}
		
		if(tests.isEmpty())
			return "";
		
		// Summary columns have a null test. Only the two option 2 count columns are computed here.
		Test test=getColTest(col);
		if(test==null) {
			if(col==endOption2Col) {
				return getNumTests(origRow);
			} else if(col==noTriggerCol) {
				return getNumTriggers(origRow);
			}
			try {
				b2bLog.write("No test found for column "+col);
				b2bLog.newLine();
			} catch (IOException io) {
				io.printStackTrace();
			}
			return "";
		}
		B2bResult b2bResult=results.getResult(test, part);
		if(b2bResult==null)
			return null;
		int mod=getTestRelCol(col);
		if(mod==0) {
			// Offset 0 returns the raw result.
			if(b2bResult.flagged&&b2bResult.configuredTest)
				partHasOptionFlag.set(row);
			return b2bResult.result;
		}
		else if(mod==1) {
			// The BTB value is shown only for unconfigured tests with a defined value.
			if(!b2bResult.configuredTest) {
				if(!Float.isNaN(b2bResult.b2b)) {
					return b2bResult.b2b;
				}
			}
			return null;
		}
		else if(mod==2||mod==3) {

			// Configured tests carry their own flag. Offset 2 returns it as a Double and offset 3
			// as an Integer, 1 when flagged and 0 otherwise.
			if(b2bResult.configuredTest) {
				if(b2bResult.flagged)
					return mod==2?(Object)1d:(Object)1;
				return mod==2?(Object)0d:(Object)0;
			}
			
			//not relevant
			if(Float.isNaN(b2bResult.b2b)) {
				return null;
			}
			
			float res[] = results.testRanges.get(test);
			if(res == null)
				return ""; //Avoid NPE

			// A zero range leaves the percentage undefined, so offset 2 shows NA.
			if (res[0] == 0) {
				if (mod == 2)
					return "NA";
				else
					return "";
			}

			// For example, a BTB of 0.2 over a range of 0.5 gives 0.4. With a reject level of 0.5
			// the Flagged column returns 1.
			float pct=b2bResult.b2b/results.testRanges.get(test)[0];
			if(mod==2)
				return pct;
			else {
				return pct<=results.getRejectLevel(test)?1:0;
			}
			
		}
			
		try {
			b2bLog.write("No result logic matched for row "+row+" col "+col);
			b2bLog.newLine();
		} catch (IOException io3) {
			io3.printStackTrace();
		}
		return null;
	}
	/**
	 * Sums the Integer flags in offset 3 columns between opt1Failed and noTriggerCol, which is the
	 * option 2 span. Null, blank and NA cells add nothing.
	 */
	private int getNumTriggers(int row) {
		int sum=0;
		for(int i=opt1Failed+1;i<noTriggerCol;i++) {
			if(3==getTestRelCol(i)) {
				Object result = getValueAt(row,i);
				if(result!=null&&result instanceof Integer) {
					Integer trigger=(Integer) result;
					sum+=trigger;
				}
			}
		}
		
		return sum;
	}
	/**
	 * Counts offset 0 cells in the same span whose value is a Number. String and null cells, such
	 * as a part serial, are not counted.
	 */
	private int getNumTests(int row) {
		int tests=0;
		for(int i=opt1Failed+1;i<noTriggerCol;i++) {
			if(getTestRelCol(i)==0) {
				Object result = getValueAt(row,i);
				if(result!=null&&result instanceof Number) {
					tests++;
				}
			}
		}
		
		return tests;
	}
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}
	/**
	 * Takes tests that are not configured and have a range above 1e-11, sorts them by ascending
	 * range and appends at most the five smallest to the given list. It needs
	 * currentConfiguredTests to be non-null.
	 */
	private void findTop5Tests(List<Test> option2Tests) {
		List<Pair<Test,float[]>> rangeTests=new ArrayList<>();
		for(Test t : tests) {
			if(!currentConfiguredTests.contains(t.getNumber(), t.getName())) {
				float res[] = results.testRanges.get(t);
				if(res!=null && res.length > 2 && res[0] > 1e-11f)
					rangeTests.add(new Pair<>(t, res));
			}
		}
		rangeTests.sort((a,b)->{
			if(a.second[0] < b.second[0])
				return -1;
			if(a.second[0] > b.second[0])
				return 1;
			return 0;
		} );
		for(int i=0;i<5 && i < rangeTests.size(); i++) {
			Pair<Test,float[]> found=rangeTests.get(i);
			option2Tests.add(found.first);
		}
	}
	@Override
	public void addTableModelListener(TableModelListener l) {
	}
	
	@Override
	public void removeTableModelListener(TableModelListener l) {
	}
	
	/**
	 * Only part rows can be highlighted, and only when their result marks a double unit.
	 */
	@Override
	public boolean isHighlightRow(int row) {
		if(row<LAST_COL_HEADER+1)
			return false;
		row=row-(LAST_COL_HEADER+1);

		String part=results.getSiteParts().get(row);
		PartResult partResult=results.partResults.get(part);
		if(partResult!=null&&partResult.doubleUnit)
			return true;
		else return false;
	}
	
	/**
	 * Returns -1 for no colour. For parts that failed overall it colours the overall and double
	 * unit cells, option 1 columns and a duplicate serial cell: dark red for a double unit,
	 * otherwise red.
	 */
	@Override
	public short getBackgroundColor(int row, int col) {
		if(row < LAST_COL_HEADER+1)
			return -1;
		row=row-(LAST_COL_HEADER+1);
		String part=results.getSiteParts().get(row);
		
		PartResult partResult=results.partResults.get(part);
		if(partResult==null)
			return -1;
		if(partResult.isOverallFail()) {
			// With no configured tests firstOption2Col is -1, so the option 1 range is empty.
			if(col==overallFailed||col==doubleUnitCol||
					(col>=COLS_BEFORE_TESTS&&col<firstOption2Col)||//option 1 columns
					(col==dupSerialCol&&partResult.duplicateSerial)) {
				
				if(partResult.doubleUnit)
					return HSSFColor.HSSFColorPredefined.DARK_RED.getIndex();
				else return HSSFColor.HSSFColorPredefined.RED.getIndex();
			}
		}
		return -1;
	}
	
}
