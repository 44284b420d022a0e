/*
 * Opens an editor for one object. When properties is requested, or the object is not a DataRecord,
 * it shows a generic PropertyEditor. Otherwise it builds a DataRecordCreatorWindow in editing mode
 * for the record's type. That window runs only against a record-based store of the current view.
 */
package spry.ui.pro;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.model.RecordBasedDataStore;
import spry.ui.DataFileView;
import spry.ui.DataRecordCreationListener;
import spry.ui.DataRecordCreator;
import spry.ui.DataRecordCreatorWindow;
import spry.ui.PropertyEditor;
import spry.ui.QuickEditApp;

/**
 * Associates a DataRecord with a DataRecordCreatorWindow.
 */
public class EditDataRecordAction extends AbstractAction {
	private Object record = null;
	private Boolean properties = false;
	DataRecordCreationListener listener = null;
	private static final long serialVersionUID = 1L;

	public EditDataRecordAction(Object record, Boolean props, String label,
			DataRecordCreationListener listener) {
		super(label);
		this.record = record;
		this.properties = props;
		this.listener = listener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A true properties flag wins even when the object is a DataRecord.
		if (properties || !(record instanceof DataRecord)) {
			PropertyEditor editor = new PropertyEditor(record);
			editor.show();
		} else {
			try {
				DataRecord r = (DataRecord) record;
				// The record type is looked up by the object's runtime class in the shared type
				// list, which supplies the class the creator window is built for.
				DataRecordType recordType = DataRecordTypeList
						.getInstance().getType(record.getClass());
				DataRecordCreator creator
				   = new DataRecordCreatorWindow(
						recordType.getRecordClass());
				creator.addCreationListener(listener);
				creator.setEditing(true);
				creator.setRecord(r);
				DataFileView view = QuickEditApp.getInstance()
						.getCurrentView();
				// The window runs only when a view is open and its store is record based;
				// otherwise the creator is built and configured but never shown.
				if (view != null 
						&& view.getDataStore() instanceof RecordBasedDataStore) {
					creator.setDataStore(view.getDataStore());
					creator.run();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(null,
						"Error encountered when trying to open editor: "
								+ ex.toString());
			}
		}
	}
}
