package spry.stdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataRecord;
import spry.input.RecordSaver;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.model.part.PartInsertion;
import spry.model.util.ScratchDirectory;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfRecordTypes;

/**
 * Merging two files keeps the parts and results of both and summarizes them together; a retest merge
 * replaces the failed parts of the production file by their retest.
 */
public class StdfDataStoreMergerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
	}

	private StdfDataStore load(String name, List<DataRecord> records) throws Exception {
		File file = tmp.newFile(name);
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			RecordSaver saver = new RecordSaver(out);
			records.forEach(r -> saver.processRecord(r, 0));
			saver.finish();
		}
		return (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(file);
	}

	private static PCR allSitesPcr(RecordBasedDataStore ds) {
		for (int i = 0; i < ds.getTypeCount(StdfRecordTypes.PCR_TYPE); i++) {
			PCR pcr = (PCR) ds.getRecordByType(StdfRecordTypes.PCR_TYPE, i);
			if (pcr.getHead_num() == 255) {
				return pcr;
			}
		}
		return null;
	}

	private static List<String> partIds(RecordBasedDataStore ds) {
		List<String> ids = new ArrayList<>();
		for (PartInsertion pi : ds.getPartResultHolder().getParts()) {
			ids.add(pi.getId());
		}
		return ids;
	}

	@Test
	public void mergeGivesTheUnion() throws Exception {
		StdfDataStore first = load("a.stdf", StdfTestFiles.records((short) 2));
		List<DataRecord> other = StdfTestFiles.records((short) 2);
		for (DataRecord r : other) {
			if (r instanceof PRR) {
				PRR prr = (PRR) r;
				prr.setPart_id(Integer.toString(Integer.parseInt(prr.getPart_id()) + 4));
				prr.setY_coord((short) (prr.getY_coord() + 2));
			}
		}
		StdfDataStore second = load("b.stdf", other);

		RecordBasedDataStore merged = StdfDataStoreMerger.mergeDataStores(first, second, false);
		assertEquals(List.of("1", "2", "3", "4", "5", "6", "7", "8"), partIds(merged));
		assertEquals(8, allSitesPcr(merged).getPart_cnt());
		assertEquals(6, allSitesPcr(merged).getGood_cnt());
		assertEquals(16, merged.getTypeCount(StdfRecordTypes.PTR_TYPE));
		assertEquals(1, merged.getTypeCount(StdfRecordTypes.MRR_TYPE));
	}

	@Test
	public void retestMergeReplacesFailedParts() throws Exception {
		StdfDataStore production = load("p.stdf", StdfTestFiles.records((short) 2));

		// the retest of part 2 (head 2, first touchdown), passing: FAR, MIR, WIR, PIR, its 4 results, PRR, WRR, MRR
		List<DataRecord> records = StdfTestFiles.records((short) 2);
		List<DataRecord> retest = new ArrayList<>();
		for (int index : new int[] { 0, 1, 6, 8, 13, 14, 15, 16, 18, 32, 42 }) {
			retest.add(records.get(index));
		}
		((MIR) retest.get(1)).setMode_cod("R");
		((MIR) retest.get(1)).setStart_t(1600001000L);
		((PTR) retest.get(5)).setResult(4f);
		((PTR) retest.get(5)).setTest_flg((short) 0);
		PRR part2 = (PRR) retest.get(8);
		part2.setPart_flg((short) 0);
		part2.setHard_bin(1);
		part2.setSoft_bin(1);
		StdfDataStore retested = load("r.stdf", retest);
		assertEquals(List.of("2"), partIds(retested));

		RecordBasedDataStore merged = StdfDataStoreMerger.mergeRetest(List.of(production, retested), null, true);
		assertEquals(List.of("1", "3", "4", "2"), partIds(merged));
		for (PartInsertion pi : merged.getPartResultHolder().getParts()) {
			assertFalse(pi.getId(), pi.isFailed());
		}
		// the failed part's results went with it, the retest's came in
		assertEquals(8, merged.getTypeCount(StdfRecordTypes.PTR_TYPE));
		assertEquals(4, allSitesPcr(merged).getPart_cnt());
		assertEquals(4, allSitesPcr(merged).getGood_cnt());
	}
}
