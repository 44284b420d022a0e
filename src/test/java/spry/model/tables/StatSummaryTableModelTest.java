package spry.model.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.model.util.ScratchDirectory;
import spry.reader.stdf.FTR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.TSR;

/**
 * The "Statistics" view: count, mean, sigma and yield per test of a loaded file.
 */
public class StatSummaryTableModelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
	}

	private StatSummaryTableModel model(RecordBasedDataStore ds) {
		StatSummaryTableModel model = new StatSummaryTableModel();
		model.setDataStore(ds);
		model.updateAllStats(null);
		return model;
	}

	private Object value(StatSummaryTableModel model, long test, String column) {
		int row = TablesTestData.findRow(model, model.findColumn("Test#"), test);
		return model.getValueAt(row, model.findColumn(column));
	}

	@Test
	public void statisticsPerTest() throws Exception {
		StatSummaryTableModel model = model(StdfTestFiles.load(StdfTestFiles.write(tmp.newFile("lot.stdf"))));

		assertFalse(model.isIncludeFile());
		assertEquals(4, model.getTests().size());
		// VDD_CURRENT: 0.5, 0.5, 0.6, 0.6, all pass
		assertEquals(4L, value(model, 100, "Count"));
		assertEquals(0.55, (Double) value(model, 100, "Mean"), 1e-6);
		assertEquals(Math.sqrt(0.01 / 3), (Double) value(model, 100, "Sigma"), 1e-6);
		assertEquals(0.55, (Double) value(model, 100, "Median"), 1e-6);
		assertEquals(1.0, (Double) value(model, 100, "Yield"), 1e-9);
		// LEAKAGE: 3, 12, 3, 3, one fails the 10 uA limit
		assertEquals(1, value(model, 101, "Failures"));
		assertEquals(5.25, (Double) value(model, 101, "Mean"), 1e-6);
		assertEquals(0.75, (Double) value(model, 101, "Yield"), 1e-9);
		assertEquals(10.0, (Double) value(model, 101, "High_Limit"), 1e-9);

		int row = TablesTestData.findRow(model, 0, 101L);
		assertSame(model.getRowUnit(row), model.getSummary(model.getRowUnit(row).getTest()));
		assertNotNull(model.getPartResultHolder());
	}

	@Test
	public void failedFunctionalTest() throws Exception {
		List<DataRecord> records = StdfTestFiles.records((short) 2);
		records.stream().filter(r -> r instanceof FTR).findFirst().ifPresent(r -> ((FTR) r).setTest_flg((short) 0x80));
		StdfDataStore ds = (StdfDataStore) StdfTestFiles.load(StdfTestFiles.write(tmp.newFile("ftfail.stdf"), records));

		assertEquals(1, value(model(ds), 300, "Failures"));
		ds.recreateSummaries(false);
		for (int i = 0; i < ds.getTypeCount(StdfRecordTypes.TSR_TYPE); i++) {
			TSR tsr = (TSR) ds.getRecordByType(StdfRecordTypes.TSR_TYPE, i);
			assertEquals(tsr.getTest_nam(), tsr.getTest_num() == 300 || tsr.getTest_num() == 101 ? 1 : 0, tsr.getFail_cnt());
		}
	}

	@Test
	public void testWithoutResults() throws Exception {
		// the filter drops the results of LEAKAGE: the test is known but has none
		File file = StdfTestFiles.write(tmp.newFile("lot.stdf"));
		RecordBasedDataStore ds = DataStoreFactory.getInstance().loadDataFile(new DataFile(file), null,
				(number, name) -> number != 101, true, true);
		StatSummaryTableModel model = model(ds);

		int row = TablesTestData.findRow(model, 0, 101L);
		assertTrue(row >= 0);
		assertNull(model.getRowUnit(row));
		assertNull(model.getSummary(model.getTests().stream().filter(t -> t.getNumber() == 101).findFirst().get()));
		assertEquals(0L, value(model, 101, "Count"));
		assertNull(value(model, 101, "Yield"));
		assertNull(value(model, 101, "Mean"));
		assertEquals(3, model.getSummaries().size());
	}

	@Test
	public void loadForFilesWithoutParts() throws Exception {
		DataFile first = new DataFile(StdfTestFiles.write(tmp.newFile("a.stdf")));
		DataFile second = new DataFile(StdfTestFiles.write(tmp.newFile("b.stdf")));
		StatSummaryTableModel model = StatSummaryTableModel.loadForFiles(Arrays.asList(first, second), false, false);

		assertTrue(model.isIncludeFile());
		assertEquals("File", model.getColumnName(0));
		assertEquals(8, model.getRowCount());
		assertEquals("a.stdf", model.getValueAt(0, 0));
		assertNull(model.getPartResultHolder());
		assertEquals(8L, (long) model.getSummary(model.getRowUnit(0).getTest()).getExecutions());
	}
}
