/*
 * Serializes a Swing TableModel as comma-separated text to an output stream that the caller
 * supplies through setOutputStream, which must be set before outputTabularData runs. The header
 * row quotes every column name, while a data cell is quoted only when it holds a comma, quote or
 * line break. Embedded quotes are doubled in both. finish closes the supplied stream.
 */
package spry.output;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.table.TableModel;

import spry.model.DataStore;

/** Writes table data as CSV to an output stream.
 * 
 * **/
public class CsvOutput implements TableDataStreamer {
	/**
	 * Set by setOutputStream and closed by finish; every write goes here.
	 */
	private OutputStream stream;
	boolean useQuotes = true;


	public CsvOutput() {
		
	}
	@Override
	public void setOutputStream(OutputStream output) {
		this.stream = output;
	}
	@Override
	public OutputStream getOutputStream() {
		return stream;
	}
	@Override
	public void setOutputName(String value) {
	}
	@Override
	public void finish(File file) throws IOException {
		this.stream.close();
	}
	@Override
	public void start() throws IOException {
	}
	@Override
	public int outputTabularData(TableModel data) throws IOException {

		if ( data == null) { 
			return(0); 
		}

		byte[] commaBytes = ",".getBytes();
		byte[] openBytes = "\"".getBytes();
		byte[] closeBytes = openBytes;


		// Rows end with the platform line separator, or a line feed when the property is absent.
		String endLineString = System.getProperty("line.separator", "\n");
		byte[] endLineBytes = endLineString.getBytes();
		byte[] quotes = "\"".getBytes();
		int rows, cols, xs;

		// header row: every column name is quoted
		for(cols = 0; cols<data.getColumnCount(); cols++) {
			String colHeader = data.getColumnName(cols);
			if (colHeader == null ) {
				colHeader = "";
			}
			stream.write(quotes);
			// Quotes inside a name are doubled, so a"b is written as "a""b".
			stream.write(colHeader.replace("\"", "\"\"").getBytes());
			stream.write(quotes); 
			if (cols < data.getColumnCount()-1) {
				stream.write(commaBytes);
			} else {
				stream.write(endLineBytes);
			}
		}
		rows = data.getRowCount();

		for(xs=0; xs < rows; xs++) {
			for(cols = 0; cols<data.getColumnCount(); cols++) {
				Object value = data.getValueAt(xs, cols);
				String valueString = "";
				if (value != null) {
					if (value instanceof String[]) {
						// array values are joined with commas, skipping null entries
						valueString = Arrays.stream((String[])value)
								.filter(s -> s != null)
								.collect(Collectors.joining(","));
					} else {
						valueString = value.toString();
						if (valueString == null) {
							valueString = "";
						}
					}
				}
				// An empty or null cell writes nothing but its separator, so a null middle cell in
				// a three-column row gives x,,z.
				if (valueString.length() > 0) {
					// only values containing a comma, quote or line break are quoted
					boolean useQuotes = 0 <= valueString.indexOf(",") || 0 <= valueString.indexOf("\"")
							|| 0 <= valueString.indexOf("\n") || 0 <= valueString.indexOf("\r");
					if ( useQuotes) {
						stream.write(openBytes);
					}
					stream.write(valueString.replace("\"", "\"\"").getBytes());
					if ( useQuotes) {
						stream.write(closeBytes);
					}
				}
				// Commas go only between cells, so the last column has no trailing comma.
				if (cols < data.getColumnCount()-1) {
					stream.write(commaBytes);
				}

			}
			stream.write(endLineBytes);
		}
		// Returns 0 whether or not any rows were written.
		return(0);

	}
	@Override
	public String getDefaultSuffix() {
		return "CSV";
	}
	@Override
	public int outputAllData(DataStore ds) throws IOException {
		// Whole-store export is not offered here; calling it always throws.
		throw new UnsupportedOperationException();
	}
}
