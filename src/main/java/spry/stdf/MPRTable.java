package spry.stdf;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.test.MultipleParametricTest;
import spry.reader.stdf.FieldReader;
import spry.reader.stdf.MPR;

/**
 * A type-specific storage container for MPR (Multiple Parametric Test Result)
 * elements. This class stores the information from the fixed length fields
 * within the MPR structure and stores the details from the variable length
 * records in another file, and reads them in when requested.
 */
public class MPRTable extends PartResultTable<MPRResult> {

	private static final long serialVersionUID = 1L;
	/**
	 * Length of the fixed length fields.
	 */
	private static final int RECORD_SIZE = 24;

	private ByteCache detailCache;
	/** Offset of the next detail record in the detail file. */
	private int detailBytes = 0;
	/** Stream writing the details of the MPR. */
	private DataOutputStream detailOutput;

	private byte[] readBuff = null;
	byte[] writeBuff = new byte[RECORD_SIZE];
	byte[] detailWriteBuff;

	DataFile dataFile;

	private byte[] scratchResult = new byte[RECORD_SIZE];

	/**
	 * Construct a new empty MPRTable
	 */
	public MPRTable(DataFile df) {
		// Files are named after the source file, or "randomGen" when there is none.
		super((df != null && df.getSourceFile() != null ? df.getSourceFile()
				.getName() : "randomGen"), RECORD_SIZE, ".mpr", 8192);
		try {
			detailCache = new ByteCache(50000, (df != null && df
					.getSourceFile() != null ? df.getSourceFile().getName()
					: "randomGen"), ".mprdetails");
			// If this fails, detailOutput stays null. setRecord reopens it, but add and
			// finishedAdding expect it open.
			detailOutput = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(detailCache.getFile())));
		} catch (IOException i) {
			i.printStackTrace();
		}
		this.dataFile = df;
	}

	/**
	 * Retrieve a copy of an MPRResult with the given index, using the given
	 * Part and test array. If the requested record already exists as a Java
	 * object in the allRam cache, that object is returned. If the requested
	 * record does not exist in the allRam cache, then it is retrieved from the
	 * memory-mapped ByteBuffer, which should have it stored within it.
	 * 
	 * @param ftrIndex
	 *            Unique generated, tree-structure-indexing number for the
	 *            desired TestResult.
	 * @param standardObj
	 *            Test object to which this TestResult applies.
	 * @param partFilter
	 *            Index of the part to which this TestResult must apply, or null
	 *            for any part.
	 * @return TestResult matching the index values provided, or null if no such
	 *         object exists.
	 */
	@Override
	public MPRResult getRecord(int ftrIndex, DataRecord standardObj,
			Integer partFilter) {
		// Rows written through add may still sit in the stream buffer. Flushing makes them visible
		// to the cache lookup below.
		if (!finishedAdding)
			try {
				output.flush();
			} catch (IOException i) {
				logger.info("Exception retrieving MPR from cache: "
						+ i.toString());
			}
		MPRResult record = get(ftrIndex);
		if (record != null)
			return record;
		if (!cache.getRecord(ftrIndex, scratchResult))
			return null;
		// Set up the MPRResult with the retrieved data values.
		try {
			ByteBuffer scratchBuffer = ByteBuffer.wrap(scratchResult);
			int partIndex = scratchBuffer.getInt(0);
			// The Integer is unboxed, so part indexes are compared by value.
			if (partFilter != null && partFilter != partIndex)
				return null;
			int testIndex = scratchBuffer.getInt(4);
			Test test = getTest(testIndex);

			if (!(test instanceof MultipleParametricTest)) {
				if (test == null) {
					logger.info("Null test at index " + testIndex
							+ " for input file "
							+ dataFile.getSourceFile().getName());
					return null;
				} else {
					logger.info("Incompatible (non-MPR) test "
							+ test.getNumber() + " of type "
							+ test.getClass().toString() + " at index "
							+ testIndex + " for input file "
							+ dataFile.getSourceFile().getName());
					return null;
				}
			}

			TestConditionSet tc = null;
			int tcsIndex = scratchBuffer.getInt(20);
			// An index outside the condition list, including -1, falls back to the empty condition
			// set.
			if (tcsIndex > -1 && tcsIndex < getConditionList().size())
				tc = getConditionList().get(tcsIndex);
			else
				tc = TestConditionSet.emptyTestCondition;
			if (getPartResultHolder() == null) {
				System.out.println("Null PartResultHolder");
				return null;
			}
			record = new MPRResult(
					getPartResultHolder().getResult(partIndex),
					(MultipleParametricTest) test, scratchBuffer.getInt(8),
					scratchResult[18], scratchResult[19],
					scratchBuffer.getInt(12), scratchBuffer.getShort(16), this,
					tc);
		} catch (ClassCastException c) {
			c.printStackTrace();
			throw c;
		} catch (NullPointerException n) {
			n.printStackTrace();
			throw n;
		}
		put(ftrIndex, record);
		return record;
	}

	public MPRDetails readDetails(int detailOffset, short detailLength) {
		MPRDetails details = new MPRDetails();
		try {
			// Details just written may still be buffered. Flush before reading them back through
			// detailCache.
			if (detailOutput != null)
				try {
					detailOutput.flush();
				} catch (IOException i) {
					logger.info("Exception flushing MPR details: "
							+ i.toString());
				}
			// The read buffer only grows and is reused across calls.
			if (readBuff == null || readBuff.length < detailLength)
				readBuff = new byte[detailLength];
			detailCache.getRecord(detailOffset, detailLength, readBuff);
			ByteBuffer bb = ByteBuffer.wrap(readBuff);
			// Detail format: a count and that many unsigned-short indices, then a count and packed
			// status nibbles, then a count and that many floats.
			int rtnIndexLength = FieldReader.readUnsignedShort(bb);
			details.rtn_indx = new int[rtnIndexLength];
			// read return index
			for (int index = 0; index < rtnIndexLength; index++) {
				details.rtn_indx[index] = FieldReader.readUnsignedShort(bb);
			}
			// read return status nibbles
			int statLength = 0;
			int resultLength = 0;
			statLength = FieldReader.readUnsignedShort(bb);
			details.rtn_stat = new short[statLength];
			int statIndex = 0;
			for (statIndex = 0; statIndex < statLength; statIndex++) {
				try {
					details.rtn_stat[statIndex] = FieldReader.readNibble(bb,
							statIndex);
				} catch (IndexOutOfBoundsException ie) {
					logger.warning("Index out of bounds exception reading MPR details");
				}
			}
			// Read leftover unused nibble if necessary
			FieldReader.finishReadingNibbleArray(bb, statIndex);

			// Read return result values
			resultLength = FieldReader.readUnsignedShort(bb);
			details.rtn_rslt = new float[resultLength];
			for (int index = 0; index < resultLength; index++) {
				details.rtn_rslt[index] = bb.getFloat();
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			logger.warning(e.toString());
		}
		return details;
	}

	@Override
	public void setRecord(MPRResult mprResult, int typeIndex) {
		try {
			// The stream is closed after every call. Reopen it in append mode so earlier details
			// are kept.
			if (detailOutput == null)
				detailOutput = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(this.detailCache.getFile(), true)));
			int newDetailBytes = writeDetails(mprResult);

			// A fresh wrap starts at position 0, so all 24 bytes of writeBuff are overwritten.
			ByteBuffer bb = ByteBuffer.wrap(writeBuff);
			bb.putInt(mprResult.getPart().getIndex());
			bb.putInt(mprResult.getTest().getIndex());
			bb.putInt(mprResult.getRecordNumber());
			// The offset is written before detailBytes advances, so it marks where this record's
			// details start in the detail file.
			bb.putInt(detailBytes);
			bb.putShort((short) newDetailBytes);
			detailBytes += newDetailBytes;
			FieldReader.writeUnsignedByte(bb, mprResult.getTest_flg());
			FieldReader.writeUnsignedByte(bb, mprResult.getParm_flg());
			bb.putInt(mprResult.getTestConditionN(0).getIndex());
			// Closing pushes this record's details to disk before the row is stored.
			detailOutput.close();
			detailOutput = null;
		} catch (IOException i) {
			i.printStackTrace();
		}
		// Store the fixed length fields in the cache.
		cache.setRecord(typeIndex, writeBuff);
	}

	public void add(MPR mpr, int partIndex, int recordNumber) {
		try {
			//Write the detail values first, the details exactly as read from the file.
			int newDetailBytes = writeDetails(mpr);
			output.writeInt(partIndex);
			output.writeInt(mpr.getTest().getIndex());
			output.writeInt(recordNumber);
			output.writeInt(detailBytes);
			output.writeShort(newDetailBytes);
			detailBytes += newDetailBytes;
			output.writeByte(mpr.getTest_flg());
			output.writeByte(mpr.getParm_flg());
			output.writeInt(mpr.getTestConditionN(0).getIndex());

		} catch (IOException i) {
			i.printStackTrace();
		}
	}
	
	/**Writes details to the DetailFile as the original data, as read from file.
	 * 
	 * @param mpr record whose details are written
	 * @return number of bytes written, or 0 on failure
	 * @throws IOException
	 */
	private int writeDetails(MPR mpr) throws IOException {
		try {
			// Calculate the number of bytes needed for the details
			int length = 6;
			if (mpr.getRtn_stat() != null)
				length += 2 * mpr.getRtn_stat().length;
			if (mpr.getRtn_rslt() != null)
				length += mpr.getRtn_rslt().length * 4;
			if (mpr.getRtn_indx() != null)
				length += mpr.getRtn_indx().length * 2;
			if (detailWriteBuff == null || detailWriteBuff.length < length)
				detailWriteBuff = new byte[length];
			ByteBuffer bb = ByteBuffer.wrap(detailWriteBuff);
			writeReturnIndex(mpr.getRtn_indx(), bb);
			// Set up the return_state
			writeNibbleArray(mpr.getRtn_stat(), bb);

			// Write the return_results
			// Write the length of the array
			int index = 0;
			if (mpr.getRtn_rslt() != null) {
				FieldReader.writeUnsignedShort(bb, mpr.getRtn_rslt().length);
				for (index = 0; index < mpr.getRtn_rslt().length; index++) {
					bb.putFloat(mpr.getRtn_rslt(index));
				}
			} else
				bb.putShort((short) 0);
			Buffer b = bb;
			detailOutput.write(detailWriteBuff, 0, b.position());
			// Drops cached detail bytes so later reads see what was just appended.
			this.detailCache.clearCache();
			return b.position();
		} catch (BufferOverflowException e) {
		} catch (IOException io) {
			io.printStackTrace();
		}
		return 0;
	}

	private int writeDetails(MPRResult mprResult) throws IOException {
		try {
			// Calculate the number of bytes needed for the details
			int length = 6 + mprResult.getRtn_stat().length
					+ mprResult.getRtn_rslt().length * 4;
			if (mprResult.getRtn_indx() != null)
				length += mprResult.getRtn_indx().length * 2;
			if (detailWriteBuff == null || detailWriteBuff.length < length)
				detailWriteBuff = new byte[length];
			ByteBuffer bb = ByteBuffer.wrap(detailWriteBuff);
			writeReturnIndex(mprResult.getRtn_indx(), bb);
			FieldReader.writeUnsignedShort(bb, mprResult.getRtn_stat().length);
			int index = 0;
			// Set up the return_state
			byte lastNibble = 0;
			for (index = 0; index < mprResult.getRtn_stat().length; index++) {
				lastNibble = FieldReader.writeNibble(bb,
						mprResult.getRtn_stat(index), lastNibble, index);
			}
			FieldReader.finishWritingNibbleArray(index, bb, lastNibble);
			FieldReader.writeUnsignedShort(bb, mprResult.getRtn_rslt().length);

			// Write the return_results
			for (index = 0; index < mprResult.getRtn_rslt().length; index++) {
				bb.putFloat(mprResult.getRtn_rslt(index));
			}
			Buffer b = bb;
			detailOutput.write(detailWriteBuff, 0, b.position());
			this.detailCache.clearCache();
			return b.position();
		} catch (IOException io) {
			io.printStackTrace();
		}
		return 0;
	}
	/**
	 * A null index array is written as a zero count, with no entries.
	 */
	private void writeReturnIndex(int[] rtnIndx, ByteBuffer bb) {
		if(rtnIndx == null){
			bb.putShort((short)0);
			return;
		}
		FieldReader.writeUnsignedShort(bb, rtnIndx.length);
		for (int index = 0; index < rtnIndx.length; index++) {
			FieldReader.writeUnsignedShort(bb, rtnIndx[index]);
		}
	}

	/**
	 * Finish adding elements to this table, flushing and closing the detail
	 * output.
	 */
	@Override
	public void finishedAdding() throws IOException {
		detailOutput.flush();
		detailOutput.close();
		detailOutput = null;
		super.finishedAdding();
	}

	@Override
	public void clear() {
		readBuff = null;
		writeBuff = null;
		detailWriteBuff = null;
		dataFile = null;
		// Close the detail stream before the parent table and the detail cache are released.
		if (detailOutput != null) {
			try {
				this.detailOutput.close();
			} catch (IOException e) {
			}
			this.detailOutput = null;
		}
		super.clear();
		this.detailCache.close();
	}
}
