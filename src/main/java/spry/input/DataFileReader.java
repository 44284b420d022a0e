/*
 * Contract for readers that pass an input stream's records to registered record users;
 * abortReading asks an ongoing read to stop.
 */
package spry.input;

import java.io.IOException;
import java.io.InputStream;

import spry.reader.stdf.InvalidKeyException;
import spry.util.TooManyErrorsException;

public interface DataFileReader {
	public void addRecordUser(RecordUser w);
	public void readFile(InputStream is,DataFile f) throws IOException,InvalidKeyException,TooManyErrorsException;
	public void abortReading();
}
