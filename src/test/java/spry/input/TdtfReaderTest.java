package spry.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.model.util.ScratchDirectory;
import spry.model.TestStage;
import spry.model.TestStep;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfRecordTypes;
import spry.stdf.converter.EditStdfFromTdtf;

/**
 * A TDTF file converts to an STDF file with its lot, tests, parts, bins and results; EditStdfFromTdtf writes
 * the TDTF's header data, test stage and step into a saved STDF file, gzipped when its name says so.
 */
public class TdtfReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
	}

	private File tdtf(String name, String... lines) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), List.of(lines));
		return file;
	}

	private static MIR mir(StdfDataStore ds) {
		return ((StdfLotInsertion) ds.getLotInsertion()).getMir();
	}

	@Test
	public void createDataFromTdtf() throws Exception {
		File tdtf = tdtf("lot.tdtf", "Section,Lot", "Lot,LOT1", "ProductionStatus,P", "PartFamily,FAM",
				"Section,TestInsertion", "Program,TDTFPROG", "ProgramRevision,1.0", "SubLot,SUB1",
				"StartTime,2020-01-01 10:00:00", "Operator,OPER1",
				"Section,Equipment", "Tester,TESTERX,NODE1", "Handler,HANDLERX,H1",
				"Section,Tests", "Number,Name,Type,LowLimit,HighLimit,ResScale,LowScale,HighScale,Units",
				"100,VDD_CURRENT,Parametric,0,1,0,0,0,A", "101,LEAKAGE,Parametric,0,10,0,0,0,uA",
				"Section,Bins", "Type,Number,Name,PF,Unused,Total,Site1Count,Site2Count",
				"HARD,1,GOOD,P,,1,1,0", "HARD,2,BAD,F,,1,0,1", "SOFT,1,GOOD,P,,1,1,0", "SOFT,20,LEAK,F,,1,0,1",
				"Section,PartResults",
				"PartId,Description,X,Y,HardBin,SoftBin,TestTime,Site,PF,Retest,100 VDD_CURRENT,101 LEAKAGE",
				"1,,0,0,1,1,100,1,P,,0.5,3", "2,,1,0,2,20,100,2,F,,0.6,12");

		assertNotNull(TdtfReader.createDataFromTdtf(tdtf, tmp.getRoot()));
		StdfDataStore ds = (StdfDataStore) StdfTestFiles.load(new File(tmp.getRoot(), "lot.stdf"));
		assertEquals(List.of("100 VDD_CURRENT", "101 LEAKAGE"), LoadedParts.tests(ds));
		assertEquals(List.of("1 1/1 1/1 P: 100=0.5 101=3.0", "2 1/2 2/20 F: 100=0.6000000238418579 101=12.0"),
				LoadedParts.parts(ds));
		assertEquals("P", mir(ds).getMode_cod());
		assertEquals("FAM", mir(ds).getFamly_id());
		assertEquals("H1", ds.getLotInsertion().getHandler().getIdentifier());
	}

	@Test
	public void wafersAndResultColumnsFollowTheirSections() throws Exception {
		String header = "PartId,Description,X,Y,HardBin,SoftBin,TestTime,Site,PF,Retest,101 LEAKAGE,100 VDD_CURRENT";
		File tdtf = tdtf("lot.tdtf", "Section,Lot", "Lot,LOT1", "Section,TestInsertion", "Program,TDTFPROG",
				"Section,Equipment", "Tester,TESTERX,NODE1",
				"Section,Tests", "Number,Name,Type,LowLimit,HighLimit,ResScale,LowScale,HighScale,Units",
				"100,VDD_CURRENT,Parametric,0,1,0,0,0,A", "101,LEAKAGE,Parametric,0,10,0,0,0,uA",
				"Section,Bins", "Type,Number,Name,PF,Unused,Total,Site1Count", "HARD,1,GOOD,P,,2,2", "SOFT,1,GOOD,P,,2,2",
				"Section,Wafer", "WaferId,W1", "Section,PartResults", header, "1,,0,0,1,1,100,1,P,,3,0.5",
				"Section,Wafer", "WaferId,W2", "Section,PartResults", header, "2,,0,0,1,1,100,1,P,,4,0.25");

		assertNotNull(TdtfReader.createDataFromTdtf(tdtf, tmp.getRoot()));
		StdfDataStore ds = (StdfDataStore) StdfTestFiles.load(new File(tmp.getRoot(), "lot.stdf"));
		assertEquals(List.of("1 1/1 1/1 P: 100=0.5 101=3.0", "2 1/1 1/1 P: 100=0.25 101=4.0"), LoadedParts.parts(ds));
		List<String> wafers = new ArrayList<>();
		ds.getPartResultHolder().getParts().forEach(part -> wafers.add(part.getWafer().getId()));
		assertEquals(List.of("W1", "W2"), wafers);
	}

	@Test
	public void editStdfFromTdtf() throws Exception {
		File stdf = StdfTestFiles.gzipCopy(StdfTestFiles.write(tmp.newFile("lot.stdf")), tmp.newFile("lot.stdf.gz"));
		File tdtf = tdtf("lot.tdtf", "Section,Lot", "Lot,LOT1", "Section,TestInsertion", "TestStage,FT", "TestStep,P2",
				"Program,NEWPROG",
				"ProgramRevision,2.0", "SubLot,SUB9", "Operator,OPER9", "Temperature,85",
				"Section,Equipment", "Handler,HANDLERX,H9", "Section,PartResults",
				"PartId,Description,X,Y,HardBin,SoftBin,TestTime,Site,PF,Retest");

		assertTrue(EditStdfFromTdtf.editStdf(stdf, tdtf, stdf)); // the default: edited in place
		StdfDataStore ds = (StdfDataStore) StdfTestFiles.load(stdf);
		assertEquals("NEWPROG", mir(ds).getJob_nam());
		assertEquals("2.0", mir(ds).getJob_rev());
		assertEquals("SUB9", mir(ds).getSblot_id());
		assertEquals("OPER9", mir(ds).getOper_nam());
		assertEquals("85", mir(ds).getTst_temp());
		MRR mrr = ((StdfLotInsertion) ds.getLotInsertion()).getMrr();
		assertEquals("FT", StdfRecordTypes.getFieldValue(TestStage.getPreferredField(), mir(ds), mrr));
		assertEquals("P2", StdfRecordTypes.getFieldValue(TestStep.getPreferredField(), mir(ds), mrr));
		assertEquals(StdfTestFiles.LOT, mir(ds).getLot_id());
		assertEquals(StdfTestFiles.PART_COUNT, ds.getLotInsertion().getPartResultCount());
	}
}
