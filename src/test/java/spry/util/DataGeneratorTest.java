package spry.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.Program;
import spry.reader.stdf.PRR;
import spry.reader.stdf.SimpleStdfUser;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.WIR;

public class DataGeneratorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private List<DataRecord> generate(boolean waferSort) throws Exception {
		File f = folder.newFile(waferSort ? "wafer.stdf" : "ft.stdf");
		DataGenerator generator = new DataGenerator();
		generator.setProgram(Program.getProgram("demoprog", "1"));
		generator.setOutputFile(f);
		generator.setLotid("LOT1", "7");
		generator.setWaferSort(waferSort);
		generator.setXyVals(new short[][] { { 1, 2, 4 }, { 2, 1, 5 } });
		generator.createData();

		List<DataRecord> records = new ArrayList<>();
		StdfReader reader = new StdfReader();
		reader.setUser(new SimpleStdfUser());
		reader.addRecordUser(new RecordUser() {
			@Override
			public void processRecord(DataRecord record, long offset) {
				records.add(record);
			}

			@Override
			public void finish() {
			}
		});
		try (InputStream is = new FileInputStream(f)) {
			reader.readFile(is, new DataFile(f));
		}
		assertTrue(reader.getParseErrors().getErrors().isEmpty());
		return records;
	}

	@Test
	public void onePartPerDieAndWaferRecordsOnlyForWaferSort() throws Exception {
		List<DataRecord> wafer = generate(true);
		List<PRR> parts = new ArrayList<>();
		wafer.stream().filter(r -> r instanceof PRR).forEach(r -> parts.add((PRR) r));
		assertEquals(8, parts.size());
		assertEquals(2, parts.get(3).getX_coord());
		assertEquals(1, parts.get(3).getY_coord());
		assertEquals("7", ((WIR) wafer.stream().filter(r -> r instanceof WIR).findFirst().get()).getWafer_id());

		List<DataRecord> ft = generate(false);
		assertEquals(8, ft.stream().filter(r -> r instanceof PRR).count());
		assertEquals(0, ft.stream().filter(r -> r instanceof WIR).count());
		assertEquals(Short.MIN_VALUE, ft.stream().filter(r -> r instanceof PRR).map(r -> ((PRR) r).getX_coord())
				.findFirst().get().shortValue());
	}
}
