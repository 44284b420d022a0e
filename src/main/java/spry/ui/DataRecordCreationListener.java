package spry.ui;

import spry.input.DataRecord;

/**
 * Implemented by classes listening for user feedback to creation of a DataRecord.
  */
public interface DataRecordCreationListener {

	/**
	 * Called when the creation of either a new DataRecord or a new version
   * of an existing DataRecord is complete.
	 * @param newRecord The newly created DataRecord.
	 */
	void creationFinished(boolean wasSuccess, DataRecord newRecord);

}
