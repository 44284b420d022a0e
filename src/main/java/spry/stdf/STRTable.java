package spry.stdf;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.SaveInfo;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.reader.stdf.STR;

/**
 * Holds STRs: the fixed part (part index, test index, record number, detail offset, detail length)
 * in the table file, and each record's raw bytes, as written by {@link STR#writeRecord} (header
 * bytes included), in a detail file.
 */
public class STRTable extends PartResultTable<STR>
{
	private static final long serialVersionUID = 1L;
	private static final int RECORD_SIZE = 18; //part index, test index, record number, detail offset (ints) + detail length (short)
	private static final int MAX_RECORD_BYTES = 65537; //header bytes + largest STDF record body
	private ByteCache detailCache;
	private DataOutputStream detailOutput;
	private int detailBytes = 0;
	private byte[] readBuff = null;
	private byte[] writeBuff = null;
	private DataFile dataFile;
	private byte[] scratchResult = new byte[RECORD_SIZE];

	public STRTable(DataFile df) throws IOException
	{
		super(((df!=null) && (df.getSourceFile() != null)) ? df.getSourceFile().getName() : "randomGen", RECORD_SIZE, ".str", 8192);
		detailCache = new ByteCache(MAX_RECORD_BYTES, ((df!=null) && (df.getSourceFile() != null)) ? df.getSourceFile().getName() : "randomGen", ".strdetails");
		detailOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(detailCache.getFile())));
		this.dataFile = df;
	}

	@Override
	public STR getRecord(int strIndex, DataRecord standardObj, Integer partFilter)
	{
		if(!finishedAdding)
		{
			try {
				output.flush();
				if(detailOutput != null)
					detailOutput.flush();
			} catch (IOException i) { logger.info("Exception retrieving STR from cache: "+i.toString()); }
		}
		STR record = get(strIndex);
		if(record != null)
			return record;
		if(!cache.getRecord(strIndex, scratchResult))
			return null;
		ByteBuffer scratchBuffer = ByteBuffer.wrap(scratchResult);
		int partIndex = scratchBuffer.getInt(0);
		if(partFilter != null && partFilter != partIndex)
			return null;
		int testIndex = scratchBuffer.getInt(4);
		Test test = testIndex < 0 ? null : getTest(testIndex);
		PartInsertion part = getPartResultHolder() == null ? null : getPartResultHolder().getResult(partIndex);
		int length = scratchBuffer.getShort(16) & 0xFFFF;
		if(readBuff == null || readBuff.length < length)
			readBuff = new byte[length];
		if(!detailCache.getRecord(scratchBuffer.getInt(12), length, readBuff))
			return null;
		ByteBuffer raw = ByteBuffer.wrap(readBuff, 0, length);
		raw.position(2); // skip the record type and sub-type
		record = new STR(part, test, scratchBuffer.getInt(8), raw);
		record.setPartIndex(partIndex);
		record.setSourceFile(dataFile);
		put(strIndex, record);
		return record;
	}

	public void add(STR record, int partIndex, int recordNumber)
	{
		try {
			int newDetailBytes = writeDetails(record);
			output.writeInt(partIndex);
			output.writeInt(record.getTest() == null ? -1 : record.getTest().getIndex());
			output.writeInt(recordNumber);
			output.writeInt(detailBytes);
			output.writeShort(newDetailBytes);
			detailBytes += newDetailBytes;
		} catch(IOException i) {
			i.printStackTrace();
		}
	}

	@Override
	public void setRecord(STR record, int typeIndex)
	{
		byte[] newRecord = new byte[RECORD_SIZE];
		ByteBuffer bb = ByteBuffer.wrap(newRecord);
		try {
			if(detailOutput == null)
				detailOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(detailCache.getFile(), true)));
			int newDetailBytes = writeDetails(record);
			detailOutput.close();
			detailOutput = null;
			bb.putInt(record.getPart() != null ? record.getPart().getIndex() : record.getPartIndex());
			bb.putInt(record.getTest() == null ? -1 : record.getTest().getIndex());
			bb.putInt(record.getRecordNumber());
			bb.putInt(detailBytes);
			bb.putShort((short) newDetailBytes);
			detailBytes += newDetailBytes;
		} catch(IOException i) {
			i.printStackTrace();
		}
		cache.setRecord(typeIndex, newRecord);
	}

	/** Writes the record's bytes to the detail file and returns their count. */
	private int writeDetails(STR record) throws IOException
	{
		if(writeBuff == null)
			writeBuff = new byte[MAX_RECORD_BYTES];
		ByteBuffer bb = ByteBuffer.wrap(writeBuff);
		record.writeRecord(new SaveInfo(), bb);
		detailOutput.write(writeBuff, 0, bb.position());
		detailCache.clearCache();
		return bb.position();
	}

	@Override
	public void finishedAdding() throws IOException
	{
		detailOutput.flush();
		detailOutput.close();
		detailOutput = null;
		super.finishedAdding();
	}

	@Override
	public void clear()
	{
		readBuff = null;
		writeBuff = null;
		dataFile = null;
		if(detailOutput != null)
		{
			try { detailOutput.close(); } catch(IOException e) {}
			detailOutput = null;
		}
		super.clear();
		detailCache.close();
	}
}
