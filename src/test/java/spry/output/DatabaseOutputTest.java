package spry.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.input.DataFile;
import spry.model.ActualLotInsertion;
import spry.model.LotInsertion;
import spry.model.Lot;
import spry.model.Program;
import spry.model.equipment.Equipment;
import spry.model.tables.LotInsertionTableModel;

/**
 * The recent-files table model kept in the database: SQLite in a folder, and PostgreSQL when
 * QE_PG_URL (with QE_PG_USER, QE_PG_PASSWORD) names a server.
 */
public class DatabaseOutputTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
	/** the database settings are user preferences: the tests put back what was there */
	private final Preferences prefs = Preferences.userNodeForPackage(DatabaseConnectionManager.class);
	private final Map<String, String> savedPrefs = new HashMap<>();

	@Before
	public void keepSettings() throws BackingStoreException {
		for (String key : prefs.keys()) {
			savedPrefs.put(key, prefs.get(key, null));
		}
		mgr.close();
	}

	@After
	public void restoreSettings() throws BackingStoreException {
		mgr.close();
		prefs.clear();
		savedPrefs.forEach(prefs::put);
	}

	private LotInsertion insertion(String lot, File file) {
		ActualLotInsertion li = new ActualLotInsertion();
		li.setLot(new Lot(lot));
		li.setSubLotLabel("S1");
		li.setPartType("PT-7");
		li.setProgram(Program.getProgram("prog", "rev3"));
		li.setStartTime(new Date(1700000000000L));
		li.setFinishTime(new Date(1700000360000L));
		li.setOperator("op");
		li.setTesterNode(Equipment.make("T2000", "node1", null));
		li.setTemperature("25");
		li.setSourceFile(new DataFile(file));
		return li;
	}

	private void assertModelsEqual(LotInsertionTableModel expected, LotInsertionTableModel actual) {
		assertEquals(expected.getRowCount(), actual.getRowCount());
		for (int row = 0; row < expected.getRowCount(); row++) {
			for (int col = 0; col < expected.getColumnCount(); col++) {
				assertEquals(expected.getColumnName(col), expected.getValueAt(row, col), actual.getValueAt(row, col));
			}
		}
	}

	private void saveAndLoadBack() {
		LotInsertionTableModel saved = new LotInsertionTableModel();
		saved.setLotInsertionList(Arrays.asList(insertion("LOT1", new File(folder.getRoot(), "a.stdf")),
				insertion("LOT2", new File(folder.getRoot(), "b.stdf"))));
		assertEquals(2, saved.saveToDb());
		// saving a known file again replaces its row
		assertEquals(2, saved.saveToDb());

		LotInsertionTableModel loaded = new LotInsertionTableModel();
		loaded.loadFromDb();
		assertModelsEqual(saved, loaded);

		loaded.deleteInDb(0);
		LotInsertionTableModel afterDelete = new LotInsertionTableModel();
		afterDelete.loadFromDb();
		assertEquals(1, afterDelete.getRowCount());
		assertEquals("LOT2", afterDelete.getValueAt(0, 0));
	}

	@Test
	public void modelSavedToSqliteLoadsBackEqual() {
		File dbDir = new File(folder.getRoot(), "db");
		mgr.setLocationValue(dbDir.getAbsolutePath());
		saveAndLoadBack();
		assertTrue(new File(dbDir, DatabaseConnectionManager.DB_FILE_NAME).isFile());
	}

	@Test
	public void modelSavedToPostgresqlLoadsBackEqual() throws SQLException {
		String url = System.getenv("QE_PG_URL");
		Assume.assumeTrue("QE_PG_URL not set", url != null);
		mgr.setLocationValue(url);
		mgr.setUser(System.getenv("QE_PG_USER"));
		mgr.setPassword(System.getenv("QE_PG_PASSWORD"));
		// the server keeps its tables between runs
		Connection conn = mgr.getCurrentConnection();
		try (Statement st = conn.createStatement()) {
			st.execute("drop table if exists \"" + LotInsertionTableModel.class.getSimpleName() + "\"");
			conn.commit();
		}
		saveAndLoadBack();
	}
}
