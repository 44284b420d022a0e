package spry.ext.etrendtech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.ext.ExtStdf;
import spry.model.DataStoreFactory;
import spry.reader.stdf.MIR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;

/**
 * StdfBatchModifier on a directory named CP1P: a first-pass file and a retest file ("CP1R") of wafer 01 of lot
 * LOTA give the N, R and T files with their two info files in Complete/; a missing directory is refused.
 */
public class StdfBatchModifierTest {
	private static final long START = 1700000000L;
	private static final String BASE = "LOTA_01_CP1P_%s_#_PROGA_V2_TT1-NODE1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What main does with its argument. */
	private static void run(File dir) throws Exception {
		Method change = StdfBatchModifier.class.getDeclaredMethod("changeFilesInDir");
		change.setAccessible(true);
		change.invoke(new StdfBatchModifier(dir.getPath()));
	}

	private static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}

	@Test
	public void writesMergedNrtFiles() throws Exception {
		File dir = tmp.newFolder("CP1P");
		File first = new ExtStdf("LOTA", "01", "PROGA_V2.tp", START).wafer("01")
				.part(1, 0, 0, 1).part(1, 1, 0, 2).part(1, 0, 1, 1).part(1, 1, 1, 3)
				.write(new File(dir, "LOTA-01_CP1_1.std"));
		File retest = new ExtStdf("LOTA", "01", "PROGA_V2.tp", START + 1000).wafer("01")
				.part(1, 1, 0, 1).part(1, 1, 1, 1)
				.write(new File(dir, "LOTA-01_CP1R_2.std"));

		run(dir);

		assertFalse(first.exists());
		assertFalse(retest.exists());
		File complete = new File(dir, "Complete");
		String[] names = complete.list();
		Arrays.sort(names);
		String n = String.format(BASE, "N"), r = String.format(BASE, "R"), t = String.format(BASE, "T");
		assertArrayEquals(new String[] { "I_" + n, "I_" + r, "I_" + t, n + ".STD", r + ".STD", t + ".STD",
				"T_I_" + n, "T_I_" + r, "T_I_" + t }, names);

		StdfDataStore merged = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(new File(complete, t + ".STD"));
		MIR mir = ((StdfLotInsertion) merged.getLotInsertion()).getMir();
		assertEquals("T", mir.getProt_cod());
		assertEquals("CP1", mir.getTest_cod());
		assertEquals("P", mir.getMode_cod());
		assertEquals("V2.tp", mir.getJob_rev());
		assertEquals(START + 8 * 3600, mir.getStart_t());

		assertEquals(Arrays.asList("LOTID: LOTA", "TESTMODE: CP1P", "TESTTYPE: T", "TESTPROGRAM: PROGA_V2",
				"REVISION: V2.tp", "GDR: Infofile_ENV,TestLocation,EXAMPLECO_TW", "GDR: Infofile_ENV,SourceLot,LOTA"),
				lines(new File(complete, "I_" + t)));
		List<String> info = lines(new File(complete, "T_I_" + t));
		assertTrue(info.toString(), info.contains("WAFERLOTID: LOTA-01"));
		// the retested dies pass in the end; each was touched down twice
		assertEquals(Arrays.asList("GoodDieQty: 4", "FailDieQty: 0", "TotalDieQty: 4", "TouchDownOver1: 1,0,2",
				"TouchDownOver1: 1,1,2"), info.subList(info.size() - 5, info.size()));
		List<String> nInfo = lines(new File(complete, "T_I_" + n));
		assertEquals(Arrays.asList("GoodDieQty: 2", "FailDieQty: 2", "TotalDieQty: 4"),
				nInfo.subList(nInfo.size() - 3, nInfo.size()));
	}

	@Test
	public void refusesMissingDirectory() throws Exception {
		File dir = new File(tmp.getRoot(), "CP2P");

		run(dir);

		assertFalse(dir.exists());
	}
}
