/*
 * Shows a modal dialog holding either a table over the given model or the given list, with OK and
 * Cancel buttons. The constructor builds and shows the dialog, and because it is modal it returns
 * only after the dialog closes. Callers read isClickedOk and getSelectedModelRows afterwards.
 * Changes such as selectRow must go through the init callback, which runs before the dialog
 * appears.
 */
package spry.ui.util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.table.TableModel;

import spry.util.SortUtils;

public class ListEditor {
	private TableModel model = null; 
	private JList<String> comboBox = null;
	private JDialog dialog;
	private String title;
	/**
	 * Set only by OK; Cancel or closing the window leaves it false.
	 */
	private boolean clickedOk = false;
	private boolean selectWholeRows = false;
	private boolean editCells = true;
	private JTable table = null;

	public ListEditor(TableModel model, String title){
		this(model, title, true, false, null);
	}

	public ListEditor(TableModel model, String title, boolean editCells, boolean selectWholeRows, Consumer<ListEditor> init){
		this.model = model;
		this.title = title;
		this.editCells = editCells;
		this.selectWholeRows = selectWholeRows;
		draw(init);
	}

	public ListEditor(JList<String> comboBox, String title){
		this.comboBox = comboBox;
		this.title = title;
		draw(null);
	}

	private void draw(Consumer<ListEditor> init){
		dialog = new JDialog();
		dialog.setTitle(title);
		Box mainBox = Box.createVerticalBox();
		dialog.add(mainBox);
		mainBox.add(new JLabel(title));
		// A non-null model takes priority; with only a list, table stays null, so selectRow does
		// nothing and getSelectedModelRows returns an empty array.
		if(model != null){
			addTable(mainBox);
		}
		else if(comboBox != null){
			JScrollPane sp = new JScrollPane();
			sp.setViewportView(comboBox);
			mainBox.add(sp);
		}
		mainBox.add(Box.createVerticalStrut(10));
		addButtonRow(mainBox);
		if(init != null){
			init.accept(this);
		}
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);
	}

	public boolean isClickedOk() {
		return clickedOk;
	}

	protected Box addButtonRow(Box mainBox) {
		Box south = Box.createHorizontalBox();
		JButton okButton = new JButton("OK");
		okButton.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent e){
					clickedOk = true;
					dialog.dispose();
				}
			}
		);
		south.add(Box.createHorizontalGlue());
		south.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent e){
					dialog.dispose();
				}
			}
		);
		south.add(cancelButton);
		mainBox.add(south);
		return south;
	}

	private void addTable(JComponent mainBox) {
		JScrollPane pane = new JScrollPane();
		pane.setBorder(new LineBorder(Color.BLACK));
		mainBox.add(pane);
		table = new JTable();
		table.setModel(model);
		// Cell selection follows editCells; with selectWholeRows, column selection is then turned
		// off so clicks select rows.
		table.setCellSelectionEnabled(editCells);
		if(selectWholeRows){
			table.setColumnSelectionAllowed(false);
			table.setRowSelectionAllowed(selectWholeRows);
		}
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Commits an unfinished cell edit when focus leaves the table, for example when OK is
		// pressed.
		table.putClientProperty("terminateEditOnFocusLost", true);
		SortUtils.setTableModelSorter(table, model);
		ColumnResizer.adjustColumnPreferredWidths(table);
		pane.setViewportView(table);
	}

	/**
	 * row is a view index and is ignored when not below the model's row count.
	 */
	public void selectRow(int row){
		if(table != null && table.getModel().getRowCount() > row){
			table.addRowSelectionInterval(row, row);
		}
	}

	public int[] getSelectedModelRows(){
		if(table == null){
			return new int[0];
		}
		int[] selectedRows = table.getSelectedRows();
		int[] modelRows = new int[selectedRows.length];
		for (int i = 0; i < selectedRows.length; i++) {
			// Maps sorted view positions back to model rows: if sorting shows model row 5 first,
			// selecting the top row yields 5.
			modelRows[i] = table.convertRowIndexToModel(selectedRows[i]);
		}

		return modelRows;
	}
}
