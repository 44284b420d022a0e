/*
 * Builds and runs the desktop editor's main window. A single lazily created instance holds a
 * JFrame whose desktop pane contains one internal frame per opened DataFileView, plus a shared
 * Messages frame that shows output from the package loggers. Files are loaded off the event thread
 * by the StdfReadProgressTracker worker, which estimates the total byte count for a progress
 * dialog, adds each file to a view, and on completion registers the view's frame in frameViews and
 * brings it to the front. Menus find their target through getCurrentView, which skips the Messages
 * frame, and several menus rebuild their items each time they open. main checks the license using
 * the keys and properties that the static initializer sets up, then shows the window and handles
 * the -list, -chart and file arguments.
 */
package spry.ui;

import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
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
import javax.swing.WindowConstants;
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

public class QuickEditApp implements WindowListener
{
	/**
	 * Maps an application base name to the set of keys passed to LicenseChecker; getAppKeys looks
	 * the set up by the "base" property.
	 */
	private static Map<String, Set<Long>> keys = new TreeMap<String, Set<Long>>();

	/**
	 * Passed as the blacklist argument of every VerifyValidSerialNumber call in this class.
	 */
	private static Set<BigInteger> blackListKeys = new TreeSet<BigInteger>();

	/**
	 * Set once by getInstance; null until the first call.
	 */
	private static QuickEditApp instance = null;
	public static final String APP_LONG_TITLE = "QuickEdit by Northwind Labs";

	/**
	 * Passed as the last argument of VerifyValidSerialNumber, both in main and in validationCall.
	 */
	private static long apiKey = 91310740952883l;

	private JFrame frame;
	private JToolBar toolbar;
	private JMenuBar menuBar;
	private JDesktopPane desktop;

	// maps JInternal frames to DataFileViews
	private Map<JInternalFrame, DataFileView> frameViews;
	/**
	 * Shared log output frame; its title "Messages" is how getCurrentView and other code tell it
	 * apart from data file frames.
	 */
	private JInternalFrame messageFrame;
	private JTextArea messagePane;
	private Logger logger = Logger.getLogger("spry.ui");
	/**
	 * Cache for getBuildDate; it stays null while no jar file has been found, so the lookup is
	 * repeated on later calls.
	 */
	private String buildDate = null;
	/**
	 * Loaded once in the static initializer and read by the menus, getAppKeys and main.
	 */
	private static Properties props;
	
	/**
	 * Menu item clicked by doDefaultStartupAction when the program starts with no arguments.
	 */
	private JMenuItem fileOpen = null;

	/**
	 * Produces the audit record that SaveAction inserts into STDF data stores before writing them.
	 */
	private AuditWriter auditWriter = new UserRecordTypesAuditWriter();

	/**
	 * Lets LicenseRegisterTool check a serial number with the same key set, blacklist and apiKey
	 * that main uses; getAppKeys is evaluated on every call, not captured once.
	 */
	private static Function<BigInteger, Boolean> validationCall = (licenseNum) -> LicenseChecker.VerifyValidSerialNumber(licenseNum, getAppKeys(), blackListKeys, apiKey);


	/**
	 * Runs when the class loads, so the key map and props exist before main reads them.
	 */
	static
	{
		// initialize common data stores
		DataStoreFactory.getInstance();

		// The key set registered under "quickEdit"; getAppKeys returns it only when the "base"
		// property equals that string, and returns null otherwise.
		Set<Long> proKeys = new TreeSet<Long>();

		proKeys.add(401236859L);
		proKeys.add(452942827L);
		proKeys.add(906343609L);
		proKeys.add(61069899958137L);

		proKeys.add(86116126730195l);
		proKeys.add(933688171528971l);
		proKeys.add(740479347279703l);
		proKeys.add(497195020855762L);
		proKeys.add(760654361745137L);
		proKeys.add(737438094164514L);
		
		proKeys.add(820084799585580L);
		proKeys.add(292420144660617L);
		proKeys.add(584058370219293l);
		proKeys.add(647655295246938L);
		proKeys.add(282988507390259l);
		proKeys.add(293248157600293l);
		proKeys.add(200203136748422l);
		proKeys.add(543747213945593l);
		proKeys.add(168407457133981l);
		proKeys.add(639581836745463l);
		proKeys.add(814744169196989l);
		proKeys.add(457314509522891l);

		keys.put("quickEdit", proKeys);

		blackListKeys.add(BigInteger.valueOf(569124804862930l));
		blackListKeys.add(BigInteger.valueOf(762549633254976l));
		blackListKeys.add(BigInteger.valueOf(603122610980891L));
		blackListKeys.add(BigInteger.valueOf(667691029405677L));
		blackListKeys.add(BigInteger.valueOf(951312932082909l));
		blackListKeys.add(BigInteger.valueOf(116714586203933l));
		
		// props is assigned before load, so an IOException leaves it as an empty Properties object
		// instead of null; the error is only printed.
		try
		{
			InputStream propStream = LicenseChecker.class.getResourceAsStream("/spry/ui/QuickEdit.properties");

			props = new Properties();
			props.load(propStream);
			propStream.close();

			// Gives the options manager the same Properties object, so both read the same option
			// values.
			NewOptionsManager.getInstance().setProps(props);
		} catch (IOException i)
		{
			i.printStackTrace();
		}
	}

	/**
	* Returns an instance of the data viewer program.
	* @return an instance of this data viewer program.
	*/
	public static QuickEditApp getInstance()
	{
		// The first call constructs the instance and then builds the GUI through initialize; later
		// calls return the same object unchanged.
		if (instance == null)
		{
			instance = new QuickEditApp();
			instance.initialize();
		}

		return instance;
	}

	private QuickEditApp()
	{

	}

	/**
		Make the GUI visible
	*/
	public void show()
	{
		// The frame exists only after initialize, so this must be reached through getInstance.
		frame.setVisible(true);
	}

	/**
		Builds the GUI
	*/
	private void initialize()
	{
		// Any exception while building the window is printed and swallowed, which can leave frame
		// and the desktop partly built.
		try
		{
			// The exception handler is registered first, so failures reported during the rest of
			// start-up already reach it.
			ExceptionHandlerManager.getInstance().addExceptionHandler(QuickEditExceptionHandler.getInstance());
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			frame = new JFrame(APP_LONG_TITLE);
			frame.getContentPane().setLayout(new BorderLayout());
			desktop = new JDesktopPane();
			frame.getContentPane().add(desktop, BorderLayout.CENTER);
			frame.setSize(900, 750);
			// With EXIT_ON_CLOSE, closing the main window ends the JVM.
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

			frame.addWindowListener(this);
			frameViews = new HashMap<JInternalFrame, DataFileView>();

			// setup message pane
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
			// One handler is shared by all the listed loggers, so reader, model and UI messages
			// all land in messagePane.
			TextAreaLogHandler handler = new TextAreaLogHandler(messagePane);
			Logger.getLogger("spry.reader.stdf").addHandler(handler);
			Logger.getLogger("spry.reader").addHandler(handler);
			Logger.getLogger("spry.model").addHandler(handler);
			Logger.getLogger("spry.ui").addHandler(handler);
			logger.addHandler(handler);
			messageFrame.setLocation(new Point(0, 570));
			desktop.add(messageFrame);
			desktop.setSelectedFrame(messageFrame);
			desktop.moveToFront(messageFrame);

			// The menus are built only after desktop and messageFrame exist, because menu
			// listeners read both.
			initializeMenu();

			// Files dropped onto the desktop area go to FileDropListener.
			FileDropListener listener = new FileDropListener();
			new DropTarget(desktop, listener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	* Always returns null; the tabbed pane is not used.
	* @param pane the pane associated with the data view.
	*/
	public DataFileView getCurrentView(JTabbedPane pane)
	{
		return null;
	}

	/**
	* Returns the data view that is currently selected
	* @return the currently selected data view, or null if there is no such view.
	*/
	public DataFileView getCurrentView()
	{
		// Prefers the selected frame; if none is selected, or the Messages frame is selected, it
		// falls back to the first non-Messages frame in desktop.getAllFrames order.
		JInternalFrame cFrame = desktop.getSelectedFrame();
		if (cFrame == null || cFrame.getTitle().equals("Messages"))
		{
			cFrame = null;
			JInternalFrame[] allFrames = desktop.getAllFrames();
			if (allFrames == null)
			{
				return null;
			}

			for (int i = 0; i < allFrames.length && cFrame == null; i++)
			{
				if (!allFrames[i].getTitle().equals("Messages"))
				{
					cFrame = allFrames[i];
				}
			}
		}

		if (cFrame == null)
		{
			return null;
		}

		// Returns null for any frame that was never registered in frameViews by finishOpeningView.
		return frameViews.get(cFrame);
	}

	/**
	 * Forgets the frame's view mapping; when that frame was the selected one and other views
	 * remain, it selects another registered frame. It does not remove the frame from the desktop.
	 */
	public void removeInternalFrame(JInternalFrame iFrame)
	{
		if (iFrame != null)
		{
			frameViews.remove(iFrame);

			if (desktop.getSelectedFrame() == iFrame && frameViews.size() > 0)
			{
				// select another frame

				JInternalFrame nextSelection = null;
				Iterator<JInternalFrame> iter = frameViews.keySet().iterator();

				// The empty loop body stops after the first iter.next() assignment, so
				// nextSelection becomes the first key the HashMap iterator yields.
				for (; nextSelection == null & iter.hasNext(); nextSelection = iter.next())
				{
				}

				if (nextSelection != null)
				{
					desktop.setSelectedFrame(nextSelection);
				}
			}
		}
	}

	/**
	 * The mapping is removed before view.close runs, so getCurrentView no longer returns this view
	 * while it is being closed.
	 */
	public void closeCurrentFile()
	{
		DataFileView view = getCurrentView();
		if (view == null)
		{
			return;
		}

		removeInternalFrame(view.getViewFrame());
		view.close();
		System.gc();
	}

	/**
	 * Returns the data store of the view chosen by getCurrentView, or null when no data view
	 * exists.
	 */
	public DataStore getCurrentDataStore()
	{
		DataFileView currentView = getCurrentView();
		if (currentView == null)
		{
			return null;
		}
		else
		{
			return currentView.getDataStore();
		}
	}

	private void initializeMenu()
	{
		toolbar = new JToolBar();
		menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
		frame.getContentPane().add(toolbar, BorderLayout.NORTH);

		// Each group of menus has its own try block, so a failure building File or Edit does not
		// stop the later menus. Inside the last block, a failure in one menu skips every menu
		// after it. Menu bar order follows the call order.
		try
		{
			makeFileMenu();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t));
		}

		try
		{
			makeEditMenu();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t));
		}

		try
		{
			makeViewMenu();
			makeOptionsMenu();
			makeChartMenu();
			makeAdvancedMenu();
			makeWindowMenu();
			makeHelpMenu();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t));
		}
	}


	private void makeOptionsMenu()
	{
		JMenu optionsMenu = new JMenu("Options");
		menuBar.add(optionsMenu);
		new OptionListener(optionsMenu);
	}

	/**
	 * The menu's items are filled in by ReportMenuBuilder, which receives the menu and the
	 * useReports flag.
	 */
	private JMenu createReportMenu(String name, boolean useReports)
	{
		JMenu tabMenu = new JMenu(name);
		tabMenu.addMenuListener(new ReportMenuBuilder(tabMenu, useReports));

		return tabMenu;
	}

	private void makeViewMenu()
	{
		String showAllViews = props.getProperty("ShowAllViews");
		// When ShowAllViews is "true" in any letter case, no View menu is added at all.
		if (showAllViews != null && showAllViews.equalsIgnoreCase(Boolean.TRUE.toString()))
		{
			return;
		}

		JMenu viewMenu = new JMenu("View");
		menuBar.add(viewMenu);
		viewMenu.add(createReportMenu("Reports", true));
		viewMenu.add(createReportMenu("STDF Record Types", false));
	}

	public static native short DisplayRegistration();

	public static native String GetPropertyValue(String key) throws Exception;

	/**
	 * SwingWorker that loads DataFiles in the background into a new or given DataFileView and
	 * turns "bytesRead" property changes into progress between 0 and 100 for the progress dialog.
	 */
	private class StdfReadProgressTracker extends SwingWorker<DataFileView, DataFile> implements PropertyChangeListener
	{
		private DataFile[] filesToRead;
		DataFileView newView;
		boolean viewIsNew = false;
		/**
		 * Estimated byte count of all inputs, computed in the constructor and used as the
		 * denominator of the progress value.
		 */
		long expectedTotalBytes = 0;
		/**
		 * Total length of the files already finished; it offsets the per-file bytesRead values in
		 * propertyChange.
		 */
		long bytesReadFromPriorFiles = 0;
		/**
		 * Highest progress reported so far, so the progress value never moves backwards.
		 */
		int priorProgress = 0;
		boolean mergeIfMultiple;
		Runnable finishedAction;

		/**
		 * Only the byte estimate is computed here. Null entries, missing paths and non-regular
		 * files add nothing, although doInBackground still reads S3 paths, which do not exist on
		 * the local disk.
		 */
		StdfReadProgressTracker(DataFile[] files, boolean mergeIfMultiple, DataFileView view, Runnable finished)
		{
			this.finishedAction = finished;
			this.filesToRead = files;
			this.mergeIfMultiple = mergeIfMultiple;
			this.newView = view;
			if (files == null)
			{
				return;
			}

			for (int i = 0; i < files.length; i++)
			{
				if (files[i] == null)
				{
					continue;
				}

				File f = files[i].getSourceFile();
				if (f == null || !f.exists() || !f.isFile())
				{
					continue;
				}

				// Gzip files store their uncompressed length modulo 2^32 in the last four bytes of
				// the trailer, least significant byte first. Those bytes are read here instead of
				// decompressing the file.
				if (FileUtils.isGzipped(f))
				{
					// compressed file, no idea how many decompressed bytes so we instead read the appended file size 
					// unfortunately the stdf file size is truncated to 32 bits.  This negatively impacts progress reporting
					// but not much else.
					try
					{
						RandomAccessFile raf = new RandomAccessFile(f, "r");
						raf.seek(raf.length() - 4);
						int b4 = raf.read();
						int b3 = raf.read();
						int b2 = raf.read();
						int b1 = raf.read();

						// Puts b1 in the top byte and b4 in the bottom byte; the lower three bytes
						// do not overlap, so + and | combine them the same way.
						expectedTotalBytes += (b1 << 24) | (b2 << 16) + (b3 << 8) + b4;
						raf.close();
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}

				}
				else if (Files.getFileExtension(f.getName()).equalsIgnoreCase("zip"))
				{
					try
					{
						java.util.List<ZipEntry> stdfEntries = FileUtils.getZipStdfEntries(new ZipFile(f));
						if (stdfEntries != null)
						{
							java.util.List<DataFile> nextFileList = Lists.newArrayList(files);

							for (ZipEntry nextEntry : stdfEntries)
							{
								// For zip archives, the estimate is the sum of the sizes of the
								// STDF entries that FileUtils.getZipStdfEntries returns.
								expectedTotalBytes += nextEntry.getSize();
							}
						}
					}
					catch (IOException io)
					{
						io.printStackTrace();
					}
				}
				else
				{
					// Plain files count at their length on disk.
					expectedTotalBytes += f.length();
				}
			}
		}

		public DataFileView doInBackground()
		{
			// A new view is created only when the caller gave none; viewIsNew later tells
			// finishOpeningView to register and add its frame.
			if (newView == null)
			{
				try
				{

					viewIsNew = true;
					newView = new DataFileView();
				}
				catch (Throwable t)
				{
					ExceptionHandlerManager.getInstance().handleException(t);
				}
			}

			boolean loadedFiles = false;

			boolean mergeWafers = ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files");
			boolean mergeFtRetest = false;

			for (int index = 0; index < filesToRead.length; index++)
			{
				// Entries are skipped when they are null, have no source file, or point to neither
				// an existing local file nor an S3 path.
				if (filesToRead[index] != null && filesToRead[index].getSourceFile() != null && (filesToRead[index].getSourceFile().exists() || DataStoreFactory.isS3Path(filesToRead[index].getSourceFile())))
				{
					try
					{
						//send files to publish() to update GUI tree
						publish(filesToRead[index]);

						// addDataFile sits on the left of ||, so it runs for every file even after
						// an earlier one has loaded. This tracker is passed in, and its
						// propertyChange handles the "bytesRead" events.
						loadedFiles = newView.addDataFile(filesToRead[index], true, mergeIfMultiple, this, null) || loadedFiles;
					}
					catch (Throwable n)
					{
						ExceptionHandlerManager.getInstance().handleException(n);
					}

					// After each file, its length is added so the next file's bytesRead counts
					// continue from where this one ended.
					bytesReadFromPriorFiles += filesToRead[index].getSourceFile().length();
				}
			}

			// Wafer merging happens only when the "Merge Wafers When Merging Files" option is set
			// and the caller asked to merge multiple files.
			if (!mergeFtRetest && mergeWafers && mergeIfMultiple)
			{
				newView.mergeWafers();
			}

			setProgress(100);
			// When no file loaded, the result is null, and finishOpeningView then does nothing.
			if (!loadedFiles)
			{
				newView = null;
			}

			return newView;
		}

		/*
		 * On completion, get information from worker
		 */
		@Override
		protected void done()
		{
			// done runs on the event dispatch thread. The frame is registered and selected first,
			// so a finishedAction such as the -chart launch action finds this view through
			// getCurrentView.
			finishOpeningView(newView, viewIsNew);
			if (finishedAction != null)
			{
				finishedAction.run();
			}
		}

		/*
		 * Update the progress from the number of bytes read
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (evt.getPropertyName().equals("bytesRead"))
			{
				// Example: 3,000,000 bytes from earlier files plus a bytesRead of 1,000,000
				// against an expected total of 8,000,000 gives round(100 * 4,000,000 / 8,000,000)
				// = 50.
				long totalBytesRead = bytesReadFromPriorFiles + (Long) evt.getNewValue();
				int progress = (int) Math.round(100 * totalBytesRead / (double) expectedTotalBytes);
				if (progress > 100)
				{
					progress = 100;
				}
				// Progress is reported only when it rises, which avoids repeated events for the
				// same percentage.
				if (progress > priorProgress)
				{
					priorProgress = progress;
					logger.finer("Progress " + progress);
					setProgress(progress);
				}
			}

			if (evt.getPropertyName().equals("finished"))
			{
			}
		}

	}

	/**
	 * A null view or a view with no data store is ignored. Only new views are put into frameViews
	 * and added to the desktop; an existing view is just selected, brought forward and redrawn.
	 */
	private void finishOpeningView(DataFileView newView, boolean viewIsNew)
	{
		if (newView == null || newView.getDataStore() == null)
		{
			return;
		}

		newView.setTitle();
		JInternalFrame iFrame = newView.getViewFrame();
		if (iFrame == null)
		{
			return;
		}

		if (viewIsNew)
		{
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
	 * Runs synchronously on the caller's thread, with no worker or progress dialog. Each
	 * RecordBasedDataStore is added with its first data file; any other store type is logged and
	 * skipped.
	 */
	public void createViewFromDataStores(List<DataStore> dsList, boolean mergeIfMultiple, DataFileView viewToUse)
	{
		if (dsList == null || dsList.isEmpty())
		{
			return;
		}

		boolean viewIsNew = false;
		if (viewToUse == null)
		{
			viewToUse = new DataFileView();
			viewIsNew = true;
		}

		for (DataStore ds : dsList)
		{
			if (ds instanceof RecordBasedDataStore)
			{
				viewToUse.addDataStore((RecordBasedDataStore) ds, ds.getDataFile(0), mergeIfMultiple);
			}
			else
			{
				logger.warning("Can't view non-record based data store" + ds);
			}
		}

		finishOpeningView(viewToUse, viewIsNew);
	}

	/**
	 * Wraps each File in a DataFile and loads them with no post-load action; a null or empty list
	 * does nothing.
	 */
	public void createView(List<File> fileList, boolean mergeIfMultiple, DataFileView viewToUse)
	{
		if (fileList == null || fileList.size() == 0)
		{
			return;
		}
		DataFile[] files = new DataFile[fileList.size()];
		int index = 0;
		for (File f : fileList)
		{
			files[index++] = new DataFile(f);
		}

		createView(files, mergeIfMultiple, viewToUse, null);
	}

	public void createView(DataFile[] files, boolean mergeIfMultiple, DataFileView viewToUse, Runnable postLoadAction)
	{
		if (files == null)
		{
			return;
		}

		// The dialog listens to the worker before execute is called, so it receives the earliest
		// progress updates.
		StdfReadProgressTracker sw = new StdfReadProgressTracker(files, mergeIfMultiple, viewToUse, postLoadAction);

		ProgressDialog progressDialog = new ProgressDialog(frame, "Loading files");
		progressDialog.setupPropertyChangeListener(sw);
		// run the worker
		sw.execute();
	}

	/**
	 * Returns a three-slot array: the action, the menu item (or null), and the toolbar button (or
	 * null). Only slot 0 is set when the action is null.
	 */
	private Object[] addMenuAction(Action newAction, JMenu menu, KeyStroke accelerator, JToolBar toolbar)
	{
		Object[] items = new Object[3];

		items[0] = newAction;

		if (newAction != null)
		{
			if (menu != null)
			{
				JMenuItem newMenuItem = menu.add(newAction);
				if (accelerator != null)
				{
					newMenuItem.setAccelerator(accelerator);
				}

				items[1] = newMenuItem;
			}

			if (toolbar != null)
			{
				items[2] = toolbar.add(newAction);
			}
		}

		return items;
	}

	private void makeFileMenu()
	{
		JMenu fileMenu = new JMenu("File");
		menuBar.add(fileMenu);
		
		try
		{
			// new Open
			try
			{
				Action open = OpenAction.getOpenAction("Open");
				fileOpen = fileMenu.add(open);
				toolbar.add(open);
				fileOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
				logger.info("Add Open");
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try
			{
				Object[] menuItems = addMenuAction(new OpenRecentFilesAction(), fileMenu, KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK), toolbar);
				// addMenuAction returns a three-slot array, so this condition holds, and fileOpen
				// ends up pointing at the recent-files item. The default startup action therefore
				// clicks that item rather than Open.
				if (menuItems != null && menuItems.length >= 2)
				{
					fileOpen = (JMenuItem) menuItems[1];
				}
				logger.info("added open recent files");
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}
			
			try
			{
				addMenuAction(new FtMergeAction(), fileMenu, null, null);
				logger.info("added FT merge");
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try
			{
				addMenuAction(new MergeStdfsAction(), fileMenu, null, null);
				logger.info("added merge stdfs");
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try
			{
				addMenuAction(new AppendStdfsAction(), fileMenu, null, null);
				logger.info("added append stdfs");
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try
			{
				addMenuAction(new RecreateSummariesAction(), fileMenu, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK), null);
				logger.info("Added recreate summaries");
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try
			{
				// Ctrl+F4 closes the current view through closeCurrentFile, the same path used
				// elsewhere to drop its frameViews entry.
				JMenuItem close = new JMenuItem("Close", KeyEvent.VK_C);
				close.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.CTRL_MASK));
				fileMenu.add(close);

				close.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						closeCurrentFile();
						System.gc();
					}
				});
				logger.info("added close");
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try
			{
				SaveAction saveAs = null;

				saveAs = new SaveAction(this, FileUtils.getIcon("spry/ui/save_16_h.gif"));

				if (saveAs != null)
				{
					JMenuItem saveItem = fileMenu.add(saveAs);
					saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
					toolbar.add(saveAs);
				}
				logger.info("added save as");
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try
			{
				// The export menu gets a FileController as its action listener.
				FileController fileController = new FileController();

				JMenu export = new ExportMenu();
				fileMenu.add(export);
				export.addActionListener(fileController);
				logger.info("added export");
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}


			try {
				JMenuItem print = new JMenuItem("Print", KeyEvent.VK_P);
				print.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));
				fileMenu.add(print);
				print.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						DataFileView view = getCurrentView();
						if (view != null && view.getSelectedView() != null) {
							PrintUtilities.printComponent(view.getSelectedView());
						}
					}
				});
				logger.info("added print");
			} catch (Throwable t) {
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try
			{
				JMenuItem exit = new JMenuItem("Exit", KeyEvent.VK_E);
				// Exit is bound to Ctrl+Q and ends the JVM immediately with status 0.
				exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
				fileMenu.add(exit);

				exit.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						System.exit(0);
					}
				});
				logger.info("added exit");
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t));
		}
	}

	private void makeAdvancedMenu()
	{
		JMenu aMenu = new JMenu("Advanced");
		menuBar.add(aMenu);

		Action stdfFromCsv = new StdfFromCsvAction();
		aMenu.add(stdfFromCsv);

		Action stdfFromAtdf = new FileSuffixConverterAction("atdf", "ASCII Text Data Format file", false);
		aMenu.add(stdfFromAtdf);

		Action stdfFromTdtf = new FileSuffixConverterAction("tdtf", "Tester Data Text Format file", false);
		aMenu.add(stdfFromTdtf);

		Action stdfFromJson = new StdfFromJsonAction();
		aMenu.add(stdfFromJson);

		Action stdfFromWat = new FileSuffixConverterAction("wat", "Foundry WAT file", true);
		aMenu.add(stdfFromWat);

		Action stdfFromDta = new FileSuffixConverterAction("dta", "Tesec DTA file", true);
		aMenu.add(stdfFromDta);

		// An optional open action is loaded by class name. Any Throwable, including the class
		// being absent, is ignored, so the Advanced menu still builds without it.
		try
		{
			Class<?> cl = Class.forName("spry.ext.tdkinvensense.WafFileOpenAction");
			OpenAction oa = (OpenAction) cl.newInstance();
			aMenu.add(oa);
		}
		catch (Throwable ignored)
		{
		}
	}

	private void makeChartMenu()
	{
		final JMenu chartMenu = new JMenu("Charts");
		final Set<String> chartNames = CreateChartAction.getSupportedChartNames();
		// The Charts menu is added to the bar only when at least one chart name is supported.
		if (chartNames == null || chartNames.isEmpty())
		{
			return;
		}

		menuBar.add(chartMenu);
		chartMenu.addMenuListener(new MenuListener()
		{
			public void menuSelected(MenuEvent e)
			{
				// Items are rebuilt each time the menu opens, and the menu stays empty while there
				// is no current data view.
				chartMenu.removeAll();
				DataFileView currentView = QuickEditApp.getInstance().getCurrentView();
				if (currentView == null || chartNames == null)
				{
					return;
				}

				for (String chartName : chartNames)
				{
					Action chartAction = CreateChartAction.getChartAction(chartName);
					if (chartAction != null)
					{
						chartMenu.add(chartAction);
					}
				}
			}

			public void menuCanceled(MenuEvent m)
			{
			}

			public void menuDeselected(MenuEvent m)
			{
			}
		});
	}

	private void makeWindowMenu()
	{
		JMenu windowMenu = new JMenu("Window");
		menuBar.add(windowMenu);

		windowMenu.addMenuListener(new MenuListener()
		{
			public void menuSelected(MenuEvent e)
			{
				// The list is rebuilt on every open: registered data frames in HashMap iteration
				// order, followed by the Messages frame last.
				windowMenu.removeAll();
				List<JInternalFrame> views = new ArrayList<JInternalFrame>();
				views.addAll(frameViews.keySet());
				views.add(messageFrame);

				for (JInternalFrame view : views)
				{
					final JInternalFrame iFrame = view;
					JMenuItem nextWindow = new JMenuItem(view.getTitle());
					windowMenu.add(nextWindow);
					nextWindow.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							// Choosing an item shows, maximizes, selects and raises that frame; a
							// refused maximize is only printed.
							iFrame.show();
							try
							{
								iFrame.setMaximum(true);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
							desktop.setSelectedFrame(iFrame);
							desktop.moveToFront(iFrame);
						}
					});
				}
			}

			public void menuDeselected(MenuEvent e)
			{
			}

			public void menuCanceled(MenuEvent e)
			{
			}
		});
	}

	private void makeEditMenu()
	{
		JMenu editMenu = new JMenu("Edit");
		menuBar.add(editMenu);

		// The Create Record submenu exists only when the CreateRecordAction property resolves to a
		// class. The class itself is used only for this check.
		Class<?> createClass = ComponentClassHelper.getPropClass(props, "CreateRecordAction");
		JMenu tempCreateItem = null;
		if (createClass != null)
		{
			tempCreateItem = new JMenu("Create Record...");
			editMenu.add(tempCreateItem);
		}

		final JMenu createRecord = tempCreateItem;

		JMenuItem tempSearchData = new JMenuItem("Find...");
		tempSearchData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
		editMenu.add(tempSearchData);
		final JMenuItem searchData = tempSearchData;

		// One listener serves Cut, Copy and Paste; each item's action command is the name of the
		// matching standard TransferHandler action.
		final ActionListener actionListener = new TransferActionListener();


		JMenuItem tcutData = new JMenuItem("Cut");
		tcutData.setActionCommand((String) TransferHandler.getCutAction().getValue(Action.NAME));
		tcutData.addActionListener(actionListener);
		tcutData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
		tcutData.setMnemonic(KeyEvent.VK_X);

		editMenu.add(tcutData);

		final JMenuItem cutData = tcutData;

		JMenuItem tcopyData = new JMenuItem("Copy");
		tcopyData.setActionCommand((String) TransferHandler.getCopyAction().getValue(Action.NAME));
		tcopyData.addActionListener(actionListener);
		tcopyData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		tcopyData.setMnemonic(KeyEvent.VK_C);
		editMenu.add(tcopyData);

		final JMenuItem copyData = tcopyData;

		JMenuItem tpasteData = editMenu.add(new JMenuItem("Paste"));
		tpasteData.setActionCommand((String) TransferHandler.getPasteAction().getValue(Action.NAME));
		tpasteData.addActionListener(actionListener);
		tpasteData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
		tpasteData.setMnemonic(KeyEvent.VK_P);
		editMenu.add(tpasteData);
		final JMenuItem pasteData = tpasteData;

		// Enabled states are recomputed each time the menu opens, so the items are disabled while
		// no data store is current.
		editMenu.addMenuListener(new MenuListener()
		{
			public void menuSelected(MenuEvent e)
			{
				if (createRecord != null)
				{
					createRecord.setEnabled(getCurrentDataStore() != null);
				}

				searchData.setEnabled(getCurrentDataStore() != null);

				cutData.setEnabled(getCurrentDataStore() != null);
				copyData.setEnabled(getCurrentDataStore() != null);
				pasteData.setEnabled(getCurrentDataStore() != null);
			}

			public void menuDeselected(MenuEvent e)
			{
			}

			public void menuCanceled(MenuEvent e)
			{
			}
		});

		if (createRecord != null)
		{

			createRecord.addMenuListener(new MenuListener()
			{
				public void menuSelected(MenuEvent e)
				{
					// The submenu is rebuilt on every open: record types sorted by their natural
					// order, filtered to the user-creatable ones. Each action is bound to the view
					// that is current at that moment.
					createRecord.removeAll();

					Iterator<DataRecordType> typeIter = DataRecordTypeList.getInstance().getTypes();
					ArrayList<DataRecordType> types = new ArrayList<DataRecordType>();
					while (typeIter.hasNext())
					{
						types.add(typeIter.next());
					}

					Collections.sort(types);

					Class<?>[] createConstructorArgs = new Class[] { DataRecordType.class };

					for (int index = 0; index < types.size(); index++)
					{
						DataRecordType recordType = types.get(index);
						if (recordType.isUserCreatable())
						{
							CreateRecordAction createAction = new CreateRecordAction(recordType, QuickEditApp.getInstance().getCurrentView());
							createRecord.add(createAction);
						}
					}
				}

				public void menuCanceled(MenuEvent e)
				{
				}

				public void menuDeselected(MenuEvent e)
				{
				}
			});
		}

		searchData.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				DataFileView view = getCurrentView();
				if (view != null)
				{
					view.find();
				}
			}
		});
	}

	private void makeHelpMenu()
	{
		JMenu helpMenu = new JMenu("Help");
		menuBar.add(helpMenu);

		// Opens the user guide in the system browser; any failure, including a platform without
		// Desktop support, is silently ignored.
		Action contentsAction = new AbstractAction("QuickEdit Help")
		{
			static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e)
			{
				String helpUrl = "https://www.vendor.example/QLC_user_guide.pdf";

				try
				{
					Desktop.getDesktop().browse(new URI(helpUrl));
				}
				catch (Exception ignored)
				{

				}
			}

		};

		JMenuItem contents = new JMenuItem(contentsAction);
		helpMenu.add(contents);

		helpMenu.addSeparator();

		JMenuItem registerLicense = new JMenuItem("Register QuickEdit License");
		// The tool gets the "base" property, the title property and validationCall, so a
		// registered number is checked with the same keys that main uses.
		registerLicense.addActionListener(new LicenseRegisterTool(props.getProperty("base"), props.getProperty("QuickEdit"), validationCall));

		helpMenu.add(registerLicense);
		helpMenu.addSeparator();

		JMenuItem about = new JMenuItem("About QuickEdit");
		helpMenu.add(about);

		about.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String vmImpVersion = System.getProperty("java.vm.version");
				String vmVersion = System.getProperty("java.vm.specification.version");
				String osVersion = System.getProperty("os.name");
				String title = props.getProperty("QuickEdit");
				// The serial number is looked up again each time the dialog opens; the expiration
				// text is added only when getExpiration returns a date.
				final BigInteger num = LicenseChecker.findSerialNumber(props.getProperty("base"));
				String lineSep = System.getProperty("line.separator");
				StringBuffer text = new StringBuffer();
				text.append(title);
				text.append(" version ");
				text.append(getVersion());
				text.append(lineSep);
				text.append("Copyright Northwind Labs, 2005-2023");
				text.append(lineSep);
				text.append("Built ");
				text.append(getBuildDate());
				text.append(lineSep);
				text.append("Java VM version ");
				text.append(vmVersion);
				text.append(" (").append(vmImpVersion).append(")");
				text.append(lineSep);
				text.append("License ").append(num);

				Date expiration = LicenseChecker.getExpiration(num);
				text.append(expiration == null ? "" : (" expires on " + StringUtils.dateOnly.format(expiration)));

				text.append(lineSep).append("OS version ").append(osVersion).append(lineSep);
				text.append("Includes components developed by JIDE Software, Yuvi Masonry, Google, JFree.org, Qoppa Software and the Apache Commons project\n");
				text.append("All rights are reserved by the copyright holders and files may only be re-used according to their respective license terms.\n");
				text.append("See https://github.com/ymasory/OrangeExtensions/blob/master/LICENSE for Yuvi Masonry copyright information\n");
				text.append("See http://www.apache.org/licenses/ for Apache Commons license and copyright information\n");
				text.append("PDF Technology by Qoppa Software, LLC www.qoppa.com\n");
				text.append("See http://commons.apache.org/ for information about the Apache Commons project\n");
				text.append("The Google Guava libary is used under the Apache license. \n");
				text.append("See https://code.google.com/p/guava-libraries/source/checkout for source information\n");
				text.append("See http://www.jfree.org/index.html for information about the JFreeChart and JCommon libraries \n");
				text.append("published by JFree.org under the LGPL.  LGPL information is available at http://www.gnu.org/licenses/lgpl.html\n");
				text.append("Custom modifications to certain JFreeChart classes are published at https://git.example/jfreechart-quickeditmods\n");

				JOptionPane.showMessageDialog(frame, text.toString());
			}
		});

	}

	public String getVersion()
	{
		// The version is read from a resource bundled next to this class.
		return VersionFile.getVersion(this.getClass(), "/spry/ui/QuickEditApp.version");
	}

	public String getBuildDate()
	{
		// Looks for, in order, quickEdit.jar, quickEditPro.jar and quickEditBasic.jar relative to
		// the working directory, then lib/QuickEdit.jar in the working directory's parent. The
		// first jar that exists supplies its modification time, formatted and cached.
		if (buildDate == null)
		{
			File currentDir = new File(System.getProperty("user.dir"));

			File jar = new File("quickEdit.jar");

			if (!jar.exists())
			{
				jar = new File("quickEditPro.jar");
			}

			if (!jar.exists())
			{
				jar = new File("quickEditBasic.jar");
			}

			if (!jar.exists())
			{
				jar = new File(new File(currentDir.getParentFile(), "lib"), "QuickEdit.jar");
			}

			if (jar.exists())
			{
				Date bd = new Date(jar.lastModified());
				DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				buildDate = df.format(bd);
			}
		}

		if (buildDate == null)
		{
				// The "Unknown" result is not cached, so the search runs again on the next call.
				return "Unknown";
		}
		else
		{
				return buildDate;
		}
	}

	public JFrame getFrame()
	{
		return frame;
	}

	public static Properties getProperties()
	{
		return props;
	}

	/**
	 * Saves each data file of the current store to a file the user picks, one chooser dialog per
	 * file; cancelling a dialog skips only that file.
	 */
	private class SaveAction extends AbstractAction
	{
		/**
		 * Start directory for the chooser, filled from the "SaveDirectory" preference the first
		 * time it is needed; a path that no longer exists is dropped.
		 */
		private File lastDirectory = null;
		private Preferences prefs = null;

		// AppInstance
		private QuickEditApp app;

		public SaveAction(QuickEditApp application, ImageIcon icon)
		{
			super("Save As", icon);
			app = application;
			prefs = Preferences.userNodeForPackage(SaveAction.class);
		}

		public void actionPerformed(ActionEvent event)
		{
			try
			{
				if (app.getCurrentDataStore() == null)
				{
					JOptionPane.showMessageDialog(app.frame.getContentPane(), "There is no current data store to save", "Error saving data", JOptionPane.ERROR_MESSAGE);
					return;
				}

				StringBuffer messageBuffer = new StringBuffer();
				// The store can refuse the save and explain why through messageBuffer, which is
				// then shown to the user.
				if (!app.getCurrentDataStore().isSaveAllowed(messageBuffer))
				{
					JOptionPane.showMessageDialog(app.frame.getContentPane(), messageBuffer.toString(), "Error saving data", JOptionPane.ERROR_MESSAGE);
					return;
				}

				DataFileView view = QuickEditApp.this.getCurrentView();
				DataStore store = view.getDataStore();

				for (int i = 0; i < store.getDataFileCount(); i++)
				{

					// spick en span, don't want any multiple selection capability!
					JFileChooser chooser = new JFileChooser();
					chooser.setMultiSelectionEnabled(false);

					if (lastDirectory == null)
					{
						String dirName = prefs == null ? System.getProperty("user.home") : prefs.get("SaveDirectory", "");
						if (!dirName.equals(""))
						{
							lastDirectory = new File(dirName);
							if (!lastDirectory.exists())
							{
								lastDirectory = null;
							}
						}
					}

					DataFile df = store.getDataFile(i);

					if (lastDirectory != null)
					{
						chooser.setCurrentDirectory(lastDirectory);
					}

					File sourceFile = df.getSourceFile();

					// The suggested target is "copy_" plus the source name, in the source file's
					// folder.
					File newFile = new File(sourceFile.getParentFile(), "copy_" + sourceFile.getName());
					chooser.setSelectedFile(newFile);

					int saveOption = chooser.showSaveDialog(null);

					if (saveOption == JFileChooser.APPROVE_OPTION)
					{
						File saveFile = chooser.getSelectedFile();
						OutputStream output = null;

						try
						{
							output = new BufferedOutputStream(new FileOutputStream(saveFile));

							// check if the file is supposed to be gzipped
							if (FileUtils.isGzipped(saveFile))
							{
								output = new GZIPOutputStream(output);
							}

							// For STDF stores, an audit record built from the view's edited
							// records is inserted at index 1 before writing, when the writer
							// produces one.
							if (QuickEditApp.getInstance().auditWriter != null && (app.getCurrentDataStore() instanceof StdfDataStore))
							{
								StdfDataStore ds = (StdfDataStore) app.getCurrentDataStore();
								ATR auditAtr = QuickEditApp.this.auditWriter.createAuditRecord(view.getEditedRecords());
								if (auditAtr != null)
								{
									ds.insertRecord(auditAtr, 1);
								}
							}

							app.getCurrentDataStore().save(output, df);
						}
						finally
						{
							// The stream is closed even when save throws; the IOException then
							// reaches the outer handler, which shows the message.
							if (output != null)
							{
								output.close();
							}
						}

                       QuickEditApp.this.logger.info("Finished saving " + saveFile.getAbsolutePath());
					}
				}
			}
			catch (IOException i)
			{
				StringBuffer message = new StringBuffer("Error saving file: ");
				message.append(i.getMessage());

				JOptionPane.showMessageDialog(null, message.toString());
				System.out.println(message.toString());
			}
			catch (Exception e)
			{
				QuickEditExceptionHandler.getInstance().handleException(e);
			}
		}

		/**
		 * Reports enabled in every state; the missing-store case is handled inside actionPerformed
		 * instead.
		 */
		public boolean isEnabled()
		{
			return true;
		}

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Simulates a click on fileOpen, if that item was created.
	 */
	private void doDefaultStartupAction()
	{
		if (fileOpen != null)
		{
			fileOpen.doClick();
		}
	}

	/**
	 * Reads one path per line and loads them all into one new view. Blank or missing paths become
	 * DataFiles that the loader later skips. A missing list file is only logged.
	 */
	protected void readFileList(String fileName)
	{
		try
		{
			File listFile = new File(fileName);
			if (!listFile.exists())
			{
				Logger.getLogger("spry.reader.stdf").warning("File list file " + listFile.getCanonicalPath() + " does not exist.");
				return;
			}

			LineNumberReader lineReader = new LineNumberReader(new FileReader(listFile));
			boolean moreData = true;
			ArrayList<String> fileList = new ArrayList<String>();
			while (moreData)
			{
				String nextLine = lineReader.readLine();
				if (nextLine == null)
				{
					moreData = false;
				}
				else
				{
					fileList.add(nextLine);
				}
			}

			lineReader.close();

			DataFile[] files = new DataFile[fileList.size()];
			int index = 0;

			for (String name : fileList)
			{
				files[index++] = new DataFile(new File(name));
			}

			// Files are merged only when getOption returns the Boolean.TRUE instance itself,
			// because == compares references.
			createView(files, NewOptionsManager.getInstance().getOption("Merge Simultaneously Opened Files") == Boolean.TRUE, null, null);

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void windowOpened(WindowEvent e)
	{
	}

	public void windowClosing(WindowEvent e)
	{
	}

	/**
	 * Closes every registered view and empties the map once the main window is closed.
	 */
	public void windowClosed(WindowEvent e)
	{
		if (frameViews != null)
		{
			for (DataFileView view : frameViews.values())
			{
				view.close();
			}

			frameViews.clear();
		}
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	/**
	 * Returns null when the "base" property has no entry in keys.
	 */
	private static Set<Long> getAppKeys()
	{
		String base = props.getProperty("base");
		return keys.get(base);
	}

	// public api
	public static void launchWithFiles(DataFile[] files, Runnable launchAction)
	{
		// The window is shown even when there are no files to load.
		QuickEditApp view = getInstance();
		view.show();

		if (files != null && files.length > 0)
		{
			view.createView(files, NewOptionsManager.getInstance().getOption("Merge Simultaneously Opened Files") == Boolean.TRUE, null, launchAction);
		}
	}

	// public api
	public static void launchWithFiles(String[] args, int firstIndex, Runnable launchAction)
	{
		// Example: args {"-chart", "NAME", "a.stdf", "b.stdf"} with firstIndex 2 gives a two-slot
		// array. Null or empty arguments leave their slot null, and the loader skips null slots.
		DataFile[] files = new DataFile[args.length - firstIndex];
		int fileIndex = 0;
		while (firstIndex < args.length)
		{
			if (args[firstIndex] != null && !args[firstIndex].isEmpty())
			{
				files[fileIndex] = new DataFile(new File(args[firstIndex]));
			}

			firstIndex++;
			fileIndex++;
		}

		launchWithFiles(files, launchAction);
	}

	public static void main(final String[] args)
	{
		try
		{

			// Nothing is built until the license check passes; the GUI and readers are created
			// only in the valid branch.
			final String appBase = props.getProperty("base");
			final BigInteger serialNumber = LicenseChecker.findSerialNumber(appBase);

			if (LicenseChecker.VerifyValidSerialNumber(serialNumber, getAppKeys(), blackListKeys, apiKey))
			{
				// Force loading of basic data stores
				DataFileReaderFactory.getInstance();
				QuickEditApp view = getInstance();
				view.show();
				int argsIndex = 0;

				// action run after the files are loaded, set by -chart
				Runnable launchAction = null;

				// Options must come before file names: the first argument that is neither -list
				// nor -chart starts the file list, and every remaining argument is treated as a
				// file.
				while (argsIndex < args.length)
				{
					if (args[argsIndex].equals("-list"))
					{
						argsIndex++;

						if (argsIndex < args.length)
						{
							// Files from a -list file are loaded without the -chart action,
							// because readFileList passes no post-load action.
							view.readFileList(args[argsIndex++]);
						}
					}
					else if (args[argsIndex].equals("-chart"))
					{
						if (args.length > argsIndex + 1)
						{
							argsIndex++;
							final String startingChart = args[argsIndex];
							System.out.println("chart name is " + startingChart);

							// The chart is created only after the files named later on the command
							// line have loaded, through StdfReadProgressTracker.done.
							launchAction = () -> {
								CreateChartAction chartAction = CreateChartAction.getChartAction(startingChart);

								if (chartAction != null)
								{
									chartAction.actionPerformed(null);
								}
								else
								{
									System.out.println("Chart action is null");
								}
							};
						}
						// skip the chart name, or a trailing -chart that has none
						argsIndex++;
					}
					else
					{
						launchWithFiles(args, argsIndex, launchAction);
						argsIndex = args.length;
					}
				}

				// argsIndex is still 0 only when no arguments were given, so only then does the
				// default startup action run.
				if (argsIndex == 0)
				{
					view.doDefaultStartupAction();
				}
			}
			else
			{
				JOptionPane.showMessageDialog(null, "You do not have a valid QuickEdit license installed.");
				LicenseRegisterTool lrt = new LicenseRegisterTool(appBase, props.getProperty("QuickEdit"), validationCall);
				// After a successful registration the window is shown, but the command-line
				// arguments are not processed.
				if (lrt.performRegisterLicense())
				{
					QuickEditApp view = getInstance();
					view.show();
				}
			}

		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}
