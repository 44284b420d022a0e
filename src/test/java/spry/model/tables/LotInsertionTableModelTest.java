package spry.model.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.util.ScratchDirectory;
import spry.output.DatabaseConnectionManager;

/**
 * The known files: every opened file is kept in the database (SQLite in a temporary folder) and listed again
 * by a new model after a restart.
 */
public class LotInsertionTableModelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
	/** the database location is a user preference: put back what was there */
	private final Preferences prefs = Preferences.userNodeForPackage(DatabaseConnectionManager.class);
	private final Map<String, String> savedPrefs = new HashMap<>();

	@Before
	public void setUp() throws BackingStoreException {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
		for (String key : prefs.keys()) {
			savedPrefs.put(key, prefs.get(key, null));
		}
		mgr.close();
	}

	@After
	public void tearDown() throws BackingStoreException {
		mgr.close();
		prefs.clear();
		savedPrefs.forEach(prefs::put);
	}

	@Test
	public void keepsAndListsFileAcrossRestart() throws Exception {
		mgr.setLocationValue(tmp.newFolder("db").getAbsolutePath());
		File file = StdfTestFiles.write(tmp.newFile("lot.stdf"));
		RecordBasedDataStore ds = StdfTestFiles.load(file);
		LotInsertionTableModel.saveLotInsertion(ds.getLotInsertions().get(0));
		// opening the file again keeps one entry
		LotInsertionTableModel.saveLotInsertion(ds.getLotInsertions().get(0));
		mgr.close();

		LotInsertionTableModel model = new LotInsertionTableModel();
		model.loadFromDb();

		assertEquals(1, model.getRowCount());
		assertEquals(file.getAbsoluteFile(), model.getValue(0, LotInsertionTableModel.FILE_COL));
		assertEquals(StdfTestFiles.LOT, model.getValueAt(0, 0));
		assertEquals(StdfTestFiles.SUBLOT, model.getValueAt(0, 1));
		LotInsertion li = model.getLotInsertionForFile(new DataFile(file));
		assertSame(model.getRowUnit(0), li);
		assertEquals(StdfTestFiles.PART_COUNT, li.getPartResultCount());
		assertEquals(StdfTestFiles.PART_COUNT - StdfTestFiles.GOOD_COUNT, li.getFailedPartCount());
		assertNull(model.getLotInsertionForFile(new DataFile(new File(tmp.getRoot(), "other.stdf"))));

		assertTrue(model.getSelectedInsertions().isEmpty());
		model.setValueAt(Boolean.TRUE, 0, LotInsertionTableModel.SELECT_COL);
		assertSame(li, model.getSelectedInsertions().get(0));
	}

	@Test
	public void savingWithoutDatabaseDoesNotFail() throws Exception {
		// the location is a file, so no database can be opened there
		mgr.setLocationValue(tmp.newFile("not-a-folder").getAbsolutePath());
		RecordBasedDataStore ds = StdfTestFiles.load(StdfTestFiles.write(tmp.newFile("lot.stdf")));

		LotInsertionTableModel.saveLotInsertion(ds.getLotInsertions().get(0));

		LotInsertionTableModel model = new LotInsertionTableModel();
		model.loadFromDb();
		assertEquals(0, model.getRowCount());
	}
}
