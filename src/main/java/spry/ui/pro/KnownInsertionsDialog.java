/*
 * Modal dialog that lists previously opened data files (lot insertions) kept in a database and
 * lets the user open some of them, open new files, or clear the list. The constructor loads the
 * model and drops entries whose files are gone. It also wires a listener that enables the
 * open-selected button only while the model reports selected insertions, hides most model columns,
 * and installs sorting with an initial descending sort. The open-selected action stores the
 * model's selection in selectedInsertions and disposes the dialog. Callers read that selection
 * through getSelectedInsertions once the modal dialog returns; it stays null until
 * OpenSelectedFiles or setSelectedInsertions sets it.
 */
package spry.ui.pro;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import spry.model.LotInsertion;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.TableUtils;
import spry.ui.DialogCancelAction;
import spry.ui.TableModelSortListener;
import spry.ui.util.FileTableCellRenderer;
import spry.ui.util.OpenAction;

public class KnownInsertionsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	JTable insertionsTable;
	LotInsertionTableModel insertionsModel;
	List<LotInsertion> selectedInsertions;
	private JCheckBox showPathCheckBox;
	/**
	 * Renderer shared by all File cells; the show-path checkbox flips its full-path setting.
	 */
	private FileTableCellRenderer ftcr = new FileTableCellRenderer();

	public KnownInsertionsDialog() {

		JButton addButton = new JButton(OpenAction.getOpenAction("Open New Files"));
		// The open-new-files button also gets the same DialogCancelAction as the Close button, so
		// pressing it runs both the open action and that cancel handling.
		addButton.addActionListener(new DialogCancelAction(this));
		final JButton addSelectedButton = new JButton("Open Selected Files");
		addSelectedButton.addActionListener(new OpenSelectedFiles());
		// Starts disabled; the model listener below enables it only while the model reports
		// selected insertions.
		addSelectedButton.setEnabled(false);
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new DialogCancelAction(this));

		selectedInsertions = null;
		insertionsTable = new JTable();

		loadInsertionModel();

		insertionsTable.setModel(insertionsModel);
		insertionsModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent tme) {
				// This local list only drives the button state and does not set the field read by
				// getSelectedInsertions.
				List<LotInsertion> selectedInsertions = insertionsModel
						.getSelectedInsertions();
				if(selectedInsertions == null || selectedInsertions.size() == 0) {
					addSelectedButton.setEnabled(false);
				} else {
					addSelectedButton.setEnabled(true);
				}
			}
		});
		insertionsTable.setDefaultRenderer(File.class, ftcr);


        TableRowSorter<LotInsertionTableModel> sorter =
            new TableRowSorter<LotInsertionTableModel>();

        sorter.setModel(insertionsModel);
        insertionsTable.setRowSorter(sorter);

		// Remove columns that don't need to be in the UI
		TableColumnModel tcm = insertionsTable.getColumnModel();
		// Columns are removed from the view from the highest index down, so each index still
		// refers to its original position; removing 4 first would shift every later column left by
		// one. Of model columns 0 to 30, the view keeps 0, 1, 2, 3, 6, 7, 9, 10 and 15.
		tcm.removeColumn(tcm.getColumn(30));
		tcm.removeColumn(tcm.getColumn(29));
		tcm.removeColumn(tcm.getColumn(28));
		tcm.removeColumn(tcm.getColumn(27));
		tcm.removeColumn(tcm.getColumn(26));
		tcm.removeColumn(tcm.getColumn(25));
		tcm.removeColumn(tcm.getColumn(24));
		tcm.removeColumn(tcm.getColumn(23));
		tcm.removeColumn(tcm.getColumn(22));
		tcm.removeColumn(tcm.getColumn(21));
		tcm.removeColumn(tcm.getColumn(20));
		tcm.removeColumn(tcm.getColumn(19));
		tcm.removeColumn(tcm.getColumn(18));
		tcm.removeColumn(tcm.getColumn(17));
		tcm.removeColumn(tcm.getColumn(16));
		tcm.removeColumn(tcm.getColumn(14));
		tcm.removeColumn(tcm.getColumn(13));
		tcm.removeColumn(tcm.getColumn(12));
		tcm.removeColumn(tcm.getColumn(11));
		tcm.removeColumn(tcm.getColumn(8));
		tcm.removeColumn(tcm.getColumn(5));
		tcm.removeColumn(tcm.getColumn(4));

        // setSortable takes model column indexes, unlike the view indexes used in the removals
        // above.
        sorter.setSortable(14, false);
        sorter.setSortable(9, false);
        sorter.setSortable(4, false);

		TableUtils.fixColumn(insertionsTable, 4, 350);
		TableUtils.fixColumn(insertionsTable, 7, 50);
		TableUtils.fixColumn(insertionsTable, 8, 60);

		JScrollPane tableScrollPane = new JScrollPane();
		tableScrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		insertionsTable.setColumnSelectionAllowed(false);
		TableModelSortListener sortListener = new TableModelSortListener(
				insertionsTable);
		insertionsTable.setCellSelectionEnabled(true);
		// The initial sort is descending on model column 18, which is not shown. Forcing
		// descending leaves lastSortedColumn at -1, so the first header click sorts ascending.
		sortListener.sort(18, true);
		insertionsTable.getTableHeader().addMouseListener(sortListener);

		tableScrollPane.setViewportView(insertionsTable);
		tableScrollPane.setVisible(true);

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(tableScrollPane, BorderLayout.CENTER);

		Box northPanel = new Box(BoxLayout.X_AXIS);
		this.getContentPane().add(northPanel, BorderLayout.NORTH);
		northPanel.add(addButton);
		northPanel.add(addSelectedButton);
		northPanel.add(closeButton);
		// Being modal, showing the dialog blocks the caller until it is disposed, after which the
		// selection can be read.
		this.setModal(true);
		this.setTitle("Select Data Files");

		showPathCheckBox = new JCheckBox("Show Full File Path",
				ftcr.isShowPath());
		showPathCheckBox.setBorder(BorderFactory.createLineBorder(Color.BLACK,
				10));
		showPathCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Repaints only when the checkbox state actually differs from the renderer's
				// setting.
				if (showPathCheckBox.isSelected() != ftcr.isShowPath()) {
					ftcr.setShowPath(showPathCheckBox.isSelected());
					insertionsTable.repaint();
				}
			}
		});
		northPanel.add(showPathCheckBox);
		northPanel.add(Box.createHorizontalGlue());
		
		JButton clearButton = new JButton("Clear Recent Files List");
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Empties the table model and deletes every stored entry in the database.
				insertionsModel.setLotInsertionList(new ArrayList<LotInsertion>());
				insertionsModel.deleteAllInDb();
			}
		});
		northPanel.add(clearButton);
	}
	
	private void loadInsertionModel() {
		insertionsModel = new LotInsertionTableModel();
		insertionsModel.loadFromDb();
		// Drop entries whose data file no longer exists
		for(int i = insertionsModel.getRowCount() - 1;i >= 0;--i) {
			File f = (File) insertionsModel.getValue(i, 5);
			if(f != null && !f.exists()) {
				insertionsModel.deleteInDb(i);
			}
		}

	}

	/**
	 * Stores the model's selection in the outer field even when it is empty; only a non-empty
	 * selection closes the dialog.
	 */
	private class OpenSelectedFiles extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			selectedInsertions = insertionsModel.getSelectedInsertions();
			if (selectedInsertions.size() == 0) {
				JOptionPane.showMessageDialog(KnownInsertionsDialog.this,
						"Please choose one or more data files to open");
			} else {
				KnownInsertionsDialog.this.dispose();
			}
		}
	}

	public List<LotInsertion> getSelectedInsertions() {
		return selectedInsertions;
	}

	public void setSelectedInsertions(List<LotInsertion> selectedInsertions) {
		this.selectedInsertions = selectedInsertions;
	}
	
	/**
	 * selectedInsertions must be non-null here, since it is cleared before being nulled. Any list
	 * a caller got from getSelectedInsertions is the same object, so it is emptied too.
	 */
	public void clear()  {
		insertionsModel.clear();
		insertionsModel = null;
		insertionsTable = null;
		selectedInsertions.clear();
		selectedInsertions = null;
	}
}
