/*
 * Defines a serializable record that knows its record number, type name, description and owning
 * DataFile, and can write itself to a ByteBuffer or read itself from one.
 */
package spry.input;

import java.io.Serializable;
import java.nio.ByteBuffer;

public interface DataRecord extends Serializable, DefinedRecordType {
	public int getRecordNumber();

	public void setRecordNumber(int recordNumber);

	public String getRecordType();

	public String getDescription();

	public DataFile getSourceFile();

	public void setSourceFile(DataFile sourceFile);

	public void writeRecord(SaveInfo saveInfo, ByteBuffer buffer);

	public void readRecord(ByteBuffer buffer);
}
