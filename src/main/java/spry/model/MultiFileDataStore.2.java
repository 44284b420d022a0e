/*
 * Presents a list of underlying data stores as a single data store. Lookups by position, such as
 * records, part results, data files and records of one type, walk the stores in list order and
 * subtract each store's count until the index falls inside one store, then forward the local index
 * to it. Tests are unified through the program list, and testsByDataStore translates each combined
 * test into each store's own test so that result queries can be forwarded. Summaries, the bin
 * mapping and the error store are built lazily from the stores and cached, and addDataStore
 * discards these caches. Writes of single records or results have no effect here.
 */
package spry.model;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryHolder;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.ResultsForTest;
import spry.model.test.TestBinMapping;
import spry.model.test.TestHolder;
import spry.model.test.TestResult;
import spry.model.test.TestResultHolder;
import spry.model.util.SummaryList;
import spry.stdf.StdfDataStoreMerger;
import spry.util.ErrorStore;

/**
 * Each interface is served by this object itself, so getPartResultHolder, getTestResultHolder and
 * getBinSummaryHolder all return this.
 */
public class MultiFileDataStore implements RecordBasedDataStore, PartResultHolder,
        BinSummaryHolder, TestResultHolder {
    private static final long serialVersionUID = 1L;

    /**
     * List order sets the global index offsets used by getRecord, getResult, getDataFile and
     * getRecordByType, and fixes the order of concatenated results.
     */
    private List<DataStore> dataStores;
    private ProgramList programList = new ProgramList();
    /**
     * These cached aggregates are null until first requested; addDataStore resets them to null so
     * the next request rebuilds them over the full store list.
     */
    private BasicSummaryList basicSummaries = null;
    private BinSummaryList<TesterHeadSite,HardBin> hardBinSummaries = null;
    private BinSummaryList<TesterHeadSite,SoftBin> softBinSummaries = null;
    private HashSet<DataStoreListener> listeners = new HashSet<DataStoreListener>();
    private TestBinMapping combinedMapping = null;

    /**
     * The row key is the underlying datastore, the column key is the test in this
     * datastore and the value is the matching test in the underlying datastore.
     * The results for a test are looked up in the underlying datastore using the value.
     */
    Table<DataStore, Test, Test> testsByDataStore = TreeBasedTable.create();

    /**
     * Any errors that occurred during the load process for the datastores in this
     * merged datastore
     */
    private ErrorStore errors = null;

    public MultiFileDataStore() {
        dataStores = Lists.newArrayList();
    }


    /**
     * All-or-nothing: if any store is not record based, the method logs and returns with the store
     * list untouched.
     */
    public void mergeWafers() {
        List<RecordBasedDataStore> rdbsList = Lists.newArrayList();
        for (DataStore ds : dataStores) {
            if (!(ds instanceof RecordBasedDataStore)) {
                Logger.getLogger("spry.model").info("Cannot merge wafers for non-record based datastore");
                return;
            }
            rdbsList.add((RecordBasedDataStore) ds);
        }
        List<DataStore> merged = StdfDataStoreMerger.mergeByWafer(rdbsList);
        // The old stores are dropped and the test table and errors cleared before re-adding, so
        // addDataStore rebuilds the table rows for the merged stores only.
        dataStores = Lists.newArrayList();
        testsByDataStore.clear();
        errors = null;
        for (DataStore ds : merged) {
            addDataStore(ds);
        }
    }

    /**
     * A null store is ignored; otherwise the store is appended, so its records and parts are
     * indexed after all earlier stores.
     */
    public void addDataStore(DataStore dataStore) {
        if (dataStore == null) {
            return;
        }
        dataStores.add(dataStore);
        // Reset any cached summaries
        basicSummaries = null;
        softBinSummaries = null;
        hardBinSummaries = null;
        combinedMapping = null;
        errors = null;
        // Adding the store's tests to the combined test list yields pairs of the combined test and
        // the store's own matching test, which become one table row per store.
        programList.getTestList().addTestList(dataStore.getTestHolder().getTestList())
                .forEach((test, altTest) -> testsByDataStore.put(dataStore,test,altTest));
    }

    public List<? extends DataStore> getDataStores() {
        return dataStores;
    }

    @Override
    public DataStore mergeDataStore(DataStore dataStore, boolean deleteSuperseded) {
        if (dataStore instanceof RecordBasedDataStore) {
            addDataStore((RecordBasedDataStore) dataStore);
        }
        return this;
    }

    @Override
    public DataRecord getRecord(int index) {
        int recordsSeen = 0;
        for (RecordBasedDataStore ds : getRecordBasedDataStores()) {
            int newRecordsSeen = recordsSeen + ds.getRecordCount();
            if (newRecordsSeen > index) {
                return ds.getRecord(index - recordsSeen);
            }
            recordsSeen = newRecordsSeen;
        }
        return null;
    }

    @Override
    public int getRecordCount() {
        int count = 0;
        for (RecordBasedDataStore ds : getRecordBasedDataStores()) {
            count += ds.getRecordCount();
        }
        return count;
    }

    @Override
    public void save(OutputStream output, DataFile df) {
        StringBuffer errorString = new StringBuffer();
        DataStore match = null;
        for (int i=0; i<dataStores.size(); i++) {
            DataStore nextDs = dataStores.get(i);
            if (nextDs.getDataFile(0).equals(df)) {
                match = nextDs;
                break;
            }
        }
        if (match != null) {
            match.save(output,df);
        }
        return;
    }

    @Override
    public boolean isSaveAllowed(StringBuffer errorString) {
        for (DataStore ds : dataStores) {
            if (!ds.isSaveAllowed(errorString))
                return false;
        }
        return true;
    }

    /**
     * Has no effect; records reach the combined view only through the underlying stores.
     */
    public void addRecord(DataRecord dataRecord) {
    }

    @Override
    public void addResult(TestResult tr, TesterHeadSite ths) {
    }

    @Override
    public void addPartInsertion(PartInsertion pi) {
    }

    @Override
    public void insertRecord(DataRecord dataRecord, int insertAtIndex) {
    }

    @Override
    public Iterator<DataRecord> getRecords() {
        Iterator<DataRecord> combined = Collections.emptyIterator();
        for (RecordBasedDataStore ds : getRecordBasedDataStores()) {
            if(combined == null) {
                combined = ds.getRecords();
            } else {
                combined = Iterators.concat(combined, ds.getRecords());
            }
        }
        return combined;
    }

    /* Test Interface Methods */

    @Override
    public TestHolder getTestHolder() {
        // The program list holds the combined test list that addDataStore extends with each
        // store's tests.
        return programList;
    }

    /* Part Result Interface Methods */

    @Override
    public PartResultHolder getPartResultHolder() {
        return this;
    }

    @Override
    public int getPartResultCount() {
        int count = 0;
        for (DataStore ds : dataStores) {
            count += ds.getPartResultHolder().getPartResultCount();
        }
        return count;
    }

    @Override
    public TestResult getResultForPart(Test test, PartInsertion part) {
        if(part == null || part.getInsertion() == null) return null;
        LotInsertion li = part.getInsertion();
        for(DataStore ds : dataStores) {
            if(ds != null && ds.getLotInsertions() != null &&
                    ds.getLotInsertions().contains(li)) {
                Test testForDs = testsByDataStore.get(ds, test);
                if(testForDs == null) return null;
                return ds.getTestResultHolder().getResultForPart(testForDs, part);
            }
        }
        return null;
    }

    @Override
    public ResultsForTest<Test, PartInsertion> getAllResultsForTest(Test t) {
        ResultsForTest<Test, PartInsertion> results = new ResultsForTest<Test, PartInsertion>(t);
        for(DataStore ds: dataStores) {
            Test testForDs = testsByDataStore.get(ds, t);
            if(testForDs != null) {
                TestResultHolder resultHolder = ds.getTestResultHolder();
                if(resultHolder != null) {
                    ResultsForTest<Test, PartInsertion> dsResults = resultHolder.getAllResultsForTest(testForDs);
                    for(TestResult tr : dsResults.getResults()) {
                        results.addResult(tr.getPart(), tr);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Forget any stored test results for the given test.
     */
    @Override
    public void forgetResultsForTest(Test t) {
        for(DataStore ds: dataStores) {
            Test testForDs = testsByDataStore.get(ds, t);
            if(testForDs != null) {
                TestResultHolder resultHolder = ds.getTestResultHolder();
                if(resultHolder != null) {
                    resultHolder.forgetResultsForTest(testForDs);
                }
            }
        }
    }

    @Override
    public TestResultHolder getTestResultHolder() {
        return this;
    }

    @Override
    public PartInsertion getResult(int index) {
        int resultsSeen = 0;
        for (DataStore ds : dataStores) {
            int newResultsSeen = resultsSeen + ds.getPartResultHolder().getPartResultCount();
            if(newResultsSeen > index) {
                return ds.getPartResultHolder().getResult(index - resultsSeen);
            }
            resultsSeen = newResultsSeen;
        }
        return null;
    }

    @Override
    public Stream<PartInsertion> getPartsForWafer(Wafer sl) {
        return StreamSupport.stream(getParts().spliterator(), false)
                .filter(p -> p.getWafer() != null && p.getWafer().equals(sl));
    }

    @Override
    public Iterable<PartInsertion> getParts() {
        List<Iterable<PartInsertion>> parts = Lists.newArrayList();
        for (DataStore sl : dataStores) {
            if(sl == null || sl.getPartResultHolder() == null) continue;
            parts.add(sl.getPartResultHolder().getParts());
        }
        return Iterables.concat(parts);
    }

    /**
     * Get the hard bin summaries for the datastore
     */
    @Override
    public BinSummaryList<TesterHeadSite, HardBin> getHardBinSummaries() {
        // Built once from the stores present at the first call and kept until addDataStore or
        // clear resets it.
        if (hardBinSummaries == null) {
            hardBinSummaries = new BinSummaryList<TesterHeadSite, HardBin>();
            for (DataStore ds : dataStores) {
                // The store's hard bin list is cast through the raw SummaryList type to fit
                // addSummaryList's generic signature; the cast is unchecked.
                hardBinSummaries.addSummaryList((SummaryList<HardBin, TesterHeadSite, BinSummary<HardBin, TesterHeadSite>>) (SummaryList) ds.getBinSummaryHolder().getHardBinSummaries());
            }
        }
        return hardBinSummaries;
    }

    /**
     * Get the soft bin summaries for the datastore
     */
    @Override
    public BinSummaryList<TesterHeadSite, SoftBin> getSoftBinSummaries() {
        // Built and cached like the hard bin summaries, from each store's soft bin list.
        if (softBinSummaries == null) {
            softBinSummaries = new BinSummaryList<TesterHeadSite, SoftBin>();
            for (DataStore ds : dataStores) {
                softBinSummaries.addSummaryList((SummaryList<SoftBin, TesterHeadSite, BinSummary<SoftBin, TesterHeadSite>>) (SummaryList) ds.getBinSummaryHolder().getSoftBinSummaries());
            }
        }
        return softBinSummaries;
    }

    @Override
    public BinSummaryHolder getBinSummaryHolder() {
        return this;
    }

    @Override
    public List<LotInsertion> getLotInsertions() {
        // Flattens every store's lot insertions in store order into a new list; duplicates across
        // stores are kept.
        ArrayList<LotInsertion> insertions = new ArrayList<LotInsertion>();
        for (DataStore ds : dataStores) {
            insertions.addAll(ds.getLotInsertions());
        }
        return insertions;
    }

    @Override
    public int getDataFileCount() {
        int count = 0;
        for (DataStore ds : dataStores) {
            count += ds.getDataFileCount();
        }
        return count;
    }

    @Override
    public DataFile getDataFile(int index) {
        int filesSeen = 0;
        if (dataStores == null) return null;
        for (DataStore ds : dataStores) {
            int files = ds.getDataFileCount();
            if (filesSeen + files > index) {
                return ds.getDataFile(index-filesSeen);
            }
            filesSeen += files;
        }
        return null;
    }

    @Override
    public DataRecord getRecordByType(byte type, int row) {
        int recordsSeen = 0;
        if (dataStores == null) return null;
        for (DataStore s : dataStores) {
            if (s instanceof RecordBasedDataStore) {
                RecordBasedDataStore ds = (RecordBasedDataStore) s;
                int records = ds.getTypeCount(type);
                if (recordsSeen + records > row) {
                    DataRecord dr = ds.getRecordByType(type, row-recordsSeen);
                    if (dr == null) return null;
                    // A record lacking a source file is given its store's first data file;
                    // deleteRecords groups records by this source file.
                    if (dr.getSourceFile() == null) {
                        dr.setSourceFile(ds.getDataFile(0));
                    }
                    return dr;
                }
                recordsSeen += records;
            }
        }
        return null;
    }

    @Override
    public int getTypeCount(byte type) {
        int count = 0;
        if (dataStores == null) return count;
        for (DataStore s : dataStores) {
            if (s instanceof RecordBasedDataStore) {
                count += ((RecordBasedDataStore)s).getTypeCount(type);
            }
        }
        return count;
    }

    @Override
    public Collection<String> getAvailableValues(String fieldName,
                                                 DataRecordType recordType) {
        return null;
    }

    /**
     * The predicate admits only RecordBasedDataStore instances, which the unchecked cast through
     * Collection<?> relies on; the filtered view reads the current store list each time it is
     * iterated.
     */
    private Collection<RecordBasedDataStore> getRecordBasedDataStores() {
        return (Collection<RecordBasedDataStore>) (Collection<?>) Collections2.filter(getDataStores(), new Predicate<DataStore>() {
            @Override
            public boolean apply(DataStore ds) {
                return ds instanceof RecordBasedDataStore;
            }
        });
    }

    @Override
    public int deleteRecords(Collection<DataRecord> dataRecords, boolean deleteDependents) {
        if (dataRecords == null) {
            return 0;
        }
        // HashMultimap.get returns an empty collection for a file with no records, so lot
        // insertions without matches are passed an empty collection.
        Multimap<DataFile, DataRecord> recordsPerFile = HashMultimap.create();
        for (DataRecord dr: dataRecords) {
            recordsPerFile.put(dr.getSourceFile(), dr);
        }

        int deleted = 0;
        for (RecordBasedDataStore ds : getRecordBasedDataStores()) {
            for (LotInsertion ls : ds.getLotInsertions()) {
                try {
                    deleted += ds.deleteRecords(recordsPerFile.get(ls.getSourceFile()), deleteDependents);
                } catch (NullPointerException n) {
                    n.printStackTrace();
                }
            }
        }
        return deleted;
    }

    @Override
    public void deleteTests(Collection<Test> tests) {
        // The same collection of tests is forwarded to every record-based store.
        getRecordBasedDataStores().forEach(ds -> ds.deleteTests(tests));
    }

    @Override
    public void updateRecord(DataRecord record) {
    }

    @Override
    public String toString() {
        StringBuilder fileName = new StringBuilder();
        for (DataStore ds : dataStores) {
            fileName.append(ds.toString()).append(" ");
        }
        return fileName.toString();
    }

    @Override
    public Object getKey(String name) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public Iterator<String> getKeyNames() throws UnsupportedOperationException {
        return ImmutableSet.<String>of().iterator();
    }

    @Override
    public DataHolder getParent(String parentName) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public Iterator<String> getParentNames() throws UnsupportedOperationException {
        return ImmutableSet.<String>of().iterator();
    }

    @Override
    public Iterable<? extends DataHolder> getSubList(String listName)
            throws UnsupportedOperationException {
        if (listName.equals("Files")) {
            return dataStores;
        } else
        if (listName.equals("Tests")) {
            return getTestHolder().getTestList().getTests();
        }
        List<Iterable<? extends DataHolder>> combinedList = new ArrayList<Iterable<? extends DataHolder>>(dataStores.size());
        for (DataStore s : dataStores) {
            Iterable<? extends DataHolder> nextList = s.getSubList(listName);
            if (nextList != null) {
                combinedList.add(nextList);
            }
        }
        return Iterables.concat(combinedList);
    }

    @Override
    public List<String> getSubListNames()
            throws UnsupportedOperationException {
        ArrayList<String> names = new ArrayList<String>();
        names.add("Files");
        return names;
    }

    @Override
    public Object getValue(String valueName)
            throws UnsupportedOperationException {
        return null;
    }

    public String getIdentifier() {
        return "Multiple files";
    }

    public int getValueCount() {
        return 0;
    }

    @Override
    public Iterator<String> getValueNames()
            throws UnsupportedOperationException {
        // Returns null, unlike getKeyNames and getParentNames, which return an empty iterator.
        return null;
    }

    /**
     * Setting keys, parents or values has no effect on the combined store.
     */
    @Override
    public void setKey(String name, String value)
            throws UnsupportedOperationException {
    }

    @Override
    public void setParent(String parentName, DataHolder parent)
            throws UnsupportedOperationException {
    }

    @Override
    public void setValue(String valueName, String value)
            throws UnsupportedOperationException {
    }

    @Override
    public void addListener(DataStoreListener listener) {
        listeners.add(listener);

    }

    public void removeListener(DataStoreListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Set<String> getAllConditionNames() {
        TreeSet<String> allNames = new TreeSet<String>();
        for (DataStore ds : dataStores) {
            allNames.addAll(ds.getAllConditionNames());
        }
        return allNames;
    }

    @Override
    public BasicSummaryList getBasicSummaryList() {
        if (basicSummaries == null) {
            basicSummaries = new BasicSummaryList();
            for (LotInsertion li : getLotInsertions()) {
                if (li != null) {
                    basicSummaries.addSummaryList(li.getPartResultHolder().getBasicSummaryList());
                }
            }
        }
        return basicSummaries;
    }

    @Override
    public void recreateSummaries(boolean recreateSiteSummaries) {
        // Propagate this method on to all underlying data stores
        for (DataStore ds : dataStores) {
            if (ds instanceof RecordBasedDataStore) {
                ((RecordBasedDataStore)ds).recreateSummaries(recreateSiteSummaries);
            }
        }
    }

    @Override
    public void clear() {
        for (DataStore ds: dataStores) {
            ds.clear();
        }
        if(combinedMapping != null) combinedMapping.clear();
        basicSummaries = null;
        hardBinSummaries = null;
        softBinSummaries = null;
    }

    @Override
    public boolean isSummariesRecreated() {
        boolean recreated = true;
        Iterator<RecordBasedDataStore> iter = this.getRecordBasedDataStores().iterator();
        while (recreated && iter.hasNext()) {
            recreated = iter.next().isSummariesRecreated();
        }
        return recreated;
    }

    @Override
    public TestBinMapping getTestBinMapping() {
        if (combinedMapping == null) {
            combinedMapping = new TestBinMapping();
            for(DataStore ds : dataStores) {
                combinedMapping.add(ds.getTestBinMapping());
            }
        }
        return combinedMapping;
    }

    @Override
    public WaferMapConfiguration getWaferMapConfiguration() {
        // Use the last configuration found among the underlying data stores
        WaferMapConfiguration config = null;
        for (DataStore ds : dataStores) {
            WaferMapConfiguration nextConfig = ds.getWaferMapConfiguration();
            if (nextConfig != null) {
                config = nextConfig;
            }
        }
        return config;
    }

    @Override
    public ErrorStore getErrors() {
        if(errors == null) {
            errors = new ErrorStore(null);
            dataStores.forEach(ds -> ds.getErrors().getErrors().forEach(ve -> errors.addError(ve)));
        }
        return errors;
    }

    @Override
    public int compareTo(DataStore o) {
        if(o == null) return -1;
        return this.toString().compareTo(o.toString());
    }
}
