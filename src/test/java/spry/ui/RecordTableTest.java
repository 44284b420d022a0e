package spry.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static spry.ui.GuiDriver.call;
import static spry.ui.GuiDriver.chooseFiles;
import static spry.ui.GuiDriver.click;
import static spry.ui.GuiDriver.clickMenu;
import static spry.ui.GuiDriver.dialog;
import static spry.ui.GuiDriver.find;
import static spry.ui.GuiDriver.onEdt;
import static spry.ui.GuiDriver.waitFor;

import java.awt.event.InputEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.RecordBasedDataStore;
import spry.model.util.ScratchDirectory;
import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.ATR;
import spry.reader.stdf.HBR;
import spry.util.NewOptionsManager;

/**
 * A record table of the desktop app behind its licence check (opened as QuickEditAppTest opens it): its right-click
 * menu and the audit of its cell edits.
 */
public class RecordTableTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final Preferences DB_PREFS = Preferences.userNodeForPackage(DatabaseConnectionManager.class);
	private static String savedDbLocation;
	private static File file;

	@BeforeClass
	public static void startApp() throws Exception {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
		savedDbLocation = DB_PREFS.get("DatabaseLocation", null);
		DatabaseConnectionManager.getInstance().setLocationValue(tmp.newFolder("db").getAbsolutePath());
		file = StdfTestFiles.write(tmp.newFile("a.stdf"));
	}

	@AfterClass
	public static void restorePrefs() throws Exception {
		DatabaseConnectionManager.getInstance().close();
		if (savedDbLocation == null) {
			DB_PREFS.remove("DatabaseLocation");
		} else {
			DB_PREFS.put("DatabaseLocation", savedDbLocation);
		}
	}

	private static JTable hbrTable() throws Exception {
		return table("Hardware Bin Records (HBR)");
	}

	/** Opens the file through launchWithFiles and returns the table of its view's tab. */
	private static JTable table(String tab) throws Exception {
		CountDownLatch loaded = new CountDownLatch(1);
		onEdt(() -> QuickEditApp.launchWithFiles(new DataFile[] { new DataFile(file) }, loaded::countDown));
		assertTrue("file loaded", loaded.await(60, TimeUnit.SECONDS));
		DataFileView view = call(QuickEditApp.getInstance()::getCurrentView);
		return call(() -> {
			view.tabPane.setSelectedIndex(view.tabPane.indexOfTab(tab));
			return find(view.tabMap.get(tab), JTable.class, t -> !(t instanceof spry.ui.util.RowNumberTable));
		});
	}

	private static int nameColumn(JTable hbr) throws Exception {
		return call(() -> hbr.getColumnModel().getColumnIndex("hbin_nam"));
	}

	/** Selects the cell (as the keyboard would), right-clicks it and returns the menu shown. */
	private static JPopupMenu rightClick(JTable table, int row, int col) throws Exception {
		onEdt(() -> table.changeSelection(row, col, false, false));
		GuiDriver.clickCell(table, row, col, InputEvent.BUTTON3_DOWN_MASK);
		waitFor("the menu", () -> {
			MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
			return path.length > 0 && path[0] instanceof JPopupMenu && ((JPopupMenu) path[0]).isShowing();
		});
		return call(() -> (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]);
	}

	private static List<String> hardBinNames(RecordBasedDataStore ds) {
		List<String> names = new ArrayList<>();
		for (Iterator<DataRecord> records = ds.getRecords(); records.hasNext();) {
			DataRecord r = records.next();
			if (r instanceof HBR) {
				names.add(((HBR) r).getHbin_nam());
			}
		}
		return names;
	}

	@Test
	public void rightClickMenuDeletesTheClickedRecord() throws Exception {
		JTable hbr = hbrTable();
		int nameCol = nameColumn(hbr);
		int bad = call(() -> "BAD".equals(hbr.getValueAt(0, nameCol)) ? 0 : 1);
		// the first right-click shows a menu at once; the next shows the BAD row's menu, not the GOOD row's
		rightClick(hbr, 1 - bad, nameCol);
		onEdt(MenuSelectionManager.defaultManager()::clearSelectedPath);

		JPopupMenu menu = rightClick(hbr, bad, nameCol);
		JMenuItem delete = call(() -> find(menu, JMenuItem.class, i -> "Delete HBR".equals(i.getText())));
		GuiDriver.later(delete::doClick);
		click(dialog("Deleted Dependent"), "No");
		waitFor("the BAD bin deleted", () -> hardBinNames(QuickEditApp.getInstance().getCurrentView().getDataStore())
				.equals(List.of("GOOD")));
	}

	@Test
	public void testMenuOffersNoClearingWithoutRules() throws Exception {
		NewOptionsManager.getInstance().setCurrentRules(null);
		JTable results = table("Parametric Results");
		JPopupMenu menu = rightClick(results, 0, call(results::getColumnCount) - 1);
		assertNull(call(() -> find(menu, JMenuItem.class, i -> i.getText() == null || i.getText().isEmpty())));
		onEdt(MenuSelectionManager.defaultManager()::clearSelectedPath);
	}

	@Test
	public void saveAsAuditsATableEdit() throws Exception {
		JTable hbr = hbrTable();
		int nameCol = nameColumn(hbr);
		onEdt(() -> hbr.setValueAt("RENAMED", 0, nameCol));
		File copy = new File(tmp.getRoot(), "copy.stdf");
		clickMenu(QuickEditApp.getInstance().getFrame().getJMenuBar(), "File", "Save As");
		chooseFiles(null, copy);
		waitFor("the saved file", copy::exists);

		RecordBasedDataStore saved = StdfTestFiles.load(copy);
		assertTrue("an audit record after the FAR", saved.getRecord(1) instanceof ATR);
		String cmdLine = ((ATR) saved.getRecord(1)).getCmd_line();
		assertTrue(cmdLine, cmdLine.endsWith("Record Types=HBR"));
		assertTrue(hardBinNames(saved).contains("RENAMED"));
	}
}
