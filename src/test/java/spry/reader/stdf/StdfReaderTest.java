package spry.reader.stdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataFile;
import spry.input.DataFileReaderFactory;
import spry.input.DataRecord;
import spry.input.RecordSaver;
import spry.input.RecordUser;

public class StdfReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static class Collector implements RecordUser {
		List<DataRecord> records = new ArrayList<>();
		boolean finished = false;

		@Override
		public void processRecord(DataRecord record, long offset) {
			records.add(record);
		}

		@Override
		public void finish() {
			finished = true;
		}
	}

	private static Collector read(StdfReader reader, File file) throws Exception {
		Collector collector = new Collector();
		reader.addRecordUser(collector);
		try (InputStream is = new FileInputStream(file)) {
			reader.readFile(is, new DataFile(file));
		}
		return collector;
	}

	@Test
	public void readsEveryRecordBackInBothByteOrders() throws Exception {
		for (short cpuType : new short[] { 2, 1 }) {
			File file = StdfTestFiles.write(tmp.newFile(), cpuType);
			StdfReader reader = new StdfReader();
			Collector collector = read(reader, file);

			List<DataRecord> written = StdfTestFiles.records(cpuType);
			List<DataRecord> records = collector.records;
			assertEquals(StdfTestFiles.RECORD_COUNT, records.size());
			for (int i = 0; i < records.size(); i++) {
				assertEquals(written.get(i).getClass(), records.get(i).getClass());
				assertEquals(i + 1, records.get(i).getRecordNumber());
				assertEquals(file, records.get(i).getSourceFile().getSourceFile());
			}
			assertEquals(StdfTestFiles.LOT, ((MIR) records.get(1)).getLot_id());
			assertEquals(StdfTestFiles.CONDITION_DTR, ((DTR) records.get(2)).getText_dat());
			GDR gdr = (GDR) records.get(4);
			assertArrayEquals(new int[] { 10, 1, 6, 8, 12, 13 }, gdr.getValueTypes());
			assertEquals(Arrays.asList("GDR1", (short) 7, -5, 2.5), Arrays.asList(gdr.getGen_data()).subList(0, 4));
			assertEquals((short) 3, gdr.getGen_data(5));
			PTR leakage = (PTR) records.get(14);
			assertEquals("LEAKAGE", leakage.getTest_txt());
			assertEquals(12f, leakage.getResult(), 0f);
			assertArrayEquals(new short[] { 1, 2, 3 }, ((MPR) records.get(11)).getRtn_stat());
			assertArrayEquals(new short[] { 7, 8, 9 }, ((FTR) records.get(12)).getRtn_stat());
			assertEquals(10, ((FTR) records.get(12)).getFail_pin().getBitLength());
			assertEquals("2", ((PRR) records.get(18)).getPart_id());
			assertEquals(20, ((PRR) records.get(18)).getSoft_bin());

			// written again, the records give the same bytes
			ByteArrayOutputStream again = new ByteArrayOutputStream();
			RecordSaver saver = new RecordSaver(again);
			saver.setSaveAllInfo(true);
			for (DataRecord record : records) {
				saver.processRecord(record, 0);
			}
			assertArrayEquals(Files.readAllBytes(file.toPath()), again.toByteArray());
			assertFalse(reader.getBytesSkipped());
			assertTrue(reader.getParseErrors().getErrors().isEmpty());
			assertTrue(collector.finished);
		}
	}

	@Test
	public void truncatedFileKeepsTheRecordsBeforeTheCut() throws Exception {
		File file = StdfTestFiles.truncatedCopy(StdfTestFiles.write(tmp.newFile()), tmp.newFile());
		StdfReader reader = new StdfReader();
		Collector collector = read(reader, file);

		assertEquals(StdfTestFiles.RECORD_COUNT - 1, collector.records.size());
		assertTrue(collector.records.get(collector.records.size() - 1) instanceof PCR);
		assertTrue(reader.getBytesSkipped());
		assertEquals(1, reader.getParseErrors().getErrors().size());
		assertTrue(collector.finished);
	}

	@Test
	public void corruptBytesAreSkipped() throws Exception {
		byte[] bytes = Files.readAllBytes(StdfTestFiles.write(tmp.newFile()).toPath());
		byte[] corrupt = new byte[bytes.length + 3];
		System.arraycopy(bytes, 0, corrupt, 0, 6); // the FAR
		corrupt[6] = corrupt[7] = corrupt[8] = (byte) 0xEE;
		System.arraycopy(bytes, 6, corrupt, 9, bytes.length - 6);
		File file = tmp.newFile();
		Files.write(file.toPath(), corrupt);

		StdfReader reader = new StdfReader();
		Collector collector = read(reader, file);

		assertEquals(StdfTestFiles.RECORD_COUNT, collector.records.size());
		assertTrue(reader.getBytesSkipped());
		assertEquals(1, reader.getParseErrors().getErrors().size());
		assertTrue(reader.getParseErrors().getErrors().get(0).toString().startsWith("Skipped 3 corrupt bytes at offset 6"));
	}

	@Test
	public void registeredForStdfSuffixes() {
		assertTrue(DataFileReaderFactory.getInstance().getReaderForSuffix("stdf") instanceof StdfReader);
		assertTrue(DataFileReaderFactory.getInstance().getReaderForSuffix("std") instanceof StdfReader);
		// DataFileFilter finds its reader by the file name, whose suffix is often upper case
		assertTrue(DataFileReaderFactory.getInstance().getReader(new File("LOT.STD")) instanceof StdfReader);
	}
}
