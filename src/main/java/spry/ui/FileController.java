/*
 * Exports data from the current view to a file when a menu action fires, or writes the fields of
 * selected table records to a CSV or text file. actionPerformed passes the action command to
 * exportToFile, which starts a JFileChooser in the first data file's folder or in the saved last
 * directory. It then either runs the format-choosing save dialog and hands the chosen file to
 * exportFile, or, for the "Save Selected Record Fields" command, runs chooseAttributeFile.
 * exportFile shows a progress dialog and starts an ExportProgressTracker SwingWorker, whose
 * progress property drives the bar and closes the dialog at 100. A filter and streamer set through
 * setFixedFormat replace the user's format choice.
 */
package spry.ui;

import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableModel;

import spry.input.DataRecord;
import spry.model.tables.DataStoreBasedTableModel;
import spry.output.FileExportManager;
import spry.output.ProcessedLotDataOutputter;
import spry.output.TableDataStreamer;
import spry.ui.util.AttributeDumper;
import spry.ui.view.BaseModelView;
import spry.ui.view.NewModelView;
import spry.ui.view.TableModelView;
import spry.util.FileUtils;

/**
 * Handles the action of writing to a file.
 */
public class FileController implements ActionListener {
	
	/**
	 * Folder the chooser opens in. It is filled only while still null, on the first export, from
	 * the input file's parent or else FileUtils' saved directory, and is not updated after that.
	 */
	File lastDirectory = null;
	/**
	 * When set, chooseExportFile offers only this filter, and exportToFile takes the export path
	 * whatever the action command is.
	 */
	FileFilter fixedFormat = null;
	/**
	 * When set, exportFile writes with this streamer instead of the one FileExportManager maps to
	 * the chosen filter, and updateModel collects no models, so doInBackground exports all data of
	 * the current store.
	 */
	TableDataStreamer fixedStreamer = null;
	static Preferences prefs = Preferences.userNodeForPackage(FileController.class);

	/**
	 * View whose models are exported; when null, updateModel looks the view up by the action
	 * command in the current view's factory.
	 */
	private BaseModelView currentView = null;
	
	public FileController() {
		this(null);
	}
	
	public FileController(BaseModelView view) {
		currentView = view;
	}

	public void setFixedFormat( FileFilter filter, TableDataStreamer streamer) {
		fixedFormat = filter;
		fixedStreamer = streamer;
	}	
	
	private QuickEditApp getApplication( ) {
		return QuickEditApp.getInstance();
	}	
		
	
	/**
	 * Handle action of the menu item for export to file
	 */
	public void actionPerformed(ActionEvent event) {
		// The action command serves both as the factory member name to export and as the special
		// record-fields command.
		String caller = event.getActionCommand();
		exportToFile( caller );			
	}
	
	private void exportToFile(String caller) {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(false);

		// initialize the file name if possible
		File inputFile = null;
		// Only the first data file of the current store gives the default output name, which is
		// placed in lastDirectory before FileExportManager.getFileWithoutSuffix is applied.
		if( QuickEditApp.getInstance().getCurrentDataStore() !=null )
			inputFile =  QuickEditApp.getInstance().getCurrentDataStore().getDataFile(0).getSourceFile();
		
		if( lastDirectory==null ){
			if( inputFile!=null )
				lastDirectory = inputFile.getParentFile();
			else {
				lastDirectory = FileUtils.getLastDirectory();
			}
		}
		
		if( lastDirectory!=null ){
			chooser.setCurrentDirectory(lastDirectory);
			if( inputFile != null ){
				File f = new File(lastDirectory, inputFile.getName());
				chooser.setSelectedFile(FileExportManager.getFileWithoutSuffix(f));
			}
		}
		
		// The general export runs when a view was given to the constructor, when the current
		// view's factory contains a member named by the command, or when a fixed format is set;
		// otherwise only the record-fields command does anything.
		if (currentView!=null ||
				(getApplication().getCurrentView()!=null && 
						getApplication().getCurrentView().getViewFactory().containsMember(caller) ) ||
				fixedFormat != null) {
			chooseExportFile(chooser);
			// chooseExportFile clears the selection on cancel, so null here means there is nothing
			// to export.
			File choice = chooser.getSelectedFile();
			if (choice != null) {
				exportFile(choice, caller, chooser.getFileFilter() );
			}
		} else {
			if (caller.equals("Save Selected Record Fields")) {
				chooseAttributeFile(chooser);
			}
		}
		// Runs on every path, even after a cancel, so the next chooser started through FileUtils
		// opens in the folder last browsed.
		FileUtils.saveLastDirectory(chooser.getCurrentDirectory());
	}
	
	/**
	 * Repeats the save dialog until the user cancels, picks a file that does not exist yet, or
	 * agrees to delete an existing one and the delete succeeds; a refused or failed delete opens
	 * the dialog again. On success the chosen filter becomes FileExportManager's preferred filter
	 * for the next export.
	 */
	public void chooseExportFile(JFileChooser chooser) {
		if( this.fixedFormat == null ) {
			Iterator<FileFilter> formatsIterator = FileExportManager.getInstance().getFormats();
			prefs.get("LastExportSuffix","CSV" );
			while (formatsIterator.hasNext()) {
				FileFilter filter = formatsIterator.next();
				chooser.addChoosableFileFilter(filter);
			}
			chooser.setFileFilter( FileExportManager.getInstance().getPreferredOutputFilter() );
		} else {
			chooser.addChoosableFileFilter(this.fixedFormat);
			chooser.setFileFilter(this.fixedFormat);
		}
		boolean needToChoose = true;
		File output = null;
		while (needToChoose) {
			int saveOption = chooser.showSaveDialog(null);
			if (saveOption == JFileChooser.APPROVE_OPTION) {
				output = chooser.getSelectedFile();
				if (output.exists()) {
					int confirmdelete = JOptionPane.showConfirmDialog(null,
							output.getName() + " exists. Delete?",
							"Confirm Delete", JOptionPane.OK_CANCEL_OPTION);
					if (confirmdelete == JOptionPane.OK_OPTION) {
						// The existing file is removed here, before any export starts, so its old
						// contents are gone even if the export fails later.
						if (output.delete()) {
							needToChoose = false;
						} else {
							JOptionPane.showMessageDialog(null,
									"Could not delete " + output.getName());
							output = null;
						}
					} else {
						output = null;
					}
				} else {
					needToChoose = false;
				}
			} else {
				needToChoose = false;
				output = null;
			}
		}
		if( output != null ) {
			FileExportManager.getInstance().setPreferredOutputFilter(chooser.getFileFilter());
		} else {
			// Clearing the selection is how the caller learns that nothing was chosen.
			chooser.setSelectedFile(null);
		}
	}
	
	/**
	 * Builds the worker first, which appends the formatter's default suffix to the name and
	 * gathers the view's models on the calling thread, then shows a small progress dialog and
	 * starts the worker.
	 */
	private void exportFile(File output, String exportDataName, FileFilter fileFilter) {
		TableDataStreamer formatter = null;
		if( this.fixedStreamer != null )
			formatter = this.fixedStreamer;
		else
			formatter = FileExportManager.getInstance()
				.getOutputFormatter(fileFilter);
		// background worker that writes the export and reports its progress
		ExportProgressTracker ept = this.new ExportProgressTracker( formatter, output, exportDataName,
				currentView, null);
		
		
	    final JDialog progressDialog = new JDialog();
	    final JProgressBar progressBar = new JProgressBar( 0, 100);
	    JPanel contents = (JPanel) progressDialog.getContentPane();
	    contents.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10));
	    JLabel statusLabel = new JLabel("Exporting " + output.getName());
	    Box vBox = Box.createVerticalBox();
	    contents.setLayout( new BorderLayout() );
	    vBox.add( statusLabel);
	    vBox.add(progressBar);
	    vBox.add(Box.createVerticalStrut(50));
	    contents.add( vBox, BorderLayout.CENTER );
	    progressDialog.setPreferredSize( new Dimension(200,100));
	    progressDialog.setSize( new Dimension(200, 100));
	    // The user cannot close the dialog; it goes away only when progress reaches 100, which
	    // doInBackground sets in its finally block on success and failure alike.
	    progressDialog.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE);
	    progressDialog.setVisible(true);

	    progressBar.setValue(0);
	    // The listener receives every property change of the worker, including its state changes,
	    // so only Integer values are used, clamped to the 0 to 100 range of the bar.
	    ept.addPropertyChangeListener(new PropertyChangeListener() {
	      public void propertyChange(PropertyChangeEvent e) {
	        if( (e.getNewValue() instanceof Integer)){
	        	int progress = (Integer)e.getNewValue();
	        	if( progress > 100 )
	        		progress = 100;
	        	else
	        		if( progress < 0 )
	        			progress = 0;
	        	
	        	progressBar.setValue( progress);
	        	
	        	if( progress == 100 )
	        		progressDialog.dispose();
	        }
	      }
	      
	    });
	    // doInBackground runs on a worker thread, while SwingWorker delivers the property changes
	    // and done on the event thread.
	    ept.execute();
	    
	}	
  /**
   * Background worker that writes the collected table models, or all data of the current store
   * when there are none, through ProcessedLotDataOutputter, and reports percent progress through
   * its progress property.
   */
  private class ExportProgressTracker extends SwingWorker<File, Integer> implements PropertyChangeListener{
		
		/**
		 * Used by propertyChange to turn per-file byte counts into an overall percent;
		 * priorProgress keeps the reported value from going down.
		 */
		long expectedTotalBytes = 0, bytesReadFromPriorFiles = 0;
		int priorProgress = 0;
		TableDataStreamer formatter;
		File output;
		String exportDataName;
		Collection<TableModel> models = null;
		BaseModelView view = null;
		List<BaseModelView> allViews = null;
		
		/**
		 * allViews is assigned only after the other constructor has already run makeOutputName and
		 * updateModel with no view.
		 */
		ExportProgressTracker( TableDataStreamer streamer, File file, String exportData, List<BaseModelView> allViews, TableModel initialModel  ) {
			this( streamer, file, exportData, (BaseModelView)null, initialModel);
			this.allViews = allViews;
		}
		
		/**
		 * A non-null initialModel skips updateModel and becomes the only model exported.
		 */
		ExportProgressTracker( TableDataStreamer streamer, File file, String exportData, BaseModelView initialView, TableModel initialModel
				 ) {
			formatter = streamer;
			output = file;
			exportDataName = exportData;
			view = initialView;
			makeOutputName();			
			if( initialModel != null ) {
				models = Lists.newArrayList();
				models.add(initialModel);
			} else
				updateModel();
			
		}
		
		/**
		 * The check ignores case and looks for the suffix text without a dot: with suffix csv,
		 * report becomes report.csv, REPORT.CSV is kept, and so is a name such as datacsv.
		 */
		private void makeOutputName(){
			if( !output.getName().toLowerCase().endsWith( formatter.getDefaultSuffix().toLowerCase())){
				String outputName = output.getName();
				outputName = outputName + "." + formatter.getDefaultSuffix();
				output = new File( output.getParent(), outputName );
				
			}
			Logger.getLogger("spry.reader.stdf").info( "Exporting to " + output.getName() );
		}
		
		/**
		 * A view found by name in the factory is rebuilt from the current data store, while a view
		 * passed in keeps its models as they are. createView runs first when the view has no
		 * models yet. If recreateModel throws, the trace is printed and the models already read
		 * are kept.
		 */
		private void updateModel(){
			boolean recreateView = false;
			
			if( fixedStreamer != null )
				return;
			
			if (view == null) {
				view = (BaseModelView) (getApplication().getCurrentView().getViewFactory().getMember(exportDataName));
				recreateView = true;
			}
			if (view != null) {
				models = view.getAllModels();
			}
			if (models == null) {
				view.createView();
				models = view.getAllModels();
			}
			if (models != null) {
				try {
					if (recreateView) {
						view.recreateModel(getApplication().getCurrentDataStore());
					}
					models = view.getAllModels();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}



		@Override
		public File  doInBackground() {
			formatter.setOutputName( output.getName() );
			ProcessedLotDataOutputter outputter = new ProcessedLotDataOutputter( getApplication().getCurrentDataStore());
			outputter.setOutputFormatter(formatter);
			File outputFile = new File( output.getParent(), output.getName());
			try {
			if( models != null ) {
				
				if( !outputter.outputDataStoreBasedModel(outputFile, models) ) {
					throw new RuntimeException( "Could not export to " + outputFile );
				}
				Logger.getLogger("spry.ui").info( "Finished exporting" );
			}
			else			
				try {
					outputter.outputAllData(outputFile); 
				} catch (Exception ioException) {
					Logger.getLogger("spry.ui").warning(ioException.toString() + " in call from FileController.doInBackground");
					ioException.printStackTrace();
					throw new RuntimeException(ioException);
				}
			} finally {
				this.setProgress(100);
			}
			return new File( output.getParent(), output.getName());
				
		}

		@Override
		protected void done() {
			try {
				get();
			} catch (Exception e) {
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				JOptionPane.showMessageDialog(null, "Error saving file: " + cause.toString());
			}
		}


		/**
		 * Turns reported "bytesRead" changes into progress updates.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			// The new value must be a Long. Example: 2,000 bytes from earlier files plus 500 from
			// the current one, out of 5,000 expected, gives round(100 * 2500 / 5000) = 50; a later
			// reading of 49 is not reported because progress only rises.
			if( evt.getPropertyName().equals("bytesRead") ){
				long currentFileSize = ((Long)evt.getNewValue()).longValue();
				long totalBytesRead = bytesReadFromPriorFiles + currentFileSize;
				int progress = (int)Math.round(((100.0 * totalBytesRead) / expectedTotalBytes));
				if( progress > 100 )
					progress = 100;
				if( progress > priorProgress ){
					priorProgress = progress;
					Logger.getLogger("spry.reader.stdf").finer( "Progress " + progress);
					this.setProgress(progress);
				}
			}
			if (evt.getPropertyName().equals("finished")) {
			}
		}		
	}
	/**
	 * Offers CSV and TXT filters that still show directories so the user can browse, then writes
	 * one attribute dump per selected row. The table comes from currentView when it is a
	 * TableModelView, otherwise from a JTable inside the scroll pane of the application's selected
	 * view; selected rows are read only in the second case.
	 */
	private void chooseAttributeFile(JFileChooser chooser) {
		chooser.addChoosableFileFilter( new FileFilter(){

			@Override
			public boolean accept(File file) {
				if( !FileExportManager.getFileSuffix(file).toUpperCase().equals("CSV") ){
					if( !file.isDirectory())
						return false;
				}
				return true;
			}

			@Override
			public String getDescription() {			
				return "CSV format";
			}});
		chooser.addChoosableFileFilter( new FileFilter(){

			@Override
			public boolean accept(File file) {
				if( !FileExportManager.getFileSuffix(file).toUpperCase().equals("TXT") ){
					if( !file.isDirectory())
						return false;
				}
				return true;
			}

			@Override
			public String getDescription() {			
				return "TXT format";
			}});		
		int saveOption = chooser.showSaveDialog(null);
		if (saveOption == JFileChooser.APPROVE_OPTION) {
			try {
				File file = chooser.getSelectedFile();
				// The file is opened, and so created or truncated, before any table or record is
				// looked up.
				PrintStream out = new PrintStream(new BufferedOutputStream(
						new FileOutputStream(file)));


				int[] selectedRows = null;
				JTable table = null;
				if( currentView!= null && currentView instanceof TableModelView)
				{
					table = ((TableModelView)currentView).getTable();
				}
				if( table == null ) {
					DataFileView dfv = QuickEditApp.getInstance().getCurrentView();
					if( dfv != null ) {
						NewModelView nmv = dfv.getSelectedView();
						if( nmv != null ) {
							JComponent view = nmv.getView();
							if( view != null && view instanceof JScrollPane ) {
								JScrollPane scrollPane = (JScrollPane)view;
								Component viewportView = scrollPane.getViewport().getView();
								if( viewportView instanceof JTable ) {
									table = (JTable)viewportView;
									selectedRows = table.getSelectedRows();
								}
							}
						}
					}
				} 	
				// The suffix of the chosen file, not the chosen filter, picks the separator: a
				// comma for .csv in any letter case, otherwise ": ".
				boolean isCsv = false;
				if (FileExportManager.getFileSuffix(file).toUpperCase().equals(
						"CSV")) {
					isCsv = true;
				}
				DataStoreBasedTableModel<?> model = null;
				if (selectedRows != null && table != null && table.getModel() instanceof DataStoreBasedTableModel) {
					model = (DataStoreBasedTableModel)table.getModel();
					for (int recordIndex = 0; recordIndex < selectedRows.length; recordIndex++) {
						int tableRow = selectedRows[recordIndex];
						try {
							// A row whose unit is not a DataRecord fails this cast and is skipped
							// by the catch below.
							DataRecord record = (DataRecord)model.getRowUnit(tableRow);
							if (isCsv) {
								AttributeDumper.dumpAttributes(record, out, false,",");
							}
							else {
								AttributeDumper.dumpAttributes(record, out, false,": ");
							}					
						} catch (ClassCastException castException) {
							// Don't handle
						}
					}
				}
				out.close();

			} catch (Exception exception) {
				// Any failure is shown in a dialog and also printed to standard output along with
				// its stack trace.
				StringBuffer message = new StringBuffer("Error saving file: ")
						.append(exception.toString());
				JOptionPane.showMessageDialog(null, message.toString());
				System.out.println(message.toString());
				exception.printStackTrace();
			}
		}
	}
}
