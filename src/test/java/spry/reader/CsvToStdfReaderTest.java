package spry.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.LoadedParts;
import spry.model.test.ParametricTest;
import spry.model.util.ScratchDirectory;
import spry.output.CsvOutput;
import spry.reader.stdf.StdfDataStore;

/**
 * A "Parametric Results" table written by CsvOutput (limit rows, part columns, test and PF columns)
 * converts to an STDF file with its lot, wafer, tests, parts, bins and results; a CSV without a part id
 * column gives no STDF.
 */
public class CsvToStdfReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
	}

	@Test
	public void createDataFromCsv() throws Exception {
		DefaultTableModel table = new DefaultTableModel(new Object[][] {
				{ null, null, "Test#", null, null, null, null, null, null, null, null, null, 100, null, 101, null },
				{ null, null, "Test_Name", null, null, null, null, null, null, null, null, null, "VDD_CURRENT", null,
						"LEAKAGE", null },
				{ null, null, "Unit", null, null, null, null, null, null, null, null, null, "A", null, "uA", null },
				{ null, null, "Low_Limit", null, null, null, null, null, null, null, null, null, 0f, null, 0f, null },
				{ null, null, "High_Limit", null, null, null, null, null, null, null, null, null, 1f, null, 10f, null },
				{ "LOT1", "CSVPROG", "W01", "1", (short) 0, (short) 0, 1, 1, 1, "GOOD", 1, "GOOD", 0.5f, "P", 3f, "P" },
				{ "LOT1", "CSVPROG", "W01", "2", (short) 1, (short) 0, 1, 2, 2, "BAD, LEAKY", 20, "LEAK", 0.6f, "P", 12f,
						"F" } },
				new Object[] { "Lot id", "Program", "Waferid", "Partid", "X_Location", "Y_Location", "Test_Head",
						"Test_Site", "Hardware_Bin", "Hardware_Bin_Name", "Software_Bin", "Software_Bin_Name",
						"100", "PF100", "101", "PF101" });
		File csv = tmp.newFile("lot.csv");
		CsvOutput output = new CsvOutput();
		output.setOutputStream(new FileOutputStream(csv));
		output.start();
		output.outputTabularData(table);
		output.finish(csv);

		assertNotNull(new CsvToStdfReader().createDataFromCsv(csv));
		StdfDataStore ds = (StdfDataStore) StdfTestFiles.load(new File(tmp.getRoot(), "lot.stdf"));
		assertEquals(List.of("100 VDD_CURRENT", "101 LEAKAGE"), LoadedParts.tests(ds));
		assertEquals(List.of("1 1/1 1/1 P: 100=0.5 101=3.0", "2 1/2 2/20 F: 100=0.6000000238418579 101=12.0F"),
				LoadedParts.parts(ds));
		ParametricTest leakage = (ParametricTest) ds.getTestHolder().getTestList().getTest(101, "LEAKAGE", null, null);
		assertEquals(10f, leakage.getHighLimit(), 0f);
		assertEquals("uA", leakage.getUnit());
		assertEquals("LOT1", ds.getLotInsertion().getLot().getLotid());
		assertEquals("CSVPROG", ds.getLotInsertion().getProgram().getName());
		assertEquals("W01", ds.getLotInsertion().getWafers().iterator().next().getId());
		assertEquals("BAD, LEAKY", ds.getLotInsertion().getProgram().getBinList().getHardwareBin(2, false).getName());

		File noPartId = tmp.newFile("noid.csv");
		Files.write(noPartId.toPath(), List.of("\"Lot id\",\"100 VDD_CURRENT\"", "LOT1,0.5"));
		assertNull(CsvToStdfReader.generateFromCsv(noPartId, tmp.getRoot()));
	}

	@Test
	public void valueWithQuoteKeepsItsColumns() throws Exception {
		DefaultTableModel table = new DefaultTableModel(new Object[][] { { "1", 2, "5\" EDGE", 0.5f } },
				new Object[] { "Partid", "Hardware_Bin", "Hardware_Bin_Name", "100" });
		File csv = tmp.newFile("quote.csv");
		CsvOutput output = new CsvOutput();
		output.setOutputStream(new FileOutputStream(csv));
		output.outputTabularData(table);
		output.finish(csv);

		assertNotNull(new CsvToStdfReader().createDataFromCsv(csv));
		StdfDataStore ds = (StdfDataStore) StdfTestFiles.load(new File(tmp.getRoot(), "quote.stdf"));
		assertEquals("5\" EDGE", ds.getLotInsertion().getProgram().getBinList().getHardwareBin(2, false).getName());
		assertEquals(List.of("100 100"), LoadedParts.tests(ds));
	}
}
