package spry.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordSaver;
import spry.model.bin.BinSummary;
import spry.model.bin.HardBin;
import spry.model.part.PartInsertion;
import spry.model.test.TestResult;
import spry.model.util.ScratchDirectory;
import spry.reader.stdf.MIR;
import spry.reader.stdf.StdfDataStore;

/**
 * Loading an STDF file (plain, gzip and both byte orders) gives the lot, program, tests, parts, bins and
 * results written into it; a test filter keeps only the results of the tests it matches; a truncated file
 * loads up to the cut and reports the error.
 */
public class DataStoreFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
	}

	@Test
	public void loadDataFile() throws Exception {
		File stdf = StdfTestFiles.write(tmp.newFile("lot.stdf"));
		check(DataStoreFactory.getInstance().loadDataFile(stdf));
		check(DataStoreFactory.getInstance().loadDataFile(StdfTestFiles.gzipCopy(stdf, tmp.newFile("lot.stdf.gz"))));
		check(DataStoreFactory.getInstance().loadDataFile(StdfTestFiles.write(tmp.newFile("big.stdf"), (short) 1)));
	}

	@Test
	public void zipEntryLoadsOnlyThatEntry() throws Exception {
		File zipFile = tmp.newFile("lots.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (String name : List.of("a.stdf", "b.stdf")) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(StdfTestFiles.write(tmp.newFile(name)).toPath()));
			}
		}
		assertTrue(DataStoreFactory.getInstance().loadDataFile(new DataFile(zipFile)) instanceof MultiFileDataStore);
		check(DataStoreFactory.getInstance().loadDataFile(new DataFile(zipFile, "b.stdf")));
	}

	private void check(RecordBasedDataStore loaded) {
		StdfDataStore ds = (StdfDataStore) loaded;
		assertEquals(StdfTestFiles.RECORD_COUNT, ds.getRecordCount());
		LotInsertion li = ds.getLotInsertion();
		assertEquals(StdfTestFiles.LOT, li.getLot().getLotid());
		assertEquals(StdfTestFiles.SUBLOT, li.getSubLotLabel());
		assertEquals(StdfTestFiles.PROGRAM, li.getProgram().getName());
		assertEquals("1.0", li.getProgram().getRevision());
		assertEquals(StdfTestFiles.PART_COUNT, ds.getTotalPartCount());
		assertTrue(ds.isWaferData());

		List<Long> testNumbers = new ArrayList<>();
		for (spry.model.Test test : li.getBasicSummaryList().getTests()) {
			testNumbers.add(test.getNumber());
			assertTrue(ds.getTestHolder().getTestList().getTests().contains(test));
		}
		assertEquals(List.of(100L, 101L, 200L, 300L), testNumbers);

		List<PartInsertion> parts = new ArrayList<>();
		ds.getPartResultHolder().getParts().forEach(parts::add);
		assertEquals(StdfTestFiles.PART_COUNT, parts.size());
		assertEquals(StdfTestFiles.GOOD_COUNT, li.getTestedCounts().getGood());
		PartInsertion failed = parts.stream().filter(PartInsertion::isFailed).findFirst().get();
		assertEquals("2", failed.getId());
		assertEquals(2, (int) failed.getHardwareBin().getNumber());
		assertEquals(20, (int) failed.getSoftwareBin().getNumber());
		assertEquals(2, failed.getHead_num());

		spry.model.Test leakage = ds.getTestHolder().getTestList().getTest(101, "LEAKAGE", null, null);
		TestResult result = failed.getResultForTest(leakage);
		assertEquals(12f, result.getResultValue(), 0f);
		assertTrue(result.isTestFailed());
		assertEquals(4, ds.getTestResultHolder().getAllResultsForTest(leakage).getResults().size());
		assertEquals(1, li.getBasicSummaryList().getCompleteSummary(leakage).getFailures());

		BinSummary<HardBin, ?> good = li.getHardBinSummaries().getCombinedSummaries().get(failed.getInsertion()
				.getProgram().getBinList().getHardwareBin(1, false));
		assertEquals(3, good.getTotalPartsInBin());
		assertTrue(good.getBin().isPassing());
	}

	@Test
	public void testFilterKeepsOnlyMatchingResults() throws Exception {
		List<DataRecord> records = StdfTestFiles.records((short) 2);
		((MIR) records.get(1)).setJob_nam("FILTERED");
		File file = tmp.newFile("filtered.stdf");
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			RecordSaver saver = new RecordSaver(out);
			records.forEach(r -> saver.processRecord(r, 0));
		}
		StdfDataStore ds = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(new DataFile(file), null,
				(number, name) -> number == 100, true, true);
		assertEquals(1, ds.getTestHolder().getTestList().getTests().size());
		assertEquals(StdfTestFiles.RECORD_COUNT - 12, ds.getRecordCount());
		for (PartInsertion part : ds.getPartResultHolder().getParts()) {
			assertEquals(1, part.getObservedTests());
		}
	}

	@Test
	public void truncatedFileLoadsUpToTheCut() throws Exception {
		File stdf = StdfTestFiles.write(tmp.newFile("whole.stdf"));
		File cut = StdfTestFiles.truncatedCopy(stdf, tmp.newFile("cut.stdf"));
		StdfDataStore ds = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(cut);
		assertNotNull(ds);
		assertEquals(StdfTestFiles.RECORD_COUNT - 1, ds.getRecordCount());
		assertEquals(StdfTestFiles.PART_COUNT, ds.getLotInsertion().getPartResultCount());
		assertFalse(ds.getErrors().getErrors().isEmpty());
	}
}
