package spry.reader.stdf;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.RecordSaver;
import spry.input.RecordUser;
import spry.input.SaveInfo;
import spry.input.TesterDataSource;
import spry.model.AbstractDataHolder;
import spry.model.ActualLotInsertion;
import spry.model.DataHolder;
import spry.model.DataStore;
import spry.model.DataStoreListener;
import spry.model.LotInsertion;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.WaferMapConfiguration;
import spry.model.bin.BinSummaryHolder;
import spry.model.bin.ProgramBinList;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.TestBinMapping;
import spry.model.test.TestFilter;
import spry.model.test.TestHolder;
import spry.model.test.TestList;
import spry.model.test.TestResult;
import spry.model.test.TestResultHolder;
import spry.stdf.FTRResult;
import spry.stdf.MPRResult;
import spry.stdf.PTRResult;
import spry.stdf.RecordList;
import spry.stdf.StdfDataStoreMerger;
import spry.stdf.StdfRecordList;
import spry.util.ErrorStore;
import spry.util.NewOptionsManager;
import spry.util.ValidationError;

/**
 * The records of one STDF file with the lot insertion, tests, parts, results
 * and bin summaries made from them. It is filled through the listeners it
 * registers with a {@link TesterDataSource}, usually a {@link StdfDataStoreGenerator}.
 * Every edit (insert, delete, merge, recreated summaries) rebuilds it by passing
 * the remaining records through a new generator, which numbers them again from 1.
 */
public class StdfDataStore extends AbstractDataHolder implements RecordBasedDataStore {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger("spry.reader.stdf");

	private DataFile dataFile;
	private transient TestFilter testFilter;
	private transient RecordList recordList;
	private transient ActualLotInsertion lotInsertion = null;
	private transient StdfDataStoreGenerator generator = null;
	private ErrorStore errors;
	private long totalPartCount = 0;
	private boolean summariesRecreated = false;
	private boolean finishedAdding = false;
	private List<TestConditionSet> conditionList;
	private TestConditionSet currentCondition = TestConditionSet.emptyTestCondition;
	private Set<String> conditionNames = new TreeSet<>();
	private TestBinMapping testBinMapping = new TestBinMapping();
	private Set<DataStoreListener> listeners = new HashSet<>();

	/**
	 * Makes a data store filled by the given source. Parts are always kept;
	 * records are always kept because they hold the results.
	 */
	public StdfDataStore(DataFile dataFile, TesterDataSource source, TestFilter filter, boolean saveParts,
			boolean saveRecords, ErrorStore errorStore) {
		this.dataFile = dataFile;
		this.testFilter = filter;
		this.errors = errorStore == null ? new ErrorStore(logger) : errorStore;
		this.recordList = newRecordList();
		if (source != null) {
			registerWith(source);
		}
	}

	/**
	 * Makes a data store filled by the given source; this must be done before the
	 * source reads its file so that the listeners are in place.
	 */
	public StdfDataStore(DataFile dataFile, TesterDataSource source) {
		this(dataFile, source, null, true, true, null);
	}

	/**
	 * Makes a data store to be filled after {@link #initialize()} through
	 * {@link #getStdfUser()} and {@link #getRecordUser()}.
	 */
	public StdfDataStore(DataFile dataFile) {
		this(dataFile, null, null, true, true, null);
	}

	/**
	 * Makes the generator that fills this data store from the records of an STDF reader.
	 */
	public void initialize() {
		generator = new StdfDataStoreGenerator(dataFile);
		generator.setErrorStore(errors);
		registerWith(generator);
	}

	public StdfUser getStdfUser() {
		return generator;
	}

	public RecordUser getRecordUser() {
		return generator;
	}

	private RecordList newRecordList() {
		RecordList list;
		try {
			list = new StdfRecordList(dataFile);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		conditionList = new ArrayList<>();
		conditionList.add(TestConditionSet.emptyTestCondition);
		currentCondition = TestConditionSet.emptyTestCondition;
		list.setConditionList(conditionList);
		list.setTestFilter(testFilter);
		return list;
	}

	/*********************************************************************
	 * Filling from a data source
	 */

	private void registerWith(TesterDataSource source) {
		if (testFilter != null) {
			source.registerTestFilter(testFilter);
		}
		source.registerNewLotListener(this::setLotInsertion);
		source.registerNewTestListener(this::addTest);
		source.registerNewTestResultListener(this::setResultCondition);
		source.registerFinishDeviceListener(this::finishPart);
		source.registerNewTotalTestedListener(tested -> totalPartCount = tested.first);
		source.registerSetConditionListener(this::setCondition);
		source.registerRecordListener(this::addRecord);
		source.registerValidationListener(errors::addError);
		source.registerProgressListener(this::progressChanged);
	}

	private void setLotInsertion(LotInsertion li) {
		lotInsertion = (ActualLotInsertion) li;
		lotInsertion.setDataStore(this);
		if (lotInsertion.getSourceFile() == null) {
			lotInsertion.setSourceFile(dataFile);
		}
		recordList.setPartResultHolder(lotInsertion.getPartResultHolder());
		recordList.setTestHolder(lotInsertion);
	}

	/** Adds a new test to the test list of the program, unless it is already there. */
	private void addTest(Test test) {
		TestList testList = lotInsertion == null ? null : lotInsertion.getTestList();
		if (testList != null && !testList.getTests().contains(test)) {
			testList.addTest(test);
		}
	}

	private void setCondition(String name, String value) {
		conditionNames.add(name);
		TestConditionSet next = currentCondition.addConditionValue(name, value);
		for (TestConditionSet existing : conditionList) {
			if (existing.equals(next)) {
				currentCondition = existing;
				return;
			}
		}
		next.setIndex(conditionList.size());
		conditionList.add(next);
		currentCondition = next;
		if (lotInsertion != null) {
			lotInsertion.getTestConditionSets(null).add(next);
		}
	}

	/** Results are measured under the test conditions last set, the empty set if none. */
	private void setResultCondition(TestResult result) {
		result.setTestConditionN(0, currentCondition);
		if (currentCondition != TestConditionSet.emptyTestCondition && result.getTest() != null) {
			result.getTest().addTestCondition(currentCondition);
		}
	}

	private void finishPart(PartInsertion part) {
		part.setPartResultList(recordList);
	}

	private void addRecord(DataRecord record, Integer partIndex) {
		try {
			recordList.add(record, partIndex);
		} catch (IOException e) {
			errors.addError(new ValidationError("Could not store record " + record.getRecordNumber() + ": " + e));
		}
	}

	private void progressChanged(PropertyChangeEvent event) {
		if (TesterDataSource.FINISHED_ADDING.equals(event.getPropertyName())) {
			finishAdding();
		}
	}

	private void finishAdding() {
		if (finishedAdding) {
			return;
		}
		finishedAdding = true;
		recordList.finishedAdding();
		mapTestsToBins();
	}

	/** Maps failed tests to the soft bins of their parts; bins whose pass/fail state is unknown are left out. */
	private void mapTestsToBins() {
		if (getPartResultHolder() == null) {
			return;
		}
		for (PartInsertion part : getPartResultHolder().getParts()) {
			Collection<Test> failedTests = part.getFailedTests();
			if (failedTests != null && part.getSoftwareBin() != null && part.getSoftwareBin().isPassing() != null) {
				for (Test test : failedTests) {
					testBinMapping.addBinToFailedTest(part.getSoftwareBin(), test, failedTests.size());
				}
			}
		}
		testBinMapping.mergeBinCandidates();
	}

	/** Sources that never call finish() are finished when the records are first used. */
	private void ensureFinished() {
		if (!finishedAdding) {
			finishAdding();
		}
	}

	/*********************************************************************
	 * Records
	 */

	public RecordList getRecordList() {
		return recordList;
	}

	@Override
	public int getRecordCount() {
		return recordList.getRecordCount();
	}

	/**
	 * @param index 0-based position; the record has number index + 1
	 */
	@Override
	public DataRecord getRecord(int index) {
		ensureFinished();
		return recordList.getRecord(index);
	}

	@Override
	public Iterator<DataRecord> getRecords() {
		ensureFinished();
		return recordList.getRecords();
	}

	@Override
	public DataRecord getRecordByType(byte type, int index) {
		ensureFinished();
		return recordList.getRecordByType(type, index);
	}

	@Override
	public int getTypeCount(byte type) {
		return recordList.getTypeCount(type);
	}

	/**
	 * @return the record itself, or for a result held in a table a full record copied from it
	 */
	private static DataRecord fullRecord(DataRecord record) {
		if (record instanceof PTRResult) {
			return ((PTRResult<?>) record).copyIntoPtr(new PTR());
		} else if (record instanceof MPRResult) {
			return ((MPRResult<?>) record).copyIntoMpr(new MPR());
		} else if (record instanceof FTRResult) {
			return ((FTRResult) record).copyIntoFtr(new FTR());
		}
		return record;
	}

	/**
	 * @return the PIR and the records after it, up to the given PRR, of the part's
	 *         head and site; these go with the part when it is removed
	 */
	public List<DataRecord> getDependentRecords(PRR prr) {
		List<DataRecord> dependents = new ArrayList<>();
		int first = prr.getMatchedPIR() != null ? prr.getMatchedPIR().getRecordNumber() : prr.getMinResultIndex();
		if (first < 1) {
			return dependents;
		}
		for (int number = first; number < prr.getRecordNumber(); number++) {
			DataRecord record = fullRecord(getRecord(number - 1));
			if (record instanceof SiteTaggedRecord) {
				SiteTaggedRecord tagged = (SiteTaggedRecord) record;
				if (tagged.getHead_num() != prr.getHead_num() || tagged.getSite_num() != prr.getSite_num()) {
					continue;
				}
			}
			if (record instanceof SiteTaggedRecord || record instanceof PIR) {
				dependents.add(record);
			}
		}
		return dependents;
	}

	/**
	 * Inserts a record after the first <code>index</code> records.
	 */
	@Override
	public void insertRecord(DataRecord record, int index) {
		rebuild(Collections.emptySet(), Math.max(index, 0), record, null);
	}

	/**
	 * Deletes the given records, and with each PRR its dependent records if asked.
	 * @return the number of records deleted
	 */
	@Override
	public int deleteRecords(Collection<DataRecord> records, boolean deleteDependents) {
		if (records == null || records.isEmpty()) {
			return 0;
		}
		ensureFinished();
		Set<Integer> toRemove = new TreeSet<>();
		for (DataRecord record : records) {
			toRemove.add(record.getRecordNumber());
			if (deleteDependents && record instanceof PRR) {
				getDependentRecords((PRR) record).forEach(d -> toRemove.add(d.getRecordNumber()));
			}
		}
		int before = getRecordCount();
		rebuildDataStore(toRemove, null, null);
		return before - getRecordCount();
	}

	/**
	 * Deletes every result and test summary record of the given tests.
	 */
	@Override
	public void deleteTests(Collection<Test> tests) {
		if (tests == null || tests.isEmpty()) {
			return;
		}
		ensureFinished();
		Set<Integer> toRemove = new TreeSet<>();
		for (int i = 0; i < getRecordCount(); i++) {
			DataRecord record = getRecord(i);
			Test test = null;
			if (record instanceof TestResult) {
				test = ((TestResult) record).getTest();
			} else if (record instanceof TSR) {
				test = ((TSR) record).getTest();
			}
			if (test != null && tests.contains(test)) {
				toRemove.add(record.getRecordNumber());
			}
		}
		rebuildDataStore(toRemove, null, null);
	}

	@Override
	public void updateRecord(DataRecord record) {
		recordList.updateRecord(record);
		fireChanged();
	}

	/**
	 * Builds this data store again from its records without those numbered in
	 * <code>recordsToRemove</code>, followed by the new records.
	 * @param recordsToRemove record numbers, or null
	 * @param newRecords records to append, or null
	 * @param binList unused; bins come from the program of the records
	 */
	public void rebuildDataStore(Set<Integer> recordsToRemove, Iterator<DataRecord> newRecords, ProgramBinList binList) {
		rebuild(recordsToRemove, -1, null, newRecords);
	}

	private void rebuild(Set<Integer> recordsToRemove, int insertAt, DataRecord inserted, Iterator<DataRecord> newRecords) {
		ensureFinished();
		RecordList oldList = recordList;
		int oldCount = oldList.getRecordCount();
		recordList = newRecordList();
		lotInsertion = null;
		totalPartCount = 0;
		finishedAdding = false;
		testBinMapping = new TestBinMapping();
		StdfDataStoreGenerator rebuilder = new StdfDataStoreGenerator(dataFile);
		rebuilder.setErrorStore(errors);
		registerWith(rebuilder);
		for (int i = 0; i < oldCount; i++) {
			if (i == insertAt) {
				rebuilder.processRecord(inserted, -1);
			}
			DataRecord record = oldList.getRecord(i);
			if (record != null && (recordsToRemove == null || !recordsToRemove.contains(record.getRecordNumber()))) {
				rebuilder.processRecord(fullRecord(record), -1);
			}
		}
		if (insertAt >= oldCount) {
			rebuilder.processRecord(inserted, -1);
		}
		if (newRecords != null) {
			while (newRecords.hasNext()) {
				rebuilder.processRecord(fullRecord(newRecords.next()), -1);
			}
		}
		rebuilder.finish();
		oldList.clear();
		fireChanged();
	}

	/**
	 * Replaces the summary records (PCR, HBR, SBR, TSR, MRR and a missing WRR)
	 * with ones made from the parts and results.
	 */
	@Override
	public void recreateSummaries(boolean createSiteSummaries) {
		ensureFinished();
		StdfDataStoreMerger merger = new StdfDataStoreMerger(this);
		rebuildDataStore(merger.getOldSummaries(), null, null);
		List<DataRecord> summaries = merger.createSummaries(createSiteSummaries);
		rebuildDataStore(null, summaries.iterator(), null);
		summariesRecreated = true;
	}

	@Override
	public boolean isSummariesRecreated() {
		return summariesRecreated;
	}

	/*********************************************************************
	 * Saving and merging
	 */

	@Override
	public boolean isSaveAllowed(StringBuffer reason) {
		return true;
	}

	/**
	 * Writes all records as an STDF file, but the results and summaries of artificial tests.
	 */
	@Override
	public void save(OutputStream output, DataFile df) {
		ensureFinished();
		RecordSaver saver = new RecordSaver(output);
		saver.setSaveAllInfo(NewOptionsManager.getInstance().optionIsTrue(SaveInfo.ALWAYS_WRITE_FULL_TEST_INFO));
		for (int i = 0; i < getRecordCount(); i++) {
			DataRecord record = fullRecord(getRecord(i));
			Test test = record instanceof TestResult ? ((TestResult) record).getTest()
					: record instanceof TSR ? ((TSR) record).getTest() : null;
			if (test == null || !test.isArtificial()) {
				saver.processRecord(record, i);
			}
		}
		saver.finish();
		try {
			output.flush();
		} catch (IOException e) {
			errors.addError(new ValidationError("Could not save " + df + ": " + e));
		}
	}

	/**
	 * Merges the records of the other data store into this one and recreates the summaries.
	 */
	@Override
	public DataStore mergeDataStore(DataStore other, boolean deleteSuperseded) {
		ensureFinished();
		if (other instanceof RecordBasedDataStore) {
			return StdfDataStoreMerger.mergeDataStores(this, (RecordBasedDataStore) other, deleteSuperseded);
		}
		MultiFileDataStore multi = new MultiFileDataStore();
		multi.addDataStore(this);
		multi.addDataStore(other);
		return multi;
	}

	/*********************************************************************
	 * Model
	 */

	public ActualLotInsertion getLotInsertion() {
		return lotInsertion;
	}

	@Override
	public List<LotInsertion> getLotInsertions() {
		if (lotInsertion == null) {
			return new ArrayList<>();
		}
		List<LotInsertion> insertions = new ArrayList<>(1);
		insertions.add(lotInsertion);
		return insertions;
	}

	/**
	 * @return the number of parts tested according to the summary PCR
	 */
	public long getTotalPartCount() {
		return totalPartCount;
	}

	/**
	 * @return true if the parts have wafer coordinates or wafers were seen
	 */
	public boolean isWaferData() {
		return lotInsertion != null && (lotInsertion.isHasXYData() || !lotInsertion.getWafers().isEmpty());
	}

	@Override
	public TestHolder getTestHolder() {
		return lotInsertion;
	}

	@Override
	public PartResultHolder getPartResultHolder() {
		return lotInsertion == null ? null : lotInsertion.getPartResultHolder();
	}

	@Override
	public TestResultHolder getTestResultHolder() {
		ensureFinished();
		return recordList;
	}

	@Override
	public BinSummaryHolder getBinSummaryHolder() {
		return lotInsertion;
	}

	@Override
	public int getDataFileCount() {
		return 1;
	}

	@Override
	public DataFile getDataFile(int index) {
		return index == 0 ? dataFile : null;
	}

	@Override
	public Set<String> getAllConditionNames() {
		return conditionNames;
	}

	@Override
	public TestBinMapping getTestBinMapping() {
		return testBinMapping;
	}

	@Override
	public WaferMapConfiguration getWaferMapConfiguration() {
		if (lotInsertion instanceof StdfLotInsertion && ((StdfLotInsertion) lotInsertion).getWcr() != null) {
			return WaferMapConfiguration.fromWCR(((StdfLotInsertion) lotInsertion).getWcr());
		}
		return null;
	}

	@Override
	public ErrorStore getErrors() {
		return errors;
	}

	@Override
	public Collection<String> getAvailableValues(String columnName, DataRecordType recordType) {
		return null;
	}

	@Override
	public void addListener(DataStoreListener listener) {
		listeners.add(listener);
	}

	private void fireChanged() {
		listeners.forEach(l -> l.dataStoreChanged(this));
	}

	@Override
	public void clear() {
		if (recordList != null) {
			recordList.clear();
		}
		if (lotInsertion != null) {
			lotInsertion.clear();
		}
	}

	@Override
	public int compareTo(DataStore other) {
		if (other == null) {
			return -1;
		}
		return toString().compareTo(other.toString());
	}

	@Override
	public String toString() {
		return dataFile == null ? "" : dataFile.getName();
	}

	/*********************************************************************
	 * DataHolder: the parts, the tests and the records of a type by name
	 */

	@Override
	public List<String> getSubListNames() throws UnsupportedOperationException {
		return ImmutableList.of("Parts", "Tests", "GDR");
	}

	@Override
	public Iterable<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
		if ("Parts".equals(listName)) {
			return getPartResultHolder() == null ? new ArrayList<>() : getPartResultHolder().getParts();
		}
		if ("Tests".equals(listName)) {
			return lotInsertion == null || lotInsertion.getTestList() == null ? new ArrayList<>()
					: lotInsertion.getTestList().getTests();
		}
		for (DataRecordType type : DataRecordTypeList.getInstance().getTypeList()) {
			if (type.getTypeName().equals(listName)) {
				ensureFinished();
				return Iterables.filter(recordList.getRecordTable().getListByType(type.getRecordClass()), DataHolder.class);
			}
		}
		return new ArrayList<>();
	}
}
