package spry.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.model.RecordBasedDataStore;
import spry.model.util.ScratchDirectory;
import spry.reader.stdf.StdfDataStore;

/**
 * An ATDF file converts to an STDF file holding its lot, times, tests, parts and results; a malformed
 * record line gives no STDF.
 */
public class AtdfReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
	}

	private File atdf(String... lines) throws Exception {
		File file = tmp.newFile("lot.atdf");
		Files.write(file.toPath(), List.of(lines));
		return file;
	}

	@Test
	public void createDataFromAtdf() throws Exception {
		File atdf = atdf("FAR:A|4|2|U",
				"MIR:LOT1|DEV1|ATDFPROG|NODE1|TESTER|10:00:00 01-Jan-2020|10:05:00 01-Jan-2020|OPER1|P|1|SUB1",
				"PIR:1|1",
				"PTR:100|1|1|0.5|P||VDD_CURRENT|||A|0|1",
				"PTR:101|1|1|3|P||LEAKAGE|||uA|0|10",
				"PRR:1|1|1|2|P|1|1|0|0",
				"PIR:1|2",
				"PTR:100|1|2|0.6|P||VDD_CURRENT|||A|0|1",
				"PTR:101|1|2|12|F||LEAKAGE|||uA|0|10",
				"PRR:1|2|2|2|F|2|20|1|0",
				"MRR:10:30:00 01-Jan-2020");

		assertNotNull(AtdfReader.createDataFromAtdf(atdf, null));
		RecordBasedDataStore ds = StdfTestFiles.load(new File(tmp.getRoot(), "lot.stdf"));
		assertEquals(List.of("100 VDD_CURRENT", "101 LEAKAGE"), LoadedParts.tests(ds));
		assertEquals(List.of("1 1/1 1/1 P: 100=0.5 101=3.0", "2 1/2 2/20 F: 100=0.6000000238418579 101=12.0F"),
				LoadedParts.parts(ds));
		StdfDataStore stdf = (StdfDataStore) ds;
		assertEquals("LOT1", stdf.getLotInsertion().getLot().getLotid());
		long start = new SimpleDateFormat("HH:mm:ss dd-MMM-yyyy").parse("10:05:00 01-Jan-2020").getTime() / 1000;
		assertEquals(start, ((spry.reader.stdf.StdfLotInsertion) stdf.getLotInsertion()).getMir().getStart_t());
	}

	@Test
	public void blankLineDoesNotEndTheRecords() throws Exception {
		File atdf = atdf("FAR:A|4|2|U", "MIR:LOT1|DEV1|ATDFPROG", "PIR:1|1", "PTR:100|1|1|0.5|P||VDD_CURRENT",
				"PRR:1|1|1|1|P|1|1|0|0", "", "PIR:1|2", "PTR:100|1|2|0.6|P||VDD_CURRENT", "PRR:1|2|2|1|P|1|1|0|0");

		assertNotNull(AtdfReader.createDataFromAtdf(atdf, null));
		assertEquals(2, LoadedParts.parts(StdfTestFiles.load(new File(tmp.getRoot(), "lot.stdf"))).size());
	}

	@Test
	public void malformedLineGivesNoStdf() throws Exception {
		File atdf = atdf("FAR:A|4|2|U", "MIR:LOT1|DEV1|ATDFPROG", "PIR:1|1", "PTR:100|one|1|0.5|P||VDD_CURRENT");
		assertNull(AtdfReader.createDataFromAtdf(atdf, tmp.getRoot()));
	}
}
