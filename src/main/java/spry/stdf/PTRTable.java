/*
 * Stores parametric test results as fixed 22-byte binary records in a disk-backed table and
 * rebuilds PTRResult objects from them. The add method appends records to the output stream while
 * parsing, setRecord overwrites one slot in the cache, and readAllRecords and getRecord read slots
 * back by index. Field offsets must stay the same in every writer and reader: part int at 0, test
 * int at 4, record number int at 8, result float at 12, test flag at 16, parm flag at 17,
 * condition index int at 18.
 */
package spry.stdf;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.MinimalTestResult;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.util.BitArray;
import spry.reader.stdf.FieldReader;
import spry.reader.stdf.PTR;

public class PTRTable extends PartResultTable<PTRResult> implements Serializable
{
	// part index, test index, record number, result, test flag, parm flag, condition index
	private final static int RECORD_SIZE=22;
	private static final long serialVersionUID = 1L;
	private byte[] writeBuff = new byte[RECORD_SIZE];
	private byte[] scratchResult;
	
	public PTRTable(DataFile dataFile)
	{
		// Without a source file the table name falls back to "randomGen".
		super(dataFile!=null && dataFile.getSourceFile()!=null?dataFile.getSourceFile().getName():"randomGen",RECORD_SIZE,".ptr",8192);
		scratchResult = new byte[RECORD_SIZE];
	}
	
	public void readAllRecords(Consumer<MinimalTestResult> func)
	{
		// The consumer gets the same MinimalTestResult instance on every call, so it must copy any
		// values it keeps.
		boolean moreRecords=true;
		MinimalTestResult minResult = new MinimalTestResult();
		// The loop ends at the first index the cache cannot supply.
		for (long index = 0; moreRecords && this.cache.getRecord(index,scratchResult); ++index) 
		{
			ByteBuffer scratchBuffer = ByteBuffer.wrap(scratchResult);
			{
				byte testFlag = scratchResult[16];
				// Records whose test flag has bit 1 or bit 4 set, as BitArray.getFlag reads them,
				// are skipped; a zero flag is always passed on.
				if(testFlag!=0 && (BitArray.getFlag((short)testFlag,1) || BitArray.getFlag((short)testFlag,1)||BitArray.getFlag((short)testFlag,4)))
					continue;
				minResult.partIndex=scratchBuffer.getInt(0);
				minResult.testIndex=scratchBuffer.getInt(4);
				minResult.result=scratchBuffer.getFloat(12);
				func.accept(minResult);
			}
		}
	}
	public PTRResult getRecord(int ptrIndex,DataRecord standardObj,Integer partFilter)
	{
		// Flushes appended records first so the cache read below can see them.
		if(!this.finishedAdding)
			try 
			{
				this.output.flush();
			} catch (IOException i) {
				this.logger.info("Exception retrieving PTR from cache: "+i.toString());
			}
		// An entry already cached in memory for this index is returned without touching the byte
		// cache.
		PTRResult record = this.get(ptrIndex);
		if(record!=null)
			return record;
		try 
		{
			if (!this.cache.getRecord(ptrIndex,scratchResult))
			{
				return null;
			}
			ByteBuffer scratchBuffer = ByteBuffer.wrap(scratchResult);
			{
				int resultIndex = scratchBuffer.getInt(0);
				// A record that belongs to another part yields null, not an exception.
				if(partFilter!=null && resultIndex!=partFilter)
					return null;
				{
					int testNum = scratchBuffer.getInt(4);
					scratchBuffer.position(0);
					{
						Test test = this.getTest(testNum);
						if(test==null)
						{
							logger.info("Null test for ptr index "+ptrIndex+", test number "+testNum);
							return null;
						}
						if(!(test instanceof ParametricTest))
						{
							logger.info(String.format("Incompatible test %d %s of type %s was found ",test.getNumber(),test.getName(),test.getClass()));
							return null;
						}
						PartInsertion pi;
						{
							if(this.getPartResultHolder()==null)
							{
								logger.info("Unexpected null PartResultHolder");
								return null;
							}
							pi = this.getPartResultHolder().getResult(resultIndex);
						}
						if(pi==null)
							logger.info("part is null for index "+resultIndex);
						TestConditionSet tc = TestConditionSet.emptyTestCondition;
						// The stored condition index is used only when more than one condition set
						// exists; an out-of-range value falls back to the empty set.
						if(this.getConditionList().size()>1)
						{
							int tcsIndex = scratchBuffer.getInt(18);
							if(tcsIndex> -1 && tcsIndex < this.getConditionList().size())
								tc = this.getConditionList().get(tcsIndex);
							else
								tc = TestConditionSet.emptyTestCondition;
						}
						// Fills the caller's object in place and returns it without storing it in
						// the in-memory cache.
						if(standardObj!=null)
						{	
							record = (PTRResult)standardObj;
							if(record!=null)
							{
								record.setPart(pi);
								record.setTest(test);
								record.setRecordNumber(scratchBuffer.getInt(8));
								record.setResult(scratchBuffer.getFloat(12));
								record.setTest_flg(scratchResult[16]);
								record.setParm_flg(scratchResult[17]);
								record.setTestConditionN(0,tc);
								return record;
							}
						}
						record = new PTRResult(
							pi,
							(ParametricTest)test, 
							scratchBuffer.getInt(8),
							scratchBuffer.getFloat(12),
							scratchResult[16],
							scratchResult[17],
							tc);
					}
				}
			}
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
		catch(ArrayIndexOutOfBoundsException a)
		{
			// The stack trace is printed, and whatever record holds, possibly null, is cached and
			// returned.
			a.printStackTrace();
		}
		this.put(ptrIndex, record);
		return record;
	}
	public void setRecord(PTRResult record,int typeIndex)
	{	
		ByteBuffer bb = ByteBuffer.wrap(writeBuff);
		bb.putInt(record.getPart().getIndex());
		bb.putInt(record.getTest().getIndex());
		bb.putInt(record.getRecordNumber());
		bb.putFloat(record.getResult());
		FieldReader.writeUnsignedByte(bb, record.getTest_flg());
		FieldReader.writeUnsignedByte(bb, record.getParm_flg());
		// Condition 0 must be non-null here, unlike in add, which writes 0 for a missing
		// condition.
		bb.putInt(record.getTestConditionN(0).getIndex());
		
		this.cache.setRecord(typeIndex,writeBuff);
	}

	public void add(PTR record,int partIndex,int recordNumber) {
		try {
			output.writeInt(partIndex);					//part
			output.writeInt(record.getTest().getIndex());					//test
			output.writeInt(recordNumber);
			output.writeFloat(record.getResult());
			output.writeByte(record.getTest_flg());
			output.writeByte(record.getParm_flg());
			// A missing first test condition is stored as index 0.
			output.writeInt(record.getTestConditionN(0)==null?0:record.getTestConditionN(0).getIndex());
		}
		catch(IOException i) 
		{ 
			// On a write failure the trace is printed and the record is not stored.
			i.printStackTrace();
		}
	}
	public void clear()
	{
		// setRecord needs writeBuff, so it must not be called after clear.
		this.writeBuff=null;
		super.clear();
	}
}
