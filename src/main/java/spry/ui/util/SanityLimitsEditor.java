/*
 * Opens a modal dialog that shows a sanity-limits table model in an editable JTable, with OK and
 * Cancel buttons below it. The constructor builds and shows the dialog. Because the dialog is
 * modal, the constructor returns only after a button disposes of it, so a caller can read
 * isClickedOk straight after construction to learn whether OK was pressed.
 */
package spry.ui.util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.TableModel;

import spry.model.tables.SanityLimitsTableModel;

@Deprecated
public class SanityLimitsEditor
{
	private TableModel model;
	private JDialog dialog;
	private boolean clickedOk = false;

	public SanityLimitsEditor(SanityLimitsTableModel model) {
		this.model = model;
		draw();
	}

	private void draw() {
		dialog = new JDialog();
		dialog.setTitle("View and Edit Sanity Limits");

		Box mainBox = Box.createVerticalBox();
		dialog.add(mainBox);

		addTable(mainBox);
		mainBox.add(Box.createVerticalStrut(10));
		addButtonRow(mainBox);

		// Set before setVisible so that setVisible blocks until the dialog is disposed.
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);
	}

	public boolean isClickedOk() {
		return clickedOk;
	}

	private void addButtonRow(Box mainBox) {

		Box south = Box.createHorizontalBox();

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// The flag is set before dispose so it already holds true when the blocked
				// constructor returns.
				clickedOk = true;
				dialog.dispose();

			}
		});

		south.add(Box.createHorizontalGlue());
		south.add(okButton);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel leaves clickedOk false, which is how the caller tells the two buttons
				// apart.
				dialog.dispose();
			}
		});
		south.add(cancelButton);

		mainBox.add(south);
	}

	private void addTable(JComponent mainBox) {
		JScrollPane pane = new JScrollPane();
		pane.setBorder(new LineBorder(Color.BLACK));
		mainBox.add(pane);

		JTable table = new JTable();
		table.setModel(model);
		table.setCellSelectionEnabled(true);
		// Ends an active cell edit when the table loses focus, for example when OK is clicked, so
		// a typed value does not stay in the editor.
		table.putClientProperty("terminateEditOnFocusLost", true);
		ColumnResizer.adjustColumnPreferredWidths(table);
		pane.setViewportView(table);
	}

}
