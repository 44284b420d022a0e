package spry.ext.tdkinvensense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.part.PartInsertion;
import spry.reader.stdf.MIR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.WIR;
import spry.stdf.converter.FormatConverters;
import spry.util.Pair;

/**
 * A WAF file opens as STDF through the converter WafFileOpenAction calls (FormatConverters maps the waf suffix
 * to it too); a bad die line makes no STDF.
 */
public class WafFileReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void opensWafAsStdf() throws Exception {
		File waf = new File(tmp.getRoot(), "w1.waf");
		Files.write(waf.toPath(), Arrays.asList("# wafer map", "LOT=LOTW", "WAFER=05", "DEVICE=ICM1", "PROGRAM=WAFPROG",
				"X,Y,BIN", "0,0,1", " 1, 0, 7", "", "0,1,1", "1,1,1"));
		assertNotNull(FormatConverters.getInstance().getConverter("waf"));

		Pair<DataFile, DataStore> rtn = new WafFileReader().getConverter().apply(waf, null);

		File stdf = rtn.first.getSourceFile();
		assertEquals(new File(tmp.getRoot(), "w1.stdf").getAbsoluteFile(), stdf.getAbsoluteFile());
		StdfDataStore ds = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(stdf);
		MIR mir = ((StdfLotInsertion) ds.getLotInsertion()).getMir();
		assertEquals("LOTW", mir.getLot_id());
		assertEquals("ICM1", mir.getPart_typ());
		assertEquals("WAFPROG", mir.getJob_nam());
		assertEquals("05", ((WIR) ds.getRecordByType(StdfRecordTypes.WIR_TYPE, 0)).getWafer_id());
		Map<String, String> dies = new TreeMap<>();
		for (PartInsertion pi : ds.getPartResultHolder().getParts()) {
			dies.put(pi.getXLocation() + "," + pi.getYLocation(), pi.getHardwareBin().getNumber() + (pi.isFailed() ? "F" : "P"));
		}
		assertEquals("{0,0=1P, 0,1=1P, 1,0=7F, 1,1=1P}", dies.toString());
		assertEquals(3, ds.getLotInsertion().getTestedCounts().getGood());
	}

	@Test
	public void badDieLineMakesNoStdf() throws Exception {
		File waf = new File(tmp.getRoot(), "w2.waf");
		Files.write(waf.toPath(), Arrays.asList("LOT=LOTW", "0,0,1", "1,x,1"));

		assertNull(new WafFileReader().getConverter().apply(waf, null));
		assertFalse(new File(tmp.getRoot(), "w2.stdf").exists());
	}
}
