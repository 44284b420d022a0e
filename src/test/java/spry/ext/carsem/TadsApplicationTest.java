package spry.ext.carsem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.input.DataFile;
import spry.output.DatabaseConnectionManager;

/**
 * TadsApplication (behind its licence check in main) with TadsStdfProcessor: a part whose results repeat the
 * previous part's on the site is a double unit, its file goes to the invalid dir with a DOUBLE_UNIT report; a
 * clean file goes to the good dir. Config from a database: a configured test reading the known good value makes
 * a potential double unit, a repeated serial a double unit, and the file is logged in tads_log.
 */
public class TadsApplicationTest {
	private static final int HEADER_ROW = 13; // sheet row of the column headers of the parts

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		DatabaseConnectionManager.getInstance().setSqlServerConnectString(null);
	}

	private static File write(File file, int[][] parts) throws Exception {
		CarsemStdf stdf = new CarsemStdf("LOT1", "PROG");
		for (int i = 0; i < parts.length; i++) {
			int[] v = parts[i];
			stdf.part((short) 1, Integer.toString(i + 1), "T1", v[0], "T2", v[1], "T3", v[2], "T4", v[3]);
		}
		return stdf.write(file);
	}

	/** The cell of the report in the part's row and the column with the header. */
	private static String cell(Sheet sheet, String part, String header) {
		DataFormatter f = new DataFormatter();
		int col = -1;
		for (int c = 0; c < sheet.getRow(HEADER_ROW).getLastCellNum(); c++) {
			if (f.formatCellValue(sheet.getRow(HEADER_ROW).getCell(c)).equals(header)) {
				col = c;
			}
		}
		for (int r = HEADER_ROW + 1; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			if (f.formatCellValue(row.getCell(0)).equals(part)) {
				return f.formatCellValue(row.getCell(col));
			}
		}
		throw new AssertionError("no part " + part);
	}

	@Test
	public void doubleUnitFileIsInvalid() throws Exception {
		File stage = tmp.newFolder("stage"), good = tmp.newFolder("good"), invalid = tmp.newFolder("invalid"),
				log = tmp.newFolder("log");
		File config = tmp.newFile("tads.cfg");
		Files.write(config.toPath(), Arrays.asList("# default levels", "RejectLevel===0.05", "FlagLevel===0.5"));
		write(new File(stage, "clean.stdf"), new int[][] { { 10, 20, 30, 40 }, { 50, 60, 70, 80 }, { 30, 45, 40, 60 } });
		// part 3 repeats part 2
		write(new File(stage, "du.stdf"), new int[][] { { 10, 20, 30, 40 }, { 50, 60, 70, 80 }, { 50, 60, 70, 80 },
				{ 20, 35, 45, 55 } });

		TadsApplication app = new TadsApplication(stage, good, invalid, log, config);
		Thread watcher = new Thread(app);
		watcher.setDaemon(true);
		watcher.start();
		for (int i = 0; i < 300 && stage.list().length > 0; i++) {
			Thread.sleep(100);
		}
		watcher.interrupt();
		watcher.join(10000);

		assertEquals(Arrays.asList("clean.stdf"), Arrays.asList(good.list()));
		assertEquals(Arrays.asList("du.stdf"), Arrays.asList(invalid.list()));
		try (XSSFWorkbook wb = new XSSFWorkbook(new File(log, "du.stdf_DOUBLE_UNIT.xlsx"))) {
			Sheet sheet = wb.getSheet("Site 1");
			assertEquals("DOUBLE UNIT", new DataFormatter().formatCellValue(sheet.getRow(1).getCell(3)));
			assertEquals("<< Double Unit", cell(sheet, "3", "Double Unit"));
			assertEquals("FAIL", cell(sheet, "3", "Overall Result"));
			assertEquals("100%", cell(sheet, "3", "Option 3 Pct Flagged"));
			assertEquals("", cell(sheet, "2", "Double Unit"));
			assertEquals("PASS", cell(sheet, "4", "Overall Result"));
		}
		try (XSSFWorkbook wb = new XSSFWorkbook(new File(log, "clean.stdf_PASS.xlsx"))) {
			assertEquals("PASS", cell(wb.getSheet("Site 1"), "3", "Overall Result"));
		}
	}

	@Test
	public void configuredTestFromDatabase() throws Exception {
		String url = "jdbc:sqlite:" + new File(tmp.getRoot(), "tads.db").getAbsolutePath();
		try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
			st.executeUpdate("create table tads_config (line varchar(255))");
			st.executeUpdate("insert into tads_config values ('ConfiguredTest===PROGX======1===OTP===0===1')");
		}
		CarsemStdf stdf = new CarsemStdf("LOT2", "PROGX");
		stdf.part((short) 1, "1", "OTP", 0, "T2", 10);
		stdf.part((short) 1, "2", "OTP", 1, "T2", 40); // reads the known good value: tested before
		stdf.part((short) 1, "3", "OTP", 0, "T2", 25);
		stdf.part((short) 2, "1", "OTP", 0, "T2", 30); // serial 1 again
		File file = stdf.write(tmp.newFile("x.stdf"));

		TadsStdfProcessor processor = new TadsStdfProcessor(null, url);
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			processor.processFile(new DataFile(file), in);
		}
		assertEquals(FileOutcome.Failed, processor.getFileOutcome());
		File report = tmp.newFile("x.xlsx");
		processor.writeFailureLotFile(report);
		processor.writeDbEntry(report.getName());

		try (XSSFWorkbook wb = new XSSFWorkbook(report)) {
			Sheet site1 = wb.getSheet("Site 1");
			assertEquals("Pass", cell(site1, "1", "Opt 1"));
			assertEquals("Fail", cell(site1, "2", "Opt 1"));
			assertEquals("<< Potential DU", cell(site1, "2", "Double Unit"));
			assertEquals("YES", cell(wb.getSheet("Site 2"), "1", "Duplicate Serial"));
			assertEquals("<< Double Unit", cell(wb.getSheet("Site 2"), "1", "Double Unit"));
		}
		try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select outcome, program, parts, failed_parts, report_file, data_file from tads_log")) {
			assertTrue(rs.next());
			assertEquals("DOUBLE_UNIT", rs.getString(1));
			assertEquals("PROGX", rs.getString(2));
			assertEquals(4, rs.getInt(3));
			assertEquals(2, rs.getInt(4));
			assertEquals("x.xlsx", rs.getString(5));
			assertEquals(file.getAbsolutePath(), rs.getString(6));
		}
	}
}
