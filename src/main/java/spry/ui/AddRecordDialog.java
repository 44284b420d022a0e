/*
 * Shows a modal dialog that asks where a given record should go in a record-based data store, then
 * inserts it and notifies listeners. A list built from the store shows each existing record as its
 * 1-based number and type, and a text field lets the user type a number that selects the matching
 * list row. Pressing Create reads the list selection, calls insertRecord with the selected 0-based
 * index plus one, passes the record to each RecordUser registered through addRecordUser, and
 * disposes the dialog. Users must be registered before show(), because the modal dialog blocks
 * until it closes.
 */
package spry.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataListener;

import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.DataStore;
import spry.model.RecordBasedDataStore;

/**
 * Provide a modal dialog box that presents a list of existing records if a new record needs to be inserted.
 */
public class AddRecordDialog {
	private JDialog dialog;
	private JList<String> choiceBox;
	/**
	 * Holds the last index chosen; the number field stores a 0-based value here, while Create
	 * overwrites it with the 1-based position passed to the store.
	 */
	private int selectionChoice;
	private DataRecord newRecord;
	/**
	 * Notified in registration order, since the LinkedList iterates in insertion order, once the
	 * record has been inserted.
	 */
	private List<RecordUser> recordUsers;
	private RecordBasedDataStore dataStore;
	
	public AddRecordDialog(RecordBasedDataStore dataStore, DataRecord record) 
	throws Exception {
		newRecord = record;
		// -1 means nothing chosen yet, matching the index JList reports when no row is selected.
		selectionChoice = -1;
		recordUsers = new LinkedList<RecordUser>();
		
		dialog = new JDialog();
		dialog.setTitle("New Record Location");

		JLabel label = new JLabel("Insert the new record after what record?");
		label.setPreferredSize(new Dimension(250, 15));
		label.setMaximumSize(label.getPreferredSize());
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(),BoxLayout.Y_AXIS));

		dialog.getContentPane().add(Box.createHorizontalGlue());
		dialog.getContentPane().add(label);
		dialog.getContentPane().add(Box.createHorizontalGlue());
		
		choiceBox = new JList<String>(new AddRecordListModel(dataStore));
		choiceBox.setVisibleRowCount(-1);
		choiceBox.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		choiceBox.setLayoutOrientation(JList.VERTICAL);
		choiceBox.setAutoscrolls(true);

		// Long lists scroll only vertically inside the 250 by 80 area, because the vertical bar is
		// always shown and the horizontal bar never is.
		JScrollPane listScroller = new JScrollPane(choiceBox,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);	
		listScroller.setPreferredSize(new Dimension(250, 80));
		listScroller.setAlignmentX(Component.LEFT_ALIGNMENT);

		// ButtonBox throws if either listener is null, which is why this constructor declares
		// Exception.
		ButtonBox buttonBox = new ButtonBox(
				new AddRecordListener(dataStore),
				new DialogCancelAction(dialog)
				);
		
		Box numBox = Box.createHorizontalBox();
		numBox.add(Box.createHorizontalStrut(100));
		JLabel numLabel = new JLabel("After Record Number");
		numBox.add(numLabel);
		final JTextField numField = new JTextField(9);
		numField.getDocument().addDocumentListener(new DocumentListener() {
				// Re-reads the whole field on every change, so typing "3" gives 2 and selects the
				// third row. Numbers past the last row leave the selection unchanged, and
				// non-numeric text is caught and printed without changing it.
				private void useValue() {
					String value = numField.getText();
					if (value != null && !value.isEmpty()) {
						try {
							int valueInt = Integer.parseInt(value);
							// Convert 1-based indexing to 0-based value
							valueInt--;
							if (valueInt < choiceBox.getModel().getSize()) {
								// Sync choiceBox with numField
								selectionChoice = valueInt;
								choiceBox.setSelectedIndex(valueInt);
								choiceBox.ensureIndexIsVisible(selectionChoice);
							}
						}
						catch (NumberFormatException nfe) {
	                                nfe.printStackTrace();
						}
					}
				}
				// All three document events route to the same handler, so insertions and deletions
				// both keep the list in step with the field.
				public void changedUpdate(DocumentEvent e) {
					useValue();
				}
				public void removeUpdate(DocumentEvent e) {
					useValue();
				}
				public void insertUpdate(DocumentEvent e) {
					useValue();
				}
			});
		numBox.add(numField);
		numBox.add(Box.createHorizontalStrut(50));
		dialog.getContentPane().add(numBox);
		
		dialog.getContentPane().add(listScroller);
		dialog.getContentPane().add(buttonBox.getBox());
		
		dialog.setSize(450,150);
		dialog.setResizable(false);
	
		// Being modal, show() blocks its caller until the dialog is disposed or hidden.
		dialog.setModal(true);
		// AddRecordListener reads this field rather than its constructor argument, so it must be
		// set before the dialog is shown.
		this.dataStore = dataStore;
	}

	public void show() {
		dialog.setVisible(true);
	}
	
	public void addRecordUser(RecordUser user) {
		recordUsers.add(user);
	}
	
	/**
	 * Action listener class for "Create" button in New Record dialog.
	 */
	private class AddRecordListener implements ActionListener {
		public AddRecordListener(DataStore ds) {
		}
		public void actionPerformed(ActionEvent event) {
			// Only the list's selection decides the position; a typed number counts only once it
			// has selected a row.
			if (choiceBox.getSelectedIndex() > -1) {
				// The selectionChoice numbering starts from 0, but the
				// DataStore objects start from 1, so convert the value.
				selectionChoice = choiceBox.getSelectedIndex()+1;
				dataStore.insertRecord(newRecord, selectionChoice);
				for (Iterator<RecordUser> iter = recordUsers.iterator(); iter.hasNext(); ) {
					RecordUser recordUser = iter.next();
					recordUser.processRecord(newRecord, -1L);
				}
				// Disposal happens only on success; with no selection the dialog stays open after
				// the message.
				dialog.dispose();
			}
			else {
				JOptionPane.showMessageDialog(null, "Please choose a value or press Cancel");
			}
		}
	}
	
	/**
	 * Reads size and rows straight from the store on each call; listener registration is ignored,
	 * so this model sends the list no change notifications.
	 */
	private static class AddRecordListModel implements ListModel<String> {
		private RecordBasedDataStore ds;
		
		public AddRecordListModel(RecordBasedDataStore ds) {
			this.ds = ds;
		}
		
		public int getSize() {
			return ds.getRecordCount();
		}

		public String getElementAt(int index) {
			DataRecord entry = ds.getRecord(index);
			StringBuffer entryStr = new StringBuffer();
			// Row index 0 renders as "1 " followed by the record's type, matching the numbers
			// typed into the field.
			entryStr.append(index+1).append(" ").append(entry.getRecordType());
			String str = entryStr.toString();
			return str;
		}

		public void addListDataListener(ListDataListener l) {
		}

		public void removeListDataListener(ListDataListener l) {
		}
	}
}
