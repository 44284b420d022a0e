package spry.stdf.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import spry.StdfTestFiles;
import spry.input.DataFile;
import spry.input.TdtfReader;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.bin.BinSummary;
import spry.model.part.PartInsertion;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/**
 * StdfConverter's job behind its licence check: DataFileConverter run with the same arguments.
 */
public class DataFileConverterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void registerFormats() {
		// as StdfConverter.main does before converting
		NewOptionsManager om = NewOptionsManager.getInstance();
		if (om.getOption("XlsOutput") == null) {
			om.createOption("XlsOutput", "spry.ui.pro.XlsOutput", null);
		}
		if (om.getOption("XMLOutput") == null) {
			om.createOption("XMLOutput", "spry.output.XMLOutput", null);
		}
	}

	/** Converts the test file with the options given before format, output and the file. */
	private File convert(String format, String outputName, String... options) throws IOException {
		File stdf = StdfTestFiles.write(folder.newFile("lot.stdf"));
		File output = new File(folder.getRoot(), outputName);
		DataFileConverter converter = new DataFileConverter();
		List<String> args = new ArrayList<>(List.of(options));
		args.addAll(List.of("-format", format, "-output", output.getAbsolutePath(), stdf.getAbsolutePath()));
		DataFileConverter.processCommandLine(args.toArray(new String[0]), converter);
		assertEquals(0, converter.runConversion());
		assertTrue(output + " not written", output.isFile());
		return output;
	}

	private String text(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The default report (Parametric Results): a row per part with lot, part id and results. */
	private void assertHasResults(String content) {
		assertTrue(content, content.contains(StdfTestFiles.LOT));
		assertTrue(content, content.contains("VDD_CURRENT"));
		assertTrue(content, content.contains("LEAKAGE"));
		assertTrue(content, content.contains("12"));
	}

	@Test
	public void csv() throws IOException {
		String csv = text(convert("CSV", "out.csv"));
		assertHasResults(csv);
		assertEquals(1 + StdfTestFiles.PART_COUNT, csv.split("\\R").length);
	}

	/** Each PTR row holds its test number, name, opt flag, scales, limits and units (part 2 fails LEAKAGE). */
	@Test
	public void ptrReport() throws IOException {
		String csv = text(convert("CSV", "ptr.csv", "-report", "Parametric Test Records (PTR)"));
		assertTrue(csv, csv.contains(",15,101,2,2,-128,0,12.0,false,LEAKAGE,,0x0e,0,0,0,0.0,10.0,uA,"));
	}

	/** The FTR view has a row per FTR with its test number, name and the values of its four arrays. */
	@Test
	public void ftrReport() throws IOException {
		String csv = text(convert("CSV", "ftr.csv", "-report", "Functional Test Records (FTR)"));
		assertEquals(csv, 1 + StdfTestFiles.PART_COUNT, csv.split("\\R").length);
		assertTrue(csv, csv.contains(",29,300,,2,2,") && csv.contains(",4 5 6 ,7 8 9 ,11 12 ,3 4 ,")
				&& csv.contains(",FUNC_PATTERN,"));
	}

	/** The MPR view lists the values of RTN_INDX (after the limits and START_IN, INCR_IN), as of its other arrays. */
	@Test
	public void mprReport() throws IOException {
		String csv = text(convert("CSV", "mpr.csv", "-report", "Multiple Parametric Records (MPR)"));
		assertTrue(csv, csv.contains(",1 2 3 ,1.1 1.2 1.3 ,") && csv.contains(",0.0,2.0,0.0,0.0,1 2 3 ,V,V,"));
	}

	/** The test file's PTRs have empty format strings: the limits print as plain numbers. */
	@Test
	public void emptyFormatStringPrintsThePlainNumber() throws IOException {
		try {
			String csv = text(convert("CSV", "out.csv", "-setoption", "Display Scaled Test Results Using Format String",
					"-report", "Results by Test"));
			assertTrue(csv, csv.contains("101,LEAKAGE,uA,0.0 uA,10.0 uA,3.0,12.0,"));
		} finally {
			NewOptionsManager.getInstance().restoreTransientOptions();
		}
	}

	@Test
	public void xlsx() throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(convert("xlsx", "out.xlsx"))) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals(StdfTestFiles.PART_COUNT, sheet.getLastRowNum());
			StringBuilder sb = new StringBuilder();
			for (Row row : sheet) {
				for (Cell cell : row) {
					sb.append(cell.toString()).append(',');
				}
			}
			assertHasResults(sb.toString());
		}
	}

	@Test
	public void xml() throws Exception {
		File xml = convert("XML", "out.xml");
		assertEquals(StdfTestFiles.PART_COUNT, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
				.getElementsByTagName("Row").getLength());
		assertHasResults(text(xml));
	}

	@Test
	public void jsl() throws IOException {
		String jsl = text(convert("JSL", "out.jsl"));
		assertTrue(jsl, jsl.startsWith("New Table( \"out\","));
		assertTrue(jsl, jsl.contains("Add Rows( " + StdfTestFiles.PART_COUNT + " )"));
		assertHasResults(jsl);
	}

	@Test
	public void html() throws IOException {
		String html = text(convert("HTML", "out.html"));
		assertEquals(1 + StdfTestFiles.PART_COUNT, html.split("<tr>").length - 1);
		assertHasResults(html);
	}

	@Test
	public void tdtfReadsBack() throws Exception {
		File tdtf = convert("TDTF", "out.tdtf");
		Pair<DataFile, DataStore> read = TdtfReader.createDataFromTdtf(tdtf, folder.getRoot());
		DataStore ds = read.second;
		DataStore source = DataStoreFactory.getInstance().loadDataFile(new File(folder.getRoot(), "lot.stdf"));
		assertEquals(bins(source), bins(ds));
		assertEquals(StdfTestFiles.LOT, ds.getLotInsertions().get(0).getLot().getLotid());
		assertEquals(StdfTestFiles.PROGRAM, ds.getLotInsertions().get(0).getProgram().getName());
		int parts = 0;
		boolean leakageFailSeen = false;
		spry.model.Test leakage = null;
		for (spry.model.Test t : ds.getTestHolder().getTestList().getTests()) {
			if (t.getName().equals("LEAKAGE")) {
				leakage = t;
			}
		}
		for (PartInsertion pi : ds.getPartResultHolder().getParts()) {
			parts++;
			if (pi.getId().equals("2")) {
				assertEquals(12f, pi.getResultForTest(leakage).getResultN(0), 0f);
				assertTrue(pi.isPartFailed());
				leakageFailSeen = true;
			}
		}
		assertEquals(StdfTestFiles.PART_COUNT, parts);
		assertTrue(leakageFailSeen);
	}

	/** Each part's hard/soft bin numbers, then each bin summary: number, name, pass/fail and part count. */
	private static List<String> bins(DataStore ds) {
		List<String> bins = new ArrayList<>();
		for (PartInsertion pi : ds.getPartResultHolder().getParts()) {
			bins.add(pi.getId() + " " + pi.getHardwareBin().getNumber() + "/" + pi.getSoftwareBin().getNumber());
		}
		LotInsertion li = ds.getLotInsertions().iterator().next();
		for (BinSummary<?, ?> bs : li.getHardBinSummaries().getCombinedSummaries().values()) {
			bins.add("hard " + bs.getBin().getNumber() + " " + bs.getBin().getName() + " " + bs.getBin().isPassing()
					+ " " + bs.getTotalPartsInBin());
		}
		for (BinSummary<?, ?> bs : li.getSoftBinSummaries().getCombinedSummaries().values()) {
			bins.add("soft " + bs.getBin().getNumber() + " " + bs.getBin().getName() + " " + bs.getBin().isPassing()
					+ " " + bs.getTotalPartsInBin());
		}
		return bins;
	}

	@Test
	public void galaxy() throws IOException {
		String galaxy = text(convert("GALAXY", "out.csv"));
		assertTrue(galaxy, galaxy.contains("Lot_ID," + StdfTestFiles.LOT));
		assertTrue(galaxy, galaxy.contains("PID-2,20,2,Fail"));
		assertTrue(galaxy, galaxy.contains("VDD_CURRENT"));
	}

	@Test
	public void json() throws IOException {
		JsonArray records = JsonParser.parseString(text(convert("JSON", "out.json"))).getAsJsonArray();
		assertEquals(StdfTestFiles.RECORD_COUNT, records.size());
		assertTrue(records.toString().contains(StdfTestFiles.LOT));
	}

	@Test
	public void viewThatIsNotATableIsNamedAndTheOthersWritten() throws IOException {
		File stdf = StdfTestFiles.write(folder.newFile("lot.stdf"));
		DataFileConverter converter = new DataFileConverter();
		DataFileConverter.processCommandLine(new String[] { "-report", "Lot Tree", "-report", "Parametric Results",
				"-output", new File(folder.getRoot(), "out.csv").getAbsolutePath(), stdf.getAbsolutePath() }, converter);
		java.io.PrintStream stderr = System.err;
		java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(err, true));
		try {
			assertEquals(0, converter.runConversion());
		} finally {
			System.setErr(stderr);
		}
		assertTrue(err.toString(), err.toString().contains("Report Lot Tree cannot be written"));
		assertFalse(new File(folder.getRoot(), "out_Lot Tree.csv").exists());
		assertHasResults(text(new File(folder.getRoot(), "out_Parametric Results.csv")));
	}

	@Test
	public void missingOutputDirectoryGives3() throws IOException {
		File stdf = StdfTestFiles.write(folder.newFile("lot.stdf"));
		DataFileConverter converter = new DataFileConverter();
		DataFileConverter.processCommandLine(new String[] { "-output",
				new File(folder.getRoot(), "missing/out.csv").getAbsolutePath(), stdf.getAbsolutePath() }, converter);
		assertEquals(3, converter.runConversion());
	}

	@Test
	public void versionOfEachProgram() {
		java.io.PrintStream stdout = System.out;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(out, true));
		try {
			DataFileConverter.showVersion(DataFileConverter.class);
			DataFileConverter.showVersion(ChartRunner.class);
		} finally {
			System.setOut(stdout);
		}
		String[] lines = out.toString().trim().split("\\R");
		assertEquals("DataFileConverter version 1.0-SNAPSHOT", lines[0]);
		assertEquals("ChartRunner version 1.0-SNAPSHOT", lines[1]);
	}
}
