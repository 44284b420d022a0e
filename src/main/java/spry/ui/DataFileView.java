/*
 * Presents one set of loaded test data files as an internal frame whose tabs are model views built
 * by a factory, and rebuilds every created view's model whenever the underlying
 * RecordBasedDataStore or an option changes. Files arrive through addDataFile, which loads them
 * and either replaces the store, concatenates it into a MultiFileDataStore or merges it into the
 * existing store. Tab titles are also factory identifiers, so selecting, closing, listing and
 * searching views all map a title back to its view through the factory. Edited or newly created
 * records of this view's files are collected in editedRecords. After close, the tab pane, tab map
 * and factory are null and the object cannot be reused.
 */
package spry.ui;

import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableModel;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.DataStoreListener;
import spry.model.LotInsertion;
import spry.model.ModelClassFactory;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.part.PartFilter;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.PartInsertionResultTableModel;
import spry.model.test.TestFilter;
import spry.ui.pro.chart.TestSelectionManager;
import spry.ui.util.FindDialog;
import spry.ui.util.TabCloser;
import spry.ui.view.ModelViewFactoryInitializer;
import spry.ui.view.NewModelView;
import spry.ui.view.TableModelView;
import spry.util.ApplicationSettings;
import spry.util.NewOptionChangeListener;
import spry.util.NewOptionsManager;
import spry.util.RecordPropertyChangeDistributor;
import spry.util.TooManyErrorsException;

/**
 * This class is a wrapper around a data file
 */
public class DataFileView
implements TreeSelectionListener,
		NewOptionChangeListener,
		TabCloser,
		DataStoreListener,
DataRecordCreationListener {

	/**
	 * Set to null while the frame is closing, so close does not dispose it a second time.
	 */
	private JInternalFrame frame;
	public JTabbedPane tabPane;
	/**
	 * Null until the first file is added, and again after addDataFile is called with
	 * keepExistingData false; dataStoreChanged replaces it.
	 */
	private RecordBasedDataStore dataStore;
	private ModelClassFactory<NewModelView> factory;
	/**
	 * Maps a view identifier (also its tab title) to the component of each view created so far;
	 * presence of a key is what isTableEnabled reports.
	 */
	public TreeMap<String, JComponent> tabMap;
	private FindDialog findDialog;
	/**
	 * Holds one boolean per view identifier recording whether that view's tab was left open, read
	 * at startup and written by selectItem and closeSelectedTab.
	 */
	private Preferences prefs = null;
	private boolean showAllViews = false;
	private PartFilter partFilter = null;
	/**
	 * Accumulates filters through TestFilter.mergeTestFilters until it is reset with null.
	 */
	private Predicate<BasicSummary<?>> testFilter = null;
	private static Logger logger = Logger.getLogger("spry.ui");
	/**
	 * Every record reported by creationFinished, in arrival order and including duplicates.
	 */
	private List<DataRecord> editedRecords = Lists.newArrayList();

	// Instantiated once so the class is loaded before any views are built
	static {
		new TableModelView();
	}

	public DataFileView() {
		initialize();
	}

	public ModelClassFactory<NewModelView> getViewFactory() {
		return factory;
	}

	@SuppressWarnings("unused")
	private void initialize() {
		try {
			prefs = Preferences.userNodeForPackage(DataFileView.class);
			// Only the text "true", in any letter case, turns on showAllViews; a missing property
			// leaves it false.
			String showAllStr = QuickEditApp.getProperties().getProperty("ShowAllViews");
			if (showAllStr != null && 
					showAllStr.equalsIgnoreCase(Boolean.TRUE.toString())) {
				this.showAllViews = true;
			}

			frame = new JInternalFrame();
			tabMap = new TreeMap<String, JComponent>();
			factory = ModelViewFactoryInitializer
					.getModelViewFactory(QuickEditApp.getProperties());
			// Must follow the factory and prefs setup above, because choosing the initial tabs
			// reads both of them and showAllViews.
			initializeTabbedPane();

			setModelDefaults();
			frame.getContentPane().add(tabPane, BorderLayout.CENTER);
			frame.setSize(850, 575);

			frame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
			frame.addInternalFrameListener(new IFrameListener());
			// Option changes reach optionValueChanged, which refreshes the title and rebuilds the
			// views.
			NewOptionsManager.getInstance().addListener(this);
			// a record of this view's files edited in a table is audited as a created one is
			RecordPropertyChangeDistributor.getInstance().addListener(e -> {
				// Matches by reference against each data file of the current store; while no store
				// is loaded the loop does not run, so no edit is recorded.
				for (int i = 0; dataStore != null && i < dataStore.getDataFileCount(); i++) {
					if (((DataRecord) e.getSource()).getSourceFile() == dataStore.getDataFile(i)) {
						creationFinished(true, (DataRecord) e.getSource());
					}
				}
			});
			// No redraw here because no data store has been loaded yet.
			this.setPartFilter(PartFilter.getPartFilterFromOptions(), false);
		} catch (Exception e) {
			// Any failure is printed and leaves the view only partly built.
			e.printStackTrace();
		}

	}

	public JInternalFrame getViewFrame() {
		return frame;
	}

	public RecordBasedDataStore getDataStore() {
		return dataStore;
	}

	@SuppressWarnings("unused")
	private void initializeTabbedPane() {
		tabPane = new JTabbedPane();

		for(NewModelView view : factory.getMembers()) {
			// A view opens at startup only if it allows an initial open and either showAllViews is
			// on or its stored preference is true, the preference defaulting to the view's
			// visible-by-default flag.
			boolean showByDefault = (view.isAllowInitialOpen() && 
								     (this.showAllViews || prefs.getBoolean(view.getIdentifier(), view.isVisibleByDefault())));
			if (showByDefault) {
				view.createView();
				view.setContainingTabbedPane(tabPane);
				view.addMouseListener(new DataTableMouseListener(view));
				JComponent component = view.getView();
				tabPane.addTab(view.getIdentifier(), component);
				tabMap.put(view.getIdentifier(), component);
			}
		}
	}

	/**
	 * Returns the view only when this call created it; for a name already in tabMap it re-adds the
	 * existing component, selects its tab and returns null.
	 */
	public NewModelView selectItem(String itemName) {
		// Views are lazy inited, that is, only created when they are needed -
		// that way we initialize it into the current state of the world, that
		// is, using the data store we have
		if (tabMap == null) {
			System.out.println("currentView.tabMap is null");
		}
		JComponent itemDisplay = tabMap.get(itemName);
		NewModelView view = null;
		// A new view gets its model built from the current store at once, so it shows the same
		// data as the views already open.
		if (itemDisplay == null) {
			view = factory.getMember(itemName);
			view.createView();
			view.addMouseListener(new DataTableMouseListener(view));
			itemDisplay = view.getView();
			// Build the model from the current data store
			try {
				view.recreateModel(getDataStore());
			} catch (Exception e) {
				e.printStackTrace();
			}
			tabMap.put(itemName, itemDisplay);
			view.setContainingTabbedPane(tabPane);
		}
		tabPane.addTab(itemName, itemDisplay);
		int currIndex = tabPane.indexOfTab(itemName);
		if (currIndex >= 0) {
			tabPane.setSelectedIndex(currIndex);
		}
		// Remembered as open, so the next startup shows this tab again.
		prefs.putBoolean(itemName, true);
		return view;
	}

	public boolean isTableEnabled(String tableName) {
		return (tabMap.containsKey(tableName));
	}

	/**
	 * Returns false only when newDataStore is null, after showing an error dialog on the Swing
	 * event thread; every other path returns true.
	 */
	public boolean addDataStore(RecordBasedDataStore newDataStore, DataFile newFile, boolean merge) {
		if (newDataStore == null) {
			try {
				final DataFile f = newFile;
				javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						javax.swing.JOptionPane
						.showMessageDialog(null, "Error opening file: " + f.getName() + 
								" is not a valid STDF file");
					}
				});
			} catch (Exception e1) {
			}
			return false;
		}
		// Automatically add the lot insertions to the db
		List<LotInsertion> liList = newDataStore.getLotInsertions();
		if (liList != null) {
			liList.forEach((li) -> LotInsertionTableModel.saveLotInsertion(li));
		}
		
		// Wafer presence is judged from the first lot insertion of the store already loaded,
		// before the new data is added.
		boolean hasWafers = false;
		// Check whether the existing data has wafers
		if (dataStore != null && 
				dataStore.getLotInsertions() != null && 
				!dataStore.getLotInsertions().isEmpty() && 
				!((LotInsertion) dataStore.getLotInsertions().get(0)).getWafers().isEmpty()) {
			hasWafers = true;
		}
		
		if (dataStore == null) {
			// Easy case
			dataStore = newDataStore;
		} else {
			// Harder case - there is already data loaded, so need to merge/add 
			// data store
			if (dataStore instanceof MultiFileDataStore) {
				// Already a multi file store, just call add
				((MultiFileDataStore)dataStore).addDataStore(newDataStore);
			} else {
				// First case: simple file concatenation
				if (!merge || (hasWafers && ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files"))) {
					MultiFileDataStore multiStore = new MultiFileDataStore();
					multiStore.addDataStore(dataStore);
					multiStore.addDataStore(newDataStore);
					dataStore = multiStore;
				} else {
					// Merge the new data into the existing store
					RecordBasedDataStore realDataStore = dataStore;
					// While the merge runs the field is null, so the record listener registered in
					// initialize finds no store and records nothing.
					dataStore = null;
					realDataStore.mergeDataStore(newDataStore, false);
					dataStore = realDataStore;
				}
			}
		}
		return true;
	}
	
	/**
	 * Acts only for multi-file stores and only when the merge-wafers option is set; otherwise it
	 * does nothing.
	 */
	public void mergeWafers() {
		if (dataStore instanceof MultiFileDataStore && ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files")) {
			((MultiFileDataStore)dataStore).mergeWafers();
		}
	}

	/**
	 * Returns true on success, on a null file (after resetting the title from the QuickEdit
	 * property) and when loading stops on too many errors; returns false on any other exception or
	 * error.
	 */
	public boolean addDataFile(DataFile newFile, boolean keepExistingData, boolean mergeDataStores, PropertyChangeListener progressListener, String description) {
		logger.info("Add file " + newFile);
		if (!keepExistingData) {
			dataStore = null;
		}

		if (newFile != null) {
			try {
				RecordBasedDataStore newDataStore = DataStoreFactory.getInstance().loadDataFile(newFile, progressListener, null, true, true);
				return addDataStore(newDataStore, newFile, mergeDataStores);
			} catch (TooManyErrorsException tme) {
				// Too many errors seen, need to shortcut
				logger.warning("Could not load file due to too many errors seen");
				QuickEditExceptionHandler.getInstance().handleException(tme);
				// After too many errors the previously loaded store, if any, stays in place and
				// this view listens for its changes.
				if (dataStore != null) {
					dataStore.addListener(this);
				}
				return true;
			} catch (Exception t) {
				t.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(null,
						"Error opening file: " + t.toString());
				return false;
			} catch (Error t) {
				t.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(null,
						"Error opening file: " + t.toString());
				return false;
			}

		} else {
			frame.setTitle(QuickEditApp.getProperties().getProperty("QuickEdit"));
		}
		return true;
	}
	
	/**
	 * Sets the frame title from the dataStore's toString.
	 */
	public void setTitle() {
		if (frame != null && dataStore != null) {
			frame.setTitle(dataStore.toString());
		}
	}

	/**
	 * Rebuilds every created view from the new store; the cast requires a RecordBasedDataStore.
	 */
	public void dataStoreChanged(DataStore ds) {
		this.dataStore = (RecordBasedDataStore) ds;

		redrawViews();
	}

	/**
	 * Only views whose component exists are rebuilt, so views never opened or closed through
	 * closeSelectedTab are skipped; a failure in one view is printed and the loop goes on to the
	 * next.
	 */
	public void redrawViews() {
		try {
			Collection<NewModelView> list = factory.getMembers();
			NewOptionsManager om = NewOptionsManager.getInstance();
			Iterator<NewModelView> tableIter = list.iterator();
			
			while (tableIter.hasNext()) {
				NewModelView view = tableIter.next();
				if (view.getView() != null) {
					try {
						// First unregister the old model
						TableModel oldModel = view.getModel();
						if (oldModel != null && oldModel instanceof NewOptionChangeListener) {
							om.removeListener((NewOptionChangeListener)oldModel);
						}
						// Holds the view's monitor so the rebuild excludes any other code
						// synchronizing on the same view.
						synchronized (view) {
							view.recreateModel(dataStore);
						}
						JComponent actualView = view.getView();
						Font font = actualView.getFont();
						// Forces a 14-point plain Dialog font onto the view component whenever the
						// size differs.
						if (font.getSize() != 14) {
							actualView.setFont(new Font("Dialog",
									Font.PLAIN, 14));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Removing the name from tabMap and clearing the view's component means a later selectItem
	 * builds a fresh view with a new model.
	 */
	public void closeSelectedTab() {
		if (tabPane != null) {
			String name = tabPane.getTitleAt(tabPane.getSelectedIndex());
			tabMap.remove(name);
			NewModelView view = factory.getMember(name);
			if (view != null) {
				if (view.getContainingTabbedPane() != null) {
					view.getContainingTabbedPane().remove(
							view.getContainingTabbedPane().getSelectedIndex());
				}
				view.setView(null);
				view.setContainingTabbedPane(null);
			}
			// Stored as closed, so this tab is not opened at the next startup.
			prefs.putBoolean(name, false);
		}
	}

	/**
	 * Any exception is ignored; with no store loaded the title call throws first and the redraw
	 * does not happen.
	 */
	public void optionValueChanged(String optionName, Object newValue) {
		try {
			frame.setTitle(dataStore.toString());
			redrawViews();
		} catch (Exception e) {
		}
	}

	private void setModelDefaults() {
		List<Class<? extends AbstractDataStoreBasedTableModel<?>>> partList = 
				new LinkedList<>();
		partList.add(PartInsertionResultTableModel.class);
	}

	public NewModelView getSelectedView() {
		String selectedName = tabPane
				.getTitleAt(tabPane.getSelectedIndex());
		return factory.getMember(selectedName);
	}

	/**
	 * One entry per tab in tab order; an entry is null when no factory member has that title.
	 */
	public List<NewModelView> getAllOpenViews() {
		List<NewModelView> views = Lists.newArrayList();
		for (int i = 0; i < tabPane.getTabCount(); i++) {
			views.add(factory.getMember(tabPane.getTitleAt(i)));
		}
		return views;
	}

	public void find() {
		NewModelView view = getSelectedView();
		if (view == null) {
			System.out.println("Could not find view for "
					+ tabPane.getTitleAt(tabPane.getSelectedIndex()));
			return;
		}
		JComponent viewComp = view.getView();
		JTable table = null;
		// A table is found either directly or as the view of a scroll pane's viewport; other
		// component kinds get the message below.
		if (viewComp instanceof JTable) {
			table = (JTable) viewComp;
		} else if (viewComp instanceof JScrollPane) {
			Component viewportView = ((JScrollPane) viewComp).getViewport()
					.getView();
			if (viewportView instanceof JTable) {
				table = (JTable) viewportView;
			}
		}
		if (table == null) {
			JOptionPane.showInternalMessageDialog(view.getView(),
					"Find does not yet work for this data view", "Error",
					JOptionPane.ERROR_MESSAGE);
		} else {
			int row = 0;
			if (view.getView() != null) {
				row = table.getSelectedRow();
			}
			// With no selected row getSelectedRow gives -1, so the search starts from the first
			// row.
			if (row < 0) {
				row = 0;
			}
			// One FindDialog is kept and rebound to whichever table is current.
			if (findDialog == null) {
				findDialog = new FindDialog(table);
			} else {
				findDialog.setTable(table);
			}
			findDialog.setLastRow(row);
		}
	}

	public void valueChanged(TreeSelectionEvent event) {
	}

	/**
	 * The store is cleared and handed to TestSelectionManager before the field is nulled; each
	 * view and each view's model is then removed as an option listener.
	 */
	public void close() {
		// remove the listeners
		if (dataStore != null) {
			dataStore.clear();
		}
		TestSelectionManager.getInstance().clearDataStore(dataStore);
		dataStore = null;
		NewOptionsManager om = NewOptionsManager.getInstance();
		for(NewModelView view : factory.getMembers()) {
			if (view instanceof NewOptionChangeListener) {
				om.removeListener((NewOptionChangeListener) view);
			}
			TableModel model = view.getModel();
			if (model != null && model instanceof NewOptionChangeListener) {
				om.removeListener((NewOptionChangeListener) model);
			}
		}

		if (frame != null) {
			frame.dispose();
			frame = null;
		}

		tabMap.clear();
		tabMap = null;
		tabPane.removeAll();
		tabPane = null;

		factory.clear();
		factory = null;
	}

	/**
	 * Only the closing event does any work; the other callbacks are empty.
	 */
	private class IFrameListener implements InternalFrameListener {

		public void internalFrameActivated(InternalFrameEvent e) {

		}

		public void internalFrameClosed(InternalFrameEvent e) {

		}

		public void internalFrameClosing(InternalFrameEvent e) {
			// The frame field is cleared before close, so close skips dispose, since
			// DISPOSE_ON_CLOSE already disposes the frame.
			QuickEditApp.getInstance().removeInternalFrame(frame);
			NewModelView view = (NewModelView) factory.getMember("File Summary", false); 
			if (view != null && view instanceof LotSummaryPanel) { 
				((LotSummaryPanel)view).close();
			}
			DataFileView.this.frame = null;
			DataFileView.this.close();
			System.gc();

		}

		public void internalFrameDeactivated(InternalFrameEvent e) {

		}

		public void internalFrameDeiconified(InternalFrameEvent e) {

		}

		public void internalFrameIconified(InternalFrameEvent e) {

		}

		public void internalFrameOpened(InternalFrameEvent e) {

		}

	}

	public Predicate<BasicSummary<?>> getTestFilter() {
		return testFilter;
	}

	/**
	 * Passing null clears the filter; any other filter is merged with the current one. Unlike
	 * setPartFilter, no redraw follows.
	 */
	public void setTestFilter(Predicate<BasicSummary<?>> testFilter) {
		if (testFilter == null) {
			this.testFilter = null;
		} else {
			this.testFilter = TestFilter.mergeTestFilters(this.testFilter, testFilter);
		}
	}

	/**
	 * @return the partFilter
	 */
	public PartFilter getPartFilter() {
		return partFilter;
	}

	/**
	 * @param partFilter the partFilter to set
	 */
	public void setPartFilter(PartFilter partFilter) {
		// Always redraws after merging.
		setPartFilter(partFilter, true);
	}

	/**
	 * @param partFilter the partFilter to set
	 */
	public void setPartFilter(PartFilter partFilter, boolean redraw) {
		// Null clears the part filter; any other value is merged with the current filter, so
		// filters narrow cumulatively until reset.
		if (partFilter == null) {
			this.partFilter = null;
		} else {
			this.partFilter = PartFilter.mergePartFilters(this.partFilter, partFilter);
		}
		if (redraw) {
			redrawViews();
		}
	}

	/**
	 * Returns the live list, so changes made by the caller affect this view's record of edits.
	 */
	public List<DataRecord> getEditedRecords() {
		return editedRecords;
	}

	@Override
	public void creationFinished(boolean wasCreated, DataRecord newRecord) {
		// Handles when a view's table model notifies that someone just entered a record
		if (newRecord != null) {
			editedRecords.add(newRecord);
		}
	}

	public static void main(String[] args) {
		// Starts the whole application rather than a view on its own.
		QuickEditApp.main(args);
	}
}
