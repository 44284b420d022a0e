/*
 * Stores DTR records on disk as fixed 10-byte index entries in the parent table's cache, with each
 * record's text appended to a separate detail file through detailOutput. detailBytes tracks the
 * running end of that file, so each entry's offset is the total text written before it. getRecord
 * flushes both streams while still adding, checks the parent's in-memory map, then decodes an
 * index entry and reads its text back from the detail cache. finishedAdding closes the detail
 * stream, and setRecord reopens it in append mode for each overwrite.
 */
package spry.stdf;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.reader.stdf.DTR;
import spry.reader.stdf.FieldReader;

public class DTRTable extends PartResultTable<DTR>
{
	private static final long serialVersionUID = 1L;
	private static final int RECORD_SIZE = 10; //record number (int) + detail offset (int) + detail length (short)
	private ByteCache detailCache;
	private DataOutputStream detailOutput;
	/**
	 * Running total of text bytes written to the detail file, used as the offset of the next
	 * record's text.
	 */
	private int detailBytes = 0;
	private byte[] readBuff = null;
	private byte[] writeBuff = null;
	private DataFile dataFile;
	
	  byte[] scratchResult = new byte[RECORD_SIZE]; //member variable used to speed up retrieval of DTRs
	  ByteBuffer scratchBuff;
	
	public DTRTable(DataFile df) throws IOException
	{
		super(((df!=null) && (df.getSourceFile() != null)) ? df.getSourceFile().getName() : "randomGen", RECORD_SIZE, ".dtr", 8192);
		scratchResult = new byte[RECORD_SIZE];
		scratchBuff = ByteBuffer.wrap(scratchResult);
		detailCache = new ByteCache(50000, ((df!=null) && (df.getSourceFile() != null)) ? df.getSourceFile().getName() : "randomGen", ".dtrdetails");
		try {
			this.detailOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(this.detailCache.getFile())));
		} catch (IOException i) {
			i.printStackTrace();
		}
		this.dataFile = df;
	}
	
	/**
	 * Returns the DTR object if it is in the {@link PartResultTable#hashCache}, otherwise a DTR object fetched 
	 * from the cache, or null.
	 *
	 * @param DTRIndex
	 * @param standardObjs not used in method, just to retrofit overloaded method requirement
	 */
	@Override
	public DTR getRecord(int DTRIndex, DataRecord standardObjs, Integer partFilter)
	{
		// Flushing here lets entries and text written by add reach the files before the caches
		// read them back.
		if(!finishedAdding)
		{
			try {
				this.output.flush();
				if(this.detailOutput != null) this.detailOutput.flush();
			} catch (IOException i) { logger.info("Exception retrieving DTR from cache: "+i.toString()); }
		}
		
		DTR record = get(DTRIndex);
		if(record != null)
			return record;
		
		// Fills scratchResult with the 10-byte entry; false means the cache has no entry at that
		// index.
		if(!cache.getRecord(DTRIndex, scratchResult))
		{
			return null;
		}
		
		try
		{
			record = new DTR();
			// Resets the position to 0 so the fields are read in the order add wrote them: record
			// number, unsigned offset, unsigned length.
			scratchBuff.clear();
			int recordNumber = scratchBuff.getInt();
			long offset = FieldReader.readUnsignedInt(scratchBuff) ;
			int length = FieldReader.readUnsignedShort(scratchBuff);
			
			record.setRecordNumber(recordNumber);
			record.setSourceFile(dataFile);
			
			if(length == 0)
				record.setText_dat("");
			else
				record.setText_dat(readString(offset, length));
		} 
		catch(ClassCastException c)
		{
			c.printStackTrace();
			throw c;
		}
		catch(NullPointerException n)
		{
			n.printStackTrace();
			throw n;
		}
		
		put(DTRIndex, record);
		
		return record;
	}

	
	public String readString(long detailOffset, int detailLength)
	{
		try
		{
			// The buffer only grows and is reused, so bytes past detailLength may be stale; the
			// String below uses only the first detailLength bytes.
			if(readBuff==null)
				readBuff = new byte[detailLength];
			else if(readBuff.length < detailLength)
				readBuff = new byte[detailLength];
			if(!this.detailCache.getRecord((int)detailOffset, detailLength, readBuff))
				return "";
		} catch(ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
			return "";
		}
		catch(BufferUnderflowException bu)
		{
			bu.printStackTrace();
		}
		return new String(readBuff, 0, detailLength);
	}
	
	public void add(DTR record)
	{
		int newDetailBytes;
		int savedDetailBytes;
		try {
			if(record == null) return;
			
			// Example: if the first record's text is 5 bytes, its entry holds offset 0 and length
			// 5, and the next record's entry starts at offset 5.
			this.output.writeInt(record.getRecordNumber());
			newDetailBytes = this.writeString(record);
			this.output.writeInt(savedDetailBytes = detailBytes);
			detailBytes += newDetailBytes;
			this.output.writeShort(newDetailBytes);
			if(newDetailBytes > 1000) System.out.print(newDetailBytes);
		} catch(IOException i) {
			i.printStackTrace();
		}
	}
	
	@Override
	public void setRecord(DTR record, int typeIndex)
	{
		// Builds an entry with the same layout as add, but writes it over index typeIndex in the
		// cache instead of appending.
		byte[] newRecord = new byte[RECORD_SIZE];
		int newDetailBytes;
		ByteBuffer newRecordBuff;
		
		try
		{
			// detailOutput is null after finishedAdding or a previous setRecord, so it is reopened
			// in append mode, leaving existing text at its recorded offsets.
			if(detailOutput==null) detailOutput = new DataOutputStream(
			  			  			new BufferedOutputStream(
			  			      			  	new FileOutputStream(this.detailCache.getFile(), true)));
			newRecordBuff = ByteBuffer.wrap(newRecord);
			newRecordBuff.putInt(record.getRecordNumber());
			newDetailBytes = writeString(record);
			newRecordBuff.putInt(detailBytes);
			detailBytes += newDetailBytes;
			newRecordBuff.putShort((short)newDetailBytes);
			// Closing flushes the appended text to disk before the cache entry that points at it
			// is stored.
			this.detailOutput.close();
			this.detailOutput = null;
		} catch(IOException i) {
			i.printStackTrace();
		}
		this.cache.setRecord(typeIndex, newRecord);
	}

	private int writeString(DTR record) throws IOException
	{
		int bytesToWrite;
		String textDat;

		textDat = record.getText_dat();
		// Null or empty text still takes 1 byte; "abc" takes 3, counted in chars.
		if(textDat == null || textDat.length()==0)
			bytesToWrite = 1;
		else
			bytesToWrite = textDat.length();
		if(this.writeBuff == null || (textDat != null && this.writeBuff.length<bytesToWrite)) this.writeBuff = new byte[bytesToWrite];
		ByteBuffer bb = ByteBuffer.wrap(this.writeBuff);
		FieldReader.writeFixedLengthString(bb, textDat, bytesToWrite);
		this.detailOutput.write(writeBuff, 0, bytesToWrite);
		// Clears the detail cache after every write, discarding whatever it held before this text
		// was added.
		this.detailCache.clearCache();
		return bytesToWrite;
	}

	@Override
	public void finishedAdding() throws IOException
	{
		// detailOutput is set to null afterwards so setRecord knows to reopen it.
		this.detailOutput.flush();
		this.detailOutput.close();
		this.detailOutput = null;
		super.finishedAdding();
	}

	@Override
	public void clear()
	{
		this.readBuff = null;
		this.writeBuff = null;
		this.dataFile = null;
		if(detailOutput != null)
		{
			try { this.detailOutput.close(); } catch(IOException e) {};
			this.detailOutput = null;
		}
		super.clear();
		this.detailCache.close();	
	}
}
