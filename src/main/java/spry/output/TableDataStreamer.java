package spry.output;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.table.TableModel;

import spry.model.DataStore;

/**
 * Writes table models, or a whole data store, to an output stream in one file format.
 * Implementations need a public no-argument constructor (FileExportManager creates them by reflection).
 */
public interface TableDataStreamer {

	void setOutputStream(OutputStream output);

	OutputStream getOutputStream();

	/**
	 * The name of the output (usually the file name), for formats that put it in the content.
	 */
	void setOutputName(String name);

	/**
	 * Called once before data is rendered, in case output format requires header info etc.
	 */
	void start() throws IOException;

	/**
	 * Called once all tables / data objects have been rendered.
	 * @param file the file that was written
	 */
	void finish(File file) throws IOException;

	int outputTabularData(TableModel data) throws IOException;

	int outputAllData(DataStore ds) throws IOException;

	String getDefaultSuffix();

	/**
	 * @return false if the format writes the whole data store whatever table it is given
	 */
	default boolean hasTableSpecificContent() {
		return true;
	}
}
