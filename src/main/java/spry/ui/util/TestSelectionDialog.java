/*
 * Builds and shows a dialog with a sortable, multi-select table of tests taken from a
 * TestSelectionTableModel, followed by OK and Cancel buttons. draw creates the window, then
 * redrawDialog fills a vertical Box in a fixed order: the table, any fields a subclass adds, then
 * the buttons. The dialog is then shown, modal unless isModal is overridden. When the table is
 * built, tests the model remembers as previous selections are selected again. After the dialog
 * closes, clickedOk tells which button closed it, and getSelectedValues maps the selected view
 * rows back to model rows to return the chosen tests.
 */
package spry.ui.util;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import spry.model.DataStore;
import spry.model.Test;
import spry.util.SortUtils;

/**
 * A dialog for selecting Tests from a list.
 */
public class TestSelectionDialog {


	/**
	 * Stays null until addTestTable runs, and stays null when needsTests returns false;
	 * setSelectedValues and getSelectedValues check for that.
	 */
	protected JDialog dialog;
	protected JTable table;
	protected TestSelectionTableModel dataModel;


	protected String title;

	/**
	 * Every OK press sets this to true, including one refused for an empty selection; only Cancel
	 * sets it back to false.
	 */
	protected boolean clickedOk = false;

	protected boolean requiresTests = true;

	public TestSelectionDialog(TestSelectionTableModel tm, String title, DataStore ds) {

		this.title = title;
		this.dataModel = tm;
	}

	/**
	 * The dialog starts modeless, but redrawDialog replaces that with the result of isModal.
	 */
	protected void draw() {

		dialog = new JDialog(null, Dialog.ModalityType.MODELESS);
		dialog.setTitle(title);
		dialog.setSize(200, 300);

		redrawDialog();

	}

	/**
	 * Installs a fresh content pane, so a second call rebuilds the table and buttons from scratch;
	 * pack then sizes the window to its contents, replacing the 200x300 size set in draw.
	 */
	protected void redrawDialog() {
		Box mainBox = Box.createVerticalBox();
		dialog.setContentPane(mainBox);

		addTestTable(mainBox);

		addAdditionalFields(mainBox);

		addButtonRow(mainBox);
		dialog.setModal(isModal());
		dialog.pack();
		dialog.setVisible(true);
		dialog.setLocationRelativeTo(null);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setTitle(makeTitle());


	}

	protected String makeTitle() {

		String title = this.title;

		return title;
	}

	/**
	 * Empty hook for subclasses; whatever is added here sits between the table and the button row.
	 */
	protected void addAdditionalFields(Box mainBox) {
	}

	protected boolean isModal() {
		return true;
	}


	/**
	 * OK and Cancel buttons,  allows derived classes to override what happens when you press
	 * OK or Cancel.
	 *
	 * @param mainBox a Box/container to add the button row to
	 */
	protected void addButtonRow(JComponent mainBox) {

		Box south = Box.createHorizontalBox();

		JButton okButton = new JButton("OK");

		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clickedOk = true;

				int selectedCount = table.getSelectedRowCount();

				// With nothing selected the dialog stays open and shows a message, so OK never
				// closes it empty-handed.
				if (selectedCount == 0) {
					JOptionPane.showMessageDialog(dialog, "You have not selected any tests.  If " +
							"you want to exit the test selection window without selecting any tests, "
							+"please press Cancel");
					return;
				}

				// Disposing a modal dialog returns control to the code that made it visible.
				dialog.dispose();
			}
		});

		south.add(okButton);

		JButton cancelButton = new JButton("Cancel");

		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				clickedOk = false;
				dialog.dispose();
			}
		});

		south.add(cancelButton);

		mainBox.add(south);

	}


	/**
	 * determines if the dialog shows the table of tests to select from.
	 *
	 * @return if the test table is added to the dialog
	 */
	protected boolean needsTests() {
		return requiresTests;
	}

	/**
	 * Finds each wanted test in the model's list by equals and converts its model position to a
	 * view position, because the sorter may reorder rows. For example, with model [A, B, C] shown
	 * in reverse order, C at model row 2 becomes view row 0. Tests not in the list are skipped,
	 * and a test listed twice selects the same row twice.
	 */
	public void setSelectedValues(List<Test> selectedTests) {

		// Null or empty input, or a table not built yet, leaves the current selection unchanged
		// instead of clearing it.
		if (selectedTests == null || table == null || selectedTests.isEmpty()) {
			return;
		}

		List<Test> allTests = ((TestSelectionTableModel) table.getModel()).getTests();

		List<Integer> selectedIndexes = Lists.newArrayList();

		if (allTests != null) {

			for (Test selected : selectedTests) {

				int index = 0;
				for (Test nextTest : allTests) {

					if (nextTest.equals(selected)) {
						selectedIndexes.add(table.convertRowIndexToView(index));
						break;
					}

					index++;
				}
			}
		}

		table.setRowSelectionAllowed(true);

		ListSelectionModel selM = table.getSelectionModel();

		// suppress temporarily to minimize events firing
		selM.setValueIsAdjusting(true);

		// Clearing first makes the result exactly the given tests, not those added to an older
		// selection.
		selM.clearSelection();

		for (Integer selectedRow : selectedIndexes) {
			// Each row is added as its own one-row interval, so rows that are not next to each
			// other can all be selected.
			selM.addSelectionInterval(selectedRow, selectedRow);
		}

		selM.setValueIsAdjusting(false);
	}


	/**
	 * Returns an empty list when there is no table; each view row is converted to a model row
	 * before the test is looked up, so the sort order does not change which tests come back.
	 */
	public List<Test> getSelectedValues() {

		List<Test> selected = Lists.newArrayList();

		if (table != null) {

			List<Test> tests = ((TestSelectionTableModel) table.getModel()).getTests();
			int[] rows = table.getSelectedRows();

			for (int i : rows) {

				int rowIndex = table.convertRowIndexToModel(i);
				selected.add(tests.get(rowIndex));
			}

		}

		return selected;
	}


	private void addTestTable(JComponent mainBox) {

		if (!needsTests()) {
			return;
		}

		JScrollPane pane = new JScrollPane();
		pane.setBorder(new LineBorder(Color.BLACK));
		mainBox.add(pane);

		table = new JTable();

		table.setModel(dataModel);

		// The sorter is installed before previous selections are restored, so
		// convertRowIndexToView inside setSelectedValues goes through it.
		SortUtils.setTableModelSorter(table, dataModel);

		TestSelectionTableModel model = dataModel;
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		if (model != null && model.getPreviousSelections() != null) {
			setSelectedValues(model.getPreviousSelections());
		}

		table.getTableHeader().addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent mouseEvent) {

				// A click outside any column gives -1, which passes through the conversion
				// unchanged and does not match 0.
				final int index = table.convertColumnIndexToModel(table.columnAtPoint(mouseEvent.getPoint()));

				// A click on the first model column also selects every row and puts the model's
				// name back as the column header.
				if (index == 0 && model != null) {

					table.selectAll();

					JTableHeader th = table.getTableHeader();
					TableColumnModel tcm = th.getColumnModel();
					TableColumn tc = tcm.getColumn(0);
					tc.setHeaderValue(model.getColumnName(0));
					th.repaint();

				}

			}
		});

		// format percent failed and Cpk when the summary columns are present
		if (dataModel.getColumnCount() >= 5) {

			final NumberRenderer pctRenderer = NumberRenderer.getPercentRenderer();

			pctRenderer.setHorizontalAlignment(SwingConstants.LEFT);

			((NumberFormat) pctRenderer.getFormatter()).setMinimumFractionDigits(2);
			((NumberFormat) pctRenderer.getFormatter()).setMaximumFractionDigits(2);

			// Column 3 holds the model's fraction failed, shown with exactly two fraction digits.
			table.getColumnModel().getColumn(3).setCellRenderer(pctRenderer);

			if (dataModel.getColumnCount() >= 7) {

				DecimalFormat df = new DecimalFormat();
				df.setMaximumIntegerDigits(8);
				df.setMaximumFractionDigits(3);
				df.setMinimumFractionDigits(3);
				// The Cpk column shows exactly three fraction digits; for example, 1.5 is shown as
				// 1.500.
				NumberRenderer dr = new NumberRenderer(df);

				table.getColumnModel().getColumn(5).setCellRenderer(dr);

			}
		}

		// Widths are computed after the renderers are set, so they reflect the formatted cell
		// text.
		ColumnResizer.adjustColumnPreferredWidths(table);

		pane.setViewportView(table);

		Box labelBox = Box.createHorizontalBox();
		labelBox.add(new JLabel("Click any table column header to sort or reverse sort"));
		mainBox.add(labelBox);

	}


	/**
	 * getter for the actual GUI dialog component
	 *
	 * @return Swing component that's the dialog
	 */
	public JDialog getDialog() {
		return dialog;
	}

}
