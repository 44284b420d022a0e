/*
 * Reads byte ranges of a source file through a FixedRecordCache window of one-byte records, so
 * record indices are file offsets; getRecord locates the range via getRecordIndexInCache, which
 * reloads the window when needed, then copies the bytes into dest.
 */
package spry.stdf;

import java.io.IOException;

public class ByteCache extends FixedRecordCache 
{	
	public ByteCache(int cacheBytes, String sourceFileName, String cacheName) throws IOException
	{
		super(1, cacheBytes, sourceFileName, cacheName, true);
	}
	
	public boolean getRecord(long offset, int length, byte[] dest)
	{
		// A range longer than the whole cache array could never fit in one window.
		if(length > cache.length)
			throw new ArrayIndexOutOfBoundsException("Record of length " + length + " at offset " + offset
					+ " too large for cache");
		
		int cacheIndex;
		if((cacheIndex = this.getRecordIndexInCache(offset, length)) == -1)
			return false;
		else
		{
			try{
				System.arraycopy(cache, cacheIndex, dest, 0, length);
			}catch(ArrayIndexOutOfBoundsException e){
				e.printStackTrace();
				throw e;
			}
			return true;
		}
	}
	
	protected int getRecordIndexInCache(long recordIndex, int length)
	{
		boolean retrieved = true;
		// Example: with bytes 100 to 199 cached, offset 150 with length 60 ends at 209, past
		// lastIndexCached, so the data is retrieved again.
		if(firstIndexCached > recordIndex || lastIndexCached < recordIndex+length-1)
			retrieved = this.retrieveData(recordIndex, recordIndex, length);
		if(retrieved && recordIndex >= firstIndexCached && recordIndex <= lastIndexCached)
		{
			// Offset from the window start, usable directly as an index into cache.
			return (int)(recordIndex - firstIndexCached);
		}
		else
			return -1;
	}
}
