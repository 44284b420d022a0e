/*
 * Builds the right-click context menu for data tables. On a press, the listener finds the table
 * under the pointer and maps view rows to model rows. It then gathers the clicked row's object,
 * each selected row's object, and the selected tests and parts, and installs a newly built popup
 * as the component's popup menu. makeDataStorePopup assembles that menu in a fixed order: table
 * management, cut/copy/paste, part and test filters, charts and test roles, export, record edit
 * and delete, configured context options, then save support. Filter items change the current
 * view's part and test filters and redraw it. Test-role items rewrite part data from test results
 * and record the role in the current rule set through addTestRule.
 */
package spry.ui;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

import spry.input.DataRecord;
import spry.model.BasicSummary;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.rules.RuleSet;
import spry.model.rules.TestRule;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.DataStoreBasedTableModel;
import spry.model.tables.FilterableTableModel;
import spry.model.tables.PropertiesTableModel;
import spry.model.tables.TestResultBasedTableModel;
import spry.model.test.ParametricTest;
import spry.model.test.ResultsForTest;
import spry.model.test.TestFilter;
import spry.model.test.TestResult;
import spry.model.util.ExceptionHandlerManager;
import spry.ui.pro.EditDataRecordAction;
import spry.ui.pro.chart.CombinedChartSaveAsListener;
import spry.ui.pro.chart.CreateChartAction;
import spry.ui.util.FindColumnAction;
import spry.ui.util.OptionListener;
import spry.ui.util.SortTableAction;
import spry.ui.util.TabCloser;
import spry.ui.view.NewModelView;
import spry.ui.view.TableModelView;
import spry.util.ComponentClassHelper;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

public class DataTableMouseListener implements MouseListener {
	/**
	 * One listener shared by the Cut, Copy and Paste items; each item's action command carries the
	 * Name of the matching TransferHandler action.
	 */
	ActionListener actionListener = new TransferActionListener();

	static Logger logger = Logger.getLogger("spry.ui");

	/**
	 * View this listener was built for. It supplies the table when the event source is not a
	 * JTable, and it is handed to the export menu. It stays null when the package-private
	 * no-argument constructor is used.
	 */
	private NewModelView currentView = null;

	DataTableMouseListener() { }
	
	public DataTableMouseListener(NewModelView view) {
		this.currentView = view;
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Builds and installs the popup on every press without showing it, so the menu the component's
	 * own popup handling displays matches the row and selection under the pointer at that moment.
	 */
	public void mousePressed(MouseEvent e) {
		
		makePopupFromMouseEvent(e, false);
	}

	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Only right-button clicks go on. The popup is then rebuilt and shown when the modifiers carry
	 * the middle or right button mask or the event is the platform's popup trigger. Any error is
	 * printed rather than thrown back into event dispatch.
	 */
	public void mouseClicked(MouseEvent e) {
		try {
			boolean isPopup = e.isPopupTrigger();
			if (e.getButton() != MouseEvent.BUTTON3) return;
			int modifiers = e.getModifiers();
			int button2Bit = (modifiers & InputEvent.BUTTON2_MASK);
			int button3Bit = (modifiers & InputEvent.BUTTON3_MASK);
	
			if (button2Bit == InputEvent.BUTTON2_MASK
					|| button3Bit == InputEvent.BUTTON3_MASK || isPopup) {
				makePopupFromMouseEvent(e, true);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private JPopupMenu makePopupFromMouseEvent(MouseEvent e, boolean show) {
		Object rowUnit = null;
		Object cellUnit = null;
		Test test = null;
		List<Test> allTests = null;
		List<Object> allRowRecords = null;
		List<PartInsertion> allParts = null;
		JTable table = null;
		int row = -1;
		int modelRow = -1;
		int col = -1;
	
		if (e.getComponent() instanceof JTable) {
			table = (JTable) e.getComponent();
		} else if (currentView !=null && currentView instanceof TableModelView){
			table = ((TableModelView) currentView).getTable();
		}
	
		if (table != null) {
			row = table.rowAtPoint(e.getPoint());
			col = table.columnAtPoint(e.getPoint());
			TableModel model = table.getModel();
			modelRow = row;
			allRowRecords = Lists.newArrayList();
			allParts = Lists.newArrayList();
			RowSorter<? extends TableModel> rowSorter = table.getRowSorter();
			// rowAtPoint gives a view index, which must be converted while a sorter is active; for
			// example, view row 0 may be model row 7 when sorted descending. A -1 for a click
			// below the rows is kept unconverted.
			if (rowSorter != null && row >= 0) modelRow = rowSorter.convertRowIndexToModel(row);
			if (model instanceof AbstractDataStoreBasedTableModel) {
				rowUnit = getTableModelRowUnit(allRowRecords, modelRow, table);
				// Parts are copied out only when the first selected record is a PartInsertion;
				// getSelectedTest later fills allParts from the cells only if this left it empty.
				if (!allRowRecords.isEmpty() && allRowRecords.get(0) instanceof PartInsertion) {
					for (Object obj : allRowRecords) {
						if (obj instanceof PartInsertion)
							allParts.add((PartInsertion) obj);
					}
				}
			} else if (model instanceof PropertiesTableModel && row >= 0) {
				rowUnit = getPropertyTableRowUnit(allRowRecords, row, table);
			}
	
			// Only test-result tables supply selected tests; for other models allTests stays null,
			// which addChartOptions treats as no cell-based test selection.
			if (model instanceof TestResultBasedTableModel && modelRow >=0) {
				allTests = Lists.newArrayList();
				test = getSelectedTest(table, allTests, modelRow, col, allParts);
			}
	
			if (modelRow >= 0 && col >= 0) {
				cellUnit = model.getValueAt(modelRow, col);
			}
		}
		// Without a table, the event's own component becomes the invoker, and the cast requires it
		// to be a JComponent.
		JComponent invoker = (JComponent) (table == null ? e.getComponent() : table);
		
		JPopupMenu dataStorePopup = makeDataStorePopup(rowUnit, cellUnit, invoker,
				test, allTests, allRowRecords, modelRow, col, allParts);
		
		// Installing the menu, or null when none was built, lets Swing's component popup handling
		// show it on later popup triggers.
		invoker.setComponentPopupMenu(dataStorePopup);
	
		// The explicit show happens only when the click produced no row object and no selected row
		// records, such as a click below the last row. Otherwise display is left to the installed
		// component popup.
		if (dataStorePopup != null && invoker instanceof JComponent && show && (allRowRecords == null || allRowRecords.isEmpty())
				&& rowUnit == null) {
			dataStorePopup.show(invoker, e.getX(), e.getY());
		}
	
		return dataStorePopup;
	}

	/**
	 * Walks every selected cell, rows times columns, converting each view row to a model row, and
	 * collects the distinct tests into allTests in the TreeSet's natural order. Parts are gathered
	 * the same way only when allParts arrived empty, so row-record parts take precedence. For 2
	 * selected rows and 3 selected columns, the model is asked 6 times. The returned test is the
	 * one at the clicked cell, whatever the selection.
	 */
	private Test getSelectedTest(JTable table, List<Test> allTests, int modelRow, int col, List<PartInsertion> allParts) {
		TestResultBasedTableModel testResultModel = (TestResultBasedTableModel) table.getModel();
		int[] cols = table.getSelectedColumns();
		int[] rows = table.getSelectedRows();
		boolean needParts = allParts.isEmpty();
		Set<Test> testsSet = new TreeSet<Test>();
		Set<PartInsertion> partsSet = new TreeSet<PartInsertion>();
		
		if (cols !=  null && cols.length > 0) {
			allTests.clear();
			for (int i = 0; i < cols.length; i++) {
				for (int j = 0; j < rows.length; j++) {
					int nextModelRow = table.getRowSorter() == null ? rows[j] : 
							table.getRowSorter().convertRowIndexToModel(rows[j]);
					Test nextTest = testResultModel.getTest(nextModelRow, cols[i]);
					if (nextTest != null)
						testsSet.add(nextTest);
					if (needParts){
						PartInsertion pi = testResultModel.getPartInsertion(nextModelRow, cols[i]);
						if (pi != null)
							partsSet.add(pi);
					}
				}
			}
			// The sets are copied into the caller's lists, so makePopupFromMouseEvent sees the
			// results through the same references it passed in.
			allParts.addAll(partsSet);
			allTests.addAll(testsSet);
		}
		
		return testResultModel.getTest(modelRow, col);
	}

	/**
	 * Returns null when the clicked row has no row object, and then adds nothing to allRowRecords.
	 * Otherwise each selected row's object is added in view order after sorter conversion, and the
	 * returned object becomes the first selected row's object when that is not null. For example,
	 * with rows 2 and 5 selected and row 5 clicked, row 2's object is returned.
	 */
	private Object getTableModelRowUnit(List<Object> allRowRecords, int modelRow, JTable table) {
		DataStoreBasedTableModel<?> storeModel = (DataStoreBasedTableModel<?>) table.getModel();
		Object rowUnit = null;
	
		if (modelRow >= 0) {
			rowUnit = storeModel.getRowUnit(modelRow);
		}
		if (rowUnit != null) {
			int[] rows = table.getSelectedRows();
			RowSorter<? extends TableModel> rowSorter = table.getRowSorter();
			for (int i = 0; i < rows.length; i++) {
				allRowRecords.add(storeModel
						.getRowUnit(rowSorter == null ? rows[i] : rowSorter
								.convertRowIndexToModel(rows[i])));
				if (i == 0 && allRowRecords.get(0) != null) {
					rowUnit = allRowRecords.get(0);
				}
			}
			return rowUnit;
		} else {
			return rowUnit;
		}
	}

	/**
	 * The clicked row's source becomes the row unit. When it is not null, the sources of all
	 * selected rows are appended to allRowRecords, with the row numbers passed to getSource as the
	 * table reports them.
	 */
	private Object getPropertyTableRowUnit(List<Object> allRowRecords, int row, JTable table) {
		PropertiesTableModel propertyModel = (PropertiesTableModel) table.getModel();
		Object rowUnit = propertyModel.getSource(row);
	
		if (rowUnit != null) {
			int[] rows = table.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {
				allRowRecords.add(propertyModel.getSource(rows[i]));
			}
			return rowUnit;
		} else {
			return rowUnit;
		}
	}

	/**
	 * Returns null for a null invoker, and for a non-table invoker without a "TabbedPane" client
	 * property. A non-table invoker that has that property gets a menu with only a close action.
	 * For a table, the order of the calls below is the order of the sections the user sees.
	 */
	private JPopupMenu makeDataStorePopup(Object rowRecord, Object cellRecord,
			Component invoker, Test test, List<Test> allTests, List<Object> allRowUnits, int row,
			int col, List<PartInsertion> allParts) {
		if (invoker == null)
				return null;
		JPopupMenu dataStorePopup = new JPopupMenu();
		if (!(invoker instanceof JTable)){
			if (invoker instanceof JComponent && ((JComponent)invoker).getClientProperty("TabbedPane") !=null) {
					dataStorePopup.add(new CloseTabAction("Close Table", ((JComponent)invoker).getClientProperty("TabbedPane"), 
					QuickEditApp.getInstance().getCurrentView()));
			} else {
				return null;
			}
		} else {
			JTable table = (JTable) invoker;
	
			addManagementActions(dataStorePopup, table);
	
			dataStorePopup.addSeparator();
	
			addEditingCommands(dataStorePopup);
	
			dataStorePopup.addSeparator();
	
			// Filters receive the model row and the clicked column, plus the tests and parts
			// gathered from the selection when the popup was built.
			addFilters(dataStorePopup, table, row, col, allTests, allRowUnits, allParts);
	
			addChartOptions(dataStorePopup, rowRecord, cellRecord, test, 
					table, allTests, allRowUnits);
			
			dataStorePopup.add(new ExportMenu(currentView));
			addRowMenuItems(dataStorePopup, rowRecord, cellRecord, table);
	
			addOptionsForContext(dataStorePopup, table);
	
			addSaveOptions(dataStorePopup, invoker);
		}
		return dataStorePopup;
	}

	/**
	 * Adds a trailing separator, installs the popup on the invoker again and attaches a new
	 * CombinedChartSaveAsListener to it. An invoker that is not a JComponent gets none of this.
	 */
	private void addSaveOptions(JPopupMenu popup,
								Component invoker) {
		if (!(invoker instanceof JComponent)) return;

		JComponent target = (JComponent) invoker;

		popup.addSeparator();

		target.setComponentPopupMenu(popup);

		CombinedChartSaveAsListener listener = new CombinedChartSaveAsListener();

		listener.add(target);
	}

	private void addEditingCommands(JPopupMenu dataStorePopup) {
		JMenuItem cutData = new JMenuItem("Cut");
		cutData.setActionCommand((String) TransferHandler.getCutAction()
				.getValue("Name"));
		cutData.addActionListener(actionListener);
		dataStorePopup.add(cutData);
	
		JMenuItem copyData = new JMenuItem("Copy");
		copyData.setActionCommand((String) TransferHandler.getCopyAction()
				.getValue("Name"));
		copyData.addActionListener(actionListener);
		dataStorePopup.add(copyData);
	
		JMenuItem pasteData = new JMenuItem("Paste");
		pasteData.setActionCommand((String) TransferHandler.getPasteAction()
				.getValue("Name"));
		pasteData.addActionListener(actionListener);
	
		dataStorePopup.add(pasteData);
	}

	/**
	 * Record entries appear only when the clicked row holds a DataRecord in a data-store table.
	 * Edit entries cover that row record and, when it is also a DataRecord, the clicked cell's
	 * value.
	 */
	private void addRowMenuItems(JPopupMenu dataStorePopup, Object rowRecord,
			Object cellRecord, JTable table) {
		TableModel tableModel = table.getModel();
	
		if (rowRecord instanceof DataRecord
				&& tableModel instanceof DataStoreBasedTableModel<?>) {
			DataRecord dr = (DataRecord) rowRecord;
	
			EditDataRecordAction edit = new EditDataRecordAction(rowRecord, Boolean.FALSE,
							"Edit " + dr.getRecordType(), QuickEditApp.getInstance().getCurrentView());
	
			if (edit != null) {
				dataStorePopup.add(edit);
			}
	
			if (cellRecord != null && cellRecord instanceof DataRecord) {
				DataRecord cellDataRecord = (DataRecord) cellRecord;
				EditDataRecordAction cellEdit = new EditDataRecordAction(cellDataRecord, Boolean.FALSE,
						"Edit " + cellDataRecord.getRecordType(), QuickEditApp.getInstance().getCurrentView());
	
				if (cellEdit != null) {
					dataStorePopup.add(cellEdit);
				}
			}
	
			// Delete covers every selected row whose model object is a DataRecord, not just the
			// clicked one; rows holding other objects are skipped. The label uses the clicked
			// row's record type, with "Multiple " inserted when two or more records qualify.
			DataStoreBasedTableModel<?> model = (DataStoreBasedTableModel<?>) tableModel;
			if (table != null) {
				int[] selectedRows = table.getSelectedRows();
				ArrayList<DataRecord> records = new ArrayList<DataRecord>(
						selectedRows.length);
				for (int i = 0; i < selectedRows.length; i++) {
					int modelRow = selectedRows[i];
					if (table.getRowSorter() != null) {
						modelRow = table.getRowSorter().convertRowIndexToModel(
								modelRow);
					}
					Object o = model.getRowUnit(modelRow);
					if (o instanceof DataRecord)
						records.add((DataRecord) o);
				}
	
				// The instanceof check also rules out a null store before DeleteDataRecordAction
				// is built.
				if (records.size() > 0 && model.getDataStore() instanceof RecordBasedDataStore) {
					String multipleStr = records.size()>1 ? "Multiple " : "";
					String menuName = "Delete " + multipleStr + dr.getRecordType(); 
					dataStorePopup.add(new DeleteDataRecordAction(
							records, model.getDataStore(), menuName));
				}
			}
		}
	}

	/**
	 * Both lookup menus get a ReportMenuBuilder as menu listener, constructed with true for the
	 * report menu and false for the record type menu.
	 */
	private void addManagementActions(JPopupMenu dataStorePopup, JTable table) {
		JMenu reports = new JMenu("View Report Table");
		reports.addMenuListener(new ReportMenuBuilder(reports, true));
		dataStorePopup.add(reports);
	
		JMenu records = new JMenu("View STDF Record Type Table");
		records.addMenuListener(new ReportMenuBuilder(records, false));
		dataStorePopup.add(records);
	
		dataStorePopup.add(new CloseTabAction("Close Current Table",
				table.getClientProperty("TabbedPane"), 
				QuickEditApp.getInstance().getCurrentView()));
	
		dataStorePopup.add(new FindColumnAction(table));
	
		dataStorePopup.add(new SortTableAction(table));
	}

	/**
	 * Closing goes through the TabCloser's selected tab; the action does nothing when no TabCloser
	 * was given.
	 */
	private class CloseTabAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private TabCloser tc = null;

		public CloseTabAction(String label, Object tabbedPane, TabCloser tc) {
			super(label);
			this.tc = tc;
		}

		public void actionPerformed(ActionEvent event) {
			if (tc != null){
				tc.closeSelectedTab();
			}
		}
	}
	
	/**
	 * Follows the application, its current view and that view's selected view, returning null at
	 * the first link that is missing.
	 */
	private NewModelView getModelView(JTable table) {
		if (QuickEditApp.getInstance() !=null){
			if (QuickEditApp.getInstance().getCurrentView() != null) {
				if (QuickEditApp.getInstance().getCurrentView().getSelectedView() !=null) {
					return QuickEditApp.getInstance().getCurrentView().getSelectedView();
				}
			}
		}
		return null;
	}

	/**
	 * Gathers the option names registered for the table model's class, then those for the selected
	 * view's class, and adds each through one OptionListener after a separator. No separator is
	 * added when neither list has entries.
	 */
	private void addOptionsForContext(JPopupMenu dataStorePopup, JTable table) {
		List<String> contextOptions = new ArrayList<String>();
		getContextOptions(contextOptions, table.getModel().getClass());
		NewModelView view = getModelView(table);
		if (view != null) {
			getContextOptions(contextOptions, view.getClass());
		}
		if (contextOptions != null && !contextOptions.isEmpty()) {
			dataStorePopup.addSeparator();
			OptionListener ol = new OptionListener(null);
			Iterator<String> options = contextOptions.iterator();
			while (options.hasNext()) {
				String option = options.next();
				ol.addOptionToMenu(dataStorePopup, option);
			}
		}
	}

	/**
	 * NewOptionsManager may return null for a context without options; that adds nothing to the
	 * list.
	 */
	private void getContextOptions(List<String> fullList, Object context) {
		if (context != null) {
			List<String> newOptions = NewOptionsManager.getInstance().getContextOptionList(
					context);
			if (newOptions != null) {
				fullList.addAll(newOptions);
			}
		}
	}

	/**
	 * Returns whether the action was added, so callers can count entries; a null action is
	 * skipped.
	 */
	private boolean addAction(JPopupMenu dataStorePopup, Action a) {
		if (a != null) {
			dataStorePopup.add(a);
			return true;
		} else {
			return false;	
		}
	}

	/**
	 * Deletes a fixed collection of records from its store after asking whether dependent records
	 * should go too.
	 */
	private class DeleteDataRecordAction extends AbstractAction {

		Collection<DataRecord> records;

		RecordBasedDataStore dataStore = null;

		private static final long serialVersionUID = 1L;

		public DeleteDataRecordAction(Collection<DataRecord> recordValues,RecordBasedDataStore store,
				String label) {
			super(label);

			records = recordValues;

			dataStore = store;
		}

		public void actionPerformed(ActionEvent event) {
			if (records != null && dataStore != null) {
				try {
					// Only YES (0) deletes dependents as well. NO, or closing the dialog, still
					// deletes the records themselves but keeps their dependents. Any failure goes
					// to the application's exception handler.
					int deleteContained = JOptionPane.showConfirmDialog(null, "Delete Dependent Records",
							"Deleted Dependent",
							JOptionPane.YES_NO_OPTION);
					dataStore.deleteRecords(records, deleteContained == 0);
					redrawView();

				} catch (Throwable error) {
					ExceptionHandlerManager.getInstance().handleException(error);
				}
			}
		}

	}

	/**
	 * Redraws through the application's current view at call time and does nothing when there is
	 * none.
	 */
	private static void redrawView() {
		DataFileView view = QuickEditApp.getInstance().getCurrentView();
		if (view != null){
			view.redrawViews();
		}
	}
	
	 /**
	  * Deletes the tests captured at menu build time from the store, then redraws the current
	  * view.
	  */
	 private class DeleteTestsAction extends AbstractAction {

		private static final long serialVersionUID = 1L;
		private Collection<Test> tests;
		private RecordBasedDataStore dataStore;

		public DeleteTestsAction(Collection<Test> testsToDelete, RecordBasedDataStore store) {
			super("Delete Selected Tests");
			this.tests = testsToDelete;
			this.dataStore = store;
		}

		public void actionPerformed(ActionEvent e) {
			dataStore.deleteTests(tests);
			redrawView();
		}
	}

	/**
	 * Looks up a chart action by name through ComponentClassHelper using the application
	 * properties; callers treat a null result as that chart not being offered.
	 */
	private Action getNoParamChartAction(String name){
		return (Action) ComponentClassHelper.invokeMethodForOneArg(QuickEditApp.getProperties(), 
							"CreateChartAction",
							"getChartAction", true, name);
	}
	
	/**
	 * Builds the "Filter Data..." submenu only for filterable models. Part filters replace the
	 * view's current part filter. Test filters either replace the current one or merge with it,
	 * and every change redraws.
	 */
	private void addFilters(JPopupMenu dataStorePopup, JTable table, int row, int col, List<Test> allTests, List<Object> allRowUnits, List<PartInsertion> allParts) {
		
		
		if (table != null) {
			if (table.getModel() != null && table.getModel() instanceof FilterableTableModel) {
				JMenu filterMenu = new JMenu("Filter Data...");
				FilterableTableModel ftm = (FilterableTableModel) table.getModel();
				// The part under the click; when it is null, the per-site and per-bin entries are
				// left out.
				PartInsertion part = ftm.getPartInsertion(row, col);
				
				JMenu includeMenu = new JMenu("Include...");
				JMenu excludeMenu = new JMenu("Exclude...");
				JMenu sampleMenu = new JMenu("Show Random Sample...");
				
				filterMenu.add(excludeMenu);
				filterMenu.add(includeMenu);
				filterMenu.add(sampleMenu);
				
				// Captured when the menu is built, so filters go to this view, while each redraw
				// asks the application for its current view at click time.
				DataFileView dfView = QuickEditApp.getInstance().getCurrentView();
				// The part filter is first set to null, then to the new one; passing null
				// therefore just clears it.
				Consumer<PartFilter> setPartFilter = pf -> {
					dfView.setPartFilter(null);
					dfView.setPartFilter(pf);
					QuickEditApp.getInstance().getCurrentView().redrawViews();
				};
				
				Consumer<Predicate<BasicSummary<?>>> replaceTestFilter = tf -> {
					dfView.setTestFilter(null);
					dfView.setTestFilter(tf);
					QuickEditApp.getInstance().getCurrentView().redrawViews();
				};
				
				// Merges with the existing test filter, so repeated exclusions or name filters
				// accumulate instead of replacing each other.
				Consumer<Predicate<BasicSummary<?>>> appendTestFilter = tf -> {
					dfView.setTestFilter(TestFilter.mergeTestFilters(dfView.getTestFilter(), tf));
					QuickEditApp.getInstance().getCurrentView().redrawViews();
				};
				
				// Random samplers for fractions from 0.01 to 0.5; each pick builds a new sampler
				// and replaces any part filter.
				sampleMenu.add(new JMenuItem("1%")).addActionListener(l -> setPartFilter.accept( PartFilter.getRandomSampler(0.01) ));
				sampleMenu.add(new JMenuItem("10%")).addActionListener(l -> setPartFilter.accept( PartFilter.getRandomSampler(0.1) ));
				sampleMenu.add(new JMenuItem("20%")).addActionListener(l -> setPartFilter.accept( PartFilter.getRandomSampler(0.2) ));
				sampleMenu.add(new JMenuItem("50%")).addActionListener(l -> setPartFilter.accept( PartFilter.getRandomSampler(0.5) ));
				
				if (part != null) {
					includeMenu.add(new JMenuItem("Include Only Selected Site")).addActionListener(l -> setPartFilter.accept( PartFilter.getPartFilterBySite(part.getHeadSite()) ));
					includeMenu.add(new JMenuItem("Include Only Selected Hard Bin")).addActionListener(l -> setPartFilter.accept( PartFilter.getPartFilterByHardBin(part.getHardwareBin()) ));
					includeMenu.add(new JMenuItem("Include Only Selected Soft Bin")).addActionListener(l -> setPartFilter.accept( PartFilter.getPartFilterBySoftBin(part.getSoftwareBin()) ));
					excludeMenu.add(new JMenuItem("Exclude Selected Site")).addActionListener(l -> setPartFilter.accept( PartFilter.getPartFilterExcludeBySite(part.getHeadSite()) ));
					excludeMenu.add(new JMenuItem("Exclude Selected Hard Bin")).addActionListener(l -> setPartFilter.accept( PartFilter.getPartFilterExcludeByHardBin(part.getHardwareBin()) ));
					excludeMenu.add(new JMenuItem("Exclude Selected Soft Bin")).addActionListener(l -> setPartFilter.accept( PartFilter.getPartFilterExcludeBySoftBin(part.getSoftwareBin()) ));
				}
				includeMenu.add(new JMenuItem("Include Only Failed Parts")).addActionListener(l -> setPartFilter.accept( PartFilter.failedPartsFilter ));
				includeMenu.add(new JMenuItem("Include Only Tests With Failures")).addActionListener(l -> replaceTestFilter.accept( TestFilter.failedTestsFilter ));
				includeMenu.add(new JMenuItem("Include Only Failed Parts And Tests With Failures")).addActionListener(l -> {
										replaceTestFilter.accept( TestFilter.failedTestsFilter );
										setPartFilter.accept( PartFilter.failedPartsFilter );});
				includeMenu.add(new JMenuItem("Include Only Latest Testing")).addActionListener(l -> setPartFilter.accept( PartFilter.getPartFilterIncludeLatest() ));
				includeMenu.add(new JMenuItem("Include Only First Testing")).addActionListener(l -> setPartFilter.accept( PartFilter.getPartFilterIncludeFirst() ));
				includeMenu.add(new JMenuItem("Include Only Superseded Parts")).addActionListener(l -> setPartFilter.accept( PartFilter.getPartFilterIncludeSuperseded()));
				// Keeps only parts contained in allParts as gathered when the menu was built; a
				// null part never passes.
				includeMenu.add(new JMenuItem("Include Only Selected Parts")).addActionListener(l -> setPartFilter.accept( p -> {
					if (p == null) return false;
					try {
						return allParts.contains(p);
					} catch (NullPointerException npe) {
						throw npe;
					}				
				}));

				// "Exclude Superseded Parts" and "Exclude Retested Parts" reuse the include-latest
				// and include-first part filters.
				excludeMenu.add(new JMenuItem("Exclude Superseded Parts")).addActionListener(l -> setPartFilter.accept( PartFilter.getPartFilterIncludeLatest() ));
				excludeMenu.add(new JMenuItem("Exclude Retested Parts")).addActionListener(l -> setPartFilter.accept( PartFilter.getPartFilterIncludeFirst() ));
				excludeMenu.add(new JMenuItem("Exclude Failed Parts")).addActionListener(l -> setPartFilter.accept( PartFilter.passedPartsFilter ));
				excludeMenu.add(new JMenuItem("Exclude Tests With Failures")).addActionListener(l -> replaceTestFilter.accept( TestFilter.excludeFailedTestsFilter ));
				excludeMenu.add(new JMenuItem("Exclude Failed Parts And Tests With Failures")).addActionListener(l -> {
					replaceTestFilter.accept( TestFilter.excludeFailedTestsFilter );
					setPartFilter.accept( PartFilter.passedPartsFilter );});
				// A part is dropped when it has at least one failed test. While a test filter is
				// active, only the failed tests that TestFilter.getDataStoreTestsFromFilter
				// returns for the view's store count, and the part is kept if none remain.
				excludeMenu.add(new JMenuItem("Exclude Parts Failing Selected Tests")).addActionListener(l -> setPartFilter.accept( p -> {
					if (p.getFailedTests() != null && !p.getFailedTests().isEmpty()) {
						List<Test> tests = dfView.getTestFilter() == null ? new ArrayList<Test>(p.getFailedTests())
								: TestFilter.getDataStoreTestsFromFilter(dfView.getDataStore(), dfView.getTestFilter(), p.getFailedTests());
						if (!tests.isEmpty()) {
							return false;
						} else return true;
					} else return true;
				}));
				excludeMenu.add(new JMenuItem("Exclude Selected Parts")).addActionListener(l -> setPartFilter.accept( p -> !allParts.contains(p) ));
				// These entries need the cell-based test list, which is copied into a TreeSet when
				// clicked. Include replaces the test filter, while exclude merges with it.
				if (allTests != null && !allTests.isEmpty()) {
					excludeMenu.add(new JMenuItem("Exclude Selected Tests")).addActionListener(l -> appendTestFilter.accept( TestFilter.makeExcludeTestsFilter(new TreeSet<Test>(allTests))));
					includeMenu.add(new JMenuItem("Include Only Selected Tests")).addActionListener(l -> replaceTestFilter.accept( TestFilter.makeIncludeTestsFilter(new TreeSet<Test>(allTests))));
				}
				
				// Empty input or a cancelled dialog does nothing. Otherwise the text goes through
				// StringUtils.transformStringFilter, is compiled case-insensitively and must match
				// the whole test name, and the resulting filter is merged with any existing one.
				includeMenu.add(new JMenuItem("Define Test Name Filter And Include Matching Tests")).addActionListener((l -> {
					String filterStr = JOptionPane.showInputDialog(null, "Enter (Case Insensitive) Test Filter, Use * for Wildcard, Implicit * at Start and End", 
							"");
					if (filterStr != null && !filterStr.isEmpty()) {
						String finalFilterStr = StringUtils.transformStringFilter(filterStr);
						Pattern pattern = Pattern.compile(finalFilterStr, Pattern.CASE_INSENSITIVE);
						appendTestFilter.accept( (bs) -> {
							boolean matched = pattern.matcher(bs.getTest().getName()).matches(); 
							return matched; 
						});
					}
				}
				));
				
				// Clearing passes null through the same replace paths, so each clear also redraws;
				// "Clear All Filters" redraws twice.
				filterMenu.add(new JMenuItem("Clear Test Filters")).addActionListener(l -> replaceTestFilter.accept( null ));
				filterMenu.add(new JMenuItem("Clear Part Filters")).addActionListener(l -> setPartFilter.accept( null ));
				filterMenu.add(new JMenuItem("Clear All Filters")).addActionListener(l -> {
					replaceTestFilter.accept( null );
					setPartFilter.accept( null );
				});
				
				dataStorePopup.add(filterMenu);
			}
		}
		
	}

	/**
	 * Chart and test-role entries depend on the selected view. Its name picks fixed bin charts,
	 * and its model must be data-store based for deletion and role actions. The method returns
	 * with no entries when no view is selected.
	 */
	private void addChartOptions(JPopupMenu dataStorePopup,
			Object rowRecord, Object cellRecord, Test test, 
			JTable table, List<Test> allTests,
			List<Object> allRowRecords) {
		Action action;
		NewModelView view = getModelView(table);

		if (view == null) return;
		
		int reportsAdded = 0;

		// View names are compared exactly; any other name adds no fixed chart.
		if (view.getName().equals("Wafer Bin Map") || view.getName().equals("Stacked Bin Map")) {
			action = getNoParamChartAction("Wafer Bin Map");
			if (action != null) {
				dataStorePopup.add(action);
				reportsAdded++;
			}
		} else if (view.getName().equals("Hardware Bin Records (HBR)")
				|| view.getName().equals("Software Bin Records (SBR)")
				|| view.getName().equals("Bin Count Pareto")
				|| view.getName().equals("Bin % Pareto")
				) {
			action = getNoParamChartAction("Bin Pareto");
			if (action != null) {
				dataStorePopup.add(action);
				reportsAdded++;
			}

			action = getNoParamChartAction("Bin Failure Pareto");
			if (action != null) {
				dataStorePopup.add(action);
				reportsAdded++;
			}
		}

		Test selectedTest = null;
		List<Test> selectedTests = null;
		List<Test> selectedParametricTests = null;

		// Tests come from the row records when the clicked row holds a Test or a BasicSummary, and
		// BasicSummary rows are mapped to their test.
		if (rowRecord instanceof Test || rowRecord instanceof BasicSummary) {
			if (rowRecord instanceof Test) {
				selectedTest = (Test) rowRecord;
			} else {
				selectedTest = ((BasicSummary<?>) rowRecord).getTest();
			}
			// if single table row, then filter out non Test objects from list,
			// otherwise we have a table column visualization, use all selected tests
			if (allRowRecords != null && allRowRecords.size() > 0) {
				selectedTests = Lists.newArrayList();
				for (Object o : allRowRecords) {
					if (o instanceof Test) {
						selectedTests.add((Test) o);
					} else if (o instanceof BasicSummary<?>) {
						selectedTests.add(((BasicSummary<?>) o).getTest());
					}
				}
			}
		}

		// Without a row-based test, the cell-based list is used, which is null for tables that are
		// not test-result based. A single row test becomes a one-element list. Its parametric list
		// is set here only when that test is parametric; otherwise it is computed below and ends
		// up empty.
		if (selectedTest == null) {
			selectedTests = allTests;
		} else { 
			if (selectedTests == null) {
				selectedTests = ImmutableList.of(selectedTest);
				if (selectedTest instanceof ParametricTest)
					selectedParametricTests = selectedTests;
			}
		}

		// Statistics covers all selected tests. The four other plots appear only when at least one
		// test is parametric, and only parametric tests are passed to them. Each plot adds 0 or 1
		// to reportsAdded.
		if (selectedTests != null && selectedTests.size()>0) {
			if (selectedParametricTests == null) {
				selectedParametricTests = Lists.newArrayList();
				for (Test t : selectedTests) {
					if (t instanceof ParametricTest)
						selectedParametricTests.add(t);
				}
			}
			
			reportsAdded += addTestPlot(dataStorePopup, selectedTests, "Statistics ");

			if (selectedParametricTests != null && selectedParametricTests.size()>0) {
				reportsAdded += addTestPlot(dataStorePopup, selectedParametricTests, "Box Plot ");
			
				reportsAdded += addTestPlot(dataStorePopup, selectedParametricTests, "Histogram ");

				reportsAdded += addTestPlot(dataStorePopup, selectedParametricTests, "Normal Probability Plot ");
	
				reportsAdded += addTestPlot(dataStorePopup, selectedParametricTests, "Trend Chart ");
			}
		}

		// Separates chart entries from the delete and role entries below; it is omitted when no
		// chart was added.
		if (reportsAdded > 0) dataStorePopup.addSeparator();

		if (selectedTests != null && !selectedTests.isEmpty() && view.getModel() instanceof DataStoreBasedTableModel) {
			RecordBasedDataStore ds = ((DataStoreBasedTableModel<?>)view.getModel()).getDataStore();
			action = new DeleteTestsAction(selectedTests, ds);
			addAction(dataStorePopup, action);
			
			// Coordinate and wafer roles require exactly one parametric test, since each part
			// takes one value from it.
			if (selectedTests.size() == 1 && selectedTests.get(0) instanceof ParametricTest) {
				final ParametricTest onlySelected = (ParametricTest) selectedTests.get(0);
	
				// Marks the test as the X test, writes each result into its part's X location and
				// records the role in the rule set. The cast to short drops the fraction, so 12.7
				// becomes 12; the Y action below works the same way.
				action = new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						onlySelected.setXTest(true);
						
						ResultsForTest<Test, PartInsertion> rft = ds.getTestResultHolder().getAllResultsForTest(onlySelected);
						
						for (TestResult tr : rft.getResults()) {
							tr.getPart().setXLocation((short) tr.getResultValue());
						}
						
						addTestRule(onlySelected, tr -> tr.setX(true));
					}
				};
	
				action.putValue(Action.NAME, "Use Selected Test as X Coordinate");
	
				addAction(dataStorePopup, action);
	
				action = new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						onlySelected.setYTest(true);
						
						ResultsForTest<Test, PartInsertion> rft = ds.getTestResultHolder().getAllResultsForTest(onlySelected);
						
						for (TestResult tr : rft.getResults()) {
							tr.getPart().setYLocation((short) tr.getResultValue());
						}
						
						addTestRule(onlySelected, tr -> tr.setY(true));
					}
				};
	
				action.putValue(Action.NAME, "Use Selected Test as Y Coordinate");
	
				addAction(dataStorePopup, action);
	
				// Each result's float text is cut at the point to form a wafer ID, so 3.0 gives
				// "3". The map shares one Wafer per ID across parts. Each Wafer is looked up in
				// the part's insertion by lot ID and that string, and is created and added to the
				// insertion when missing.
				action = new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						onlySelected.setWaferIdTest(true);
						logger.info("set wafer id test " + onlySelected);
						ResultsForTest<Test, PartInsertion> rft = ds.getTestResultHolder().getAllResultsForTest(onlySelected);
						
						Map<String, Wafer> wafers = Maps.newHashMap();
						
						for (TestResult tr : rft.getResults()) {
							String str = Float.toString(tr.getResultValue());
							str = str.substring(0, str.indexOf("."));
							tr.getPart().setWafer(wafers.computeIfAbsent(str, st -> { 
									
									Wafer sl = tr.getPart().getInsertion().getWafer(tr.getPart().getInsertion().getLot().getLotid(), st);  
									if (sl == null) {
										sl = new Wafer(tr.getPart().getInsertion().getLot(), st);
										tr.getPart().getInsertion().getWafers().add(sl);
									}
									return sl;
								}));
						}
						
						addTestRule(onlySelected, tr -> tr.setWafer(true));
					}
				};
	
				action.putValue(Action.NAME, "Use Selected Test as Wafer ID");
	
				addAction(dataStorePopup, action);
			}
			
			if (selectedTests.size() >= 1) {
				final List<Test> finalSelected = selectedTests;
			
				// For each part, the non-null result strings of the selected tests, with any
				// trailing ".0" removed, are joined with ":" into its serial number; 12.0 and 7.5
				// give "12:7.5". A part with no results gets an empty string. The results list is
				// reused and cleared after each part.
				action = new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						List<String> results = new ArrayList<String>();
						for (PartInsertion pi : ds.getPartResultHolder().getParts()) {
							for (Test selectedTest : finalSelected) {
								TestResult tr = pi.getResult(selectedTest);
								if (tr != null){
									String str = tr.getResultString();
									if (str.endsWith(".0")) {
										results.add(str.substring(0,str.length()-2));
									} else {
										results.add(str);
									}
								}
							}
							String id = results.stream().filter( s -> s != null).collect(Collectors.joining(":"));
							pi.setSerialNumber(id);
							results.clear();
						}
						
						for (Test t : finalSelected) {
							addTestRule(t, tr -> tr.setPartSerial(true));
							if (t instanceof ParametricTest)
								((ParametricTest)t).setSerialIdTest(true);
						}
					}
				};
	
				action.putValue(Action.NAME, "Use Selected Tests as Unique Part ID");
	
				addAction(dataStorePopup, action);
			
				// Same gathering as the serial ID, but joined with spaces into the part timestamp;
				// 10.0 and 30.0 give "10 30".
				action = new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						List<String> results = new ArrayList<String>();
						for (PartInsertion pi : ds.getPartResultHolder().getParts()) {
							for (Test selectedTest : finalSelected) {
								TestResult tr = pi.getResult(selectedTest);
								if (tr != null){
									String str = tr.getResultString();
									if (str.endsWith(".0")) {
										results.add(str.substring(0,str.length()-2));
									} else {
										results.add(str);
									}
								}
							}
							pi.setTimestamp(results.stream().filter( s -> s != null).collect(Collectors.joining(" ")));
							results.clear();
						}
						
						for (Test t : finalSelected) {
							addTestRule(t, tr -> tr.setTimestamp(true));
							if (t instanceof ParametricTest)
								((ParametricTest)t).setTimestampTest(true);
						}
					}
				};
	
				action.putValue(Action.NAME, "Use Selected Tests as Part Timestamp");
				
				addAction(dataStorePopup, action);
			
				// Rule set captured when the menu is built; the clear entry is added only when one
				// exists. The action clears the seven role flags on each parametric test and the
				// matching rule flags, then saves the set to the current rules file, logging any
				// failure.
				final RuleSet rs = NewOptionsManager.getInstance().getCurrentRules();
				action = new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						for(Test t : finalSelected) {
							if (t instanceof ParametricTest) {
								ParametricTest pt = (ParametricTest) t;
								pt.setXTest(false);
								pt.setYTest(false);
								pt.setWaferIdTest(false);
								pt.setTimestampTest(false);
								pt.setSerialIdTest(false);
								pt.setSiteTest(false);
								pt.setLotTest(false);
								clearSpecialTestRules(pt);
							}
						}
						try {
							rs.saveRules(NewOptionsManager.getInstance().getCurrentRulesFile());
						} catch (IOException io) {
							io.printStackTrace();
							logger.warning(io + " saving test rules to " + NewOptionsManager.getInstance().getCurrentRulesFile());
						}
					}
				};
				if (rs != null) {
					action.putValue(Action.NAME, "Clear Special Meanings of Selected Tests");
					addAction(dataStorePopup, action);
				}
			}
		}
	}


	/**
	 * Finds the rule by program name, number and test name, or creates one, applies the changes
	 * and persists them. When no rule set exists, a new one is installed first, so the rule is
	 * always new in that case. New rules go to RuleSet.addTestRule with the "Auto Read And Save
	 * Filter Rules From File" option flag; changed existing rules trigger an immediate save.
	 * Returns null for a null test.
	 */
	private TestRule addTestRule(Test test, Consumer<TestRule> changes) {
		if (test == null) return null;
		TestRule rule = null;
		RuleSet rs = NewOptionsManager.getInstance().getCurrentRules();
		boolean newRule = false;

		if (rs == null) {
			rs = new RuleSet();
			NewOptionsManager.getInstance().setCurrentRules(rs);
		} else {
			rule = rs.getRuleForTest(test.getProgram().getName(), test.getNumber(), test.getName());
		}

		if (rule == null) {
			newRule = true;
			rule = new TestRule(test.getNumber(), test.getName(), test.getProgram().getName());
		}

		changes.accept(rule);

		if (newRule) {
			rs.addTestRule(rule, NewOptionsManager.getInstance().optionIsTrue("Auto Read And Save Filter Rules From File"));
		} else {
			try {
				rs.saveRules(NewOptionsManager.getInstance().getCurrentRulesFile());
			} catch (IOException io) {
				io.printStackTrace();
				logger.warning(io + " saving test rules to " + NewOptionsManager.getInstance().getCurrentRulesFile());
			}
		}

		return rule;
	}
	
	/**
	 * Clears six role flags on the test's existing rule. It does nothing without a rule set or
	 * matching rule, and it does not save.
	 */
	private void clearSpecialTestRules(ParametricTest pt) {
		RuleSet rs = NewOptionsManager.getInstance().getCurrentRules();
		if (rs != null ) {
			TestRule tr = rs.getRuleForTest(pt.getProgram().getName(), pt.getNumber(), pt.getName());
			if (tr != null) {
				tr.setLot(false);
				tr.setWafer(false);
				tr.setPartSerial(false);
				tr.setX(false);
				tr.setY(false);
				tr.setTimestamp(false);
			}
		}
	}

	/**
	 * Returns 1 when CreateChartAction supplied an action for this plot name and these tests, 0
	 * otherwise, so callers can sum added entries.
	 */
	private int addTestPlot(JPopupMenu popup, List<Test> selectedTests, String plotName) {
		Action action;
		int i = 0;
		action = CreateChartAction.getParameterizedChartAction(plotName, selectedTests);
		if (addAction(popup, action)) i++;
		return i;
	}
}
