package spry.model.tables;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import spry.input.DataFile;
import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.part.PartResultHolder;
import spry.ui.util.FilterUtils;
import spry.util.SortUtils;

/**
 * The "Statistics" view: one row per test with its counts, yield, limits and statistics. When the
 * data store holds several files, there is one row per file and test and a leading File column.
 */
public class StatSummaryTableModel extends AbstractDataStoreBasedTableModel<BasicSummary<?>> {

	private static final long serialVersionUID = 1L;

	public static NumberFormat percentFormat = NumberFormat.getPercentInstance();

	static {
		percentFormat.setMinimumFractionDigits(2);
		percentFormat.setMaximumFractionDigits(2);
	}

	private static final String[] TEST_COLS = { "Test#", "Test_Name", "Units", "Count", "Failures", "Yield" };
	private static final Class<?>[] TEST_TYPES = { Long.class, String.class, String.class, Long.class,
			Integer.class, Double.class };
	/**
	 * The statistics columns: 7 in the units of the test, 3 capabilities, 6 in the units of the test
	 * (the order StatsPanel formats them in).
	 */
	private static final String[] STAT_COLS = { "Low_Limit", "High_Limit", "Mean", "Sigma", "Min", "Max",
			"Median", "Cpl", "Cpu", "Cpk", "Q1", "Q3", "IQR", "0.5%", "99.5%", "Range" };

	private List<Row> rows = new ArrayList<Row>();

	private boolean includeFile = false;

	private boolean partsSaved = true;

	/**
	 * A row: a test of one data store and its summary (null if the test has no results).
	 */
	private static class Row {
		DataStore store;
		DataFile file;
		Test test;
		BasicSummary<?> summary;
	}

	public StatSummaryTableModel() {
		super();
	}

	/**
	 * Loads the files and makes the statistics of their tests.
	 * @param files the files.
	 * @param saveParts false to drop the parts while reading ({@link #getPartResultHolder()} is null then).
	 * @param saveRecords false to drop the records while reading.
	 * @return the model, or null if no file could be read.
	 */
	public static StatSummaryTableModel loadForFiles(Collection<DataFile> files, boolean saveParts,
			boolean saveRecords) throws IOException {
		if (files == null) {
			return null;
		}
		List<RecordBasedDataStore> stores = new ArrayList<RecordBasedDataStore>();
		for (DataFile df : files) {
			RecordBasedDataStore ds = DataStoreFactory.getInstance().loadDataFile(df, null, null, saveParts,
					saveRecords);
			if (ds != null) {
				stores.add(ds);
			}
		}
		if (stores.isEmpty()) {
			return null;
		}
		RecordBasedDataStore ds = stores.get(0);
		if (stores.size() > 1) {
			MultiFileDataStore mfds = new MultiFileDataStore();
			stores.forEach(mfds::addDataStore);
			ds = mfds;
		}
		StatSummaryTableModel model = new StatSummaryTableModel();
		model.partsSaved = saveParts;
		model.setDataStore(ds);
		return model;
	}

	@Override
	protected void makeColumnLists() {
		rows = new ArrayList<Row>();
		includeFile = false;
		if (dataStore != null) {
			Predicate<BasicSummary<?>> testFilter = FilterUtils.getCurrentViewTestFilter();
			if (dataStore instanceof MultiFileDataStore
					&& ((MultiFileDataStore) dataStore).getDataStores().size() > 1) {
				includeFile = true;
				for (DataStore ds : ((MultiFileDataStore) dataStore).getDataStores()) {
					addRows(ds, ds.getDataFileCount() > 0 ? ds.getDataFile(0) : null, testFilter);
				}
			} else {
				addRows(dataStore, null, testFilter);
			}
		}

		int first = includeFile ? 1 : 0;
		int count = first + TEST_COLS.length + STAT_COLS.length;
		columnNames = new String[count];
		columnTypes = new Class<?>[count];
		if (includeFile) {
			columnNames[0] = "File";
			columnTypes[0] = String.class;
		}
		for (int i = 0; i < TEST_COLS.length; i++) {
			columnNames[first + i] = TEST_COLS[i];
			columnTypes[first + i] = TEST_TYPES[i];
		}
		first += TEST_COLS.length;
		for (int i = 0; i < STAT_COLS.length; i++) {
			columnNames[first + i] = STAT_COLS[i];
			columnTypes[first + i] = Double.class;
		}
	}

	private void addRows(DataStore ds, DataFile file, Predicate<BasicSummary<?>> testFilter) {
		if (ds.getTestHolder() == null || ds.getTestHolder().getTestList() == null) {
			return;
		}
		List<Test> tests = new ArrayList<Test>(ds.getTestHolder().getTestList().getTests());
		Collections.sort(tests, SortUtils.getTestSorter());
		BasicSummaryList<?> bsl = ds.getPartResultHolder() == null ? null
				: ds.getPartResultHolder().getBasicSummaryList();
		for (Test test : tests) {
			BasicSummary<?> bs = bsl == null ? null : bsl.getCompleteSummary(test);
			if (bs != null && testFilter != null && !testFilter.test(bs)) {
				continue;
			}
			Row row = new Row();
			row.store = ds;
			row.file = file;
			row.test = test;
			row.summary = bs;
			rows.add(row);
		}
	}

	/**
	 * Computes the full statistics (median, quartiles, capabilities) from the results of the tests.
	 * @param tests the tests to update, or null for every test.
	 */
	public void updateAllStats(Collection<Test> tests) {
		for (Row row : rows) {
			if (row.summary == null || (tests != null && !tests.contains(row.test))
					|| row.store.getTestResultHolder() == null) {
				continue;
			}
			BasicSummary<?> bs = row.store.getPartResultHolder().getBasicSummaryList()
					.getFullySummarized(row.store, row.test);
			if (bs != null) {
				if (bs.getCpk() == null && bs.getStats() != null && bs.getMean() != null && !bs.getMean().isNaN()) {
					bs.makeCapabilities(null);
				}
				row.summary = bs;
			}
		}
		fireTableDataChanged();
	}

	/**
	 * @return true if the first column names the file of each row.
	 */
	public boolean isIncludeFile() {
		return includeFile;
	}

	/**
	 * @return the tests of the rows.
	 */
	public Collection<Test> getTests() {
		Set<Test> tests = new LinkedHashSet<Test>();
		rows.forEach(r -> tests.add(r.test));
		return tests;
	}

	/**
	 * @return the summaries of the rows (tests without results have none).
	 */
	public Collection<BasicSummary<?>> getSummaries() {
		List<BasicSummary<?>> summaries = new ArrayList<BasicSummary<?>>();
		for (Row r : rows) {
			if (r.summary != null) {
				summaries.add(r.summary);
			}
		}
		return summaries;
	}

	/**
	 * @return the summary of the test over the whole data store, or null if it has no results.
	 */
	public BasicSummary<?> getSummary(Test test) {
		if (includeFile && dataStore.getPartResultHolder() != null) {
			return dataStore.getPartResultHolder().getBasicSummaryList().getCompleteSummary(test);
		}
		for (Row r : rows) {
			if (r.test.equals(test)) {
				return r.summary;
			}
		}
		return null;
	}

	/**
	 * @return the parts of the data store, or null if the parts were not kept.
	 */
	public PartResultHolder getPartResultHolder() {
		if (dataStore == null || !partsSaved) {
			return null;
		}
		return dataStore.getPartResultHolder();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public BasicSummary<?> getRowUnit(int row) {
		return (row >= 0 && row < rows.size()) ? rows.get(row).summary : null;
	}

	@Override
	protected Object getValue(int rowIndex, int col) {
		Row row = rows.get(rowIndex);
		if (includeFile) {
			if (col == 0) {
				return row.file == null ? null : row.file.getName();
			}
			col--;
		}
		Test test = row.test;
		BasicSummary<?> bs = row.summary;
		switch (col) {
		case 0:
			return test.getNumber();
		case 1:
			return test.getName();
		case 2:
			return test.getUnit();
		case 3:
			return bs == null ? 0L : (long) bs.getExecutions();
		case 4:
			return bs == null ? 0 : bs.getFailures();
		case 5:
			return (bs == null || bs.getFractionFailed() == null) ? null : 1.0 - bs.getFractionFailed();
		case 6:
			return toDouble(bs == null ? test.getLowLimit() : bs.getLowLimit());
		case 7:
			return toDouble(bs == null ? test.getHighLimit() : bs.getHighLimit());
		default:
			break;
		}
		if (bs == null || bs.getStats() == null) {
			return null;
		}
		switch (col) {
		case 8:
			return bs.getMean();
		case 9:
			return bs.getStandardDeviation();
		case 10:
			return bs.getMin();
		case 11:
			return bs.getMax();
		case 12:
			return bs.getMedian();
		case 13:
			return bs.getCpl();
		case 14:
			return bs.getCpu();
		case 15:
			return bs.getCpk();
		case 16:
			return bs.getQ1();
		case 17:
			return bs.getQ3();
		case 18:
			return bs.getIqr();
		case 19:
			return bs.getPointFivePercent();
		case 20:
			return bs.getNinetyNinePointFivePercent();
		case 21:
			return bs.getMax() - bs.getMin();
		default:
			return null;
		}
	}

	private static Double toDouble(Float f) {
		return f == null ? null : Double.valueOf(f.doubleValue());
	}

	@Override
	protected void setValue(Object newValue, int row, int col) {
		// the statistics are not edited
	}
}
