/*
 * Writes Swing table models into an Excel workbook through POI's streaming workbook and sends the
 * workbook to an output stream when finished. Data enters through outputTabularData. With no views
 * it writes the given model to "Sheet 1". With views supplied at construction it ignores that
 * model and stacks every view's models onto a sheet named by the view's toString. The workbook and
 * its sheet cache are created on the first non-empty write and shared by later calls until finish
 * writes, closes and disposes them. An optional format source decides row highlighting and cell
 * fills. finish closes the stream in every case, so setOutputStream must be called before it.
 */
package spry.ui.pro;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import spry.model.DataStore;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.test.TestResult;
import spry.output.TableDataStreamer;
import spry.ui.view.BaseModelView;
import spry.util.ExcelFormatSource;

public class XlsOutput implements TableDataStreamer {
    private OutputStream stream;
    private SXSSFWorkbook wb;
    private ExcelFormatSource formatSource = null;
    /**
     * Keyed by sheet name so repeated writes to one name reuse its sheet, because POI rejects a
     * second sheet with an existing name.
     */
    private Map<String, Sheet> sheetsByName = Maps.newHashMap();
    /**
     * When non-null, outputTabularData writes these views instead of the model it is given.
     */
    private List<? extends BaseModelView> allViews = null;

    public XlsOutput() {
    }

    public XlsOutput(final List<? extends BaseModelView> views) {
        allViews = views;
    }

    @Override
    public void setOutputStream(final OutputStream output) {
        stream = output;
    }

    @Override
    public OutputStream getOutputStream() {
        return stream;
    }

    @Override
    public void setOutputName(final String value) {
        // Nothing.
    }

    @Override
    public void start() throws IOException {
    }

    @Override
    public void finish(final File file) throws IOException {

        // wb stays null when nothing non-empty was written, so the stream is closed without any
        // workbook content.
        if (wb != null) {
            wb.write(stream);
        }

        stream.close();
        if (wb != null) {
            // dispose removes the temporary files the streaming workbook used for flushed rows.
            // Clearing wb makes the next write start a new workbook.
            wb.dispose();
            wb = null;
        }
    }

    @Override
    public int outputTabularData(final TableModel data) throws IOException {
        if (allViews == null) {
            return outputData(data, "Sheet 1");
        }
        else {
            // The DataStore argument is not read by outputAllData, so null is passed.
            return outputAllData(null);
        }
    }

    /**
     * Requires wb to be non-null. outputData creates it before calling this.
     */
    private Sheet getOrCreateSheet(final String sheetName) {
        Sheet sheet = sheetsByName.get(sheetName);
        if (sheet == null) {
            sheet = wb.createSheet(sheetName);
            sheetsByName.put(sheetName, sheet);
        }

        return sheet;
    }

    public int outputData(final TableModel data, final String sheetName) throws IOException {
        return outputData(ImmutableList.of(data), sheetName);
    }

    public int outputData(final Collection<TableModel> models, final String sheetName)
            throws IOException {
        if (models == null || models.isEmpty()) {
            return 0;
        }

        if (wb == null) {
            // The streaming workbook keeps a window of 100 rows in memory and flushes older rows
            // to disk.
            wb = new SXSSFWorkbook(100);
        }

        Sheet sh = getOrCreateSheet(sheetName);

        int row = 0;
        for (final TableModel model : models) {
            if (model == null) {
                continue;
            }

            writeModelToSheet(sh, model, row);
            // Each model uses one header row plus its data rows. A 3-row model starting at row 0
            // fills rows 0 to 3, so the next header goes at 0 + 3 + 1 = 4, directly below it with
            // no gap.
            row = row + model.getRowCount() + 1;
        }

        // Returns 0 however many rows were written.
        return 0;
    }

    private void writeModelToSheet(final Sheet sh, final TableModel data, final int firstRow) {
        // For data-store-backed models, row-wise retrieval is switched on while cells are read.
        // The finally block restores the previous flag even if writing throws.
        boolean existingRetrieveByColumn = false;
        if (data instanceof AbstractDataStoreBasedTableModel) {
            existingRetrieveByColumn = ((AbstractDataStoreBasedTableModel) data).isRetrievingByColumn();
            ((AbstractDataStoreBasedTableModel) data).setRetrievingByColumn(false);
        }

        try {
            // A null model writes nothing. The instanceof test above is already false for null.
            if (data == null) {
                return;
            }

            Row row = sh.createRow(firstRow);

            for (int colIndex = 0; colIndex < data.getColumnCount(); colIndex++) {
                final Cell cell = row.createCell(colIndex);
                cell.setCellValue(data.getColumnName(colIndex));
            }

            final int rowCount = data.getRowCount();
            // These styles and fonts are created again on every call, so each model adds five
            // styles and two fonts to the workbook.
            final CellStyle failStyle = wb.createCellStyle();
            final Font font = wb.createFont();
            font.setColor(IndexedColors.RED.getIndex());
            failStyle.setFont(font);

            final CellStyle failPlusHighlightStyle = wb.createCellStyle();
            failPlusHighlightStyle.setFont(font);
            failPlusHighlightStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.ORANGE.getIndex());
            failPlusHighlightStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            final CellStyle highlightOnlyStyle = wb.createCellStyle();
            highlightOnlyStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.ORANGE.getIndex());
            highlightOnlyStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            final CellStyle highlightAndBorderStyle = wb.createCellStyle();
            highlightAndBorderStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.ORANGE.getIndex());
            highlightAndBorderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            highlightAndBorderStyle.setBorderTop(BorderStyle.THIN);
            highlightAndBorderStyle.setBorderBottom(BorderStyle.THIN);
            final Font f2 = wb.createFont();
            f2.setBold(true);
            highlightAndBorderStyle.setFont(f2);

            final CellStyle borderStyle = wb.createCellStyle();
            borderStyle.setBorderTop(BorderStyle.THIN);
            borderStyle.setBorderBottom(BorderStyle.THIN);

            // rowIndex runs from firstRow, the data cell goes one row lower because the header
            // sits at firstRow, and thisModelRow indexes the model. With firstRow 4, rowIndex 4
            // writes sheet row 5 from model row 0. The format source is queried with rowIndex.
            int lastRow = firstRow + rowCount;
            int thisModelRow = 0;
            for (int rowIndex = firstRow; rowIndex < lastRow; rowIndex++) {
                row = sh.createRow(rowIndex + 1);

                boolean highlightRow = false;
                if (formatSource != null && formatSource.isHighlightRow(rowIndex)) {
                    highlightRow = true;
                }

                for (int colIndex = 0; colIndex < data.getColumnCount(); colIndex++) {
                    final Cell cell = row.createCell(colIndex);
                    Object value = data.getValueAt(thisModelRow, colIndex);

                    // Infinite values are written as text instead of as numbers.
                    if (value != null && value.toString().contains("nfinity")) {
                        if (value.toString().equals("Infinity")) {
                            value = "Infinity";
                        }
                        else if (value.toString().equals("-Infinity")) {
                            value = "-Infinity";
                        }
                    }
                    if (value instanceof Number) {
                        final Number num = (Number) value;
                        cell.setCellValue(num.doubleValue());
                    }
                    else if (value instanceof Date) {
                        final Date d = (Date) value;
                        cell.setCellValue(d);
                    }
                    else if (value instanceof TestResult) {
                        final TestResult tr = (TestResult) value;
                        // Only results that are failed but not failedInvalid get the red font.
                        // Every result is written as its result string.
                        if (tr.isFailed() && !tr.isFailedInvalid()) {
                            cell.setCellStyle(failStyle);
                        }
                        cell.setCellValue(tr.getResultString());
                    }
                    else if (value != null) {
                        final String str = value.toString();
                        // Excel cells hold at most 32767 characters, so longer text is truncated
                        // to that length.
                        cell.setCellValue(
                                str.length() > 32767 ? str.substring(0,
                                        32767) : str);
                    }
                    else {
                        // Null values become empty text cells rather than being left blank.
                        cell.setCellValue("");
                    }

                    if (formatSource != null) {
                        final short color = formatSource.getBackgroundColor(rowIndex, colIndex);
                        // A color of -1 means the source gives no background, and the color value
                        // itself is never applied. A red-font cell in a highlighted row gets red
                        // on orange. Otherwise any color gives an orange fill, bold with borders
                        // if the row is highlighted. A highlighted row with no color gets only top
                        // and bottom borders.
                        if (highlightRow || color != (short) -1) {
                            final CellStyle cellStyle = cell.getCellStyle();
                            if (cellStyle == failStyle && highlightRow) {
                                cell.setCellStyle(failPlusHighlightStyle);
                            }
                            else if (color != (short) -1) {
                                if (highlightRow) {
                                    cell.setCellStyle(highlightAndBorderStyle);
                                }
                                else {
                                    cell.setCellStyle(highlightOnlyStyle);
                                }
                            }
                            else if (highlightRow) {
                                cell.setCellStyle(borderStyle);
                            }
                        }

                    }
                }

                thisModelRow++;
            }
        }
        catch (final Throwable e) {
            // The error is printed and then rethrown unchanged to the caller.
            e.printStackTrace();
            throw e;
        }
        finally {
            if (data instanceof AbstractDataStoreBasedTableModel) {
                ((AbstractDataStoreBasedTableModel) data).setRetrievingByColumn(existingRetrieveByColumn);
            }
        }
    }

    @Override
    public String getDefaultSuffix() {
        return "XLSX";
    }

    @Override
    public int outputAllData(final DataStore ds) throws IOException {
        // Requires allViews to be non-null. The ds argument is ignored, and each view's models are
        // stacked on a sheet named by the view's toString.
        for (final BaseModelView view : allViews) {
            outputData(view.getAllModels(), view.toString());
        }

        return 0;
    }

    public ExcelFormatSource getFormatSource() {
        return formatSource;
    }

    /**
     * The format source is read for every cell, so it must be set before writing to take effect.
     */
    public void setFormatSource(final ExcelFormatSource formatSource) {
        this.formatSource = formatSource;
    }
}
