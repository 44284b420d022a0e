/*
 * Renders table models as an HTML page. start writes the doctype, a head with a collapsed-border
 * style and the opening body tag. Each outputTabularData call adds one table with a heading row of
 * column names and one row per model row, and finish closes the body and the stream. Cell text
 * passes through escapeHtml and is written as bytes in the platform default charset. For wafer map
 * models, a cell whose value has an entry in the model's color map gets that color as an inline
 * style.
 */
package spry.output;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.swing.table.TableModel;

import spry.model.DataStore;
import spry.model.tables.WaferMapCsvModel;

public class HtmlTablePageOutputter implements TableDataStreamer {
	private OutputStream stream = null;
	/**
	 * Tag bytes are encoded once and reused for every cell.
	 */
	byte[] endLineBytes = System.getProperty("line.separator").getBytes();
	byte[] trBytes = "<tr>".getBytes();
	byte[] trCloseBytes = "</tr>".getBytes();
	byte[] tdBytes = "<td>".getBytes();
	byte[] tdCloseBytes = "</td>".getBytes();
	byte[] thBytes = "<th>".getBytes();
	byte[] thCloseBytes = "</th>".getBytes();

	@Override
	public void start() throws IOException {
		// Without a stream, no page preamble is written.
		if (stream == null) {
			return;
		}

		stream.write("<!DOCTYPE html>".getBytes());
		stream.write(endLineBytes);
		stream.write("<html><head>".getBytes());
		stream.write(endLineBytes);
		stream.write("<style> table, th, td {".getBytes());
		stream.write(endLineBytes);
		stream.write("border-collapse: collapse;".getBytes());
		stream.write(endLineBytes);
		stream.write("padding:1px;".getBytes());
		stream.write(endLineBytes);
		stream.write("}".getBytes());
		stream.write(endLineBytes);
		stream.write("table {".getBytes());
		stream.write("border-spacing:1px;".getBytes());
		stream.write(endLineBytes);
		stream.write("}".getBytes());
		stream.write(endLineBytes);
		stream.write("</style></head><body>".getBytes());
		stream.write(endLineBytes);
	}

	@Override
	public int outputTabularData(TableModel data) throws IOException {
		stream.write("<table>".getBytes());
		stream.write(endLineBytes);
		stream.write(trBytes);
		int colIndex;
		for (colIndex = 0; colIndex < data.getColumnCount(); colIndex++) {
			String colHeader = data.getColumnName(colIndex);
			// Null headings become empty cells so escapeHtml is never given null.
			if (colHeader == null) {
				colHeader = "";
			}
			stream.write(thBytes);
			stream.write(escapeHtml(colHeader).getBytes());
			stream.write(thCloseBytes);
		}
		stream.write(trCloseBytes);
		stream.write(endLineBytes);
		int rowCount = data.getRowCount();

		Map<Object, String> colorMap = null;
		// Only wafer map models supply colors, and the map is keyed by the cell object itself, so
		// lookup relies on that value's equals and hashCode.
		if (data instanceof WaferMapCsvModel) {
			colorMap = ((WaferMapCsvModel) data).getColorModel();
		}

		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			stream.write(trBytes);
			for (colIndex = 0; colIndex < data.getColumnCount(); colIndex++) {
				Object value = data.getValueAt(rowIndex, colIndex);
				String valueString = "";
				if (value != null) {
					valueString = value.toString();
					if (valueString == null) {
						valueString = "";
					}
				}

				// A found color replaces the plain td opener with a styled one, so each cell gets
				// exactly one opening tag.
				String color = null;
				if (colorMap != null) {
					color = colorMap.get(value);
					if (color != null) {
						StringBuilder sb = new StringBuilder("<td style=\"color: ");
						sb.append(color).append("\">");
						stream.write(sb.toString().getBytes());
					}
				}
				if (color == null) {
					stream.write(tdBytes);
				}
				// An empty value writes nothing between the tags, giving <td></td>.
				if (valueString.length() > 0) {
					stream.write(escapeHtml(valueString).getBytes());
				}

				stream.write(tdCloseBytes);
			}
			stream.write(trCloseBytes);
			stream.write(endLineBytes);
		}

		stream.write("</table>".getBytes());
		stream.write(endLineBytes);
		return 0;
	}

	@Override
	public void finish(File file) throws IOException {
		// Closing the stream ends the page, so any tables must be written before finish.
		stream.write("</body></html>".getBytes());
		stream.write(endLineBytes);
		stream.close();
	}

	@Override
	public void setOutputStream(OutputStream output) {
		stream = output;
	}

	@Override
	public void setOutputName(String string) {
	}

	@Override
	public OutputStream getOutputStream() {
		return stream;
	}

	@Override
	public String getDefaultSuffix() {
		return "html";
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot; while all other characters pass through unchanged.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public int outputAllData(DataStore ds) throws IOException {
		throw new UnsupportedOperationException();

	}

}
