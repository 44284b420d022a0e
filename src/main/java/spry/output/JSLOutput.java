package spry.output;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.swing.table.TableModel;

import spry.model.DataStore;
import spry.model.test.TestResult;

/**
 * Writes each table as a JMP script (JSL) that rebuilds it as a JMP data table:
 * one New Table statement per table, numeric columns as Numeric/Continuous, the rest as Character/Nominal.
 */
public class JSLOutput implements TableDataStreamer {

	private OutputStream stream = null;
	private BufferedWriter writer = null;
	private String tableName = "Table";
	private int tableCount = 0;

	public JSLOutput() {
	}

	@Override
	public void setOutputStream(OutputStream output) {
		stream = output;
	}

	@Override
	public OutputStream getOutputStream() {
		return stream;
	}

	@Override
	public void setOutputName(String name) {
		if (name != null && !name.isEmpty()) {
			int dot = name.lastIndexOf('.');
			tableName = dot > 0 ? name.substring(0, dot) : name;
		}
	}

	@Override
	public void start() throws IOException {
		tableCount = 0;
		if (stream != null) {
			writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
		}
	}

	@Override
	public void finish(File file) throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	@Override
	public int outputTabularData(TableModel data) throws IOException {
		if (data == null) {
			return 0;
		}
		tableCount++;
		String name = tableCount == 1 ? tableName : tableName + " " + tableCount;
		int rows = data.getRowCount();
		int cols = data.getColumnCount();

		writer.write("New Table( " + quote(name) + ",");
		writer.newLine();
		writer.write("\tAdd Rows( " + rows + " )");
		for (int col = 0; col < cols; col++) {
			writer.write(",");
			writer.newLine();
			boolean numeric = isNumericColumn(data, col);
			StringBuilder sb = new StringBuilder("\tNew Column( ");
			sb.append(quote(data.getColumnName(col) == null ? "" : data.getColumnName(col)));
			sb.append(numeric ? ", Numeric, \"Continuous\", Set Values( [" : ", Character, \"Nominal\", Set Values( {");
			for (int row = 0; row < rows; row++) {
				if (row > 0) {
					sb.append(", ");
				}
				Object value = data.getValueAt(row, col);
				if (numeric) {
					sb.append(numberValue(value));
				} else {
					sb.append(quote(value == null ? "" : value.toString()));
				}
			}
			sb.append(numeric ? "] ) )" : "} ) )");
			writer.write(sb.toString());
		}
		writer.newLine();
		writer.write(");");
		writer.newLine();
		return 0;
	}

	/**
	 * A column is numeric when every value in it is a number or a test result (empty cells allowed) and there
	 * is at least one.
	 */
	private boolean isNumericColumn(TableModel data, int col) {
		boolean anyNumber = false;
		for (int row = 0; row < data.getRowCount(); row++) {
			Object value = data.getValueAt(row, col);
			if (value == null) {
				continue;
			}
			if (!(value instanceof Number || value instanceof TestResult)) {
				return false;
			}
			anyNumber = true;
		}
		return anyNumber;
	}

	private static String numberValue(Object value) {
		Number n = null;
		if (value instanceof TestResult) {
			TestResult tr = (TestResult) value;
			n = tr.isCompleteResultNotValid() ? null : tr.getResultValue();
		} else {
			n = (Number) value;
		}
		if (n == null) {
			return ".";
		}
		double d = n.doubleValue();
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return ".";
		}
		return n.toString();
	}

	/**
	 * Makes a JSL string literal; JSL escapes start with \!
	 */
	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\!\\");
				break;
			case '"':
				sb.append("\\!\"");
				break;
			case '\n':
				sb.append("\\!N");
				break;
			case '\r':
				sb.append("\\!r");
				break;
			case '\t':
				sb.append("\\!t");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	@Override
	public int outputAllData(DataStore ds) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDefaultSuffix() {
		return "jsl";
	}
}
