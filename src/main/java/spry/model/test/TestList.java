/*
 * Keeps a set of tests indexed three ways: a sorted multimap keyed by number, a multimap keyed by
 * name, and an insertion-ordered list that assigns each accepted test its order. Adding and lookup
 * follow three flags read from the options manager and refreshed on every option change: whether
 * tests may share a number, whether they may share a name, and whether programs are merged. A
 * sorted copy of the indexed list is cached until the next add or remove. Lists can be merged from
 * another list, and written to or read from a text file of number;;name lines.
 */
package spry.model.test;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import spry.model.Program;
import spry.model.Test;
import spry.model.util.TestSorter;
import spry.util.ApplicationSettings;
import spry.util.NewOptionsManager;

public class TestList {
	static transient Logger logger = Logger.getLogger("spry.model");
	/**
	 * Tests under one number are ordered by the application's current test sort, so two tests that
	 * compare equal under it count as one entry and put returns false.
	 */
	private transient TreeMultimap<Long, Test> tests = TreeMultimap.create(Ordering.natural(),
			ApplicationSettings.getInstance().getCurrentTestSort());
    private transient Multimap<String, Test> testsByName = HashMultimap.create();
	private transient List<Test> sortedTestList;
	/**
	 * Every test accepted by addTest stays here in insertion order; removeTest does not take tests
	 * out of this list.
	 */
	private ArrayList<Test> indexedTests = new ArrayList<Test>();
	private boolean allowNumberReuse;
	private boolean allowNameReuse;
	private boolean mergePrograms;
	
	public TestList() {
		updateOptions();
		// Every option change recomputes all three flags, whichever option changed.
		NewOptionsManager.getInstance().addListener((optionName, newValue) -> updateOptions());
	}
	
	private void updateOptions() {
		mergePrograms = NewOptionsManager.getInstance().optionIsTrue("Merge Programs When Loading Multiple Files");
		allowNumberReuse = NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number");
		// Either of the two number-sharing options turns number reuse on.
		if (!allowNumberReuse)
		    allowNumberReuse = NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number But Share Limits");
		allowNameReuse = NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Name");
	}

	public boolean isHasReusedTestNumbers() {
		// For example, tests numbered 5, 5 and 7 give 3 indexed tests over 2 keys, so this returns
		// true.
		return indexedTests.size() > tests.keySet().size();
	}

	public void removeTest(Test test) {
		if (test == null)
			return;
		tests.remove(test.getNumber(), test);
		if (test.getName() != null)
		    testsByName.remove(test.getName(), test);
		sortedTestList = null;
	}

	public void addTest(Test test) {

		// Without number reuse, a test is skipped when one of exactly the same class already has
		// its number; a subclass or other class with that number is still added.
		if (!allowNumberReuse
				&& tests.get(test.getNumber()).stream().anyMatch(tf -> tf.getClass() == test.getClass()))
			return;

		if (!allowNameReuse && test.getName() != null
				&& testsByName.get(test.getName()).stream().anyMatch(tf -> tf.getClass() == test.getClass()))
			return;
		
		
		boolean newTest = tests.put(test.getNumber(), test);
		// The test is appended and given the next order only when put succeeded and the list slot
		// its index names does not already hold it; with 4 indexed tests, a new test whose index
		// is 9 gets order 4.
		if (newTest && (test.getIndex() >= indexedTests.size() || indexedTests.get(test.getIndex()) != test)) {
			test.setTestOrder(indexedTests.size());
			sortedTestList = null;
			indexedTests.add(test);
		} else if (!newTest) {
			logger.info("+++Could not add " + test.getNumber());
		}
		// The name map is updated even when put failed.
		if (test.getName() != null)
		    testsByName.put(test.getName(), test);
	}

	public Test getTestForIndex(int index) {
		try {
			return indexedTests.get(index);
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw ex;
		}
	}

	/**
	 * Returns a map from the matching test held here to the incoming one, and maps each newly
	 * added test to itself.
	 */
	public Map<Test, Test> addTestList(TestList newList) {
		Map<Test, Test> testToDsTest = Maps.newHashMap();
		if (newList == null || newList.getTests() == null)
			return testToDsTest;
		List<Test> newTests = newList.getTests();
		// Sorting first means new tests are indexed, and given their order, in sorted order.
		newTests.sort(new TestSorter(2));
		for (Test newTest : newTests) {
			Test existing = getTest(newTest.getNumber(), newTest.getName(), newTest.getClass(), newTest.getProgram());
			if (existing == null) {
				addTest(newTest);
				testToDsTest.put(newTest, newTest);
			} else {
				testToDsTest.put(existing, newTest);
			}
		}
		return testToDsTest;
	}
	
	public Collection<Test> getTestsByName(String name) {
		return testsByName.get(name);
	}
	
	public Test getUniqueTestByName(String name) {
	    Collection<Test> tests = getTestsByName(name);
	    if (tests.size() == 1)
	        return tests.iterator().next();
	    return null;
	}

	public Test getTest(long number, String name, Class<?> expectedClass, Program newTestProg) {
	    Collection<Test> foundTests = null;
		// Without name reuse, a non-empty name is the main key; the number is tried only when no
		// test has that name and numbers cannot be reused.
		if (!allowNameReuse && testsByName != null && name != null && !name.isEmpty()){
		    if (name != null && !name.isEmpty())
                foundTests = testsByName.get(name);
		    if (foundTests.isEmpty()) {
		        if (!allowNumberReuse) foundTests = tests.get(number);
		    }
		}
		else {
		    foundTests = tests.get(number);
		    // When several tests share the number, the set is narrowed to those also matching the
		    // name, filtering whichever of the two collections is smaller.
		    if (foundTests.size() > 1 && testsByName != null && name != null && !name.isEmpty()){
		        
		        Collection<Test> byName = testsByName.get(name);
		        Collection<Test> foundByName = null;
		        if (byName.isEmpty())
		            return null;   // No tests with this number have this name
		        if (!byName.isEmpty() && byName.size() < foundTests.size())
		            foundByName = byName.stream().filter(t-> t.getNumber() == number).collect(Collectors.toSet());
		        else
		            foundByName = foundTests.stream().filter(t-> name.equals(t.getName())).collect(Collectors.toSet());
		        // Narrow down to the tests matching both number and name
                if (foundByName != null && !foundByName.isEmpty())
                    foundTests = foundByName;
		    }
		}
		if (!foundTests.isEmpty()) {
			for (Test test : foundTests) {
				// Candidates not of the expected class or a subclass are passed over; the first
				// one meeting the rules below is returned.
				if ((expectedClass != null) && !expectedClass.isAssignableFrom(test.getClass()))
					continue;
				if (test.getNumber() == number && !allowNumberReuse)
					return test;
				if (test.getName() == null || name == null || test.getName().isEmpty() || name.isEmpty() || !allowNameReuse) {
				    return test;
				} else if (test.getName().equals(name)) {
				    // A test with the same name but a different program matches only when programs
				    // are merged or either program is unknown.
				    if (mergePrograms || (newTestProg == null) || (test.getProgram() == null) || test.getProgram().equals(newTestProg)) {
				        return test;
				    }
				} 
			}
		}
		return null;
	}

	public List<Test> getTests() {
		if (sortedTestList == null) {
			sortedTestList = new ArrayList<Test>(indexedTests);
			// The sorted copy is rebuilt only when the cache was cleared by an add or remove.
			Collections.sort(sortedTestList, new TestSorter(2));
		}
		return sortedTestList;
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append(Joiner.on(" ").skipNulls().join(getTests()));
		return str.toString();
	}

    public void clear() {
    }

    public void writeToFile(File f) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(f));) {
            for (Test test:getTests()){
                // Writes lines such as 12;;Speed; a null name is written as the text null.
                writer.write(String.format("%d;;%s",test.getNumber(),test.getName()));
                writer.newLine();
            }
        }
    }
    
    public static TestList readFromFile(File f) throws IOException {
        TestList list = new TestList();
        try (Stream<String> lines = Files.lines(f.toPath())) {
            lines.forEach(line -> {
                line = line.trim();
                if (line.isEmpty()) return;
                String[] parts = line.split(";;");
                if (parts.length == 2) {
                    try {
                        long num = Long.parseLong(parts[0]);
                        // Each line becomes a parametric test and goes through addTest, so the
                        // options in force at read time decide which lines are kept.
                        ParametricTest test = new ParametricTest(num, parts[1]);
                        list.addTest(test);
                    }
                    catch (NumberFormatException nfe) {
                        logger.warning(String.format("Error parsing test number from value \"%s\" in file %s line \"%s\"",parts[0], f.getAbsolutePath(), line));
                    }
                }
                else {
                    logger.info(String.format("Line \"%s\" is not correctly formatted--it should contain test number and test name, separated by \";;\"",line));
                }
            });
        }
        return list;
    }
	
}
