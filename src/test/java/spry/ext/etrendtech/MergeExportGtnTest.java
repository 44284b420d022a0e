package spry.ext.etrendtech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.ext.ExtStdf;
import spry.model.DataStoreFactory;
import spry.reader.stdf.StdfDataStore;

/**
 * MergeExportGtn on a directory named TestCountGreaterThan_1: two files of wafer 2 of lot LOTB are merged into
 * Complete/LOTB_002.std with the list of dies tested more than once; a directory of another name is refused.
 */
@SuppressWarnings("deprecation")
public class MergeExportGtnTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File[] inputs(File dir) throws Exception {
		return new File[] {
				new ExtStdf("LOTB", "02", "PROGB", 1700000000L).wafer("2").part(1, 0, 0, 1).part(1, 1, 0, 2)
						.write(new File(dir, "LOTB-2_a.std")),
				new ExtStdf("LOTB", "02", "PROGB", 1700000100L).wafer("2").part(1, 1, 0, 2).part(1, 0, 1, 1)
						.write(new File(dir, "LOTB-2_b.std")) };
	}

	@Test
	public void mergesWaferAndListsOverTestedDies() throws Exception {
		File dir = tmp.newFolder("TestCountGreaterThan_1");
		File[] inputs = inputs(dir);

		assertTrue(new MergeExportGtn(dir.getPath()).mergeFilesInDir());

		assertFalse(inputs[0].exists() || inputs[1].exists());
		File complete = new File(dir, "Complete");
		String[] names = complete.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "LOTB_002.std", "LOTB_002_TestRecord.txt" }, names);
		assertEquals(Arrays.asList("LotID:LOTB", "WaferNO:2", "TotalRowCounts:1", "", "X coord,Y coord,TestCount",
				"1,0,2"), Files.readAllLines(new File(complete, "LOTB_002_TestRecord.txt").toPath()));
		StdfDataStore merged = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(new File(complete, "LOTB_002.std"));
		assertEquals(4, merged.getPartResultHolder().getPartResultCount());
	}

	@Test
	public void refusesOtherDirectoryName() throws Exception {
		File dir = tmp.newFolder("Other");
		File[] inputs = inputs(dir);

		assertFalse(new MergeExportGtn(dir.getPath()).mergeFilesInDir());

		assertTrue(inputs[0].exists() && inputs[1].exists());
		assertEquals(0, new File(dir, "Complete").list().length);
	}
}
