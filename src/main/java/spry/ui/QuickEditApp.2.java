/*
 * Builds and runs the main window of a data-file editor: a singleton frame whose desktop pane
 * holds one internal frame per opened data view, plus a Messages frame that log handlers write
 * into. Files come from the command line, a list file, drag and drop or menu actions. An
 * StdfReadProgressTracker worker loads them: it estimates the total bytes up front, reports
 * progress to a dialog, and hands the finished view to finishOpeningView on the event thread,
 * which registers the view in frameViews. Several menus rebuild or re-enable their items each time
 * they open, using getCurrentView to decide what applies. The static initializer must run first,
 * because it loads the properties and key sets that main, getAppKeys and the menu builders read;
 * main opens the window only after a serial-number check passes.
 */
package spry.ui;

import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import spry.input.DataFile;
import spry.input.DataFileReaderFactory;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.model.util.ExceptionHandlerManager;
import spry.model.util.license.LicenseChecker;
import spry.reader.stdf.ATR;
import spry.reader.stdf.StdfDataStore;
import spry.stdf.AuditWriter;
import spry.stdf.UserRecordTypesAuditWriter;
import spry.ui.pro.AppendStdfsAction;
import spry.ui.pro.CreateRecordAction;
import spry.ui.pro.FtMergeAction;
import spry.ui.pro.MergeStdfsAction;
import spry.ui.pro.OpenRecentFilesAction;
import spry.ui.pro.RecreateSummariesAction;
import spry.ui.pro.chart.CreateChartAction;
import spry.ui.util.FileDropListener;
import spry.ui.util.FileSuffixConverterAction;
import spry.ui.util.LicenseRegisterTool;
import spry.ui.util.OpenAction;
import spry.ui.util.OptionListener;
import spry.ui.util.PrintUtilities;
import spry.ui.util.ProgressDialog;
import spry.ui.util.StdfFromCsvAction;
import spry.ui.util.StdfFromJsonAction;
import spry.ui.util.TextAreaLogHandler;
import spry.util.ApplicationSettings;
import spry.util.ComponentClassHelper;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;
import spry.util.VersionFile;

public class QuickEditApp implements WindowListener {
	
	/**
	 * Background loader for one batch of files. The constructor sums the expected byte counts,
	 * doInBackground adds each file to a view off the event thread, propertyChange turns per-file
	 * "bytesRead" events into an overall 0-100 progress value, and done hands the resulting view
	 * back to the application on the event thread.
	 */
	private class StdfReadProgressTracker extends SwingWorker<DataFileView, DataFile> implements PropertyChangeListener {
		
		/**
		 * Files in this batch. Null entries are skipped when sizing, and so are entries whose
		 * source file is null or absent (unless it is an S3 path) when loading.
		 */
		private DataFile[] filesToRead;
		
		/**
		 * View to load into. Null at construction means doInBackground creates a new one; it is
		 * reset to null when no file loaded, so done opens nothing.
		 */
		DataFileView newView;
		
		/**
		 * True only when doInBackground created the view. It tells finishOpeningView to register
		 * and add a new internal frame rather than just reselect an existing one.
		 */
		boolean viewIsNew = false;
	
		/**
		 * Total bytes expected over all files, used to calculate the progress. 
		 */
		long expectedTotalBytes = 0;
	
		/**
		 * Bytes of files already passed, added to the current file's "bytesRead" value so progress
		 * keeps rising across files instead of restarting at zero for each.
		 */
		long bytesReadFromPriorFiles = 0;
	
		/**
		 * Highest percentage reported so far. Progress is pushed only when it exceeds this, so the
		 * dialog never moves backwards.
		 */
		int priorProgress = 0;
		
		/**
		 * Passed on to addDataFile for each file, and also required for the wafer merge after all
		 * files are read.
		 */
		boolean mergeIfMultiple;
		
		/**
		 * Optional callback run in done after the view is opened, for example a chart requested on
		 * the command line.
		 */
		Runnable finishedAction;
	
		/**
		 * Construct a new SwingWorker class to parse the set of files
		 * @param files files to parse
		 */
		StdfReadProgressTracker(DataFile[] files, boolean mergeIfMultiple, DataFileView view, Runnable finished) {
			// The fields are set before the null check, so a null file array still yields a
			// tracker whose expected total is zero.
			this.finishedAction = finished;
			this.filesToRead = files;
			this.mergeIfMultiple = mergeIfMultiple;
			this.newView = view;
			if (files == null) return;
			for (int i = 0; i < files.length; i++) {
				if (files[i] == null) continue;
				File f = files[i].getSourceFile();
				// Only existing regular files count toward the total: gzip files by their trailer
				// size, zip archives by the summed sizes of their STDF entries, anything else by
				// its length on disk. For example, a 10,000-byte plain file plus a zip whose STDF
				// entries are 4,000 and 6,000 bytes gives an expected total of 20,000.
				if (f != null && f.exists() && f.isFile()) {
					if (FileUtils.isGzipped(f)) {
						try {
							// the uncompressed size is stored little-endian in the last 4 bytes of a gzip file
	 						RandomAccessFile raf = new RandomAccessFile(f,"r");
							raf.seek(raf.length()-4);
							int b4 = raf.read();
							int b3 = raf.read();
							int b2 = raf.read();
							int b1 = raf.read();
								expectedTotalBytes += ((b1 << 24) | (b2<<16 ) + (b3<<8) + b4);
								raf.close();
						} catch (Throwable t) {
							// A failed trailer read is printed, and that file then adds nothing to
							// the total.
							t.printStackTrace();
						}
					}
					else if (Files.getFileExtension(f.getName()).equalsIgnoreCase("zip")) {
						try {
							// Only entries that FileUtils reports as STDF are summed. A null
							// result adds nothing, and an unreadable archive is printed and
							// skipped.
							List<ZipEntry> stdfEntries = FileUtils.getZipStdfEntries(new ZipFile(f));
							if (stdfEntries != null) {
								Lists.newArrayList(files);
								for (Iterator<ZipEntry> iter2 = stdfEntries.iterator(); iter2.hasNext(); ) {
									ZipEntry nextEntry = iter2.next();
									this.expectedTotalBytes += nextEntry.getSize();
								}
							}
						} catch (IOException io) {
							io.printStackTrace();
						}
					}
					else expectedTotalBytes += f.length();
				}
			}
		}
		
		@Override
		public DataFileView doInBackground() {
			// Runs on the SwingWorker thread. A new view is created only when the caller supplied
			// none, and a failure here goes to the shared exception handler.
			if (newView == null) {
				try {
					viewIsNew = true;
					newView = new DataFileView();
				}
				catch (Throwable t) {
					ExceptionHandlerManager.getInstance().handleException(t);
				}
			}	
			// Becomes true once any addDataFile call returns true. The call is on the left of the
			// ||, so it still runs for every file, and a later failure cannot clear an earlier
			// success.
			boolean loadedFiles = false;
			// Read once per batch, so every file in the batch is treated with the same wafer-merge
			// choice.
			boolean mergeWafers = ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files");
			boolean mergeFtRetest = false;
			
			for (int index = 0; index < filesToRead.length; index++) {
				if (filesToRead[index] != null && 
						(filesToRead[index].getSourceFile() != null) && 
						(filesToRead[index].getSourceFile().exists() || 
						  DataStoreFactory.isS3Path(filesToRead[index].getSourceFile()))) {
					try {
						this.publish(new DataFile[]{filesToRead[index]});
						// Each file goes into the same view, with this tracker as the fourth
						// argument. An exception from one file is reported and the loop moves on
						// to the next.
						loadedFiles = newView.addDataFile(filesToRead[index], true, mergeIfMultiple, this, null) || loadedFiles;
					}
					catch (Throwable e) {
						ExceptionHandlerManager.getInstance().handleException(e);
					}
					// Added even when loading threw, so the offset for the next file's progress
					// stays aligned with the files already passed.
					this.bytesReadFromPriorFiles += filesToRead[index].getSourceFile().length();  // will read up to last bytes of
					// prior file
				}
			}
			// Wafers are merged across the loaded files only when the option is on and the caller
			// asked for merging.
			if (!mergeFtRetest && mergeWafers && mergeIfMultiple) newView.mergeWafers();
			setProgress(100);
			// Progress is forced to 100 before returning, and a view with no loaded file is
			// dropped so done has nothing to open.
			if (!loadedFiles) newView = null;
			return newView;
		}
	
		@Override
		protected void done() {
			// done runs on the event dispatch thread, so the frame is added to the desktop from
			// there; finishOpeningView ignores a null view.
			QuickEditApp.this.finishOpeningView(newView, viewIsNew);
			// The callback runs even when nothing was opened, after finishOpeningView has selected
			// any new frame.
			if (finishedAction != null) finishedAction.run();
		}
	
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("bytesRead")) {
				// Worked example: with 1,000 bytes from prior files, an event value of 500 and an
				// expected total of 3,000, the result is round(100 * 1,500 / 3,000) = 50.
				long totalBytesRead = bytesReadFromPriorFiles + ((Long) evt.getNewValue()).longValue();
				int progress = (int) Math.round( (double) 100.0 * ((double) totalBytesRead / (double) expectedTotalBytes  )) ;
				// Capped at 100 because the expected total is only an estimate, and the bytes read
				// can exceed it.
				if (progress > 100) progress = 100;
				if (progress > priorProgress) {
					priorProgress = progress;
					logger.finer("Progress " + progress);
					setProgress(progress);
				}
			}
		}
	}

	/**
	 * Whitelisted app keys per application base.
	 */
	private static Map<String, Set<Long>> keys = new TreeMap<>();
	
	   /**
     * Set of blacklisted serial numbers
     */
    private static Set<BigInteger> blackListKeys = new TreeSet<>();

		    
	/**
	 * Created lazily, together with its whole window, by the first getInstance call.
	 */
	private static QuickEditApp instance = null;
	
	/**
	 * Full application title
	 */
	public final static String APP_LONG_TITLE = "QuickEdit by Acme Tools";
	
	  /**
     * API key passed to the serial number verification
     */
	private static long apiKey = 91310740952883L;

	/**
	 * Main window frame
	 */
	private JFrame frame;

	/**
	 * Toolbar for frequently used commands
	 */
	private JToolBar toolbar;

	/**
	 * Menu bar
	 */
	private JMenuBar menuBar;

	/**
	 * Main desktop for all internal frames.  
	 */
	private JDesktopPane desktop;

	/**
	 * All views we might currently be looking at
	 */
	private Map<JInternalFrame, DataFileView> frameViews;

	/**
	 * Frame for the message window
	 */
	private JInternalFrame messageFrame;

	/**
	 * Message area, we collect all our status and warning/info messages here
	 */
	private JTextArea messagePane;

	/**
	 * Local logger
	 */
	private Logger logger = Logger.getLogger("spry.ui");
	
	/**
	 * build date we calculate at first
	 */
	private String buildDate = null;

	/**
	 * Loaded by the static initializer from a classpath resource. main, getAppKeys, makeViewMenu,
	 * makeEditMenu and the Help menu all read it, so they depend on that load having happened.
	 */
	private static Properties props;

	/**
	 * Open menu tracker
	 */
	private JMenuItem fileOpen = null;

	/**
	 * Used to create an audit record before saving changes
	 */
	private AuditWriter auditWriter = new UserRecordTypesAuditWriter();


	  /**
     *  A Function for verifying a product serial number.
     */
    private static Function<BigInteger, Boolean> validationCall = (licenseNum) -> { 
    		// Delegates to LicenseChecker with the key set for the current "base" property, the
    		// blacklist and the API key. The same function goes to each LicenseRegisterTool, so a
    		// newly entered serial is checked the way main checks the installed one.
    		return LicenseChecker.VerifyValidSerialNumber(licenseNum, getAppKeys(), blackListKeys, apiKey); 
    	};	
    

	static { 
		// Touches the DataStoreFactory singleton at class load, before any file is opened.
		DataStoreFactory.getInstance();
		
		// Allowed keys are grouped per application base. getAppKeys picks the set whose name
		// matches the "base" property, and a base with no entry yields null.
		Set<Long> proKeys = new TreeSet<Long>();
		proKeys.add(401236859L);
		proKeys.add(452942827L);
		proKeys.add(906343609L);
		proKeys.add(61069899958137L);
		proKeys.add(86116126730195L);
		proKeys.add(933688171528971L);
		proKeys.add(740479347279703L);
		proKeys.add(497195020855762L);
		proKeys.add(760654361745137L);
		proKeys.add(737438094164514L);
		proKeys.add(820084799585580L);
		proKeys.add(292420144660617L);
		proKeys.add(584058370219293L);
		proKeys.add(647655295246938L);
		proKeys.add(282988507390259L);
		proKeys.add(293248157600293L);
		proKeys.add(200203136748422L);
		proKeys.add(543747213945593L);
		proKeys.add(168407457133981L);
		proKeys.add(639581836745463L);
		proKeys.add(814744169196989L);
		proKeys.add(457314509522891L);
		keys.put("quickEdit", proKeys);
		
		/*
		 * blacklisted keys.
		 */
		blackListKeys.add(BigInteger.valueOf(569124804862930L));
		blackListKeys.add(BigInteger.valueOf(762549633254976L));
		blackListKeys.add(BigInteger.valueOf(603122610980891L));
		blackListKeys.add(BigInteger.valueOf(667691029405677L));
		blackListKeys.add(BigInteger.valueOf(951312932082909L));
		blackListKeys.add(BigInteger.valueOf(116714586203933L));
		
		/*
		 * load properties
		 */
		try {
			// The resource is looked up through LicenseChecker's class, and the loaded properties
			// are also handed to NewOptionsManager.
			InputStream propStream = LicenseChecker.class.getResourceAsStream("/spry/ui/QuickEdit.properties");
			props = new Properties();
			props.load(propStream);
			propStream.close();
			NewOptionsManager.getInstance().setProps(props);
		} catch (IOException i) {
			// On a read failure, props stays the Properties object created above, possibly partly
			// filled, so later lookups return null for missing keys.
			i.printStackTrace();
		}
		
	}

	/**
	 * Access method to query for the instance, creating and initializing it on first use.
	 * @return the application instance
	 */
	public static QuickEditApp getInstance() {
		// The first call builds the frame, menus and message window through initialize; later
		// calls return that same instance.
		if (instance == null) {
			instance = new QuickEditApp();
			instance.initialize();
		}
		return instance;
	}

	/**
	 * Private constructor.
	 */
	private QuickEditApp() { }

	/**
	 * Display the main View
	 */
	public void show() {
		frame.setVisible(true);
	}

	/**
	 * Do all the initialization for the toplevel view.
	 *
	 */
	private void initialize() {
		// One try covers every step, so an exception part way leaves the later steps (for example
		// the menus or the drop target) undone, and it is only printed.
		try {
			ExceptionHandlerManager.getInstance().addExceptionHandler(QuickEditExceptionHandler.getInstance());
			// The look and feel is set before any component is created, so every component built
			// below uses it.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			frame = new JFrame(APP_LONG_TITLE);
			frame.getContentPane().setLayout(new BorderLayout());
			desktop = new JDesktopPane();
			frame.getContentPane().add(desktop, BorderLayout.CENTER);
			frame.setSize(900, 750);
			// Closing the main window exits the JVM.
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.addWindowListener(this);
			// Holds data views only. The message frame is added to the desktop but never to this
			// map, which is how the Window menu and getCurrentView (by title) keep it apart from
			// data views.
			frameViews = new HashMap<JInternalFrame, DataFileView>();

			// Add a place for messages
			messageFrame = new JInternalFrame();

			messageFrame.setClosable(true);
			messageFrame.setMaximizable(true);
			messageFrame.setIconifiable(true);
			messageFrame.setVisible(true);
			messageFrame.setTitle("Messages");
			messageFrame.setSize(740, 100);
			messageFrame.setResizable(true);
			messagePane = new JTextArea();
			JScrollPane sp = new JScrollPane(messagePane);
			sp.setSize(840, 200);
			messageFrame.getContentPane().add(sp, BorderLayout.CENTER);
			messageFrame.setPreferredSize(new Dimension(820, 100));
			TextAreaLogHandler handler = new TextAreaLogHandler(messagePane);
			// route log messages from these packages to the message pane
			Logger.getLogger("spry.reader.stdf").addHandler(handler);
			Logger.getLogger("spry.reader").addHandler(handler);
			Logger.getLogger("spry.model").addHandler(handler);
			Logger.getLogger("spry.ui").addHandler(handler);

			logger.addHandler(handler);
			// A y of 570 places it near the bottom of the 900x750 frame.
			messageFrame.setLocation(new Point(0,570));
			desktop.add(messageFrame);
			desktop.setSelectedFrame(messageFrame);
			desktop.moveToFront(messageFrame);

			// Menus are built after the desktop and message frame exist, because several menu
			// listeners use desktop, frameViews and messageFrame.
			initializeMenu();

			// DND support
			FileDropListener listener = new FileDropListener();
			// Registering the desktop as a drop target lets files dragged onto the window reach
			// FileDropListener.
			new DropTarget(desktop, listener);

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public DataFileView getCurrentView(@SuppressWarnings("unused") JTabbedPane pane) {		
		return null;
	}

	/**
	 * Get the current view if we have one displayed in the application.
	 * @return view currently displayed
	 */
	public DataFileView getCurrentView() {
		// Prefers the selected internal frame. When that is missing or is the Messages frame,
		// falls back to the first other frame in desktop order, so a loaded file stays current
		// while the message window has focus.
		JInternalFrame cFrame = desktop.getSelectedFrame();
		if (cFrame == null || cFrame.getTitle().equals("Messages")){
			// We might end up with the messages pane as the selected
			// frame.  In that case, just take the first other frame
			cFrame = null;
			JInternalFrame []allFrames = desktop.getAllFrames();
			if (allFrames == null) return null;
			for (int i = 0; i < allFrames.length && cFrame == null; i++) {
				if (!allFrames[i].getTitle().equals("Messages")) cFrame = allFrames[i];
			}
		}
		if (cFrame == null) {
			return null;
		}
		// Returns null for a frame that is not registered in frameViews.
		return this.frameViews.get(cFrame);
	}

	/**
	 * Remove a view and select another one if the removed frame was selected
	 * @param iFrame
	 */
	public void removeInternalFrame(JInternalFrame iFrame) {
		// Null is ignored. The mapping is removed first, so the replacement selection below can
		// never be the frame being removed.
		if (iFrame == null) return;
		this.frameViews.remove(iFrame);

		// Reselection happens only when the removed frame was the selected one and at least one
		// data frame remains.
		if (desktop.getSelectedFrame() == iFrame && frameViews.size() > 0) {
			// the current frame is being removed, so select another one
			JInternalFrame nextSelection = null;
			// The loop body is empty: the update step assigns the next key, and the condition
			// stops once it is non-null. This picks the first frame in the map's iteration order,
			// which has no defined relation to desktop stacking.
			for (Iterator<JInternalFrame> iter = frameViews.keySet().iterator(); 
					nextSelection == null & iter.hasNext(); nextSelection = iter.next());
			if (nextSelection != null) desktop.setSelectedFrame(nextSelection);		
		}
	}

	/**
	 * Does nothing when no data view is current; otherwise unregisters the view's frame before
	 * closing the view.
	 */
	public void closeCurrentFile() {	
		DataFileView view = getCurrentView();
		if (view == null) return;

		removeInternalFrame(view.getViewFrame());
		view.close();
		System.gc();
	}
	
	/**
	 * Null when there is no current view. The Edit menu and SaveAction use this to decide whether
	 * any data is loaded.
	 */
	public DataStore getCurrentDataStore() {
		DataFileView currentView = getCurrentView();
		if (currentView == null) return null;
		return currentView.getDataStore();
	}

	/**
	 * Create the menu structure within the application
	 */
	private void initializeMenu() {
		// The toolbar must exist before makeFileMenu runs, because that method adds the Open, Open
		// Recent and Save As buttons to it.
		toolbar = new JToolBar();
		// Create a menu bar
		menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);

		// Create a toolbar for common options (open, save, etc)
		frame.getContentPane().add(toolbar, BorderLayout.NORTH);

		// Add items to the toolbar
		try {
			// File Menu
			makeFileMenu();
		}
		catch (Throwable t) {
			t.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t));
		}

		try {
			// Edit Menu
			makeEditMenu();
		}
		catch (Throwable t) {
			t.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t));
		}

		// View through Help share one try, so a failure in one stops the menus after it, while
		// File and Edit are isolated in their own blocks. The call order fixes the left-to-right
		// order on the menu bar.
		try {
			// View Menu
			makeViewMenu();
	
			// Options
			makeOptionsMenu();		
	
			// Chart Menu
			makeChartMenu();
	
			// advanced menu 
			makeAdvancedMenu();
	
			// Window Menu
			makeWindowMenu();
			// Help Menu
			makeHelpMenu();
		}
		catch (Throwable t) {
			t.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t));
		}

	}


	/**
	 * Options menu
	 */
	private void makeOptionsMenu() {
		JMenu optionsMenu = new JMenu("Options");
		menuBar.add(optionsMenu);
		
		// The local is never read; any effect comes from the OptionListener constructor, which is
		// given the menu.
		@SuppressWarnings("unused")
		OptionListener listener = new OptionListener(optionsMenu);
	}

	
	private JMenu createReportMenu(String name, boolean useReports) {
		JMenu tabMenu = new JMenu(name);
		// The submenu starts empty. ReportMenuBuilder receives it as a menu listener, and
		// useReports separates the Reports list from the record-type list.
		tabMenu.addMenuListener(new ReportMenuBuilder(tabMenu, useReports));
		return tabMenu;
	}


	/**
	 * The reports menu lists all views that can be included on the view tab panel.
	 */
	private void makeViewMenu() {
		// When the ShowAllViews property is "true" in any letter case, the View menu is not
		// created at all.
		String showAllViews = props.getProperty("ShowAllViews");
		if (showAllViews != null && showAllViews.equalsIgnoreCase(Boolean.TRUE.toString())) return;

		JMenu viewMenu = new JMenu("View");
		// add the main viewmenu to the menu bar
		menuBar.add(viewMenu);
		viewMenu.add(createReportMenu("Reports", true));
		viewMenu.add(createReportMenu("STDF Record Types", false));		
	}

	/**
	 * Bring up the license registration dialog
	 */
	@SuppressWarnings("unused")
	public static native short DisplayRegistration();


	@SuppressWarnings("unused")
	public static native String GetPropertyValue(String propertyName) throws Exception;		

	/**
	 * Common end of both loading paths. It returns early when there is no view, data store or
	 * frame. New views are registered in frameViews and added to the desktop, while reused views
	 * are only reselected, raised and redrawn.
	 */
	private void finishOpeningView(DataFileView newView, boolean viewIsNew) {

		if (newView == null || newView.getDataStore() == null) {
			return;
		}

		newView.setTitle();

		JInternalFrame iFrame = newView.getViewFrame();
		if (iFrame == null) {
			// no data to view
			return;
		}
		
		if (viewIsNew) {
			frameViews.put(iFrame, newView);
			iFrame.setClosable(true);
			iFrame.setMaximizable(true);
			iFrame.setIconifiable(true);
			iFrame.setVisible(true);

			iFrame.setResizable(true);
			desktop.add(iFrame);
		}
		desktop.setSelectedFrame(iFrame);
		desktop.moveToFront(iFrame);
		newView.redrawViews();
	}

	/**
	 * Synchronous counterpart of createView for data stores already in memory, with no worker or
	 * progress dialog. Only RecordBasedDataStore instances are added, each with its first data
	 * file; others are logged and skipped.
	 */
	public void createViewFromDataStores(List<DataStore> dsList, boolean mergeIfMultiple, DataFileView viewToUse) {
		if (dsList == null || dsList.isEmpty()) return;
		boolean viewIsNew = false;
		if (viewToUse == null) { 
			viewToUse = new DataFileView();
			viewIsNew = true;
		}
		for (DataStore ds : dsList) {
			if (ds instanceof RecordBasedDataStore) {
				viewToUse.addDataStore((RecordBasedDataStore) ds, ds.getDataFile(0), mergeIfMultiple);
			}
			else this.logger.warning("Can't view non-record based data store" + ds);
		}
		// Called even if every store was skipped; finishOpeningView then returns early when the
		// view has no data store.
		finishOpeningView(viewToUse, viewIsNew);		
	}

	/**
	 * Present a view of a list of files
	 * @param fileList files to view
	 * @param mergeIfMultiple True to merge the STDF files together when possible
	 * @param viewToUse existing view to load into, or null for a new view
	 */
	public void createView(List<File> fileList, boolean mergeIfMultiple, DataFileView viewToUse) {
		// Wraps each File in a DataFile and loads them with no post-load action. A null or empty
		// list does nothing.
		if (fileList == null || fileList.size() == 0) return;
		DataFile[] files = new DataFile[fileList.size()];
		int index = 0;
		for (File f : fileList) files[index++] = new DataFile(f);
		createView(files, mergeIfMultiple, viewToUse, null);
	}

	/**
	 * Asynchronous load entry used by menus, main and launchWithFiles. A null array is ignored; an
	 * empty one still runs a worker that loads nothing.
	 */
	public void createView(DataFile[] files, boolean mergeIfMultiple, DataFileView viewToUse, Runnable postLoadAction) {
		if (files == null) {
			return;
		}
		// A progress toolbar for reading the file
		StdfReadProgressTracker sw = new StdfReadProgressTracker(files, mergeIfMultiple, viewToUse, postLoadAction);
		ProgressDialog progressDialog = new ProgressDialog(frame, "Loading files");
		// The dialog is hooked to the worker before execute, so it sees progress events from the
		// start.
		progressDialog.setupPropertyChangeListener(sw);
		// execute returns at once. Reading continues on a worker thread, and the view appears when
		// done runs.
		sw.execute();
	}

	/**
	 * Add a menu action and an optional toolbar action.  Also bind the provided key
	 * @param newAction Command delegate
	 * @param menu menu to add it to
	 * @param accelerator accelerator to add
	 * @param toolbar toolbar to update with a button
	 * @return 3-tuple containing the action, the menu item and the toolbar button
	 */
	private Object[] addMenuAction(Action newAction, JMenu menu, KeyStroke accelerator, JToolBar toolbar) {
		// Always returns a three-element array. Slot 1 is the menu item and slot 2 the toolbar
		// button, each left null when the action, menu or toolbar is null.
		Object[] items = new Object[3];
		items[0] = newAction;
		if (newAction != null) {
			if (menu != null) {
				JMenuItem newMenuItem = menu.add(newAction);
				if (accelerator != null) newMenuItem.setAccelerator(accelerator);
				items[1] = newMenuItem;
			}
			if (toolbar != null) {
				items[2] = toolbar.add(newAction); 
			}
		}
		return items;
	}

	/**
	 * File menu
	 */
	private void makeFileMenu() {
		// create a file menu
		JMenu fileMenu = new JMenu("File");
		menuBar.add(fileMenu);

		// Open STDF / CSV / etc.
		try {
			// Each entry is built in its own try, so a failing action class only drops that item
			// and the rest of the File menu is still added.
			try {
				Action open = OpenAction.getOpenAction("Open");
				fileOpen = fileMenu.add(open);
				toolbar.add(open);
				fileOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Event.CTRL_MASK));
				logger.info("Add Open");
			}
			catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}

			try {
				/*
				 * we want to add a menu for recently opened files, too.  
				 */
				Object[] menuItems = addMenuAction(new OpenRecentFilesAction(), fileMenu, KeyStroke.getKeyStroke(KeyEvent.VK_E, Event.CTRL_MASK), toolbar);
				// Both the action and the menu are non-null here, so slot 1 holds a menu item.
				// fileOpen therefore ends up as the Open Recent item, which is what
				// doDefaultStartupAction clicks.
				if (menuItems != null && menuItems.length >= 2) fileOpen = (JMenuItem) menuItems[1];
				logger.info("added open recent files");
			}
			catch (Throwable t) {
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try {
				Action ftMerge = new FtMergeAction();
				addMenuAction(ftMerge, fileMenu, null, null);
				logger.info("added FT merge");
			}
			catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}

			try {
				Action mergeStdfs = new MergeStdfsAction();
				addMenuAction(mergeStdfs, fileMenu, null, null);
				logger.info("added merge stdfs");
			}
			catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}

			try {
				Action appendStdfs = new AppendStdfsAction();
				addMenuAction(appendStdfs, fileMenu, null, null);
				logger.info("added append stdfs");
			}
			catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}

			try {
				Action recreateSummaries = new RecreateSummariesAction();
				addMenuAction(recreateSummaries, fileMenu, KeyStroke.getKeyStroke(KeyEvent.VK_R, Event.CTRL_MASK), null);

				logger.info("Added recreate summaries");
			}
			catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}

			try {
				JMenuItem close = new JMenuItem("Close", KeyEvent.VK_C);
				close.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, Event.CTRL_MASK));
				fileMenu.add(close);
				close.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// System.gc is requested again after closeCurrentFile, which has already
						// requested one.
						closeCurrentFile();
						System.gc();
					}
				});
				logger.info("added close");
			}
			catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}

			try {
				SaveAction saveAs = null;
				// Save As uses one action instance for both the File menu item with Ctrl+S and the
				// toolbar button.
				saveAs = new SaveAction(this, FileUtils.getIcon("spry/ui/save_16_h.gif"));
				if (saveAs != null) {
					JMenuItem saveItem = fileMenu.add(saveAs);
					saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Event.CTRL_MASK));
					toolbar.add(saveAs);
				}	// add only if something returned
				logger.info("added save as");
			}
			catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}

			try {
				// The Export submenu gets the FileController as its action listener.
				FileController fileController = new FileController();
				JMenu export = new ExportMenu();
				fileMenu.add(export);
				export.addActionListener(fileController);
				logger.info("added export");
			}
			catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}

			// Print function
			try {
				JMenuItem print = new JMenuItem("Print", KeyEvent.VK_P);
				print.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Event.CTRL_MASK));
				fileMenu.add(print);
				print.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// Prints only the selected sub-view of the current data view; nothing
						// happens when there is none.
						DataFileView view = getCurrentView();
						if (view == null || view.getSelectedView() == null) return;
						PrintUtilities.printComponent(view.getSelectedView());

					}
				});
				logger.info("added print");
			}
			catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}

			try {
				// Exit uses Ctrl+Q and ends the JVM directly, without closing the open views
				// first.
				JMenuItem exit = new JMenuItem("Exit", KeyEvent.VK_E);
				exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Event.CTRL_MASK));
				fileMenu.add(exit);
				exit.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						System.exit(0);
					}
				});
				logger.info("added exit");
			}
			catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}
		}
		catch (Throwable t2) {
			t2.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t2));
		}

	}

	/**
	 * Holds conversion actions. Four of them are FileSuffixConverterAction instances configured by
	 * suffix, description and a flag.
	 */
	private void makeAdvancedMenu() {

		// Advanced features, experimental items
		JMenu aMenu = new JMenu("Advanced");
		menuBar.add(aMenu);

		// Import CSV as STDF
		Action stdfFromCsv = new StdfFromCsvAction();
		aMenu.add(stdfFromCsv);

		// Import ATDF as STDF
		Action stdfFromAtdf = new FileSuffixConverterAction("atdf", "ASCII Text Data Format file", false);
		aMenu.add(stdfFromAtdf);

		// Import TDTF as STDF
		Action stdfFromTdtf = new FileSuffixConverterAction("tdtf", "Tester Data Text Format file", false);
		aMenu.add(stdfFromTdtf);

		// Import JSON as STDF
		Action stdfFromJson = new StdfFromJsonAction();
		aMenu.add(stdfFromJson);
		
		// Import WAT as STDF
		Action stdfFromWat = new FileSuffixConverterAction("wat", "Foundry WAT file", true);
		aMenu.add(stdfFromWat);

		// Import DTA as STDF
		Action stdfFromDta = new FileSuffixConverterAction("dta", "Tesec DTA file", true);
		aMenu.add(stdfFromDta);
	
		// add the optional waf file opener extension
		try {
			// Optional extension loaded by class name. When the class is absent or cannot be
			// instantiated, the menu is built without it.
			Class<?> cl = Class.forName("spry.ext.tdkinvensense.WafFileOpenAction");
			OpenAction oa = (OpenAction) cl.newInstance();
			aMenu.add(oa);
		}
		catch (Throwable t2) {
			// safe to ignore.
		}
	}



	/**
	 * Build the chart menu options.
	 */
	private void makeChartMenu() {
		JMenu chartMenu = new JMenu("Charts");
		Set<String> chartNames = CreateChartAction.getSupportedChartNames();
		// With no supported chart types, the Charts menu is never added to the bar.
		if (chartNames == null || chartNames.isEmpty()) {
			return;
		}
		menuBar.add(chartMenu);

		chartMenu.addMenuListener(new MenuListener() {

			@Override
			public void menuCanceled(MenuEvent m) {

			}

			@Override
			public void menuDeselected(MenuEvent m) {

			}

			@Override
			public void menuSelected(MenuEvent e) {
				// Rebuilt on every open: cleared, then filled with one action per supported chart
				// name. It is left empty when no data view is current, and names that yield no
				// action are skipped.
				chartMenu.removeAll();
				DataFileView currentView = QuickEditApp.getInstance().getCurrentView();
				if (currentView == null || chartNames == null) return;
				for (String chartName : chartNames) {
					Action a = CreateChartAction.getChartAction(chartName);
					if (a != null) {
						chartMenu.add(a);
					}
				}	
			}       		
		});
	}

	/**
	 * Build the Window menu.
	 */
	private void makeWindowMenu() {

		final JMenu windowMenu = new JMenu("Window");
		menuBar.add(windowMenu);

		// Build the list of open windows
		windowMenu.addMenuListener(new MenuListener() {

			@Override
			public void menuCanceled(MenuEvent m) {

			}

			@Override
			public void menuDeselected(MenuEvent m) {

			}

			@Override
			public void menuSelected(MenuEvent e) {
				// Rebuilt on every open, so it lists the currently registered data frames in map
				// order, followed by the Messages frame.
				windowMenu.removeAll();
				List<JInternalFrame> views = new ArrayList<JInternalFrame>();
				views.addAll(QuickEditApp.this.frameViews.keySet());
				views.add(QuickEditApp.this.messageFrame);
				for (Iterator<JInternalFrame> iter = views.iterator(); iter.hasNext();) {
					final JInternalFrame iFrame = iter.next();
					JMenuItem nextWindow = new JMenuItem(iFrame.getTitle());
					windowMenu.add(nextWindow);
					nextWindow.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							// Choosing an entry shows, maximizes, selects and raises that frame. A
							// refused maximize is printed, and the frame is still selected.
							iFrame.show();
							try {
								iFrame.setMaximum(true);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							desktop.setSelectedFrame(iFrame);
							desktop.moveToFront(iFrame);  }
					});
				}
			}       		
		});
	}


	/**
	 * Build the Edit menu.  Add an action for creating records
	 */
	private void makeEditMenu() {

		JMenu editMenu = new JMenu("Edit");
		menuBar.add(editMenu);

		// CreateRecord
		Class<?> createClass = ComponentClassHelper.getPropClass(props, "CreateRecordAction");
		// The Create Record submenu is built only when the properties name a class for
		// CreateRecordAction. createRecord stays null otherwise, and every later use checks for
		// that.
		JMenu tempCreateItem = null;
		if (createClass != null) {
			tempCreateItem = new JMenu("Create Record...");					
			editMenu.add(tempCreateItem);
		}
		final JMenu createRecord = tempCreateItem;

		JMenuItem tempSearchData = new JMenuItem("Find...");
		tempSearchData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Event.CTRL_MASK));
		editMenu.add(tempSearchData);

		// One shared listener serves Cut, Copy and Paste. Their action commands are the
		// TransferHandler action names, which tell the listener which transfer to perform.
		ActionListener actionListener = new TransferActionListener();

		JMenuItem tempCutData = new JMenuItem("Cut");
		tempCutData.setActionCommand((String)TransferHandler.getCutAction().getValue(Action.NAME));
		tempCutData.addActionListener(actionListener);
		tempCutData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK));
		tempCutData.setMnemonic(KeyEvent.VK_X);
		editMenu.add(tempCutData);

		JMenuItem tempCopyData = new JMenuItem("Copy");
		tempCopyData.setActionCommand((String)TransferHandler.getCopyAction().getValue(Action.NAME));
		tempCopyData.addActionListener(actionListener);
		tempCopyData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
		tempCopyData.setMnemonic(KeyEvent.VK_C);
		editMenu.add(tempCopyData);	

		JMenuItem tempPasteData = editMenu.add(new JMenuItem("Paste"));
		tempPasteData.setActionCommand((String)TransferHandler.getPasteAction().getValue(Action.NAME));
		tempPasteData.addActionListener(actionListener);
		tempPasteData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
		tempPasteData.setMnemonic(KeyEvent.VK_P);
		editMenu.add(tempPasteData);		

		editMenu.addMenuListener(new MenuListener() {

			@Override
			public void menuCanceled(MenuEvent m) {

			}

			@Override
			public void menuDeselected(MenuEvent m) {

			}

			@Override
			public void menuSelected(MenuEvent e) {
				// Enabled states are recomputed each time Edit opens, and every item requires a
				// current data store.
				if (createRecord != null) createRecord.setEnabled(getCurrentDataStore() != null);
				tempSearchData.setEnabled(getCurrentDataStore() != null);
				tempCutData.setEnabled(getCurrentDataStore() != null);
				tempCopyData.setEnabled(getCurrentDataStore() != null);
				tempPasteData.setEnabled(getCurrentDataStore() != null);
			}       		
		});

		if (createRecord != null) {
			createRecord.addMenuListener(new MenuListener () {

				@Override
				public void menuCanceled(MenuEvent m) {

				}

				@Override
				public void menuDeselected(MenuEvent m) {

				}

				@Override
				public void menuSelected(MenuEvent e) {
					// Rebuilt on each open with the user-creatable record types, sorted by their
					// natural order. Each action is bound to the view that is current at that
					// moment, so the menu must be reopened after switching views to target the new
					// one.
					createRecord.removeAll();
					// add the create record items
					Iterator<DataRecordType> typeIter = DataRecordTypeList.getInstance().getTypes();
					ArrayList<DataRecordType> types = new ArrayList<DataRecordType>();
					while (typeIter.hasNext()) types.add(typeIter.next());
					// sort alphabetically
					Collections.sort(types);
					@SuppressWarnings("rawtypes")
					Class[] createConstructorArgs = { DataRecordType.class };
					// Every type is listed in the sort, but only those reporting isUserCreatable
					// get an entry.
					for (int index = 0; index < types.size(); index++) {
						DataRecordType recordType = types.get(index);
						if (recordType.isUserCreatable()) {
							CreateRecordAction createAction = new CreateRecordAction(recordType, getCurrentView());
							createRecord.add(createAction);
						}
					}}
			});


		}
		// Find delegates to the current view and does nothing when there is none.
		tempSearchData.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				DataFileView view = getCurrentView();
				if (view == null) return;
				view.find();				
			}
		});

	}


	private void makeHelpMenu() {
		JMenu helpMenu = new JMenu("Help");
		menuBar.add(helpMenu);

		Action contentsAction = 

				new AbstractAction("QuickEdit Help") {
			/**
					 * Generated serial version
					 */
					private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				String helpUrl = "https://docs.example/QLC_user_guide.pdf";
				// Opens the user guide in the system browser. Any failure, including an
				// unsupported Desktop, is silently ignored.
				try { 
					java.awt.Desktop.getDesktop().browse(new URI(helpUrl));
				}
				catch (Exception e1) {
					// ignore
				}
			}
		};
		JMenuItem contents = new JMenuItem(contentsAction);
		helpMenu.add(contents);
		helpMenu.addSeparator();

		JMenuItem this_registerLicense = new JMenuItem("Register QuickEdit License");
		// The registration tool receives the "base" and product-title properties plus
		// validationCall, the same inputs main uses when no valid license is found.
		LicenseRegisterTool myLicenseRegisterTool = new LicenseRegisterTool(props.getProperty("base"), props.getProperty("QuickEdit"), validationCall);
		
		this_registerLicense.addActionListener(myLicenseRegisterTool);
		helpMenu.add(this_registerLicense);
		helpMenu.addSeparator();

		JMenuItem about = new JMenuItem("About QuickEdit");
		helpMenu.add(about);

		about.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {				
				String vmImpVersion =  System.getProperty("java.vm.version");
				String vmVersion = System.getProperty("java.vm.specification.version");
				String osVersion = System.getProperty("os.name");
				String title = props.getProperty("QuickEdit");
				// The serial number is looked up again on each click. The expiration text is
				// omitted when LicenseChecker returns no date.
				BigInteger num = LicenseChecker.findSerialNumber(props.getProperty("base"));
				String lineSep = System.getProperty("line.separator");
				StringBuffer a = new StringBuffer();
				a.append(title); a.append(" version "); a.append(getVersion()); a.append(lineSep);
				a.append("Copyright Acme Tools Inc, 2005-2023"); a.append(lineSep);
				a.append("Built "); a.append(getBuildDate()); a.append(lineSep);
				a.append("Java VM version "); a.append(vmVersion); a.append(" (").append(vmImpVersion).append(")"); a.append(lineSep);
				a.append("License ").append(num);
				Date expiration = LicenseChecker.getExpiration(num);
				a.append(expiration == null? "" : new StringBuilder(" expires on ").append(StringUtils.dateOnly.format(expiration)).toString());
				a.append(lineSep).append("OS version ").append(osVersion).append(lineSep);
				a.append("Includes components developed by JIDE Software, Yuvi Masonry, Google, JFree.org, Qoppa Software and the Apache Commons project\n");
				a.append("All rights are reserved by the copyright holders and files may only be re-used according to their respective license terms.\n");
				a.append("See https://github.com/ymasory/OrangeExtensions/blob/master/LICENSE for Yuvi Masonry copyright information\n");
				a.append("See http://www.apache.org/licenses/ for Apache Commons license and copyright information\n");
				a.append("PDF Technology by Qoppa Software, LLC www.qoppa.com\n");
				a.append("See http://commons.apache.org/ for information about the Apache Commons project\n");
				a.append("The Google Guava libary is used under the Apache license. \n");
				a.append("See https://code.google.com/p/guava-libraries/source/checkout for source information\n");
				a.append("See http://www.jfree.org/index.html for information about the JFreeChart and JCommon libraries \n");
				a.append("published by JFree.org under the LGPL.  LGPL information is available at http://www.gnu.org/licenses/lgpl.html\n"); 
				a.append("Custom modifications to certain JFreeChart classes are published at https://code.example/jfreechart-mods\n");				
				// The assembled text is shown in a message dialog owned by the main frame.
				JOptionPane.showMessageDialog(frame, a.toString());
			}	
		});
	}

	/**
	 * Get the current version for About 
	 * @return String version number 
	 */
	public String getVersion() {
		// Builds the resource path from the runtime class. For spry.ui.QuickEditApp, the package
		// "spry.ui" gives "/spry/ui/" and the substring after its 7 characters plus the dot gives
		// "QuickEditApp", so the path is "/spry/ui/QuickEditApp.version".
		return VersionFile.getVersion(getClass(), "/"+ getClass().getPackage().getName().replace('.', '/') + '/'
				+ getClass().getName().substring(getClass().getPackage().getName().length()+1) + ".version");	
	}

	/**
	 * Get the current build date (deployment date) for About
	 * @return String build date 
	 */
	public String getBuildDate() {
		// Cached after the first success. When no jar is found, the result is "Unknown" and the
		// search is repeated on the next call.
		if (buildDate == null) {
			File currentDir = new File(System.getProperty("user.dir"));
			// this might be running from a jar in Pro, a jar in Basic, or as a set of classes
			File jar = new File("quickEdit.jar");
			// The candidates are tried in order relative to the working directory; the last one is
			// a jar in a lib directory beside the working directory.
			if (!jar.exists())
				jar = new File("quickEditPro.jar");
			if (!jar.exists())
				jar = new File("quickEditBasic.jar");
			if (!jar.exists())
				jar = new File(new File(currentDir.getParentFile(), "lib"),
						"QuickEdit.jar");
			if (jar.exists()) {
				Date bd = new Date(jar.lastModified());
				// The value shown is the jar's last-modified time, formatted as day, abbreviated
				// month, four-digit year and 24-hour time.
				DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				buildDate = df.format(bd);
			}
		}
		return buildDate == null ? "Unknown" : buildDate;
	}

	/**
	 * Get the associated frame for the UI elements
	 * @return JFrame the JFrame
	 */
	public JFrame getFrame() {
		return frame;
	}

	/**
	 * Get the properties provided with the app
	 * @return the application properties
	 */
	public static Properties getProperties() {
		return props;
	}

	/**
	 * Saves every data file of the current store with one chooser per file, first adding an audit
	 * record for STDF stores.
	 */
	private class SaveAction extends AbstractAction {

		private File lastDirectory = null;

		/**
		 * Created in the constructor and read to seed the chooser directory from the
		 * "SaveDirectory" preference.
		 */
		private Preferences prefs = null;

		private QuickEditApp app = null;

		/**
		 * Serial version
		 */
		private static final long serialVersionUID = 1L;

		public SaveAction(QuickEditApp application, ImageIcon icon) {
			super("Save As", icon);
			this.app = application;

			prefs = Preferences.userNodeForPackage(SaveAction.class);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				// Both checks run before any dialog opens: a missing store, or a store that
				// refuses saving, shows its message and stops.
				if (app.getCurrentDataStore() == null) {
					JOptionPane.showMessageDialog(app.frame.getContentPane(), "There is no current data store to save", "Error saving data", JOptionPane.ERROR_MESSAGE);
					return;
				}
				StringBuffer messageBuffer = new StringBuffer();
				if (!app.getCurrentDataStore().isSaveAllowed(messageBuffer)) {
					JOptionPane.showMessageDialog(app.frame.getContentPane(), messageBuffer.toString(), "Error saving data", JOptionPane.ERROR_MESSAGE);
					return;
				}
				DataFileView view = (DataFileView) QuickEditApp.getInstance().getCurrentView();
				DataStore store = view.getDataStore();
				// One save dialog per data file in the store; cancelling one dialog skips only
				// that file.
				for (int i = 0; i < store.getDataFileCount(); i++) {
					JFileChooser chooser = new JFileChooser();
					chooser.setMultiSelectionEnabled(false);
					// Set the last directory to the last one the user saved in
					if (lastDirectory == null) {
						// prefs is always set by the constructor, so the preference is read. An
						// empty value, or a directory that no longer exists, leaves lastDirectory
						// null and the chooser at its default.
						String dirName = prefs == null ? System.getProperty("user.home") : prefs.get("SaveDirectory", "");
						if (!dirName.equals("")) {
							lastDirectory = new File(dirName);
							if (!lastDirectory.exists()) lastDirectory = null;
						}
					}
					DataFile df = store.getDataFile(i);
					if (lastDirectory != null) chooser.setCurrentDirectory(lastDirectory);
					File sourceFile = df.getSourceFile();
					// The suggested name is "copy_" plus the source name in the source file's
					// folder; for example, /data/lot1.stdf becomes /data/copy_lot1.stdf.
					File newFile = new File(sourceFile.getParentFile(), "copy_" + sourceFile.getName());
					chooser.setSelectedFile(newFile);
					int saveOption = chooser.showSaveDialog(null);
					if (saveOption == JFileChooser.APPROVE_OPTION) {					
						File saveFile = chooser.getSelectedFile();
						OutputStream output = null;
						try {
							output = new BufferedOutputStream(new FileOutputStream(saveFile));
							// The output is gzip-compressed when FileUtils.isGzipped reports so
							// for the chosen file.
							if (FileUtils.isGzipped(saveFile)) output = new GZIPOutputStream(output);
							if (QuickEditApp.getInstance().auditWriter != null && app.getCurrentDataStore() instanceof StdfDataStore) {
								StdfDataStore ds = (StdfDataStore) app.getCurrentDataStore();
								ATR auditAtr = auditWriter.createAuditRecord(view.getEditedRecords());
								// For STDF stores, an audit ATR built from the view's edited
								// records is inserted at position 1 before writing. Nothing is
								// inserted when the writer returns null.
								if (auditAtr != null) ds.insertRecord(auditAtr, 1);
							}
							app.getCurrentDataStore().save(output, df);
						}
						finally {
							// Closing in finally also finishes any gzip stream and flushes the
							// buffer, even when save throws.
							if (output != null) output.close();
						}				
						logger.info("Finished saving " + saveFile.getAbsolutePath());
					}		
				}
			}
			catch (IOException i) {
				// I/O errors are shown in a dialog and echoed to standard output; other exceptions
				// go to the application's exception handler.
				StringBuffer message = new StringBuffer("Error saving file: ");
				message.append(i.getMessage());
				JOptionPane.showMessageDialog(null, message.toString());
				System.out.println(message.toString());
			}
			catch (Exception e) {
				QuickEditExceptionHandler.getInstance().handleException(e);
			}
		}

		@Override
		public boolean isEnabled() {
			// Always enabled; the case with no store is handled inside actionPerformed instead.
			return true;
		}
	}

	private void doDefaultStartupAction() {
		// Simulates a click on whatever item fileOpen holds, which after makeFileMenu is the Open
		// Recent item.
		if (fileOpen != null)
			fileOpen.doClick();
	}

	protected void readFileList(String fileName) {
		// Reads one path per line and opens all of them as a single batch. A missing list file
		// only logs a warning, and any other error is printed.
		try {
			File listFile = new File(fileName);
			if (!listFile.exists()) {
				Logger.getLogger("spry.reader.stdf").warning(
						"File list file " + listFile.getCanonicalPath()
								+ " does not exist.");
				return;
			}
			LineNumberReader reader = new LineNumberReader(new FileReader(
					listFile));
			boolean doIt = true;
			ArrayList<String> fileList = new ArrayList<String>();
			while (doIt) {
				String name = reader.readLine();
				if (name == null) {
					doIt = false;
				} else
					fileList.add(name);
			}
			reader.close();
			DataFile[] files = new DataFile[fileList.size()];
			int index = 0;
			for (Iterator<String> iter = fileList.iterator(); iter.hasNext();) {
				files[index++] = new DataFile(new File(iter.next()));
			}
			// Merging follows the "Merge Simultaneously Opened Files" option. No post-load action
			// is attached, so a -chart option does not apply to files from a list.
			createView(
					files,
					NewOptionsManager.getInstance().getOption(
							"Merge Simultaneously Opened Files") == Boolean.TRUE,
							null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowOpened(WindowEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowClosing(WindowEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowClosed(WindowEvent e) {
		/*
		 * there could be multiple open files so we could have multiple views;
		 * close all of them
		 */
		if (frameViews != null) {
			// Each registered view is closed before the map is cleared.
			for (JInternalFrame iFrame : frameViews.keySet()) {
				DataFileView view = frameViews.get(iFrame);
				view.close();
			}
			frameViews.clear();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowIconified(WindowEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowDeiconified(WindowEvent e) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowActivated(WindowEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowDeactivated(WindowEvent e) {


	}
	
	
	private static Set<Long> getAppKeys() {
		String base = props.getProperty("base");
		// Returns null when the "base" property names no key set.
		return keys.get(base);
	}
	
	
	/**
	 * Launches the application with files.
	 * Useful because a number of applications may decorate the functionality of this class, but we 
	 * don't want to support a bunch of command lines.  
	 * @param files files to open
	 * @param launchAction action to run after the files are loaded
	 */
	public static void launchWithFiles(DataFile[] files, Runnable launchAction) { 
		QuickEditApp view = QuickEditApp.getInstance();
		view.show();
		// The window is shown even with no files. Any files are then loaded as one asynchronous
		// batch, using the merge option and the given post-load action.
		if (files == null || files.length == 0) return;
		view.createView(files,
				NewOptionsManager.getInstance().getOption("Merge Simultaneously Opened Files") == Boolean.TRUE, null, launchAction);

	}
	
	public static void launchWithFiles(String[] args, int firstIndex, Runnable launchAction) {
		// One slot per argument from firstIndex on; an empty or null argument leaves a null slot,
		// which the loader skips. For args {"-chart","X","a.stdf",""} with firstIndex 2, the array
		// is [a.stdf, null].
		DataFile[] files = new DataFile[args.length-firstIndex];
	    int fileIndex = 0;
		while (firstIndex < args.length) {
			if (args[firstIndex] != null && args[firstIndex].length() != 0) files[fileIndex] = new DataFile(new File(args[firstIndex]));
			firstIndex++; fileIndex++;
		}
		launchWithFiles(files, launchAction);
	}
	
	/**
	 * Initialize the application
	 * @param args
	 */
	public static void main(String args[]) {
		try {
			// The installed serial number is found for the "base" property and checked against the
			// allowed and blacklisted keys before anything else is built.
			String appBase = props.getProperty("base");
			BigInteger serialNumber = LicenseChecker.findSerialNumber(appBase);
			if (LicenseChecker.VerifyValidSerialNumber(serialNumber,  getAppKeys(), blackListKeys, apiKey)) {
				// The reader factory singleton is created before the window.
				DataFileReaderFactory.getInstance();
				QuickEditApp view = QuickEditApp.getInstance();
				view.show();
				int argsIndex = 0;
				Runnable launchAction = null;
				
				while (argsIndex < args.length) {
					if (args[argsIndex].equals("-list")) {
						argsIndex++;
						if (argsIndex < args.length) view.readFileList(args[argsIndex++]);
					}
					else if (args[argsIndex].equals("-chart")) {
					    // Without a name after it, -chart is dropped and parsing continues.
					    if (args.length > argsIndex+1) {
					        argsIndex++;
					        String startingChart = args[argsIndex];
					        System.out.println("chart name is " + startingChart);
					        // The lambda captures the chart name and runs through the worker's
					        // done after the files load. A later -chart replaces an earlier one,
					        // and it has no effect unless file arguments follow.
					        launchAction = () -> {
					            CreateChartAction a = CreateChartAction.getChartAction(startingChart);
					            if (a != null) { 
					                a.actionPerformed(null);
					            }
					            else {
					                System.out.println("Chart action is null");
					            }
					    	};
					    }
					    else {
					        // no chart name follows, skip the option
					        argsIndex++;
					    }
					}
					else {
						// the remaining arguments are the files to load
						launchWithFiles(args, argsIndex, launchAction);
						// Jumping the index to the end stops the loop, because the remaining
						// arguments were all taken as files.
						argsIndex = args.length;
					}
				}
				// Only an empty argument list triggers the default startup click; any argument,
				// even an unused -chart, suppresses it.
				if (argsIndex == 0) view.doDefaultStartupAction();
			} else {
				// Without a valid license the user is told so and offered registration. The main
				// window opens only if registration succeeds, and command-line files are not
				// loaded in that case.
				JOptionPane.showMessageDialog(null,
						"You do not have a valid QuickEdit license installed.");
				LicenseRegisterTool lrt = new LicenseRegisterTool(appBase,
						props.getProperty("QuickEdit"), validationCall);
				if (lrt.performRegisterLicense()) {
					QuickEditApp view = QuickEditApp.getInstance();
					view.show();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
