package spry.util;

/**
 * Supplies row highlighting and cell background colours for a table written to a spreadsheet.
 */
public interface ExcelFormatSource
{
	/** @return true when the row is to be highlighted */
	boolean isHighlightRow(int row);

	/** @return the background colour index of the cell, or -1 for none */
	short getBackgroundColor(int row, int col);
}
