package spry.stdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import com.google.common.base.Strings;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.ResultsForTest;
import spry.model.test.TestFilter;
import spry.model.test.TestHolder;
import spry.model.test.TestResult;
import spry.model.test.TestResultList;
import spry.reader.stdf.DTR;
import spry.reader.stdf.FTR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.STR;
import spry.reader.stdf.StdfRecordTypes;
import spry.util.Pair;

/**
 * The {@link RecordList} of an STDF data store: every record in file order, kept in a
 * {@link RecordTable}. PTRs, MPRs, FTRs, STRs and DTRs go to their scratch-file tables and come
 * back as {@link PTRResult}, {@link MPRResult}, {@link FTRResult}, {@link STR} and {@link DTR};
 * all other records are held as they are, in the record table's lists by type.
 * <p>
 * To build and fill one:
 * <ol>
 * <li><code>new StdfRecordList(dataFile)</code>;</li>
 * <li>{@link #setTestHolder}, {@link #setPartResultHolder} and {@link #setConditionList} (the
 * tables turn stored test, part and condition indices back into objects through these; the
 * result records must carry their test, a test index that is its position in the holder's
 * TestList, and a condition, as PTRTable/MPRTable/FTRTable.add expect);</li>
 * <li>{@link #add(DataRecord, int)} every record in file order, with the index of the part
 * (PartInsertion.getIndex()) that a PTR, MPR, FTR or STR belongs to (ignored for other records);</li>
 * <li>{@link #finishedAdding()} once, after the last record, when the part result holder holds the
 * parts and their summaries (the results by test are indexed then).</li>
 * </ol>
 * Indices (getRecord, getSubList, getTypeTableIndex) count records in the order they were added,
 * from 0. {@link #clear()} deletes the scratch files.
 */
public class StdfRecordList implements RecordList {
	private static Logger logger = Logger.getLogger("spry.stdf");

	private final RecordTable recordTable;
	private final PTRTable ptrTable;
	private final MPRTable mprTable;
	private final FTRTable ftrTable;
	private final STRTable strTable;
	private final DTRTable dtrTable;
	private final TestResultTable testResultTable;
	private TestFilter testFilter = null;
	/** index of the first and last result record of each part, by part index */
	private final Map<Integer, Pair<Integer, Integer>> partRanges = new HashMap<>();
	/** ALARM_ID of each PTR and MPR that has one, by record number (their tables keep none) */
	private final Map<Integer, String> alarms = new HashMap<>();
	private PartInsertion lastPart = null;
	private ResultsForTest<PartInsertion, Test> lastPartResults = null;

	public StdfRecordList(DataFile dataFile) throws IOException {
		String name = dataFile != null && dataFile.getSourceFile() != null ? dataFile.getSourceFile().getName() : "randomGen";
		recordTable = new RecordTable(dataFile);
		ptrTable = new PTRTable(dataFile);
		mprTable = new MPRTable(dataFile);
		ftrTable = new FTRTable(name);
		strTable = new STRTable(dataFile);
		dtrTable = new DTRTable(dataFile);
		testResultTable = new TestResultTable(ptrTable, ftrTable, mprTable, strTable, dataFile, new Date(), true);
		setConditionList(new ArrayList<TestConditionSet>());
	}

	private PartResultTable<?>[] getTables() {
		return new PartResultTable<?>[] { ptrTable, mprTable, ftrTable, strTable, dtrTable };
	}

	private PartResultTable<?> getTable(byte type) {
		switch (type) {
			case StdfRecordTypes.PTR_TYPE:
				return ptrTable;
			case StdfRecordTypes.MPR_TYPE:
				return mprTable;
			case StdfRecordTypes.FTR_TYPE:
				return ftrTable;
			case StdfRecordTypes.STR_TYPE:
				return strTable;
			case StdfRecordTypes.DTR_TYPE:
				return dtrTable;
			default:
				return null;
		}
	}

	@Override
	public void setTestFilter(TestFilter filter) {
		testFilter = filter;
	}

	@Override
	public RecordTable getRecordTable() {
		return recordTable;
	}

	@Override
	public void setConditionList(List<TestConditionSet> conditionList) {
		for (PartResultTable<?> table : getTables()) {
			table.setConditionList(conditionList);
		}
	}

	@Override
	public void setTestHolder(TestHolder value) {
		for (PartResultTable<?> table : getTables()) {
			table.setTestHolder(value);
		}
	}

	@Override
	public void setPartResultHolder(PartResultHolder value) {
		for (PartResultTable<?> table : getTables()) {
			table.setPartResultHolder(value);
		}
		testResultTable.setPartResultHolder(value);
	}

	/**
	 * Appends a record. Lightweight results (e.g. from another store's list) are stored like the
	 * full records they copy into.
	 * @param partIndex index of the part a PTR, MPR, FTR or STR belongs to
	 * @return false if the record was not stored: null, or a result of a test the test filter rejects
	 */
	@Override
	public boolean add(DataRecord dr, int partIndex) throws IOException {
		if (dr == null) {
			return false;
		}
		if (testFilter != null && dr instanceof TestResult) {
			Test test = ((TestResult) dr).getTest();
			if (test != null && !testFilter.match(test.getNumber(), test.getName())) {
				return false;
			}
		}
		if (dr instanceof PTRResult) {
			dr = ((PTRResult<?>) dr).copyIntoPtr(new PTR());
		} else if (dr instanceof MPRResult) {
			dr = ((MPRResult<?>) dr).copyIntoMpr(new MPR());
		} else if (dr instanceof FTRResult) {
			dr = ((FTRResult) dr).copyIntoFtr(new FTR());
		}
		String alarm = dr instanceof PTR ? ((PTR) dr).getAlarm_id() : dr instanceof MPR ? ((MPR) dr).getAlarm_id() : null;
		if (!Strings.isNullOrEmpty(alarm)) {
			alarms.put(dr.getRecordNumber(), alarm);
		}
		int index = recordTable.getRecordCount();
		byte type = StdfRecordTypes.getIdForClass(dr.getClass());
		switch (type) {
			case StdfRecordTypes.PTR_TYPE:
				ptrTable.add((PTR) dr, partIndex, dr.getRecordNumber());
				addPartResult(partIndex, index);
				break;
			case StdfRecordTypes.MPR_TYPE:
				mprTable.add((MPR) dr, partIndex, dr.getRecordNumber());
				addPartResult(partIndex, index);
				break;
			case StdfRecordTypes.FTR_TYPE:
				ftrTable.add((FTR) dr, partIndex, dr.getRecordNumber());
				addPartResult(partIndex, index);
				break;
			case StdfRecordTypes.STR_TYPE:
				strTable.add((STR) dr, partIndex, dr.getRecordNumber());
				addPartResult(partIndex, index);
				break;
			case StdfRecordTypes.DTR_TYPE:
				dtrTable.add((DTR) dr);
				break;
			default:
				recordTable.getListByType(StdfRecordTypes.getTypeClass(type)).add(dr);
				if (dr instanceof PartInsertion) {
					((PartInsertion) dr).setPartResultList(this);
				}
		}
		recordTable.add(dr);
		return true;
	}

	/** The ALARM_ID of the PTR or MPR with the record number, null if it has none. */
	public String getAlarm_id(int recordNumber) {
		return alarms.get(recordNumber);
	}

	private void addPartResult(int partIndex, int index) {
		Pair<Integer, Integer> range = partRanges.get(partIndex);
		if (range == null) {
			partRanges.put(partIndex, new Pair<>(index, index));
		} else {
			range.second = index;
		}
		if (lastPart != null && lastPart.getIndex() == partIndex) {
			forgetLastPart();
		}
	}

	private void forgetLastPart() {
		lastPart = null;
		lastPartResults = null;
	}

	/** Writes out everything added and indexes the results by test. */
	@Override
	public void finishedAdding() {
		try {
			recordTable.finishedAdding();
			for (PartResultTable<?> table : getTables()) {
				table.finishedAdding();
			}
			testResultTable.finishedAdding();
		} catch (IOException e) {
			logger.warning("Could not finish the record tables: " + e);
		}
	}

	@Override
	public DataRecord getRecord(int index) {
		if (index < 0 || index >= recordTable.getRecordCount()) {
			return null;
		}
		PartResultTable<?> table = getTable(recordTable.getRecordType(index));
		if (table != null) {
			return table.getRecord(recordTable.getTypeTableIndex(index), null, null);
		}
		return recordTable.getRecord(index);
	}

	/** As {@link #getRecord(int)}, looking in and filling <code>stripCache</code> (by index) if given. */
	@Override
	public DataRecord getRecord(int i, Map<Integer, DataRecord> stripCache) {
		if (stripCache == null) {
			return getRecord(i);
		}
		DataRecord record = stripCache.get(i);
		if (record == null) {
			record = getRecord(i);
			if (record != null) {
				stripCache.put(i, record);
			}
		}
		return record;
	}

	@Override
	public DataRecord getRecordByType(byte type, int index) {
		PartResultTable<?> table = getTable(type);
		if (table != null) {
			return table.getRecord(index, null, null);
		}
		List<DataRecord> list = recordTable.getListByType(StdfRecordTypes.getTypeClass(type));
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	@Override
	public int getTypeTableIndex(int i) {
		return recordTable.getTypeTableIndex(i);
	}

	@Override
	public int getTypeCount(byte matchType) {
		return recordTable.getTypeCount(matchType);
	}

	@Override
	public int getRecordCount() {
		return recordTable.getRecordCount();
	}

	@Override
	public Iterator<DataRecord> getRecords() {
		return new Iterator<DataRecord>() {
			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < getRecordCount();
			}

			@Override
			public DataRecord next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return getRecord(next++);
			}
		};
	}

	/** The records at indices <code>first</code> to <code>last</code>, both included (PRR asks for its PIR's record number to its own less one). */
	@Override
	public Iterable<DataRecord> getSubList(int first, int last) {
		List<DataRecord> records = new ArrayList<>();
		for (int i = Math.max(first, 0); i <= last && i < getRecordCount(); i++) {
			records.add(getRecord(i));
		}
		return records;
	}

	/** The results of a part, by test, read from the records between its first and last result. */
	@Override
	public ResultsForTest<PartInsertion, Test> getResults(PartInsertion part) {
		if (part == lastPart && lastPartResults != null) {
			return lastPartResults;
		}
		ResultsForTest<PartInsertion, Test> results = new ResultsForTest<>(part);
		Pair<Integer, Integer> range = partRanges.get(part.getIndex());
		if (range != null) {
			for (int i = range.first; i <= range.second; i++) {
				PartResultTable<?> table = getTable(recordTable.getRecordType(i));
				if (table == null || table == dtrTable) {
					continue;
				}
				TestResult result = (TestResult) table.getRecord(recordTable.getTypeTableIndex(i), null, part.getIndex());
				if (result != null && result.getPart() != null && result.getPart().getIndex() == part.getIndex()) {
					results.addResult(result.getTest(), result);
				}
			}
		}
		lastPart = part;
		lastPartResults = results;
		return results;
	}

	@Override
	public TestResult getResultForPart(PartInsertion part, Test test) {
		return getResults(part).getResult(test);
	}

	@Override
	public TestResult getResultForPart(Test inTest, PartInsertion forPart) {
		return getResultForPart(forPart, inTest);
	}

	/** The results of a test for all parts; empty until {@link #finishedAdding()}. */
	@Override
	public ResultsForTest<Test, PartInsertion> getAllResultsForTest(Test forTest) {
		return testResultTable.getResults(forTest);
	}

	/** Drops the results of a test from the tables' in-memory caches. */
	@Override
	public void forgetResultsForTest(Test test) {
		for (PartResultTable<?> table : getTables()) {
			table.values().removeIf(r -> r instanceof TestResult && ((TestResult) r).getTest() == test);
		}
		forgetLastPart();
	}

	/** Stores an edited result (every result of a {@link TestResultList}). */
	@Override
	public void changeResult(TestResult result, PartInsertion insertion) {
		if (result instanceof TestResultList) {
			for (TestResult r : ((TestResultList) result).getResults()) {
				changeResult(r, insertion);
			}
		} else if (result instanceof DataRecord) {
			updateRecord((DataRecord) result);
		}
	}

	/** Writes an edited PTR, MPR, FTR, STR or DTR got from this list back to its table; other records are held as they are. */
	@Override
	public void updateRecord(DataRecord record) {
		if (record instanceof PTRResult) {
			update(ptrTable, (PTRResult<?>) record, StdfRecordTypes.PTR_TYPE);
		} else if (record instanceof MPRResult) {
			update(mprTable, (MPRResult<?>) record, StdfRecordTypes.MPR_TYPE);
		} else if (record instanceof FTRResult) {
			update(ftrTable, (FTRResult) record, StdfRecordTypes.FTR_TYPE);
		} else if (record instanceof STR) {
			update(strTable, (STR) record, StdfRecordTypes.STR_TYPE);
		} else if (record instanceof DTR) {
			update(dtrTable, (DTR) record, StdfRecordTypes.DTR_TYPE);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void update(PartResultTable table, DataRecord record, byte type) {
		int typeIndex = findTypeIndex(table, record, type);
		if (typeIndex < 0) {
			logger.info("Could not find record " + record.getRecordNumber() + " to update");
			return;
		}
		table.setRecord(record, typeIndex);
		table.put(typeIndex, record);
		forgetLastPart();
	}

	/** The table index of a record: the cached entry holding it, else the one with its record number. */
	private int findTypeIndex(PartResultTable<?> table, DataRecord record, byte type) {
		for (Map.Entry<Integer, ? extends DataRecord> e : table.entrySet()) {
			if (e.getValue() == record) {
				return e.getKey();
			}
		}
		int count = recordTable.getTypeCount(type);
		for (int i = 0; i < count; i++) {
			DataRecord r = table.getRecord(i, null, null);
			if (r != null && r.getRecordNumber() == record.getRecordNumber()) {
				return i;
			}
		}
		return -1;
	}

	/** Deletes the scratch files and forgets every record. */
	@Override
	public void clear() {
		for (PartResultTable<?> table : getTables()) {
			table.clear();
		}
		testResultTable.clear();
		recordTable.close();
		partRanges.clear();
		alarms.clear();
		forgetLastPart();
	}
}
