package spry.reader.stdf;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.AbstractPartInsertion;
import spry.util.Counter;
import spry.util.NewOptionsManager;

/**
 * During reading of STDF fields, data will be collected that does not neatly fit into one field (the indexes of PRR or
 * DTR, for example), Bundle this for handling.
 */
public class HeadSiteCurrentPartData {
    private static Logger logger = Logger.getLogger("spry.reader.stdf");

    /** the minimum result index collected [first result] */
    private int minCurrentResultIndex;

    /** the maximum result index collected [last result] */
    private int maxCurrentResultIndex;

    /** index from STDF record (PIR or PRR) */
    private int nextPartIndex;

    /** maximum number of test sites used */
    private int maxTestSites;

    /** Test in this PartInstance that had failing results */
    private Collection<Test> failedTests;

    /**
     * from condition records (which may be on a later line).
     */
    private Set<TestConditionSet> testConditions;

    /** number of results actually parsed for this part */
    private int resultCount = 0;

    /** current wafer lot information */
    private String waferLot = null;

    /** current wafer number */
    private String waferId = null;

    /** current wafer location */
    private Short waferXLoc = null;

    /** current wafer location */
    private Short waferYLoc = null;

    /** current part use id -- may be made up of multiple fields */
    private String useId = null;

    /** current timestamp combined from multiple fields */
    private String useTimestamp = null;

    /**
     * table of test numbers that may be re-used with different test names (the name field to parameter name is a many
     * to one mapping, into a Table) provides a count of each number+name combination
     */
    private Table<Long, String, Counter> testNameNumberCount = null;

    /**
     * the test number/name count table is only created when re-used test names get a sequence
     */
    public HeadSiteCurrentPartData() {
        nextPartIndex = -1;
        maxTestSites = 0;
        reset();
        // The option is read once here, so changing it later has no effect on this instance.
        if (NewOptionsManager.getInstance().optionIsTrue("Add Sequence to Re-used Test Name")) {
            testNameNumberCount = HashBasedTable.create();
        }
    }

    /**
     * next instance found, reset internal states
     */
    public void reset() {
        // Only per-part state is cleared here; maxTestSites and the test number/name table carry
        // over from one part to the next.
        minCurrentResultIndex = -1;
        maxCurrentResultIndex = -1;
        nextPartIndex = -1;
        this.resultCount = 0;
        failedTests = null;
        testConditions = null;

        // unique part IDs, cleared from previous part
        useId = null;
        useTimestamp = null;

        this.waferLot = null;
        this.waferXLoc = null;
        this.waferYLoc = null;
        this.waferId = null;
    }

    public void addFailedTest(final Test t) {
        if (failedTests == null) {
            // Created lazily. A LinkedHashSet keeps first-failure order and drops repeats of the
            // same test.
            failedTests = new LinkedHashSet<Test>();
        }
        failedTests.add(t);
    }

    /**
     * This is null when no failure was added since the last reset.
     */
    public Collection<Test> getFailedTests() {
        return failedTests;
    }

    /**
     * count how often a test number and name combination has been seen
     *
     * @param testNumber
     * @param testName
     * @return the count for this combination
     */
    public long findExistingTestCount(final long testNumber, final String testName) {
        // The table exists only if "Add Sequence to Re-used Test Name" was on at construction, so
        // call this only in that case. The first sighting of a number+name stores a fresh Counter,
        // and each later sighting increments it.
        Counter c = testNameNumberCount.get(testNumber, testName);
        if (c == null) {
            c = new Counter();
            testNameNumberCount.put(testNumber, testName, c);
        } else {
            c.increment();
        }
        return c.getCount();
    }

    /**
     * record result data for a part
     *
     * @param resultIndex
     */
    public void addTestResult(final int resultIndex) {
        // A -1 index means nothing has been recorded since reset, so the first result sets both
        // bounds. For example, indexes 7, 3 and 9 give min 3, max 9 and a count of 3.
        if (resultIndex < minCurrentResultIndex || minCurrentResultIndex == -1) {
            minCurrentResultIndex = resultIndex;
        }
        if (resultIndex > maxCurrentResultIndex || maxCurrentResultIndex == -1) {
            maxCurrentResultIndex = resultIndex;
        }
        resultCount++;
    }

    public int getResultCount() {
        return resultCount;
    }

    public int getMaxTestSites() {
        return maxTestSites;
    }

    public void setTestSites(final int testSites) {
        // The value can only grow: 4 then 2 keeps 4.
        if (testSites > maxTestSites) {
            this.maxTestSites = testSites;
        }
    }

    public void setNextPartIndex(final int nextPartIndex) {
        this.nextPartIndex = nextPartIndex;
    }

    public int getNextPartIndex() {
        return nextPartIndex;
    }

    /**
     * This stays true from reset until a PIR or PRR index is set, because reset stores -1.
     */
    public boolean hasUnsetPartIndex() {
        return nextPartIndex < 0;
    }

    public String getWaferLot() {
        return waferLot;
    }

    public void setWaferLot(final String waferLot) {
        this.waferLot = waferLot;
    }

    public String getWaferId() {
        return waferId;
    }

    public void setWaferId(final String waferId) {
        this.waferId = waferId;
    }

    public Short getWaferXLoc() {
        return waferXLoc;
    }

    public void setWaferXLoc(final Short waferXLoc) {
        this.waferXLoc = waferXLoc;
    }

    public Short getWaferYLoc() {
        return waferYLoc;
    }

    public void setWaferYLoc(final Short waferYLoc) {
        this.waferYLoc = waferYLoc;
    }

    /**
     * @param value appended to the part use id
     */
    public void addToPartSerial(final String value) {
        if (useId == null) {
            useId = value;
        } else {
            // Pieces are joined with no separator: "A" then "12" gives "A12".
            useId += value;
        }
    }

    /**
     * @param value appended to the part timestamp
     */
    public void addToPartTimestamp(final String value) {
        if (useTimestamp == null) {
            useTimestamp = value;
        } else {
            useTimestamp += value;
        }
    }

    /**
     * @param tcs
     */
    public void addTestConditionSet(final TestConditionSet tcs) {
        // Null condition sets are ignored.
        if (tcs != null) {
            if (testConditions == null) {
                testConditions = new LinkedHashSet<TestConditionSet>();
            }
            testConditions.add(tcs);
        }
    }

    /**
     * @return see {@link #testConditions}
     */
    public Set<TestConditionSet> getTestConditions() {
        // This is null when no condition set was added since the last reset.
        return testConditions;
    }

    public void copyIntoPartInsertion(final AbstractPartInsertion partIns) {
        partIns.setObservedTests(getResultCount());
        partIns.setMinResultIndex(minCurrentResultIndex);
        partIns.setMaxResultIndex(maxCurrentResultIndex);
        partIns.setMaxMeasurementSites(getMaxTestSites());
        partIns.setIndex(nextPartIndex);
        // This may pass null when the part had no failed tests.
        partIns.setFailedTests(failedTests);
    }

    public String getUseId() {
        return useId;
    }

    public void setUseId(final String useId) {
        this.useId = useId;
    }

    public String getUseTimestamp() {
        return useTimestamp;
    }

    public void setUseTimestamp(final String useTimestamp) {
        this.useTimestamp = useTimestamp;
    }

}
