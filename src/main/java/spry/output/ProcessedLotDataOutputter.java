package spry.output;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

import spry.model.DataStore;

/**
 * Writes a data store or a set of table models to a file through the configured
 * TableDataStreamer.
 */
public class ProcessedLotDataOutputter {
 
	public static final String CSV_OUTPUT_FORMAT = "csv"; //$NON-NLS-1$

	/** logs exceptions and conditions */
	private Logger logger = Logger.getLogger("spry.input");

	/** the type of file to write */
	private String outputType = CSV_OUTPUT_FORMAT ;
	
	private DataStore dataStore = null;
	
	private TableDataStreamer outputFormatter;

	
	public ProcessedLotDataOutputter(final DataStore ds) {
		dataStore = ds;

		String s = System.getProperty("user.dir"); //$NON-NLS-1$
		if(s == null) {
			s = ""; //$NON-NLS-1$
		}
	}

	/**
	 * Facade for outputting the given models. 
	 * @param outputFile The file to which data will be written.
	 * @param models The models that will be output.
	 * @return Whether the output operation was successful
	 */
	public boolean outputDataStoreBasedModel(final File outputFile, final Collection<TableModel> models) {		
		// Any exception, including an IOException from opening the file, comes back as false.
		try {			
			outputData(outputFile, models);			
				
			return true;
		} catch(Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}

		return false;		
	}

	public void outputAllData(final File exportFile) throws IOException {
		// Without a formatter nothing is written and no error is raised.
		if(outputFormatter == null) {
			// bail here, listener hasn't returned selection yet
		} else if(configureFormatter(exportFile)) {
			outputFormatter.start();			
			outputFormatter.outputAllData(dataStore);
			// finish receives the file as passed in, not the name with any appended suffix.
			outputFormatter.finish(exportFile);
		}
	}

	public void outputData(final File exportFile, final Collection<TableModel> models) throws IOException {

		if(models == null) {
			// bail here, listener hasn't returned selection yet
		} else if(outputFormatter == null) {
			// bail here, listener hasn't returned selection yet
		} else if(configureFormatter(exportFile)) {			
			
			logger.fine("about to output " + exportFile.getName()); //$NON-NLS-1$
			outputFormatter.start();			
		
			for(TableModel model : models) {
				// Null models in the collection are skipped rather than failing the whole export.
				if(model != null) {
					outputFormatter.outputTabularData(model);
				}					
			}
		
			outputFormatter.finish(exportFile);
		}
	}

	public void setOutputFormatter(final TableDataStreamer formatter) {
		outputFormatter = formatter;
	}

	/** 
	 * Configure the output formatter before it is called to output data. 
	 * Must be called before each output call as it sets a new output stream on the formatter.
	 * @param outputFile the filename to which data is to be written
	 * @return whether an output stream to the file was set
	 * @throws java.io.IOException
	 */
	private boolean configureFormatter(final File outputFile) throws IOException {
		
		// With no file, the formatter is pointed at System.out but false is returned, so callers
		// skip start, output and finish.
		if(outputFile == null) {
			// no filename, so send to stdout
			outputFormatter.setOutputStream(System.out);
			return false;			
		}
		
		OutputStream stream = null;	
		File localOutputFile = outputFile;

		final String fileNameSuffix = FileExportManager.getFileSuffix(localOutputFile);
		// When the suffix is null or longer than five characters, the formatter's default suffix
		// is appended; with a default of "csv", "report" becomes "report.csv".
		if(fileNameSuffix == null || fileNameSuffix.length() > 5) {
			localOutputFile = new File(localOutputFile.getAbsolutePath() + "." + outputFormatter.getDefaultSuffix());			 //$NON-NLS-1$
		}
		
		try {
			Logger.getAnonymousLogger().fine("IN configure formatter, output is " + localOutputFile.getCanonicalPath());
			// A new stream is opened on every call, and an existing file of that name is
			// truncated.
			stream = new BufferedOutputStream(new FileOutputStream(localOutputFile));
			outputFormatter.setOutputStream(stream);
			
			return true;
		} catch (IOException e) {
			System.err.println(e.toString());
			// Rethrown after printing so the caller sees the failure.
			throw e;
		}
	}

	/**
	 * Returns the type of file that will be written, e.g. {@value #CSV_OUTPUT_FORMAT}.
	 * @return the outputType
	 */
	public String getOutputType() {
		return outputType;
	}

	/**
	 * Sets the type of file that will be written, e.g. {@value #CSV_OUTPUT_FORMAT}.
	 * @param outputType the outputType to set
	 */
	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

}
