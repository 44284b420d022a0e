/*
 * Sorts a JTable by the header column the user clicks, alternating between ascending and
 * descending on repeated clicks of the same column. It sets a single sort key on the table's row
 * sorter, if one is installed. Its only state is the column last sorted ascending.
 */
package spry.ui;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.JTableHeader;

public class TableModelSortListener implements MouseListener {
	JTable table;
	/**
	 * Column last sorted ascending, or -1 when the next sort of any column should be ascending.
	 */
	int lastSortedColumn;
	
	public TableModelSortListener(JTable table) {
		this.table = table;
		lastSortedColumn = -1;
	}
	public void sort(int column, boolean forceDescend) {
		Cursor priorCursor = table.getCursor();
		table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Example: with lastSortedColumn at -1, sorting column 2 is ascending and records 2;
		// sorting 2 again is descending and resets to -1, so a third click sorts ascending again.
		// forceDescend always gives descending.
		boolean reverseSort = forceDescend || (lastSortedColumn == column);
		List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
		sortKeys.add(new RowSorter.SortKey(column,
				reverseSort ? SortOrder.DESCENDING : SortOrder.ASCENDING));
		// Without a row sorter nothing is reordered, but lastSortedColumn is still updated below.
		if(table.getRowSorter() != null)
			table.getRowSorter().setSortKeys(sortKeys);
		// toggles between descending and move to no sort
		if (reverseSort) {
			lastSortedColumn = -1;
		} else {
			lastSortedColumn = column;
		}
		table.setCursor(priorCursor);
	}

	/**
	 * Every click on the header re-sorts by the clicked column, whatever the button or click
	 * count.
	 */
	public void mouseClicked(MouseEvent e) {
		JTableHeader header = table.getTableHeader();
		int column = header.columnAtPoint(e.getPoint());
		sort(column, false);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}


}
