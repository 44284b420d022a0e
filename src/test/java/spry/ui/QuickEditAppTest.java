package spry.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static spry.ui.GuiDriver.answerInput;
import static spry.ui.GuiDriver.answerMessage;
import static spry.ui.GuiDriver.call;
import static spry.ui.GuiDriver.chooseFiles;
import static spry.ui.GuiDriver.click;
import static spry.ui.GuiDriver.clickLater;
import static spry.ui.GuiDriver.clickMenu;
import static spry.ui.GuiDriver.dialog;
import static spry.ui.GuiDriver.find;
import static spry.ui.GuiDriver.menuTexts;
import static spry.ui.GuiDriver.onEdt;
import static spry.ui.GuiDriver.waitFor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.tables.LotInsertionTableModel;
import spry.model.util.ScratchDirectory;
import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.ATR;
import spry.reader.stdf.DTR;
import spry.reader.stdf.HBR;
import spry.ui.util.ConditionKeyDialog;
import spry.ui.util.PrintUtilities;
import spry.ui.view.NewModelView;
import spry.util.NewOptionsManager;

/**
 * The desktop app behind its licence check, driven through its public entries (getInstance().show(),
 * launchWithFiles, createView) and then through its own menus and dialogs, as a person would. The database of
 * known files is an SQLite file in a temporary folder.
 */
public class QuickEditAppTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final Preferences DB_PREFS = Preferences.userNodeForPackage(DatabaseConnectionManager.class);
	private static final Map<String, String> savedDbPrefs = new HashMap<>();

	private static QuickEditApp app;
	private static JMenuBar menus;
	private static File fileA;
	private static File fileB;

	@BeforeClass
	public static void startApp() throws Exception {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
		for (String key : DB_PREFS.keys()) {
			savedDbPrefs.put(key, DB_PREFS.get(key, null));
		}
		DatabaseConnectionManager.getInstance().close();
		DatabaseConnectionManager.getInstance().setLocationValue(tmp.newFolder("db").getAbsolutePath());
		fileA = StdfTestFiles.write(tmp.newFile("a.stdf"));
		fileB = StdfTestFiles.write(tmp.newFile("b.stdf"));

		// as main does after a valid licence check
		onEdt(() -> {
			app = QuickEditApp.getInstance();
			app.show();
		});
		menus = app.getFrame().getJMenuBar();
		closeAllViews();
	}

	@AfterClass
	public static void restorePrefs() throws Exception {
		DatabaseConnectionManager.getInstance().close();
		DB_PREFS.clear();
		savedDbPrefs.forEach(DB_PREFS::put);
	}

	@After
	public void closeViews() throws Exception {
		List<String> left = GuiDriver.disposeDialogs();
		closeAllViews();
		assertTrue("dialogs left open (errors?): " + left, left.isEmpty());
	}

	private static void closeAllViews() throws Exception {
		onEdt(() -> {
			while (app.getCurrentView() != null) {
				app.closeCurrentFile();
			}
		});
	}

	/** Opens the files through launchWithFiles and waits until their view is shown. */
	private static DataFileView launch(File... files) throws Exception {
		DataFile[] dataFiles = new DataFile[files.length];
		for (int i = 0; i < files.length; i++) {
			dataFiles[i] = new DataFile(files[i]);
		}
		CountDownLatch loaded = new CountDownLatch(1);
		onEdt(() -> QuickEditApp.launchWithFiles(dataFiles, loaded::countDown));
		assertTrue("files loaded", loaded.await(60, TimeUnit.SECONDS));
		return call(app::getCurrentView);
	}

	private static TableModel model(DataFileView view, String name) throws Exception {
		return call(() -> view.getViewFactory().getMember(name).getModel());
	}

	/** The "Parts Tested" of each row of the File Summary view. */
	private static List<Object> partsPerFile(DataFileView view) throws Exception {
		TableModel summary = model(view, "File Summary");
		return call(() -> {
			List<Object> parts = new ArrayList<>();
			for (int row = 0; row < summary.getRowCount(); row++) {
				parts.add(summary.getValueAt(row, 8));
			}
			return parts;
		});
	}

	private static int viewCount() throws Exception {
		return call(() -> {
			int views = 0;
			for (javax.swing.JInternalFrame f : find(app.getFrame().getContentPane(),
					javax.swing.JDesktopPane.class, d -> true).getAllFrames()) {
				if (!"Messages".equals(f.getTitle())) {
					views++;
				}
			}
			return views;
		});
	}

	@Test
	public void windowOpensWithItsMenus() throws Exception {
		JFrame frame = app.getFrame();
		assertTrue(call(frame::isShowing));
		assertEquals(QuickEditApp.APP_LONG_TITLE, frame.getTitle());
		List<String> bar = call(() -> {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < menus.getMenuCount(); i++) {
				names.add(menus.getMenu(i).getText());
			}
			return names;
		});
		assertEquals(List.of("File", "Edit", "View", "Options", "Charts", "Advanced", "Window", "Help"), bar);
		assertEquals(List.of("Open", "Open Recent Files...", "Open and Merge FT STDF", "Merge STDF", "Append STDF",
				"Recreate Summary Records", "Close", "Save As", "Export Data...", "Print", "Exit"),
				menuTexts(menus, "File"));
		assertEquals(List.of("Create Record...", "Find...", "Cut", "Copy", "Paste"), menuTexts(menus, "Edit"));
		assertEquals(List.of("Make STDF From CSV", "Make STDF From ATDF", "Make STDF From TDTF",
				"Make STDF From JSON", "Make STDF From WAT", "Make STDF From DTA", "Make STDF From WAF"),
				menuTexts(menus, "Advanced"));
	}

	@Test
	public void opensFilesSeparatelyAndMerged() throws Exception {
		// File > Open: one file, one view with its default tabs
		clickMenu(menus, "File", "Open");
		chooseFiles(null, fileA);
		waitFor("a view", () -> app.getCurrentView() != null && app.getCurrentView().getDataStore() != null);
		DataFileView one = call(app::getCurrentView);
		waitFor("the summary", () -> one.getViewFactory().getMember("File Summary").getModel() != null);
		assertEquals(List.of(StdfTestFiles.PART_COUNT), partsPerFile(one));
		assertTrue(call(() -> one.isTableEnabled("Parametric Results") && one.isTableEnabled("All Records")));

		// two files at once, not merged: one view of both files
		DataFileView both = launch(fileA, fileB);
		assertEquals(2, viewCount());
		assertTrue(both.getDataStore() instanceof MultiFileDataStore);
		assertEquals(2, both.getDataStore().getDataFileCount());
		assertEquals(List.of(StdfTestFiles.PART_COUNT, StdfTestFiles.PART_COUNT), partsPerFile(both));
		assertEquals(2 * StdfTestFiles.RECORD_COUNT, both.getDataStore().getRecordCount());

		// merged: the parts of both files in one store
		NewOptionsManager.getInstance().setOption("Merge Simultaneously Opened Files", Boolean.TRUE);
		try {
			DataFileView merged = launch(fileA, fileB);
			assertEquals(3, viewCount());
			assertFalse(merged.getDataStore() instanceof MultiFileDataStore);
			int parts = 0;
			for (LotInsertion li : merged.getDataStore().getLotInsertions()) {
				parts += li.getPartResultCount();
			}
			assertEquals(2 * StdfTestFiles.PART_COUNT, parts);
		} finally {
			NewOptionsManager.getInstance().setOption("Merge Simultaneously Opened Files", Boolean.FALSE);
		}
	}

	/** Edit > Create Record... > DTR: fills the form and inserts the record after record number 2. */
	private static void createDtr(String text) throws Exception {
		clickMenu(menus, "Edit", "Create Record...", "DTR");
		JDialog form = dialog("Create new DTR");
		onEdt(() -> {
			JLabel label = find(form, JLabel.class, l -> "text_dat".equals(l.getText()));
			find(label.getParent(), JTextField.class, f -> true).setText(text);
		});
		clickLater(form, "Create");
		JDialog where = dialog("New Record Location");
		onEdt(() -> find(where, JList.class, l -> true).setSelectedIndex(1));
		click(where, "Create");
		waitFor("the form to close", () -> !form.isShowing());
	}

	@Test
	public void createRecordInsertsIt() throws Exception {
		DataFileView view = launch(fileA);
		createDtr("added by test");
		RecordBasedDataStore ds = view.getDataStore();
		assertEquals(StdfTestFiles.RECORD_COUNT + 1, ds.getRecordCount());
		DataRecord inserted = ds.getRecord(2);
		assertTrue(inserted instanceof DTR);
		assertEquals("added by test", ((DTR) inserted).getText_dat());
		assertEquals(1, view.getEditedRecords().size());
		assertEquals("added by test", ((DTR) view.getEditedRecords().get(0)).getText_dat());
	}

	@Test
	public void saveAsWritesStdfWithAuditRecord() throws Exception {
		launch(fileA);
		createDtr("edited");
		File copy = new File(tmp.getRoot(), "copy_a.stdf.gz");
		clickMenu(menus, "File", "Save As");
		chooseFiles(null, copy);
		waitFor("the saved file", copy::exists);

		try (InputStream in = new FileInputStream(copy)) {
			assertEquals("gzip by name", 0x1f, in.read());
			assertEquals(0x8b, in.read());
		}
		RecordBasedDataStore saved = DataStoreFactory.getInstance().loadDataFile(new DataFile(copy), null, null, true,
				true);
		assertEquals(StdfTestFiles.RECORD_COUNT + 2, saved.getRecordCount());
		ATR audit = (ATR) saved.getRecord(1);
		assertTrue(audit.getCmd_line(), audit.getCmd_line().endsWith("Modified by Acme Tools QuickEdit; Record Types=DTR"));
		assertEquals("edited", ((DTR) saved.getRecord(3)).getText_dat());
	}

	/** Clicks an Export item, saves as "export" in a new folder (in the format described) and returns the file written. */
	private static File export(String item, String format, String base) throws Exception {
		File dir = tmp.newFolder(base);
		clickMenu(menus, "File", "Export Data...", item);
		chooseFiles(format, new File(dir, "export"));
		waitFor(item + " written", () -> {
			File[] files = dir.listFiles();
			return files.length == 1 && files[0].length() > 0 && !progressShowing();
		});
		return dir.listFiles()[0];
	}

	/** Whether a progress dialog (of a load, export or recreation) shows. */
	private static boolean progressShowing() {
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			if (w.isShowing() && w instanceof JDialog && find((JDialog) w, JProgressBar.class, b -> true) != null) {
				return true;
			}
		}
		return false;
	}

	/** Each sheet of the workbook by name: its rows, their cells joined by commas. */
	private static Map<String, List<String>> sheets(File xlsx) throws Exception {
		Map<String, List<String>> sheets = new LinkedHashMap<>();
		try (XSSFWorkbook wb = new XSSFWorkbook(xlsx)) {
			for (Sheet sheet : wb) {
				List<String> rows = new ArrayList<>();
				for (Row row : sheet) {
					List<String> cells = new ArrayList<>();
					for (Cell cell : row) {
						cells.add(cell.toString());
					}
					rows.add(String.join(",", cells));
				}
				sheets.put(sheet.getSheetName(), rows);
			}
		}
		return sheets;
	}

	/** The TDTF of fileA: its lot, bins, a test and the failing part's results. */
	private static void assertTdtfOfFileA(File tdtf) throws IOException {
		List<String> lines = Files.readAllLines(tdtf.toPath());
		assertTrue(lines.toString(), lines.containsAll(List.of("Lot," + StdfTestFiles.LOT, "HARD,1,GOOD,P,,3",
				"HARD,2,BAD,F,,1", "SOFT,20,LEAKAGE_FAIL,F,,1", "101,LEAKAGE,Parametric,0.0,10.0,0,0,0,uA",
				"2,Part id=2 x=1 y=0 ,1,0,2,20,100,2,F,,0.5,12.0,,")));
	}

	@Test
	public void exportItemsWriteTheirFiles() throws Exception {
		launch(fileA);
		String hbr = "Hardware Bin Records (HBR)";
		String csv = Files.readString(export(hbr, "CSV format", "hbr_csv").toPath());
		assertTrue(csv, csv.contains("GOOD") && csv.contains("BAD"));
		String jsl = Files.readString(export(hbr, "JSL JMP script", "hbr_jsl").toPath());
		assertTrue(jsl, jsl.startsWith("New Table( \"export\",\n\tAdd Rows( 2 ),\n"));
		assertTrue(jsl, jsl.contains("\tNew Column( \"hbin_num\", Character, \"Nominal\", Set Values( {\"1\", \"2\"} ) ),\n"
				+ "\tNew Column( \"hbin_cnt\", Character, \"Nominal\", Set Values( {\"3\", \"1\"} ) ),\n"));
		assertTrue(jsl, jsl.contains("\tNew Column( \"hbin_nam\", Character, \"Nominal\", Set Values( {\"GOOD\", \"BAD\"} ) )\n);"));
		assertTrue(Files.readString(export(hbr, "HTML format", "hbr_html").toPath()).contains("GOOD"));
		String a = fileA.getAbsolutePath();
		List<String> hbrRows = List.of("DATA_FILE,head_num,site_num,hbin_num,hbin_cnt,hbin_pf,hbin_nam",
				a + ",255,0,1,3,P,GOOD", a + ",255,0,2,1,F,BAD");
		assertEquals(Map.of("Sheet 1", hbrRows), sheets(export(hbr, "XLSX format", "hbr_xlsx")));
		assertTrue(Files.readString(export(hbr, "XML format", "hbr_xml").toPath()).contains("GOOD"));
		Map<String, List<String>> all = sheets(export("Export All Open Views", null, "all_views"));
		assertEquals(List.of("File Summary", "Parametric_Results", "All_Records", "Hardware_Bin_Records_(HBR)",
				"Software_Bin_Records_(SBR)"), new ArrayList<>(all.keySet()));
		assertEquals(1 + StdfTestFiles.PART_COUNT, all.get("Parametric_Results").size());
		assertEquals(1 + StdfTestFiles.RECORD_COUNT, all.get("All_Records").size());
		assertEquals(hbrRows, all.get("Hardware_Bin_Records_(HBR)"));
		assertTdtfOfFileA(export(spry.output.TDTFStreamer.NAME, null, "tdtf"));
		assertTrue(Files.readString(export("Galaxy Format", null, "galaxy").toPath()).contains(StdfTestFiles.LOT));
		assertTrue(Files.readString(export("JSON Format", null, "json").toPath()).contains(StdfTestFiles.LOT));
		assertTdtfOfFileA(export(hbr, "TDTF format", "hbr_tdtf"));
	}

	@Test
	public void printPagesTheCurrentView() throws Exception {
		DataFileView view = launch(fileA);
		onEdt(() -> view.tabPane.setSelectedIndex(view.tabPane.indexOfTab("All Records")));
		NewModelView selected = call(view::getSelectedView);
		PrintUtilities printer = new PrintUtilities(selected);
		PageFormat page = new PageFormat();
		Paper paper = new Paper();
		paper.setImageableArea(0, 0, 300, 200);
		page.setPaper(paper);
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		int pages = call(() -> {
			int n = 0;
			while (printer.print(image.createGraphics(), page, n) == Printable.PAGE_EXISTS) {
				n++;
			}
			return n;
		});
		// 43 record rows, all on a page of 200 points with its header: more than one page, not one per row
		assertTrue("pages " + pages, pages > 1 && pages < StdfTestFiles.RECORD_COUNT);
	}

	private static JTable table(DataFileView view, String tab) throws Exception {
		return call(() -> {
			view.tabPane.setSelectedIndex(view.tabPane.indexOfTab(tab));
			return find(view.tabMap.get(tab), JTable.class, t -> !(t instanceof spry.ui.util.RowNumberTable));
		});
	}

	@Test
	public void findFindsAndClipboardCopiesAndPastes() throws Exception {
		DataFileView view = launch(fileA);
		JTable hbr = table(view, "Hardware Bin Records (HBR)");

		clickMenu(menus, "Edit", "Find...");
		JDialog find = dialog("Find");
		onEdt(() -> find(find, JTextField.class, f -> true).setText("BAD"));
		click(find, "Find Next");
		assertEquals("BAD", call(() -> hbr.getValueAt(hbr.getSelectedRow(), hbr.getSelectedColumn())));
		onEdt(find::dispose);

		// copy the name of bin 1 and paste it over the name of bin 2, through the Edit menu
		int nameCol = call(() -> hbr.getColumnModel().getColumnIndex("hbin_nam"));
		int good = call(() -> "GOOD".equals(hbr.getValueAt(0, nameCol)) ? 0 : 1);
		GuiDriver.clickCell(hbr, good, nameCol);
		waitFor("the table's focus", () -> java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.getPermanentFocusOwner() == hbr);
		clickMenu(menus, "Edit", "Copy");
		onEdt(() -> hbr.changeSelection(1 - good, nameCol, false, false));
		clickMenu(menus, "Edit", "Paste");
		waitFor("the pasted name", () -> "GOOD".equals(hbr.getValueAt(1 - good, nameCol)));
		int goodNames = 0;
		for (int i = 0; i < view.getDataStore().getRecordCount(); i++) {
			DataRecord r = view.getDataStore().getRecord(i);
			if (r instanceof spry.reader.stdf.HBR && "GOOD".equals(((spry.reader.stdf.HBR) r).getHbin_nam())) {
				goodNames++;
			}
		}
		assertEquals(2, goodNames);
	}

	@Test
	public void viewMenuOpensAndClosesTabs() throws Exception {
		DataFileView view = launch(fileA);
		Preferences tabPrefs = Preferences.userNodeForPackage(DataFileView.class);
		try {
			assertFalse(call(() -> view.isTableEnabled("Part Summary")));
			clickMenu(menus, "View", "Reports", "Part Summary");
			waitFor("the Part Summary tab", () -> view.tabPane.indexOfTab("Part Summary") >= 0);
			assertEquals(StdfTestFiles.PART_COUNT, table(view, "Part Summary").getRowCount());
			clickMenu(menus, "View", "STDF Record Types", "Master Information Record (MIR)");
			waitFor("the MIR tab", () -> view.tabPane.indexOfTab("Master Information Record (MIR)") >= 0);
			clickMenu(menus, "View", "Reports", "Part Summary");
			waitFor("no Part Summary tab", () -> view.tabPane.indexOfTab("Part Summary") < 0);
		} finally {
			tabPrefs.remove("Part Summary");
			tabPrefs.remove("Master Information Record (MIR)");
		}
	}

	@Test
	public void optionsChangeAndPersist() throws Exception {
		NewOptionsManager options = NewOptionsManager.getInstance();
		String option = "Merge Wafers When Merging Files";
		assertEquals(Boolean.FALSE, options.getOption(option));
		clickMenu(menus, "Options", option);
		waitFor("the option set", () -> options.getOption(option) == Boolean.TRUE);
		clickMenu(menus, "Options", option);
		waitFor("the option cleared", () -> options.getOption(option) == Boolean.FALSE);

		try {
			clickMenu(menus, "Options", "Customize Test Condition Key");
			JDialog key = dialog("Customize Test Condition Key");
			assertEquals(ConditionKeyDialog.DEFAULT_KEY, call(() -> find(key, JTextField.class, f -> true).getText()));
			onEdt(() -> find(key, JTextField.class, f -> true).setText("CONDITION:"));
			click(key, "OK");
			assertEquals("CONDITION:", ConditionKeyDialog.getConditionKey());
		} finally {
			ConditionKeyDialog.setConditionKey(null);
		}

		DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
		String before = db.getLocationValue();
		File folder = tmp.newFolder("db2");
		try {
			clickMenu(menus, "Options", "Set Storage Location for Database", "Set Storage Location for Sqlite Database File");
			chooseFiles(null, folder);
			waitFor("the new database location", () -> folder.getAbsolutePath().equals(db.getLocationValue()));
			assertEquals(folder.getAbsolutePath(), DB_PREFS.get("DatabaseLocation", null));
		} finally {
			db.close();
			db.setLocationValue(before);
		}
	}

	@Test
	public void recreatesSummaryRecords() throws Exception {
		// a file whose hard bin 1 summary counts 99 parts instead of 3
		List<DataRecord> summaryRecords = StdfTestFiles.records((short) 2);
		for (DataRecord r : summaryRecords) {
			if (r instanceof HBR && ((HBR) r).getHbin_num() == 1) {
				((HBR) r).setHbin_cnt(99);
			}
		}
		File wrong = StdfTestFiles.write(tmp.newFile("wrong_summary.stdf"), summaryRecords);
		DataFileView view = launch(wrong);
		assertEquals(List.of(99L, 1L), hardBinCounts(view.getDataStore()));
		clickMenu(menus, "File", "Recreate Summary Records");
		// the worker rebuilds the store in the background: read it once its progress dialog is gone
		waitFor("recreated summaries",
				() -> !progressShowing() && hardBinCounts(view.getDataStore()).equals(List.of(3L, 1L)));
	}

	/** The counts of the overall (head 255) hard bin 1 and 2 summaries. */
	private static List<Long> hardBinCounts(RecordBasedDataStore ds) {
		long[] counts = new long[3];
		for (int i = 0; i < ds.getRecordCount(); i++) {
			DataRecord r = ds.getRecord(i);
			if (r instanceof HBR && ((HBR) r).getHead_num() == 255 && ((HBR) r).getHbin_num() <= 2) {
				counts[((HBR) r).getHbin_num()] += ((HBR) r).getHbin_cnt();
			}
		}
		return List.of(counts[1], counts[2]);
	}

	private static int parts(DataFileView view) {
		int parts = 0;
		for (LotInsertion li : view.getDataStore().getLotInsertions()) {
			parts += li.getPartResultCount();
		}
		return parts;
	}

	@Test
	public void mergesAndAppendsStdf() throws Exception {
		DataFileView merged = launch(fileA);
		clickMenu(menus, "File", "Merge STDF");
		chooseFiles(null, fileB);
		waitFor("the merged parts", () -> !progressShowing() && parts(merged) == 2 * StdfTestFiles.PART_COUNT);
		assertFalse(merged.getDataStore() instanceof MultiFileDataStore);
		assertEquals(1, viewCount());

		DataFileView appended = launch(fileA);
		clickMenu(menus, "File", "Append STDF");
		chooseFiles(null, fileB);
		waitFor("the appended file", () -> !progressShowing() && appended.getDataStore() instanceof MultiFileDataStore);
		assertEquals(2, appended.getDataStore().getDataFileCount());
		assertEquals(2 * StdfTestFiles.PART_COUNT, parts(appended));
		assertEquals(2, viewCount());
	}

	@Test
	public void opensAndMergesFtRetest() throws Exception {
		// the retest (mode R, later) of fileA's failed part 2: FAR, MIR, WIR, PIR, its 4 results now passing, PRR, WRR, MRR
		List<DataRecord> records = StdfTestFiles.records((short) 2);
		((spry.reader.stdf.MIR) records.get(1)).setMode_cod("R");
		((spry.reader.stdf.MIR) records.get(1)).setStart_t(1600001000L);
		((spry.reader.stdf.PTR) records.get(14)).setResult(4f);
		((spry.reader.stdf.PTR) records.get(14)).setTest_flg((short) 0);
		spry.reader.stdf.PRR part2 = (spry.reader.stdf.PRR) records.get(18);
		part2.setPart_flg((short) 0);
		part2.setHard_bin(1);
		part2.setSoft_bin(1);
		List<DataRecord> retestRecords = new ArrayList<>();
		for (int index : new int[] { 0, 1, 6, 8, 13, 14, 15, 16, 18, 32, 42 }) {
			retestRecords.add(records.get(index));
		}
		File retest = StdfTestFiles.write(tmp.newFile("retest.stdf"), retestRecords);
		clickMenu(menus, "File", "Open and Merge FT STDF");
		chooseFiles(null, fileA, retest);
		JDialog config = dialog("Configure Reload Merge");
		onEdt(() -> {
			// the retested hard bin: 2
			find(config, JList.class, l -> true).setSelectedValue("2", false);
		});
		click(config, "OK");
		waitFor("the merged view", () -> app.getCurrentView() != null && app.getCurrentView().getDataStore() != null);
		RecordBasedDataStore merged = call(app::getCurrentView).getDataStore();
		List<String> ids = new ArrayList<>();
		for (spry.model.part.PartInsertion pi : merged.getPartResultHolder().getParts()) {
			assertFalse(pi.getId(), pi.isFailed());
			ids.add(pi.getId());
		}
		assertEquals(List.of("1", "3", "4", "2"), ids);
		assertEquals(1, viewCount());
		assertEquals(List.of((long) StdfTestFiles.PART_COUNT, 0L), hardBinCounts(merged));
	}

	@Test
	public void openRecentListsFilesOpenedBefore() throws Exception {
		File recent = StdfTestFiles.write(tmp.newFile("recent.stdf"));
		launch(recent);
		launch(fileB);
		closeAllViews();

		clickMenu(menus, "File", "Open Recent Files...");
		JDialog known = dialog("Select Data Files");
		JTable list = call(() -> find(known, JTable.class, t -> true));
		TableModel model = list.getModel();
		List<File> files = call(() -> {
			List<File> f = new ArrayList<>();
			for (int row = 0; row < model.getRowCount(); row++) {
				f.add((File) model.getValueAt(row, LotInsertionTableModel.FILE_COL));
			}
			return f;
		});
		assertTrue(files.toString(), files.contains(recent) && files.contains(fileB));
		onEdt(() -> model.setValueAt(Boolean.TRUE, files.indexOf(recent), LotInsertionTableModel.SELECT_COL));
		click(known, "Open Selected Files");
		waitFor("the recent file opened", () -> app.getCurrentView() != null && app.getCurrentView().getDataStore() != null
				&& recent.equals(app.getCurrentView().getDataStore().getDataFile(0).getSourceFile()));
	}

	@Test
	public void advancedMakesStdfFromAtdf() throws Exception {
		File atdf = tmp.newFile("made.atdf");
		Files.write(atdf.toPath(), List.of("FAR:A|4|2|U",
				"MIR:LOT9|DEV1|ATDFPROG|NODE1|TESTER|10:00:00 01-Jan-2020|10:05:00 01-Jan-2020|OPER1|P|1|SUB1",
				"PIR:1|1", "PTR:100|1|1|0.5|P||VDD_CURRENT|||A|0|1", "PRR:1|1|1|1|P|1|1|0|0",
				"PIR:1|2", "PTR:100|1|2|0.6|P||VDD_CURRENT|||A|0|1", "PRR:1|2|2|1|P|1|1|1|0",
				"MRR:10:30:00 01-Jan-2020"));
		clickMenu(menus, "Advanced", "Make STDF From ATDF");
		chooseFiles(null, atdf);
		waitFor("the converted file's view", () -> app.getCurrentView() != null
				&& app.getCurrentView().getDataStore() != null);
		DataFileView view = call(app::getCurrentView);
		assertEquals("LOT9", view.getDataStore().getLotInsertions().get(0).getLot().getLotid());
		assertEquals(2, parts(view));
		assertTrue(new File(tmp.getRoot(), "made.stdf").exists());
	}

	@Test
	public void helpShowsAboutAndRefusesLicence() throws Exception {
		clickMenu(menus, "Help", "About QuickEdit");
		String about = answerMessage("the about box");
		assertTrue(about, about.startsWith("QuickEdit version 1.0-SNAPSHOT"));
		assertTrue(about, about.contains("License null"));

		clickMenu(menus, "Help", "Register QuickEdit License");
		answerInput("the licence number", "123456789");
		assertEquals("The license key you have provided is invalid for this version of QuickEdit",
				answerMessage("the refusal"));
	}
}
