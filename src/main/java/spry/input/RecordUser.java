package spry.input;

/**
 * An object that wants to receive every single record in the file. This is mostly used for saving the file with selected records removed. It can also be used to find all the records of a certain type.
 * 
 */
public interface RecordUser {
	public void processRecord(DataRecord record, long offset);

	public void finish();
}
