package spry.ui.util;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A non-modal dialog that finds text in the cells of a table. Each search starts after the cell last found (or at
 * the row set with setLastRow), goes row by row and left to right, wraps around, and selects the cell it finds.
 */
public class FindDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private JTable table;
	private int lastRow = 0;
	private int lastColumn = -1;

	private final JTextField textField = new JTextField(20);
	private final JCheckBox matchCase = new JCheckBox("Match case");
	private final JLabel status = new JLabel(" ");

	public FindDialog(JTable table) {
		super(SwingUtilities.getWindowAncestor(table), "Find");
		setModal(false);
		this.table = table;

		AbstractAction findAction = new AbstractAction("Find Next") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				findNext(textField.getText());
			}
		};
		textField.addActionListener(findAction);
		JButton find = new JButton(findAction);
		JButton close = new JButton(new AbstractAction("Close") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});

		Box row = Box.createHorizontalBox();
		row.add(new JLabel("Find: "));
		row.add(textField);
		Box buttons = Box.createHorizontalBox();
		buttons.add(matchCase);
		buttons.add(Box.createHorizontalGlue());
		buttons.add(find);
		buttons.add(close);
		Box all = Box.createVerticalBox();
		all.add(row);
		all.add(buttons);
		all.add(status);
		getContentPane().add(all, BorderLayout.CENTER);
		getRootPane().setDefaultButton(find);
		pack();
		setLocationRelativeTo(table);
		setVisible(true);
	}

	/** Searches this table from now on, and shows the dialog again. */
	public void setTable(JTable table) {
		if (this.table != table) {
			this.table = table;
			lastColumn = -1;
		}
		setVisible(true);
		toFront();
	}

	/** The next search starts at this row (view index). */
	public void setLastRow(int row) {
		lastRow = row;
		lastColumn = -1;
	}

	/**
	 * Finds the next cell whose text contains the given text and selects it.
	 *
	 * @return true if a cell was found
	 */
	public boolean findNext(String text) {
		if (table == null || text == null || text.isEmpty()) {
			return false;
		}
		int rows = table.getRowCount();
		int cols = table.getColumnCount();
		if (rows == 0 || cols == 0) {
			status.setText("Not found");
			return false;
		}
		String wanted = matchCase.isSelected() ? text : text.toLowerCase();
		int row = Math.min(Math.max(lastRow, 0), rows - 1);
		int col = lastColumn;
		for (int i = 0; i < rows * cols; i++) {
			col++;
			if (col >= cols) {
				col = 0;
				row = (row + 1) % rows;
			}
			Object value = table.getValueAt(row, col);
			if (value != null) {
				String cell = matchCase.isSelected() ? value.toString() : value.toString().toLowerCase();
				if (cell.contains(wanted)) {
					lastRow = row;
					lastColumn = col;
					table.changeSelection(row, col, false, false);
					Rectangle r = table.getCellRect(row, col, true);
					table.scrollRectToVisible(r);
					status.setText("Found in row " + (row + 1) + ", column " + table.getColumnName(col));
					return true;
				}
			}
		}
		status.setText("Not found");
		return false;
	}
}
