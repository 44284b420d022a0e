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

/** DataStore implementation to store data originating from 1 or more {@link DataFile}
 */
public class MultiFileDataStore implements RecordBasedDataStore, PartResultHolder, BinSummaryHolder, TestResultHolder {

    /** For java serialization */
    private static final long serialVersionUID = 1;

    /** the current #{link DataStore}s */
    private List<DataStore> dataStores;

    /** the {@link ProgramList} to hold the tests from each of my underlying {@link DataStore}'s */
    private ProgramList programList = new ProgramList();

    /** my {@link BasicSummaryList} */
    private BasicSummaryList basicSummaries = null;

    /** cache our {@link HardBin} summaries */
    private BinSummaryList<TesterHeadSite, HardBin> hardBinSummaries = null;
    /** cache our {@link SoftBin} summaries */
    private BinSummaryList<TesterHeadSite, SoftBin> softBinSummaries = null;
    /**
     * Listeners are kept in a set, so adding the same listener twice keeps one entry.
     */
    private HashSet<DataStoreListener> listeners = new HashSet<>();
    /**
     * This is built lazily by getTestBinMapping and reset to null whenever a store is added.
     */
    private TestBinMapping combinedMapping = null;
    /** my tests mapped to the corresponding tests in my {@link DataStore}, for fast lookup */
    Table<DataStore, Test, Test> testsByDataStore = (Table) TreeBasedTable.create();

    /** keep track of any hard errors - e.g. duplicate {@link Test}s */
    private ErrorStore errors = null;
    /** construct an empty store; add stores with {@link #addDataStore(DataStore)} */
    public MultiFileDataStore() {
        this.dataStores = Lists.newArrayList();
    }

    /** Merge all wafer parts of the same wafer in each of the {@link Wafer}s in this {@link MultiFileDataStore}
     */
    public void mergeWafers() {
    	// If any store is not record based, the merge is abandoned before anything changes, so the
    	// stores are left as they were.
    	List<RecordBasedDataStore> rdbsList = Lists.newArrayList();
    	for (DataStore ds : dataStores) {
			if (ds instanceof RecordBasedDataStore) {
				rdbsList.add((RecordBasedDataStore)ds);
			} else {
				Logger.getLogger("spry.model").info("Cannot merge wafers for non-record based datastore");
				return;
			}
		}
    	List<DataStore> merged = StdfDataStoreMerger.mergeByWafer(rdbsList);
    	// The list and the table are both emptied before the merged stores are re-added. Otherwise
    	// rows keyed by the replaced stores would stay in the table. addDataStore repopulates
    	// both.
    	dataStores = Lists.newArrayList();
    	testsByDataStore.clear();
    	for (DataStore ds : merged) {
    		addDataStore(ds);
    	}
    }
    /** add the given {@link DataStore} to me
     * @param dataStore
     */
    public void addDataStore(DataStore dataStore) {
        // A null store is ignored and leaves the caches intact.
        if (dataStore == null) {
            return;
        }
        this.dataStores.add(dataStore);
        // Every derived cache is dropped so the next getter rebuilds it with the new store
        // included.
        basicSummaries = null;
        softBinSummaries = null;
        hardBinSummaries = null;
        combinedMapping = null;
        errors = null;

        // also add the tests of this datastore to my test list, and put the mappings in my cache
        programList.getTestList().addTestList(dataStore.getTestHolder().getTestList()).forEach((test, altTest) -> {
            // The row key is the added store, the column key is the combined test and the value is
            // that store's own test. Lookups with get(ds, t) use this to turn a combined test back
            // into the test object the store understands. TreeBasedTable orders and matches rows
            // and columns by compareTo, not equals.
            testsByDataStore.put(dataStore, test, altTest);
        });

    }

    /** @return the {@link DataStore}s in this data store. Can be empty but never null */
    public List<? extends DataStore> getDataStores() {
        return this.dataStores;
    }
    @Override
    public DataStore mergeDataStore(DataStore dataStore, boolean deleteSuperseded) {
        // Stores that are not record based are ignored. This store is returned in every case.
        if (dataStore instanceof RecordBasedDataStore) {
            addDataStore((RecordBasedDataStore)dataStore);
        }
        return this;
    }

    /** @return the the global index'th record of all record built datastores we have */
    @Override
    public DataRecord getRecord(int index) {
        int recordsSeen = 0;
        for (RecordBasedDataStore ds : getRecordBasedDataStores()) {
            // get # records in each datastore and return the record indexed by the remainder
            int newRecordsSeen = recordsSeen + ds.getRecordCount();
            // A global index walks the stores in list order. For example, with stores of 5 and 3
            // records, index 6 gives 5 + 3 > 6, so the result is record 1 of the second store. An
            // index at or past the total returns null.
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
        new StringBuffer();
        DataStore match = null;
        // save through the datastore whose first file is the given file
        for (int i = 0; i < dataStores.size(); i++) {
            DataStore nextDs = dataStores.get(i);
            if (nextDs.getDataFile(0).equals(df)) {
                match = nextDs;
                break;
            }
        }
        if (match != null) {
            match.save(output, df);
        }
    }

    @Override
    public boolean isSaveAllowed(StringBuffer errorString) {
        // we take the liberty to check validation. If invalid, we do not even allow a save
        for (DataStore ds : dataStores) {
            if (!ds.isSaveAllowed(errorString)) {
                return false;
            }
        }
        return true;
    }


    /** not supported */
    public void addRecord(DataRecord dataRecord) {
    }

    /** not supported */
    @Override
    public void addResult(TestResult tr, TesterHeadSite ths) {
    }


    /** not supported */
    @Override
    public void addPartInsertion(PartInsertion pi) {
    }


    /** not supported */
    @Override
    public void insertRecord(DataRecord dataRecord, int insertAtIndex) {
    }

    /** @return all the records of all my datastores */
    @Override
    public Iterator<DataRecord> getRecords() {
        Iterator<DataRecord> combined = null;
        for (RecordBasedDataStore ds : getRecordBasedDataStores()) {
            if (combined == null) {
                combined = ds.getRecords();
            } else {
                combined = Iterators.concat(combined, ds.getRecords());
            }
        }
        // With no record-based stores the result is an empty iterator, never null. Record order
        // follows store order, as in getRecord.
        return combined == null ? Collections.emptyIterator() : combined;
    }

    @Override
    public TestHolder getTestHolder() {
        return programList;
    }

    /** @return myself */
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
        // A part without a lot insertion cannot be assigned to a store, so no result is given.
        if (part == null || part.getInsertion() == null) {
            return null;
        }
        // delegate to the datastore of the parts lot insertion
        LotInsertion li = part.getInsertion();
        for (DataStore ds : dataStores) {
            // The first store whose lot insertions contain the part's insertion decides the
            // result. If that store has no counterpart for the test, null is returned without
            // trying other stores.
            if (ds != null && ds.getLotInsertions() != null && ds.getLotInsertions().contains(li)) {
                // get the test that corresponds to this test in the lot insertion file
                Test testForDs = testsByDataStore.get(ds, test);
                if (testForDs == null) {
                    // not found - give up
                    return null;
                }
                return ds.getTestResultHolder().getResultForPart(testForDs, part);
            }
        }
        return null;
    }
    @Override
    public ResultsForTest<Test, PartInsertion> getAllResultsForTest(Test t) {
        ResultsForTest<Test, PartInsertion> results = new ResultsForTest<>(t);
        for (DataStore ds : dataStores) {
            Test testForDs = testsByDataStore.get(ds, t);
            if (testForDs != null) {
                TestResultHolder resultHolder = ds.getTestResultHolder();
                if (resultHolder != null) {
                    // Results are collected under the combined test t, not the per-store test.
                    // Stores that lack the test, or have no result holder, are skipped.
                    ResultsForTest<Test, PartInsertion> dsResults = resultHolder.getAllResultsForTest(testForDs);
                    for (TestResult tr : dsResults.getResults()) {
                        results.addResult(tr.getPart(), tr);
                    }
                }
            }
        }
        return results;
    }
    @Override
    public void forgetResultsForTest(Test t) {
        for (DataStore ds : dataStores) {
            Test testForDs = testsByDataStore.get(ds, t);
            if (testForDs != null) {
                TestResultHolder resultHolder = ds.getTestResultHolder();
                if (resultHolder != null) {
                    resultHolder.forgetResultsForTest(testForDs);
                }
            }
        }
    }

    /** @return myself */
    @Override
    public TestResultHolder getTestResultHolder() {
        return this;
    }

    @Override
    public PartInsertion getResult(int index) {
        int resultsSeen = 0;
        for (DataStore ds : dataStores) {
            // This uses the same cumulative indexing as getRecord, but over part result counts,
            // and includes every store.
            int newResultsSeen = resultsSeen + ds.getPartResultHolder().getPartResultCount();
            if (newResultsSeen > index) {
                return ds.getPartResultHolder().getResult(index - resultsSeen);
            }
            resultsSeen = newResultsSeen;
        }
        return null;
    }
    /** @return all parts belonging to the given {@link Wafer} in this {@link DataStore}, never null but can be empty */
    @Override
    public Stream<PartInsertion> getPartsForWafer(Wafer sl) {
        // Parts without a wafer never match, even when sl is null.
        return StreamSupport.stream(getParts().spliterator(), false).filter(p -> p.getWafer() != null && p.getWafer().equals(sl));
    }

    @Override
    public Iterable<PartInsertion> getParts() {
        List<Iterable<PartInsertion>> parts = Lists.newArrayList();
        for (DataStore sl : dataStores) {
            if (sl != null && sl.getPartResultHolder() != null) {
                parts.add(sl.getPartResultHolder().getParts());
            }
        }
        // The concatenation is lazy. Each store's parts are read when iterated, but only the
        // stores present at this call are included.
        return Iterables.concat(parts);
    }

    /** @return the combined {@link HardBin} summaries of all my {@link DataStore}s, cached after the first call */
    @Override
    public BinSummaryList<TesterHeadSite, HardBin> getHardBinSummaries() {
        // This is built once and then reused until addDataStore or clear resets it. The raw
        // SummaryList cast bridges the generic signatures of the stores' summary lists.
        if (hardBinSummaries == null) {
            hardBinSummaries = new BinSummaryList<>();
            for (DataStore ds : dataStores) {
                hardBinSummaries.addSummaryList((SummaryList<HardBin, TesterHeadSite, BinSummary<HardBin, TesterHeadSite>>) (SummaryList) ds.getBinSummaryHolder().getHardBinSummaries());
            }
        }
        return hardBinSummaries;
    }

    @Override
    public BinSummaryList<TesterHeadSite, SoftBin> getSoftBinSummaries() {
        if (softBinSummaries == null) {
            softBinSummaries = new BinSummaryList<>();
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
        ArrayList<LotInsertion> insertions = new ArrayList<>();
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

    /** Return the 0-based 'index'th {@link DataFile} in the union of all {@link DataFile}s of the {@link DataStore}s that I hold. <br>
     * For instance, imagine I have 3 {@link DataStore}s that have 10, 3, and 10 files, respectively, and you call this method with index=11,
     * the second data file of the second {@link DataStore} will be returned.
     * @return the {@link DataFile} at the specified index, or null if there is none
     */
    @Override
    public DataFile getDataFile(int index) {
        int filesSeen = 0;
        if (dataStores == null) {
            return null;
        }
        for (DataStore ds : dataStores) {
            // get # files in each datastore and return the file indexed by the remainder
            int files = ds.getDataFileCount();
            if (filesSeen + files > index) {
                return ds.getDataFile(index - filesSeen);
            }
            filesSeen+=files;
        }
        return null;
    }

    @Override
    public DataRecord getRecordByType(byte type, int row) {
        int recordsSeen = 0;
        if (dataStores == null) {
            return null;
        }
        for (DataStore s : dataStores) {
            if (!(s instanceof RecordBasedDataStore)) {
                // currently, all my datastore's are record based but if that ever changes ...
                continue;
            }
            RecordBasedDataStore ds = (RecordBasedDataStore) s;
            int records = ds.getTypeCount(type);
            // This is cumulative indexing per record type. Stores that are not record based
            // contribute no records of any type, matching getTypeCount.
            if (recordsSeen + records > row) {
                DataRecord dr = ds.getRecordByType(type, row-recordsSeen);
                if (dr == null) {
                    return null;
                }
                /* if a record has no sourcefile we want to fill this in with the first source file of its datastore */
                if (dr.getSourceFile() == null) {
                    // A record without a source file gets its store's first file. deleteRecords
                    // routes records by source file, so records handed out here can be routed.
                    dr.setSourceFile(ds.getDataFile(0));
                }
                return dr;
            }
            recordsSeen+=records;
        }
        return null;
    }


    @Override
    public int getTypeCount(byte type) {
        int count = 0;
        if (dataStores == null) {
            return count;
        }
        for (DataStore s : dataStores) {
            if (!(s instanceof RecordBasedDataStore)) {
                // currently, all my datastore's are record based but if that ever changes ...
                continue;
            }
            count+=((RecordBasedDataStore)s).getTypeCount(type);
        }
        return count;
    }




    /** always return null */
    @Override
    public Collection<String> getAvailableValues(String fieldName, DataRecordType recordType) {
        return null;
    }

    /** @return the {@link Collection} of {@link RecordBasedDataStore}s in this data store. Can be empty but never null */
    private Collection<RecordBasedDataStore> getRecordBasedDataStores() {
        // Collections2.filter returns a live view, so stores added later appear in it. The raw
        // cast holds because only RecordBasedDataStore instances pass the predicate.
        return (Collection) Collections2.filter(getDataStores(), new Predicate<DataStore>() {
            @Override
            public boolean apply(DataStore ds) {
                return ds instanceof RecordBasedDataStore;
            }
        });
    }
    /** @see RecordBasedDataStore#deleteRecords(Collection, boolean) */
    @Override
    public int deleteRecords(Collection<DataRecord> dataRecords, boolean deleteDependents) {
        if (dataRecords == null) {
            return 0;
        }
        Multimap<DataFile, DataRecord> recordsPerFile = HashMultimap.create();
        for (DataRecord dr : dataRecords) {
            // Records are grouped by source file so that each store below receives only records
            // whose file matches one of its lot insertions. A record whose file matches no lot
            // insertion is never deleted, and a HashMultimap keeps equal records for the same file
            // only once.
            recordsPerFile.put(dr.getSourceFile(), dr);
        }
        int deleted = 0;
        for (RecordBasedDataStore ds : getRecordBasedDataStores()) {
            // add the deleted record count of each of my datastores, _if_ the given records belong to those datastores
            for (LotInsertion ls : ds.getLotInsertions()) {
                try {
                    // Multimap.get returns an empty collection for an unknown file, never null. A
                    // NullPointerException from one insertion is printed and that insertion adds
                    // nothing to the count. The remaining insertions and stores are still
                    // processed.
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
        getRecordBasedDataStores().forEach(ds -> ds.deleteTests(tests));
    }

    @Override
    public void updateRecord(DataRecord record) {
    }

    @Override
    public String toString() {
    	// for now we return a list of my files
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
	public Iterable<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
		// "Files" and "Tests" are answered here. Any other name concatenates each store's list,
		// skipping stores that return null. A null listName throws NullPointerException.
		if (listName.equals("Files")) {
			return dataStores;
		}
		else if (listName.equals("Tests")) {
			return getTestHolder().getTestList().getTests();
		}
		else {
        	List<Iterable<? extends DataHolder>> combinedList = new ArrayList<Iterable<? extends DataHolder>>(dataStores.size());
        	for (DataStore s : dataStores) {
        		Iterable<? extends DataHolder> nextList = s.getSubList(listName);
        		if (nextList != null) {
        			combinedList.add(nextList);
        		}
        	}
			return Iterables.concat(combinedList);
		}
    }

    @Override
	public List<String> getSubListNames() throws UnsupportedOperationException {
        // Only "Files" is advertised, although getSubList also answers "Tests".
        List<String> names = new ArrayList<String>();
        names.add("Files");
		return names;
	}

	@Override
	public Object getValue(String valueName) throws UnsupportedOperationException {
		return null;
	}

    public String getIdentifier()
    {
        return "Multiple files";
    }

	public int getValueCount() {
		return 0;
	}

	@Override
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setKey(String name, String value) throws UnsupportedOperationException {
	}

	@Override
	public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException {
	}

	@Override
	public void setValue(String valueName, String value) throws UnsupportedOperationException {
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
        TreeSet<String> allNames = new TreeSet<>();
        for (DataStore ds : dataStores) {
            allNames.addAll(ds.getAllConditionNames());
        }
        return allNames;
    }

	/** @return a list of all {@link BasicSummary}ies for each {@link LotInsertion} for this {@link DataStore},
	 * we cache this result in {@link #basicSummaries} */
	@Override
    public BasicSummaryList getBasicSummaryList() {
        // This is built from the lot insertions, skipping null entries, and is cached until a
        // store is added or clear is called.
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
		// call recreate for all datastores
        for (DataStore ds : dataStores) {
        	if (ds instanceof RecordBasedDataStore) {
        		((RecordBasedDataStore)ds).recreateSummaries(recreateSiteSummaries);
        	}
        }
	}
    @Override
    public void clear() {
        // clear all datastores
        for (DataStore ds : dataStores) {
            ds.clear();
        }
        // The mapping is emptied in place rather than dropped, so references already handed out by
        // getTestBinMapping see it empty.
        if (combinedMapping != null) {
            combinedMapping.clear();
        }
        // The summary caches are dropped so they are rebuilt from the cleared stores.
        basicSummaries = null;
        hardBinSummaries = null;
        softBinSummaries = null;
    }

    @Override
    public boolean isSummariesRecreated() {
		// This is true when there are no record-based stores. Otherwise it stops at the first
		// store that has not recreated its summaries.
		boolean recreated = true;
        Iterator<RecordBasedDataStore> iter = getRecordBasedDataStores().iterator();
		while (recreated && iter.hasNext()) {
			recreated = iter.next().isSummariesRecreated();
		}
    	return recreated;
	}

    @Override
    public TestBinMapping getTestBinMapping() {
        // This is cached until a store is added.
        if (combinedMapping == null) {
            combinedMapping = new TestBinMapping();
            for (DataStore ds : dataStores) {
                combinedMapping.add(ds.getTestBinMapping());
            }
        }
        return combinedMapping;
    }

    @Override
	public WaferMapConfiguration getWaferMapConfiguration() {
        WaferMapConfiguration config = null;
        // When several stores have a configuration, the last non-null one in store order wins.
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
        if (errors == null) {
            // Errors of all stores are copied once and cached until a store is added.
            errors = new ErrorStore(null);
            dataStores.forEach(ds -> ds.getErrors().getErrors().forEach(ve -> errors.addError(ve)));
        }
        return errors;
    }

	@Override
	public int compareTo(DataStore o) {
        // A non-null store sorts before null. Otherwise ordering follows toString, which lists the
        // stores' own strings, so stores with the same listing compare equal.
        if (o == null) {
            return -1;
		}
		return toString().compareTo(o.toString());
	}
}
