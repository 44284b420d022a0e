package spry.model.tables;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataRecord;
import spry.model.RecordBasedDataStore;
import spry.model.bin.Bin;
import spry.model.util.ScratchDirectory;

/**
 * The bin/site summary: soft bin counts and percentages per site, from the summaries made from the parts.
 */
public class BinSiteSummaryModelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
	}

	@Test
	public void binCountsPerSiteWithUnbinnedPart() throws Exception {
		// a fifth part on site 1 without a bin (0x8000) nor coordinates
		List<DataRecord> records = StdfTestFiles.records((short) 2);
		StdfTestFiles.addPart(records, 0x8000, (short) -32768, (short) -32768);
		RecordBasedDataStore ds = StdfTestFiles.load(StdfTestFiles.write(tmp.newFile("lot.stdf"), records));
		ds.recreateSummaries(true);

		BinSiteSummaryModel<?> model = new BinSiteSummaryModel<>(ds.getLotInsertions(), false, false, true, false);

		// bins 1 and 20 only: the part without a bin makes no row and is not counted
		assertEquals(2, model.getRowCount());
		assertEquals(1, ((Bin<?>) model.getValueAt(0, 0)).getNumber().intValue());
		assertEquals(20, ((Bin<?>) model.getValueAt(1, 0)).getNumber().intValue());
		int site1 = model.findColumn("Site 1 Count");
		int site2 = model.findColumn("Site 2 Count");
		assertEquals(2L, model.getValueAt(0, site1));
		assertEquals(1.0, (Double) model.getValueAt(0, site1 + 1), 1e-9);
		assertEquals(0L, model.getValueAt(1, site1));
		assertEquals(1L, model.getValueAt(0, site2));
		assertEquals(1L, model.getValueAt(1, site2));
		assertEquals(0.5, (Double) model.getValueAt(1, site2 + 1), 1e-9);
	}
}
