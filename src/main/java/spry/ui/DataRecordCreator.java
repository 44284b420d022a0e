package spry.ui;

import spry.input.DataRecord;
import spry.model.RecordBasedDataStore;

public interface DataRecordCreator {
	
	/**
	 * Should contain code that prompts the user for data for the DataRecord 
	 * of the type for which the DataRecordCreator was built.
	 */
	public void run() throws Exception;
	
	/**
	 * Return the DataRecord of the type that this DataRecordCreator was built 
	 * to edit.
	 * @return The DataRecord object just created. If some sort of failure 
	 * occured, return a null.
	 */	
	public DataRecord getNewRecord();

  public void setRecord(DataRecord r);
	public void setDataStore(RecordBasedDataStore dataStore);
	public void setEditing(boolean isEditing);
	public void createNewRecord() throws IllegalAccessException, InstantiationException;
	public void addCreationListener(DataRecordCreationListener listener);
	
}
