package spry.reader.wat;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataFile;
import spry.input.LoadedParts;
import spry.model.DataStore;
import spry.model.util.ScratchDirectory;
import spry.reader.stdf.PCR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.WIR;
import spry.stdf.converter.FormatConverters;
import spry.util.Pair;

/**
 * A WAT report opens as STDF through the converter FormatConverters maps the wat suffix to, as Advanced > "Make
 * STDF From WAT" calls it: the data store the view gets and the STDF written beside the report.
 */
public class TsmcWatReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void makesStdfFromWat() throws Exception {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
		File wat = new File(tmp.getRoot(), "r1.wat");
		Files.write(wat.toPath(), List.of("LOT: WLOT7", "PRODUCT: TM0001", "PROCESS: CL018", "",
				"PARAM, VT_N, IDSAT_N, RS_POLY", "UNIT, V, mA, ohm", "LSL, 0.25, 4, 5", "USL, 0.75, 6, 10",
				"01, 1, 0.5, 5, 7.5", "01, 2, 0.875, 5, 7", "01, 3, 0.5, 4.5, 9",
				"02, 1, 0.375, 5.5, 6", "02, 2, 0.375, 5.25, 11", "02, 3, 0.625, 4.75, 8"));

		Pair<DataFile, DataStore> rtn = FormatConverters.getInstance().getConverter("wat").apply(wat, null);

		StdfDataStore shown = (StdfDataStore) rtn.second;
		assertEquals("WLOT7", shown.getLotInsertion().getLot().getLotid());
		assertEquals(6, shown.getPartResultHolder().getPartResultCount());
		assertEquals(4, shown.getLotInsertion().getTestedCounts().getGood());
		StdfDataStore ds = (StdfDataStore) StdfTestFiles.load(new File(tmp.getRoot(), "r1.stdf"));
		PCR pcr = (PCR) ds.getRecordByType(StdfRecordTypes.PCR_TYPE, ds.getTypeCount(StdfRecordTypes.PCR_TYPE) - 1);
		assertEquals("255 6 4", pcr.getHead_num() + " " + pcr.getPart_cnt() + " " + pcr.getGood_cnt());
		assertEquals("TM0001 CL018", ((StdfLotInsertion) ds.getLotInsertion()).getMir().getPart_typ() + " "
				+ ((StdfLotInsertion) ds.getLotInsertion()).getMir().getJob_nam());
		assertEquals("01 02", ((WIR) ds.getRecordByType(StdfRecordTypes.WIR_TYPE, 0)).getWafer_id() + " "
				+ ((WIR) ds.getRecordByType(StdfRecordTypes.WIR_TYPE, 1)).getWafer_id());
		assertEquals(List.of("1 1/1 1/1 P: 1=0.5 2=5.0 3=7.5", "2 1/1 2/2 F: 1=0.875F 2=5.0 3=7.0",
				"3 1/1 1/1 P: 1=0.5 2=4.5 3=9.0", "1 1/1 1/1 P: 1=0.375 2=5.5 3=6.0", "2 1/1 2/2 F: 1=0.375 2=5.25 3=11.0F",
				"3 1/1 1/1 P: 1=0.625 2=4.75 3=8.0"), LoadedParts.parts(ds));
		List<String> tests = new ArrayList<>();
		for (spry.model.Test test : ds.getTestHolder().getTestList().getTests()) {
			tests.add(test.getNumber() + " " + test.getName() + " " + test.getLowLimit() + ".." + test.getHighLimit()
					+ " " + test.getUnit());
		}
		assertEquals(List.of("1 VT_N 0.25..0.75 V", "2 IDSAT_N 4.0..6.0 mA", "3 RS_POLY 5.0..10.0 ohm"), tests);
	}
}
