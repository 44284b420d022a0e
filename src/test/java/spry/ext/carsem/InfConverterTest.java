package spry.ext.carsem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.SDR;

/**
 * InfConverter (behind its licence check in main): a watched STDF file gives a CSV with its limit rows first and
 * one infineon_parts row per part, then moves to the good dir; without a database it stays where it is.
 */
public class InfConverterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		DatabaseConnectionManager.getInstance().setSqlServerConnectString(null);
	}

	private File stdf(File dir) throws Exception {
		CarsemStdf stdf = new CarsemStdf("LOT1", "INFPROG");
		stdf.part((short) 1, "1", "Device", 5, "Temperature Set Point", 25, "DUT Serial Number", 1234, "Other", 1);
		// a part on a site that had no parametric results
		stdf.part((short) 2, "2");
		return stdf.write(new File(dir, "inf.stdf"));
	}

	@Test
	public void writesCsvAndTable() throws Exception {
		File stage = tmp.newFolder("stage"), good = tmp.newFolder("good"), csv = tmp.newFolder("csv");
		File input = stdf(stage);
		File db = new File(tmp.getRoot(), "inf.db");
		DatabaseConnectionManager.getInstance().setSqlServerConnectString("jdbc:sqlite:" + db.getAbsolutePath());

		new InfConverter(stage, good, csv).readFile(input.toPath());

		assertFalse(input.exists());
		assertTrue(new File(good, "inf.stdf").exists());
		String text = new String(Files.readAllBytes(new File(csv, "inf.stdf.csv").toPath()));
		assertTrue(text, text.contains("DUT Serial Number") && text.contains("1234"));
		// limit rows first, in this JVM's first CSV too (QuickEdit.properties does not switch them off)
		assertEquals("Test# Test_Name Unit Low_Limit High_Limit", Arrays.stream(text.split("\\R")).skip(1).limit(5)
				.map(row -> row.split(",")[2]).collect(Collectors.joining(" ")));
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select part_id, site_num, observedTests, Program_Name, Tested, Device, "
						+ "Temperature_Set_Point, DUT_Serial_Number, DATA_FILE from infineon_parts order by recordNumber")) {
			assertTrue(rs.next());
			assertEquals("1", rs.getString(1));
			assertEquals(4, rs.getInt(3));
			assertEquals("INFPROG", rs.getString(4));
			assertEquals(2, rs.getInt(5));
			assertEquals(5, rs.getDouble(6), 0);
			assertEquals(25, rs.getDouble(7), 0);
			assertEquals(1234, rs.getDouble(8), 0);
			assertEquals(input.getAbsolutePath(), rs.getString(9));
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(2));
			assertEquals(0, rs.getInt(3));
			assertEquals(null, rs.getObject(6));
			assertFalse(rs.next());
		}
	}

	@Test
	public void writesTableForFileWithoutSdr() throws Exception {
		File stage = tmp.newFolder("stage"), good = tmp.newFolder("good"), csv = tmp.newFolder("csv");
		CarsemStdf stdf = new CarsemStdf("LOT1", "INFPROG");
		stdf.records.removeIf(r -> r instanceof SDR); // the SDR is optional
		stdf.part((short) 1, "1", "Device", 5);
		File input = stdf.write(new File(stage, "inf.stdf"));
		File db = new File(tmp.getRoot(), "inf.db");
		DatabaseConnectionManager.getInstance().setSqlServerConnectString("jdbc:sqlite:" + db.getAbsolutePath());

		new InfConverter(stage, good, csv).readFile(input.toPath());

		assertTrue(new File(good, "inf.stdf").exists());
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select part_id, Hand_typ from infineon_parts")) {
			assertTrue(rs.next());
			assertEquals("1", rs.getString(1));
			assertEquals("", rs.getString(2));
		}
	}

	@Test
	public void staysWithoutDatabase() throws Exception {
		File stage = tmp.newFolder("stage"), good = tmp.newFolder("good"), csv = tmp.newFolder("csv");
		File input = stdf(stage);
		DatabaseConnectionManager.getInstance().setSqlServerConnectString("jdbc:nosuchdriver:x");

		new InfConverter(stage, good, csv).readFile(input.toPath());

		assertTrue(input.exists());
		assertEquals(0, good.list().length);
		assertEquals(0, csv.list().length);
	}
}
