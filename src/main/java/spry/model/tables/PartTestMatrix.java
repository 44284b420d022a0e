package spry.model.tables;

import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.MultiFileDataStore;
import spry.model.Pin;
import spry.model.Program;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.test.FlyweightResult;
import spry.model.test.MultipleParametricTest;
import spry.model.test.MultiplePartParametricTestResult;
import spry.model.test.TestFilter;
import spry.model.test.TestResult;
import spry.model.test.TestResultList;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.SortUtils;
import spry.util.StringUtils;

// this is the holder for the data needed to build a matrix view.
// when testsOnX is true, the tests are on the X axis and the parts on the Y axis
public class PartTestMatrix {
	private Predicate<PartInsertion> partFilter = null;
	private Predicate<BasicSummary<?>> testFilter = null;
	// if false, the parts are on the X axis
	private boolean testsOnX = true;
	private boolean useMprWithPinsAppendedToTests = true;
	private boolean testCondsAsKeyCols = true;
	
	private DataStore dataStore = null;
	
	// the ordered (along the appropriate axes) parts, tests and pins and names
	private List<Pair<PartInsertion, TestConditionSet>> partConditions;
	private Test rowTest[];				// if the pinIndex is present, this is always the same test
	private Integer rowPin[];		// -1 if the test has no pins
	private int[] rowPinIndex;			// the result index for the pin
	private String[] colNames;
	private Table<Program, Integer, Test> programColTest = null;
	private Set<Program> progs = null;
	
	public void clear() {
		if (partConditions != null) {
			partConditions.clear();
			partConditions = null;
		}
		if (programColTest != null) {
			programColTest.clear();
			programColTest = null;
		}
		if (progs != null) {
			progs.clear();
			progs = null;
		}
		rowPin = null;
		rowTest = null;
	}
	
	public PartTestMatrix(
		DataStore ds,
		boolean testsOnX, 
		boolean testCondsAsKeyCols, 
		boolean pinsAppendedToTests,
		Predicate<BasicSummary<?>> testFilter,
		Predicate<PartInsertion> partFilter
	) {
		dataStore = ds;
		// the programColTest is a table that's filled in based on the Program of
		// its "owning" Insertion and the column in the matrix in which it's displayed.
		// It is only used when we're looking at a MultiFileDataStore with multiple
		// programs represented.
		if (ds instanceof MultiFileDataStore) {
			progs = Sets.newTreeSet();
			for (LotInsertion li : ds.getLotInsertions()) {
				progs.add(li.getProgram());
			}
			if (progs.size() > 1) {
				programColTest = TreeBasedTable.create();				
			}
		}
		
		this.testsOnX = testsOnX;
		this.testCondsAsKeyCols = testCondsAsKeyCols;
		useMprWithPinsAppendedToTests = pinsAppendedToTests;
		this.testFilter = testFilter;
		this.partFilter = partFilter;
		
		makePartList();
		makeTestList();
		makeColNames();
	}
	
	public int getRowCount() {
		// the row count is the partList length or the testList length, whichever
		// is the row count.
		if (partConditions == null) return 0;
		return (testsOnX || partConditions == null) ? partConditions.size() : rowTest.length;
	}
	
	public String[] getColNames() {
		return colNames;
	}
	
	public Test[] getRowTests() {
		return rowTest;
	}
	
	public Integer[] getRowPins() {
		return rowPin;
	}
	
	public int[] getRowPinIndexes() {
		return rowPinIndex;
	}
	
	public PartInsertion getPart(int index) {
		return partConditions.get(index).first();
	}
	
	public TestConditionSet getTestConditions(int index) {
		return partConditions.get(index).second();
	}
	
	public Test getTest(int index) {
		return rowTest[index];
	}
	
	// if this is a multi-pin parametric test (MultiplePartParametricTestResult)
	// wrap it in a flyweight with the appropriate pin value
	public TestResult getResult(int row, int col) {
		int partIndex = row;
		int testIndex = col;
		if (!testsOnX) {
			partIndex = col;
			testIndex = row;
		}
		// if we get a request for a row beyond the ones we've got, 
		// just return null right away
		if (partIndex >= partConditions.size()) return null;

		Pair<PartInsertion, TestConditionSet> part = partConditions.get(partIndex);
		Test test = rowTest[testIndex];
		// if the progColTest table is present, use the table-matched Test.
		if (programColTest != null) {
			LotInsertion li = part.first.getInsertion();
			if (li == null) return null;	// the part doesn't have a LotInsertion
			test = programColTest.get(li.getProgram(), testIndex);
			if (test == null) return null;
		}
		TestResult result = part.first().getResultForTest(test);
		if (result == null) return result;
		// if the TestResultList is not null and it's a list, try to find the specific
		// result of the TestConditionSet that the testCondition is holding, but that
		// is only meaningful if we're preserving the TestConditionSet. If we're not
		// intertwining the TestConditions in the rows, each result is a separate row
		TestConditionSet rowCondition = part.second();
		if (this.testCondsAsKeyCols) {
			if (result instanceof TestResultList) {
				result = ((TestResultList) result).getResultForCondition(part.second());
			} else if (result.getResultCount() == 1) {
				// the result is only a single deep.
				if (rowCondition == null) {
					// the rowCondition is null: keep the result.
				} else {
					// if there is a condition in both, make sure they're equal.
					if (result.getTestConditionN(0) == null) {
						// if the result doesn't have a condition, keep the result.
					} else if (!result.getTestConditionN(0).equals(rowCondition)) result = null;
				}
			}
		} else {
			// if the result is a multi-item list, pick the first one.
			if (result instanceof TestResultList) {
				if (result.getResultCount() > 1) {
					result = ((TestResultList) result).getResults().get(0);
				}
			}
		}
		MultiplePartParametricTestResult multiResult = 
				(result instanceof MultiplePartParametricTestResult) ?
						(MultiplePartParametricTestResult) result : null;
		
		if (multiResult != null) {
			int resultIndex = rowPinIndex[testIndex];
			// a test without pins uses the first result
			if (resultIndex == -1) {
				 resultIndex = 0;
			}
			if (multiResult.getResultCount() <= resultIndex) return null;
			return new FlyweightResult(
					multiResult, 
					multiResult.getResultValue(resultIndex),
					null);
		}
		return result;
	}
	
	private void makeColNames() {
		if (testsOnX) {
			makeTestColNames(true);
		} else {
			makePartColNames();
			makeTestColNames(false);
		}
	}
	private void makeTestColNames(boolean onX) {
		if (onX) colNames= new String[rowTest.length];
		// if there's a programColTest table, it needs to be initialized, and that
		// means that there needs to be a pass through the Tests for all
		// Programs (all of them).  The column name that is used as the key is
		// standard.
		Table<Program, String, Test> progTestsByName = null;
		boolean reuseName = NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Name");
		NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number");
		if (programColTest != null) {
			progTestsByName = TreeBasedTable.create();
			for (Program p : progs) {
				for (Test t : p.getTestList().getTests()) {
					String useName = (reuseName)  ? 
							String.format("%d#%s", t.getNumber(), t.getName()) :
							t.getName();
					progTestsByName.put(p, useName, t);
				}
			}
		}
		for (int i = 0; i < rowTest.length; i++) {
			Test t = rowTest[i];
			if (t == null) {
				if (onX) colNames[i] = "";
			} else {
				if (onX) {
					if (rowPinIndex[i] != -1 && useMprWithPinsAppendedToTests) {
						StringBuilder sb = new StringBuilder(t.toString());
						if (t.getPinMap() != null && rowPin[i] != null) {
							sb.append("_").append(StringUtils.formatPinName(t.getPinMap().get(rowPin[i])));
						}
						colNames[i] = sb.toString();
					} else {
						colNames[i] = t.toString();
					}
				}
				if (programColTest != null) {
					programColTest.put(t.getProgram(), i, t);
					// the lookup name is built only once it's needed for another program.
					String useName = null;
					for (Program prog : progs) {
						if (prog == t.getProgram()) continue;
						if (useName == null) {
							useName = (reuseName)  ? 
									String.format("%d#%s", t.getNumber(), t.getName()) :
									t.getName();
						}
						Test pt = progTestsByName.get(prog, useName);
						if (pt != null) {
							programColTest.put(prog, i, pt);
						}
					}
				}
			}
		}
	}
	
	private void makePartColNames() {
		colNames = new String[partConditions.size()];
	}
	
	private void makeTestList() {
		List<Test> tests = dataStore.getTestHolder().getTestList().getTests();
		// at this point, regardless of mpr/~, we've got the tests.  Filter them
		// and figure out how many times we wind up with duplicates of pinned tests.
		// It could be multiple... if more than one test is pinned, each of them could have
		// multiple pins...
		if (testFilter != null) {
			tests = TestFilter.getDataStoreTestsFromFilter(dataStore, testFilter, tests);
		} else {
			tests = tests.stream()
					.filter(test -> test.getNumber() >= 0)
					.sorted(SortUtils.getTestSorter())
					.collect(Collectors.toList());
		}
		if (useMprWithPinsAppendedToTests) {
			makeTestListWithPins(tests);
		} else {
			makeTestListWithoutPins(tests);
		}
	}
	// this is the simple one
	private void makeTestListWithoutPins(List<Test> tests) {
		int testIndex = 0;
		rowTest = new Test[tests.size()];
		rowPin = new Integer[tests.size()];
		rowPinIndex = new int[tests.size()];
		for (Test nextTest : tests) {
			rowTest[testIndex] = nextTest;
			rowPin[testIndex] = -1;
			rowPinIndex[testIndex] = -1;
			testIndex++;
		}
	}
	// this includes MPR pins as part of the test/result list.
	// the count returned is the pin rows plus the single "test" rows
	private int makeTotalTestPinCount(List<Test> tests) {
		int testPinCount = 0;
		int singleTestCount = 0;
		Iterator<Test> testIter = tests.iterator();
		while (testIter.hasNext()) {
			Test test = testIter.next();
			if (test instanceof MultipleParametricTest) {
				MultipleParametricTest multiTest = (MultipleParametricTest) test;
				int[] pinIndexes = multiTest.getDefaultRtn_indx();
				if (pinIndexes != null && pinIndexes.length > 0) {
					testPinCount += pinIndexes.length;
				} else {
					singleTestCount++;
				}
			} else {
				singleTestCount++;
			}
		}
		return testPinCount+singleTestCount;
	}
	
	private void makeTestListWithPins(List<Test> tests) {
		int totalTestPinCount = makeTotalTestPinCount(tests);
		rowTest = new Test[totalTestPinCount];
		rowPin = new Integer[totalTestPinCount];
		rowPinIndex = new int[totalTestPinCount];
		int testPin = 0;
		for (Test nextTest : tests) {
			boolean gotPins = false;
			if (useMprWithPinsAppendedToTests && nextTest instanceof MultipleParametricTest) {
				MultipleParametricTest test = (MultipleParametricTest) nextTest;
				int[] pinIndexes = test.getDefaultRtn_indx();
				if (pinIndexes != null && pinIndexes.length > 0) {
					gotPins = true;
					for (int pinIndex = 0; pinIndex < pinIndexes.length; pinIndex++) {
						rowTest[testPin] = test;
						rowPin[testPin] = test.getDefaultRtn_indx(pinIndex);
						rowPinIndex[testPin] = pinIndex;
						testPin++;
					}
				}
			}
			if (!gotPins) {
				rowTest[testPin] = nextTest;
				rowPin[testPin] = -1;
				rowPinIndex[testPin] = -1;
				testPin++;
			}
		}
	}
	
	private void addPart(PartInsertion p, TestConditionSet tc) {
		partConditions.add(new Pair<PartInsertion, TestConditionSet>(p, tc));
	}

	private void addPartWithTestConditions(PartInsertion part) {
		Collection<TestConditionSet> tcs = part.getTestConditionSets();
		if (tcs == null || tcs.size() == 0) {
			// no conditions: add the part once without one
			addPart(part, null);
		} else {
			for (TestConditionSet tc : tcs) {
				addPart(part, tc);
			}
		}
	}
	private void makePartList() {
		Iterable<PartInsertion> partIter = null;
		boolean ignoreTPD = NewOptionsManager.getInstance().optionIsTrue("Ignore Test Plan Delimiter");
		partConditions = new ArrayList<>();
		if (dataStore == null || dataStore.getPartResultHolder() == null) return;
		partIter = dataStore.getPartResultHolder().getParts();
		if (partIter == null) return;
		
		StreamSupport
			.stream(partIter.spliterator(), false)
			.filter(p -> (p != null && (partFilter == null || partFilter.test(p))))
			// when ignoring test plan delimiters, drop the delimiter parts;
			// otherwise every part makes a row as normal.
			.filter(p -> {
				return (!ignoreTPD || p.getId() == null || !p.getId().equals("Test Plan Delimiter"));
			})
			.forEach(part -> {
				if (!testCondsAsKeyCols) {
					addPart(part, null);
				} else {
					addPartWithTestConditions(part);
				}
		});
	}
}
