/*
 * Stores functional-test results as fixed 24-byte records in a main file, with each record's
 * variable-length detail bytes appended to a separate ".ftrdetails" file. Each main record keeps
 * the offset and length of its details, taken from the running detailBytes total before that total
 * grows. Records come in through add while loading or setRecord afterwards. getRecord decodes a
 * main record back into an FTRResult, and readDetails later parses its detail slice. Writes to
 * either file are flushed before reads, so records still being added can be read back.
 */
package spry.stdf;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import spry.input.DataRecord;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.test.FunctionalTest;
import spry.reader.stdf.FTR;
import spry.reader.stdf.FieldReader;

public class FTRTable extends PartResultTable<FTRResult> 
{
	/**
	 * Layout: part index at 0, test index at 4, record number at 8, detail offset at 12, detail
	 * length (short) at 16, test flag at 18, opt flag at 19, condition set index at 20.
	 */
	private static final int RECORD_SIZE = 24;
	private static final long serialVersionUID = 1L;
	
	//Used for details
	private int detailBytes = 0;
	
	private ByteCache detailCache; 
	
	private DataOutputStream detailOutput;

	/**
	 * Reused across readDetails calls and replaced only when a longer detail slice is needed.
	 */
	private byte[] readBuff = null;
	
	/**
	 * Shared by every getRecord call, so each decode overwrites the previous bytes.
	 */
	private byte scratchResult[] = new byte[RECORD_SIZE];

	public FTRTable(String dataFileName) throws IOException
	{
		super(dataFileName, RECORD_SIZE, ".ftr", 8192);
		
		detailCache = new ByteCache(50000, dataFileName, ".ftrdetails");
		
		try
		{
			// Without the append flag this truncates any existing details file, matching
			// detailBytes starting at zero.
			detailOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(detailCache.getFile())));;
		}
		catch (IOException i)
		{
			i.printStackTrace();
		}		
	}

	@Override
	public FTRResult getRecord(int ftrIndex, DataRecord standardObj, Integer partFilter) 
	{
		if (getPartResultHolder() == null) return null;
		// While records are still being added, the main stream is flushed so the cache can see the
		// latest bytes in the backing file.
		if (!finishedAdding) 
		{
			//Make sure anything that's been put into the output stream is set in the backing file
			try {output.flush();} catch (IOException i) {logger.info("Exception retrieving FTR from cache: " + i.toString());}
		}
		FTRResult record = get(ftrIndex);
		if (record != null) return record;
		if (!cache.getRecord(ftrIndex, scratchResult))
		{
			return null;
		}
		try
		{
			ByteBuffer scratchBuffer = ByteBuffer.wrap(scratchResult);
			int partIndex = scratchBuffer.getInt(0);
			// Records for other parts are skipped when a filter is given, and the skipped record
			// is not put in the in-memory map.
			if (partFilter != null && partFilter != partIndex) return null;
			Test test = getTest(scratchBuffer.getInt(4));
			if (test == null) return null;
			// A non-functional test is logged and replaced by null, so the result is still built
			// but has no test.
			if (!(test instanceof FunctionalTest)) 
			{
				logger.info("Incompatible test " + test.getNumber() + " for test index " + scratchBuffer.getInt(4) + " for ftr type index " + ftrIndex);
				test = null;
			}
			TestConditionSet tc = null;
			int tcsIndex = scratchBuffer.getInt(20);
			// An index outside the current condition list, such as -1, falls back to the empty
			// condition set instead of failing.
			if (tcsIndex > -1 && tcsIndex < getConditionList().size())
			{
				tc = getConditionList().get(tcsIndex);
			}
			else
			{
				tc = TestConditionSet.emptyTestCondition;
			}
			
			record = new FTRResult(getPartResultHolder().getResult(partIndex), (FunctionalTest) test, scratchBuffer.getInt(8), 
					((short) scratchResult[18]), ((short) scratchResult[19]), scratchBuffer.getInt(12), scratchBuffer.getShort(16), tc, this);
		}
		catch (ClassCastException c)
		{
			c.printStackTrace();
			throw c;
		}
		catch (NullPointerException n)
		{
			n.printStackTrace();
			throw n;
		}
		// Keeps the decoded object so later calls for the same index return it from get without
		// decoding again.
		put(ftrIndex, record);
		return record;
	}
	
	//For debugging details 
	@SuppressWarnings("unused")
	private void printPosition(ByteBuffer bb, int bytes)
	{
		System.out.println("position is " + bb.position());
	}
	
	public FTRDetails readDetails(int detailOffset, short detailLength)
	{
		FTRDetails details = new FTRDetails();
		
		try
		{
			// Details written by add or setRecord may still sit in the buffered stream, so they
			// are flushed before the file is read.
			if (detailOutput != null) detailOutput.flush();
			if (readBuff == null || readBuff.length < detailLength)
			{
				readBuff = new byte[detailLength];
			}
			// Reads detailLength bytes starting at detailOffset, the values stored at bytes 16 and
			// 12 of the main record.
			detailCache.getRecord(detailOffset, detailLength, readBuff);
			ByteBuffer bb = ByteBuffer.wrap(readBuff);
			details.read(bb);
		}
		catch (BufferUnderflowException b)
		{
			logger.info(b.toString());
		}
		catch (IOException i)
		{
			logger.info("Exception retrieving FTR details: " + i.toString());
		}
		catch (StringIndexOutOfBoundsException s)
		{
			logger.info(s.toString());
			s.printStackTrace();
		}

		// When parsing fails, the exception is only logged, so the caller gets a details object
		// that may be partly filled.
		return details;
	}


	@Override
	public void setRecord(FTRResult record, int typeIndex)
	{
		byte[] recordBytes = new byte[RECORD_SIZE];
		ByteBuffer bb = ByteBuffer.wrap(recordBytes);
		
		try
		{
			// Details are appended here, while add keeps one stream open; this stream is closed
			// again right after the write.
			if (detailOutput == null)
			{
				detailOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(detailCache.getFile(), true)));
			}
			int newDetailBytes = writeDetails(record);
			detailOutput.close();
			detailOutput = null;
			bb.putInt(record.getPart().getIndex());
			bb.putInt(record.getTest().getIndex());
			bb.putInt(record.getRecordNumber());
			// Stores the offset before it is advanced, so the record points at the start of the
			// bytes just written.
			bb.putInt(detailBytes);
			bb.putShort((short) newDetailBytes);
			FieldReader.writeUnsignedByte(bb, record.getTest_flg());
			FieldReader.writeUnsignedByte(bb, record.getOpt_flag());
			// A missing first condition is stored as index 0.
			bb.putInt(record.getTestConditionN(0) == null ? 0 : record.getTestConditionN(0).getIndex());

			detailBytes += newDetailBytes;
		}
		catch (IOException i)
		{
			i.printStackTrace();
		}

		cache.setRecord(typeIndex, recordBytes);

	}

	public void add(final FTR record, int partIndex, int recordNumber) 
	{
		try
		{
			// Details go out first so their length is known before the fixed record that refers to
			// them is written.
			int newDetailBytes = writeDetails(record);
			
			output.writeInt(partIndex);
			output.writeInt(record.getTest().getIndex());
			output.writeInt(recordNumber);
			output.writeInt(detailBytes);
			output.writeShort(newDetailBytes);
			detailBytes += newDetailBytes;
			output.writeByte(record.getTest_flg());
			output.writeByte(record.getOpt_flag());
			output.writeInt(record.getTestConditionN(0).getIndex());
		}
		catch (IOException i)
		{
			i.printStackTrace();
		}
	}

	/**
	 * Tries a 1000-byte buffer and grows it by 1500 bytes on each overflow. For example, 2700
	 * bytes of details take buffers of 1000, 2500 and then 4000.
	 */
	private int writeDetails(final FTR record) throws IOException
	{
		boolean finished = false;
		int size = 1000;
		ByteBuffer bb = null;
		
		while (!finished)
		{
			try
			{
				byte[] tempBuff = new byte[size];
				bb = ByteBuffer.wrap(tempBuff);
				FTRDetails.write(bb, record);
				detailOutput.write(tempBuff, 0, bb.position());
				// The details file has just grown, so the cache is cleared to keep later reads
				// from using stale cached contents.
				detailCache.clearCache();
				finished = true;
			}
			catch (BufferOverflowException o)
			{
				size += 1500;
				finished = false;
			}
			catch (Exception e)
			{
				// Any other failure ends the loop, and the method returns the buffer position
				// reached so far.
				logger.warning(e.getMessage());
				e.printStackTrace();
				finished = true;
			}
		}
		return (bb.position());
	}

	/**
	 * Encodes the fields by hand in the order that FTRDetails.read parses in readDetails, so both
	 * must change together. It grows the buffer the same way as the FTR overload.
	 */
	private int writeDetails(final FTRResult record) throws IOException
	{
		boolean finished = false;
		int size = 1000;
		byte[] tempBuff = null;
		ByteBuffer bb = null;

		while (!finished)
		{
		tempBuff = new byte[size];
		bb = ByteBuffer.wrap(tempBuff);

		//writing to ByteBuffer
		try
		{
			FieldReader.writeUnsignedInt(bb, record.getCycl_cnt());
			FieldReader.writeUnsignedInt(bb, record.getRel_vadr());
			FieldReader.writeUnsignedInt(bb, record.getRept_cnt());
			FieldReader.writeUnsignedInt(bb, record.getNum_fail());
			bb.putInt(record.getXfail_ad());
			bb.putInt(record.getYfail_ad());
			bb.putShort(record.getVect_off());
			FieldReader.writeUnsignedShort(bb, record.getRtn_icnt());
			FieldReader.writeUnsignedShort(bb, record.getPgm_icnt());
			FieldReader.writeUnsignedShortArray(bb, record.getRtn_icnt(), record.getRtn_indx());
			// Status values are packed as nibbles, so lastNibble carries a half-filled byte
			// between calls. The finish call writes out a final odd nibble.
			byte lastNibble = 0;
			int index = 0;
			for (index = 0; index < record.getRtn_icnt(); index++) 
			{
				lastNibble = FieldReader.writeNibble(bb, record.getRtn_stat(index), lastNibble, index);
			}
			FieldReader.finishWritingNibbleArray(index, bb, lastNibble);
			lastNibble = 0;
			FieldReader.writeUnsignedShortArray(bb, record.getPgm_icnt(), record.getPgm_indx());
			for (index = 0; index < record.getPgm_icnt(); index++) 
			{
				lastNibble = FieldReader.writeNibble(bb, record.getPgm_stat(index), lastNibble, index);
			}
			FieldReader.finishWritingNibbleArray(index, bb, lastNibble);
			FieldReader.writeTwoByteLengthVariableLengthBitArray(bb, record.getFail_pin());
			logger.info(String.format("%d %s %s %s %s %s %s\n", record.getRecordNumber(),
			      record.getVect_nam(),
			      record.getTime_set(),
			      record.getOp_code(),
			      record.getAlarm_id(),
			      record.getProg_txt(),
			      record.getRslt_txt()));
			FieldReader.writeVariableLengthString(bb, record.getVect_nam());
			FieldReader.writeVariableLengthString(bb, record.getTime_set());
			FieldReader.writeVariableLengthString(bb, record.getOp_code());
			FieldReader.writeVariableLengthString(bb, record.getAlarm_id());
			FieldReader.writeVariableLengthString(bb, record.getProg_txt());
			FieldReader.writeVariableLengthString(bb, record.getRslt_txt());
			FieldReader.writeUnsignedByte(bb, record.getPatg_num());
			FieldReader.writeTwoByteLengthVariableLengthBitArray(bb, record.getSpin_map());

			detailOutput.write(tempBuff, 0, bb.position());
			detailCache.clearCache();
			finished = true;
		}
		catch (BufferOverflowException o)
		{
			size += 1500;
			finished = false;
		}
		catch (Exception e)
		{
			logger.warning(e.getMessage());
			e.printStackTrace();
			finished = true;
		}
		}
		return (bb.position());
	}

	@Override
	public void finishedAdding() throws IOException
	{
		// Flushes and closes the details stream before the base class finishes the main file.
		// Later setRecord calls then reopen it in append mode.
		detailOutput.flush();
		detailOutput.close();
		detailOutput = null;
		super.finishedAdding();
	}

	@Override
	public void clear()
	{
		readBuff = null;
		if (detailOutput != null)
		{
			try
			{
				detailOutput.close();
			}
			catch (IOException i)
			{
				logger.info(i.toString());
			}
			detailOutput = null;
		}
		super.clear();
		// The detail cache is closed after the base class clear, and the stream was already closed
		// above.
		detailCache.close();
	}

}
