package spry.stdf;

import com.google.common.collect.Maps;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.util.Counter;
import spry.util.IndexRange;
import spry.util.Pair;

/**
 * The TRT (Test Result Table) holds, grouped by test, the location of each
 * test result in an external PTR, FTR, MPR or STR table. Results are then
 * read directly from these tables; the tables themselves are not reordered.
 */
public class TestResultTable implements Serializable {
    private static final long serialVersionUID = 1L;
    //in the stdf file there are 4 table types containing result possibilities
    private static final short RECORD_SIZE = 4; //size of each record, each a PTR, FTR, etc index
    //tables containing external results
    protected transient FixedRecordCache cache;
    /**
     * These fields are transient. After deserialization they are null until set again, while
     * testIndices is kept.
     */
    protected transient PTRTable ptr;
    protected transient FTRTable ftr;
    protected transient MPRTable mpr;
    protected transient STRTable str;
    /**
     * Source of the summary list giving the number of executions per test
     */
    protected transient PartResultHolder partResultHolder;
    // index per test; start, stop
    protected IndexRange<Integer> testIndices = new IndexRange<Integer>();
    protected static Logger logger = Logger.getLogger("spry.stdf");
    protected byte[] dest = null;
    protected ByteBuffer bb;
    private boolean isComplete=false; //set to true after we wrote file

    protected long totalResults = 0l;

    public TestResultTable(PTRTable ptr, FTRTable ftr, MPRTable mpr, STRTable str, DataFile file, Date date, boolean nonPersistentFile) throws IOException {
        // 4 bytes for index to PTR / FTR / MPR / STR table.
        // assume no test has over 2 billion instances
        dest = new byte[getRecordSize()];
        bb = ByteBuffer.wrap(dest);
        this.ptr = ptr;
        this.ftr = ftr;
        this.mpr = mpr;
        this.str = str;
        // The cache file is named after the source file, or "randomGen" when there is none, with
        // the ".trt" suffix.
        this.cache = new FixedRecordCache(getRecordSize(), 50000,
                (file != null && file.getSourceFile() != null ? file.getSourceFile().getName() : "randomGen"), ".trt",
                nonPersistentFile);
        if (cache.getFile().exists()) {
            logger.fine("Cache exists with size " + cache.getFile().length());
        }
    }

    /**
     * Subclasses may return 8, which turns on padding in writeRecords.
     */
    protected int getRecordSize() {
        return RECORD_SIZE;
    }

    public Collection<Integer> getTests() {
        return testIndices.getKeys();
    }

    /**
     * Reads the cached record indices in [start, stop) and adds the matching
     * results from the given result table.
     */
    protected void getResultsFromTable(int start, int stop,
            ResultsForTest<Test, PartInsertion> results, PartResultTable<?> table, Test test) {
        int index;
        TestResult testResult;
        for (int i = start; i < stop; i++) {
            if (!cache.getRecord(i, dest)) {
                logger.info("Could not read TestResultTable at index " + i);
            } else {
                // we store a single index in a given result table
                index = bb.getInt(0);
                testResult = (TestResult) table.getRecord(index, null, null);

                if (testResult != null) {
                    results.addResult(testResult.getPart(), testResult);
                }

            }
        }
    }

    public ResultsForTest<Test, PartInsertion> getResults(Test test) {
        ResultsForTest<Test, PartInsertion> results = new ResultsForTest<Test, PartInsertion>(test);
        // dest and bb are one buffer shared by every read, so lookups must not overlap.
        synchronized (this) {
            bb.clear();
            // index holds start, stop of indices to read from a given table
            // in the test result table
            Pair<Integer, Integer> indices = testIndices.get(test.getIndex());
            if (indices != null) {
                // read from one of the pointed to tables based on test's class
                PartResultTable<?> resultTable = null;
                // This is checked before ParametricTest, so a test that is both goes to the MPR
                // table.
                if (test instanceof MultipleParametricTest) {
                    resultTable = mpr;
                } else if (test instanceof ParametricTest) {
                    resultTable = ptr;
                } else if (test instanceof FunctionalTest) {
                    resultTable = ftr;
                } else //str
                {
                    resultTable = str;
                }

                // we store a single index in a given result table
                getResultsFromTable(indices.first, indices.second, results, resultTable, test);
                // a ParametricTest might not find its results in the PTR
                // table. In that case, we look for MPRs or else FTRs
                if (resultTable == ptr) {
                    if (results.getResults().size() == 0) {
                        getResultsFromTable(indices.first, indices.second, results, mpr, test);
                        // this is run if we are unable to find any MPR either
                        if (results.getResults().size() == 0) {
                            getResultsFromTable(indices.first, indices.second, results, ftr, test);
                        }
                    }
                }

            } else {
                // A test gets a range only if writeRecords kept at least one of its results.
                logger.fine("index is null from testIndices for test index " + test.getIndex() + ", test indices has size " + testIndices.size() + ".  Maybe the test had no data?");
            }
        }
        return results;
    }

    protected BasicSummaryList<TesterHeadSite> getSummaryList() {
        return partResultHolder.getBasicSummaryList();
    }

    /**
     * Reads each result table and writes the record indices, grouped by test,
     * to the cache file.
     */
    public void finishedAdding() throws IOException {
        //no need to synchronize on this if we're just reading the list
        if (getPartResultHolder() == null || getPartResultHolder().getBasicSummaryList() == null) {
            logger.info("Null list found in TestResultTable");
            return;
        }

        BasicSummaryList<TesterHeadSite> summaryList = getSummaryList();
        Map<Integer, Long> testCounts = new HashMap<>();
        Collection<Test> tests = summaryList.getTests();

        // the number of results we expect per test
        for (Test test : tests) {
            BasicSummary<TesterHeadSite> bs = summaryList.getCompleteSummary(test);
            if (bs != null) {
                testCounts.put(test.getIndex(), (long) bs.getExecutions());
                // totalResults is the sum of the expected executions over all tests. It is never
                // reset, so each call adds to it.
                totalResults += (long) bs.getExecutions();
            }
        }

        try {
            DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cache.getFile())));
            int nextIndex = 0;

            // Tables are written in a fixed order: PTR, FTR, MPR, STR. A null table adds nothing.
            nextIndex = writeRecords(ptr, os, testCounts, nextIndex);
            nextIndex = writeRecords(ftr, os, testCounts, nextIndex);
            nextIndex = writeRecords(mpr, os, testCounts, nextIndex);
            nextIndex = writeRecords(str, os, testCounts, nextIndex);

            os.close();

            if (isWriteIndex()) {
                writeIndexFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This runs even when writing failed with an IOException.
        setComplete();
    }

    protected boolean isWriteIndex() {
        return false;
    }

    protected void writeIndexFile() throws IOException {
    }

    /**
     * Writes the record indices of a result table, grouped by test, and maps
     * them to the testIndices set for each test. Returns the given index.
     */
    protected int writeRecords(PartResultTable<? extends DataRecord> table, DataOutputStream os, Map<Integer, Long> testCounts, int index) {
        synchronized (this) {
            if (table == null) {
                return index;
            }

            boolean stop = false;
            int i = 0;
            TestResult result;
            // Tests are visited in HashMap order, so the file order of test blocks is not fixed.
            // testIndices records where each block landed.
            Map<Test, Pair<Counter, long[]>> testRecordLists = Maps.newHashMap();
            try {
                while (!stop) {
                    // Records are read from position 0 until the first null; a null record ends
                    // the table.
                    result = (TestResult) table.getRecord(i, null, null);

                    if (result == null) {
                        stop = true;
                    } else if (!result.isCompleteResultNotValid()) {
                        Test test = result.getTest();

                        if (test != null) {
                            Pair<Counter, long[]> testResults = testRecordLists.get(test);

                            if (testResults == null) {
                                try {
                                    Long count = testCounts.get(test.getIndex());
                                    testResults
                                            = new Pair<>(new Counter(), new long[(int) (count == null ? 1l : count)]);
                                    testRecordLists.put(test, testResults);
                                } catch (NullPointerException n) {
                                    n.printStackTrace();
                                }
                            }

                            try {
                                testResults.second[(int) testResults.first.getCount()] = i;
                            } catch (ArrayIndexOutOfBoundsException e) // more results than expected are dropped
                            {
                            }
                            testResults.first.increment();
                        }
                    }
                    i++;
                }
                // pad each index to 8 bytes when the record size is 8
                boolean pad = getRecordSize() == 8;

                for (Map.Entry<Test, Pair<Counter, long[]>> t : testRecordLists.entrySet()) {
                    long[] values = t.getValue().second;
                    int filled = (int) Math.min(values.length, t.getValue().first.getCount());

                    for (int k = 0; k < filled; k++) {
                        // The position is narrowed to int to fit the 4-byte slot.
                        os.writeInt((int) values[k]);

                        if (pad) {
                            // With 8-byte records the index fills the first 4 bytes and zero fills
                            // the rest. Reads use getInt(0), so the padding is never read.
                            os.writeInt(0);
                        }
                    }

                    // Each test's indices are written just before its range is appended. File
                    // order and append order therefore match, and getResults can read a range
                    // straight from the cache.
                    testIndices.append(t.getKey().getIndex(), filled);
                }

                testRecordLists.clear();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return index;
        }
    }

    public PartResultHolder getPartResultHolder() {
        return this.partResultHolder;
    }

    public void setPartResultHolder(PartResultHolder holder) {
        this.partResultHolder = holder;
    }

    public void clear() {
        testIndices.clear();
        cache.close();
        ptr = null;
        mpr = null;
        ftr = null;
        str = null;
        partResultHolder = null;
    }

    public synchronized boolean isComplete() {
        return this.isComplete;
    }

    public synchronized void setComplete() {
        this.isComplete = true;
    }
}
