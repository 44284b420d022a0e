/*
 * Opens a creator window for a new record of one type and, once the user finishes it, offers to
 * add that record to the current record-based data store. actionPerformed builds and runs a
 * DataRecordCreatorWindow, registering this object and an optional extra listener.
 * creationFinished then shows an AddRecordDialog that has this object as a record user, and
 * processRecord redraws the current view.
 */
package spry.ui.pro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.RecordUser;
import spry.model.DataStore;
import spry.model.RecordBasedDataStore;
import spry.ui.AddRecordDialog;
import spry.ui.DataRecordCreationListener;
import spry.ui.DataRecordCreator;
import spry.ui.DataRecordCreatorWindow;
import spry.ui.QuickEditApp;

public class CreateRecordAction extends AbstractAction implements
		ActionListener, RecordUser, DataRecordCreationListener {
	private static final long serialVersionUID = 1L;
	private DataRecordType type;
	private DataRecordCreator creator;
	private DataRecordCreationListener listener = null;

	public CreateRecordAction(DataRecordType t,
			DataRecordCreationListener listener) {
		super(t.toString());
		this.type = t;
		this.creator = null;
		this.listener = listener;
	}

	public void finish() {
	}

	/**
	 * Does nothing when the type has no creator class name, no view is open, or the current store
	 * is not record based.
	 */
	public void actionPerformed(ActionEvent e) {
		if ((type.getCreatorClassName() == null)
				|| (QuickEditApp.getInstance().getCurrentView() == null))
			return;
		DataStore currentDS = QuickEditApp.getInstance().getCurrentDataStore();
		if(!(currentDS instanceof RecordBasedDataStore))
			return;
		
		// Failures while building or running the creator are only printed to the error stream, so
		// the user sees no message.
		try {
			creator = new DataRecordCreatorWindow(type.getRecordClass());
			creator.setEditing(false);
			creator.createNewRecord();
			creator.setDataStore((RecordBasedDataStore) currentDS);
			// This object is registered before the caller's listener.
			creator.addCreationListener(this);
			if (this.listener != null)
				creator.addCreationListener(this.listener);
			creator.run();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * offset is ignored; any processed record just triggers a redraw of the current view.
	 */
	public void processRecord(DataRecord record, long offset) {
		QuickEditApp.getInstance().getCurrentView().redrawViews();
	}

	public void creationFinished(boolean wasCreated, DataRecord newRecord) {

		try {
			// When wasCreated is false, no dialog is opened.
			if (wasCreated) {
				AddRecordDialog addDialog = new AddRecordDialog((RecordBasedDataStore) QuickEditApp
						.getInstance().getCurrentDataStore(), newRecord);
				addDialog.addRecordUser(this);
				addDialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
