package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataRecord;

/**
 * Interface for incoming stdf reader callbacks for processing results after  
 * each record signature is parsed.
 */
public interface StdfUser
{
    public DataRecord processRecord(int recordType, short recordHeader, short recordSubHeader, ByteBuffer data, long dataBufferPosition);
 
    public void finish();
    public boolean isFinished();

}
