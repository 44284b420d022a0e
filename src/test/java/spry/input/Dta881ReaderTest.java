package spry.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.model.util.ScratchDirectory;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;
import spry.stdf.converter.FormatConverters;

/**
 * A Teradyne DTA-881 file (little-endian label, test items and device results) converts to an STDF file
 * with its lot, tests, parts, bins and results.
 */
public class Dta881ReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
	}

	private static void put(ByteBuffer bb, String text, int length) {
		bb.put(String.format("%-" + length + "s", text).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A test item: the limit is a high limit unless bit 0x10 of the condition byte is set. */
	private static void testItem(ByteBuffer bb, int number, String name, String unit, float limit, boolean low) {
		int start = bb.position();
		bb.put((byte) number).put((byte) 0).putShort((short) 0).put((byte) (low ? 0x10 : 0)).put((byte) 0);
		put(bb, name, 6);
		put(bb, unit, 2);
		bb.putFloat(limit).putFloat(0).putFloat(0);
		bb.position(start + 64);
	}

	private static void device(ByteBuffer bb, int id, int bin, float... results) {
		bb.putShort((short) 0).putShort((short) id).putShort((short) bin);
		for (int i = 0; i < results.length; i++) {
			bb.put((byte) (i + 1)).put((byte) 0).putFloat(results[i]);
		}
	}

	@Test
	public void convertDta881() throws Exception {
		ByteBuffer bb = ByteBuffer.allocate(128 + 2 * 64 + 6 + 2 * 18).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(new byte[] { 120, 0, 0, 10, 0, 0 }); // 2020-01-01 10:00:00 (year-1900, month-1, day-1)
		put(bb, "DTAPROG", 32);
		put(bb, "DEVICE0001", 10);
		put(bb, "OPERATOR01", 10);
		bb.putShort((short) 0);
		put(bb, "LOT0000001", 10);
		put(bb, "comment", 26);
		bb.position(102);
		bb.putShort((short) 2); // test count
		bb.position(106);
		bb.putShort((short) 2); // logged devices
		bb.position(128);
		testItem(bb, 1, "IDD", "A", 1f, false);
		testItem(bb, 2, "VOUT", "V", 2f, true);
		bb.put((byte) 0).put((byte) 1).putShort((short) 0).putShort((short) 0); // wafer: all logged devices
		device(bb, 11, 1, 0.5f, 2.5f);
		device(bb, 12, 3, 1.5f, 2.5f);
		File dta = tmp.newFile("lot.dta");
		Files.write(dta.toPath(), bb.array());

		assertNotNull(FormatConverters.getInstance().getConverter("dta").apply(dta, tmp.getRoot()));
		StdfDataStore ds = (StdfDataStore) StdfTestFiles.load(new File(tmp.getRoot(), "lot.stdf"));
		assertEquals(List.of("1 IDD", "2 VOUT"), LoadedParts.tests(ds));
		assertEquals(List.of("11 1/1 1/1 P: 1=0.5 2=2.5", "12 1/1 3/3 F: 1=1.5F 2=2.5"), LoadedParts.parts(ds));
		assertEquals("LOT0000001", ds.getLotInsertion().getLot().getLotid());
		assertEquals("DTAPROG", ((StdfLotInsertion) ds.getLotInsertion()).getMir().getJob_nam().trim());
	}
}
