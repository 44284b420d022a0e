package spry.reader.stdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataRecord;
import spry.input.SaveInfo;
import spry.model.DataStoreFactory;
import spry.model.Names;
import spry.model.part.PartInsertion;
import spry.model.tables.ValidationErrorTableModel;
import spry.model.util.ScratchDirectory;
import spry.stdf.MPRResult;
import spry.stdf.PTRResult;
import spry.util.NewOptionsManager;

/**
 * Editing a loaded file: deleting a test and recreating the summaries gives summaries of the remaining
 * tests and parts; an inserted record takes its place; the saved file loads back with the same records,
 * each PTR and MPR with its own alarm id.
 */
public class StdfDataStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
	}

	private StdfDataStore load(File file) throws Exception {
		return (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(file);
	}

	@Test
	public void editAndSave() throws Exception {
		StdfDataStore ds = load(StdfTestFiles.write(tmp.newFile("lot.stdf")));
		spry.model.Test leakage = ds.getTestHolder().getTestList().getTest(101, "LEAKAGE", null, null);

		ds.deleteTests(List.of(leakage));
		assertEquals(StdfTestFiles.RECORD_COUNT - 5, ds.getRecordCount());
		assertEquals(0, ds.getTestResultHolder().getAllResultsForTest(leakage).getResults().size());

		ds.recreateSummaries(true);
		// 3 tests on 2 sites and all sites; bins 1 and 2 on site 2 and all sites, bin 1 on site 1
		assertEquals(9, ds.getTypeCount(StdfRecordTypes.TSR_TYPE));
		assertEquals(5, ds.getTypeCount(StdfRecordTypes.HBR_TYPE));
		assertEquals(3, ds.getTypeCount(StdfRecordTypes.PCR_TYPE));
		assertEquals(1, ds.getTypeCount(StdfRecordTypes.MRR_TYPE));
		assertNull(ds.getLotInsertion().getBasicSummaryList().getCompleteSummary(leakage));
		PCR all = null;
		for (int i = 0; i < 3; i++) {
			PCR pcr = (PCR) ds.getRecordByType(StdfRecordTypes.PCR_TYPE, i);
			if (pcr.getHead_num() == 255) {
				all = pcr;
			}
		}
		assertEquals(StdfTestFiles.PART_COUNT, all.getPart_cnt());
		assertEquals(StdfTestFiles.GOOD_COUNT, all.getGood_cnt());
		assertEquals(StdfTestFiles.PART_COUNT, ds.getTotalPartCount());

		ATR atr = new ATR();
		atr.setCmd_line("edited");
		ds.insertRecord(atr, 1);
		assertSame(atr, ds.getRecord(1));
		assertEquals(2, atr.getRecordNumber());

		File saved = tmp.newFile("saved.stdf");
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(saved))) {
			ds.save(out, ds.getDataFile(0));
		}
		StdfDataStore reloaded = load(saved);
		assertEquals(ds.getRecordCount(), reloaded.getRecordCount());
		for (int i = 0; i < ds.getRecordCount(); i++) {
			assertArrayEquals("record " + (i + 1), bytes(ds.getRecord(i)), bytes(reloaded.getRecord(i)));
		}
	}

	@Test
	public void recreatedTsrHoldsTheSumOfSquares() throws Exception {
		StdfDataStore ds = load(StdfTestFiles.write(tmp.newFile("lot.stdf")));
		ds.recreateSummaries(false);
		for (int i = 0; i < ds.getTypeCount(StdfRecordTypes.TSR_TYPE); i++) {
			TSR tsr = (TSR) ds.getRecordByType(StdfRecordTypes.TSR_TYPE, i);
			if (tsr.getTest_num() == 101) {
				assertEquals(9 + 144 + 9 + 9, tsr.getTst_sqrs(), 1e-3); // LEAKAGE: 3, 12, 3, 3
			}
		}
	}

	@Test
	public void binsOfPassingPartsPassWithoutBinRecords() throws Exception {
		List<DataRecord> records = StdfTestFiles.records((short) 2);
		records.removeIf(r -> r instanceof HBR || r instanceof SBR);
		StdfDataStore ds = load(StdfTestFiles.write(tmp.newFile("nobins.stdf"), records));

		ds.recreateSummaries(false);
		assertEquals(StdfTestFiles.GOOD_COUNT, ((PCR) ds.getRecordByType(StdfRecordTypes.PCR_TYPE, 0)).getGood_cnt());
		for (int i = 0; i < ds.getTypeCount(StdfRecordTypes.HBR_TYPE); i++) {
			HBR hbr = (HBR) ds.getRecordByType(StdfRecordTypes.HBR_TYPE, i);
			assertEquals("hard bin " + hbr.getHbin_num(), hbr.getHbin_num() == 1 ? "P" : "F", hbr.getHbin_pf());
		}
		for (int i = 0; i < ds.getTypeCount(StdfRecordTypes.SBR_TYPE); i++) {
			SBR sbr = (SBR) ds.getRecordByType(StdfRecordTypes.SBR_TYPE, i);
			assertEquals("soft bin " + sbr.getSbin_num(), sbr.getSbin_num() == 1, "P".equals(sbr.getSbin_pf()));
		}
	}

	@Test
	public void partTestTimeAsTest() throws Exception {
		NewOptionsManager.getInstance().setTransientOption("Store Part Test Time As Test");
		try {
			StdfDataStore read = load(StdfTestFiles.write(tmp.newFile("lot.stdf")));
			read.recreateSummaries(true); // the rebuild makes the artificial results anew, once
			File saved = tmp.newFile("saved.stdf");
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(saved))) {
				read.save(out, read.getDataFile(0)); // without them
			}
			StdfDataStore ds = load(saved);

			ValidationErrorTableModel validation = new ValidationErrorTableModel();
			validation.setDataStore(ds);
			for (int row = 0; row < validation.getRowCount(); row++) {
				assertTrue(validation.getRowUnit(row).toString(), !validation.getRowUnit(row).toString().contains("test count"));
			}
			spry.model.Test testTime = ds.getTestHolder().getTestList().getTest(-3, Names.TEST_TIME, null, null);
			assertTrue(testTime.isArtificial());
			for (PartInsertion part : ds.getPartResultHolder().getParts()) {
				assertEquals(100f, part.getResultForTest(testTime).getResultValue(), 0f);
			}
		} finally {
			NewOptionsManager.getInstance().restoreTransientOptions();
		}
	}

	/** Alarms on part 1's and part 2's LEAKAGE PTRs stay on those results when the file is saved. */
	@Test
	public void eachResultKeepsItsAlarmId() throws Exception {
		List<DataRecord> records = StdfTestFiles.records((short) 2);
		List<PTR> ptrs = records.stream().filter(r -> r instanceof PTR).map(r -> (PTR) r).collect(Collectors.toList());
		ptrs.get(1).setAlarm_id("EV1");
		ptrs.get(3).setAlarm_id("EV2");
		List<MPR> mprs = records.stream().filter(r -> r instanceof MPR).map(r -> (MPR) r).collect(Collectors.toList());
		mprs.get(0).setAlarm_id("EV3");
		mprs.get(3).setAlarm_id("EV4");
		StdfDataStore ds = load(StdfTestFiles.write(tmp.newFile("lot.stdf"), records));
		File saved = tmp.newFile("saved.stdf");
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(saved))) {
			ds.save(out, ds.getDataFile(0));
		}
		StdfDataStore reloaded = load(saved);
		List<String> alarms = new ArrayList<>();
		for (int i = 0; i < ptrs.size(); i++) {
			alarms.add(((PTRResult<?>) reloaded.getRecordByType(StdfRecordTypes.PTR_TYPE, i)).getAlarm_id());
		}
		assertEquals(Arrays.asList(null, "EV1", null, "EV2", null, null, null, null), alarms);
		alarms.clear();
		for (int i = 0; i < mprs.size(); i++) {
			alarms.add(((MPRResult<?>) reloaded.getRecordByType(StdfRecordTypes.MPR_TYPE, i)).getAlarm_id());
		}
		assertEquals(Arrays.asList("EV3", null, null, "EV4"), alarms);
	}

	private static byte[] bytes(DataRecord record) {
		ByteBuffer bb = ByteBuffer.allocate(4000);
		record.writeRecord(new SaveInfo(true), bb);
		return Arrays.copyOf(bb.array(), bb.position());
	}
}
