/*
 * Keeps an insertion-ordered, size-capped in-memory map of part result records keyed by integer,
 * alongside a fixed-size record cache file that subclasses stream records into through the output
 * stream. Subclasses convert records to and from storage via getRecord and setRecord.
 * finishedAdding must be called once writing ends, so buffered bytes are flushed before the cache
 * syncs. getTest resolves tests lazily through the shared TestHolder, and clear releases the
 * stream, the cache and the model references together.
 */
package spry.stdf;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import spry.input.DataRecord;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartResultHolder;
import spry.model.test.TestHolder;
import spry.model.test.TestList;
import spry.reader.stdf.FieldReader;

public abstract class PartResultTable<T extends DataRecord> extends LinkedHashMap<Integer,T> implements Serializable {
	
	/**
	 * Default cap on how many map entries stay in memory; the constructor's max argument replaces
	 * it.
	 */
	protected static final int DEFAULT_MAX_ENTRIES = 8192;
	/**
	 * Transient, like output and finishedAdding, so the file handles and adding state are not
	 * serialized with the map contents.
	 */
	protected transient FixedRecordCache cache;
	protected transient DataOutputStream output;
	private PartResultHolder partResultHolder = null;
	protected TestHolder testHolder = null;
	protected TestList testList = null;
	private static final long serialVersionUID = 1L;
	protected transient boolean finishedAdding = false;
	protected List<TestConditionSet> conditionList=null;
	private int maxEntries=DEFAULT_MAX_ENTRIES;
	static Logger logger = Logger.getLogger("spry.reader.stdf");
	
	public PartResultTable(String dataFileName, int recordSize, String suffix, int max) {
		maxEntries=max;
		try {
			// The cache file is created up front so records can be written to it from the first
			// add.
			cache = new FixedRecordCache(recordSize, 50000, dataFileName, suffix, true);
			output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cache.getFile())));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void finishedAdding() throws IOException {
		// Flushing before the sync pushes buffered bytes into the file before the cache syncs it.
		output.flush();
		finishedAdding = true;
		cache.sync();
	}
	
	public abstract T getRecord(int index, DataRecord header,Integer stripSiteShift);
	public abstract void setRecord(T rec, int index);

	/**
	 * LinkedHashMap calls this after each put; with maxEntries 8192, the 8193rd put makes size
	 * 8193 and evicts the oldest inserted entry, keeping at most maxEntries in memory.
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<Integer, T> eldest) {
		if( size() > maxEntries) {
			return true;
		}
		return false;
	}
	
	protected PartResultHolder getPartResultHolder() {
		return partResultHolder;
	}
	
	public void setPartResultHolder(PartResultHolder value) {
		partResultHolder  = value;
	}
	
	public void setTestHolder(TestHolder value) {
		testHolder = value;
	}
	
	/**
	 * setTestHolder must be called before the first call, since the test list is fetched from the
	 * holder lazily and then kept.
	 */
	public Test getTest(int index) {
		if( testList == null ) {
			testList = testHolder.getTestList();
		}
		try {
			if (testList == null) {
				return null;
			}
			Test t = testList.getTestForIndex(index);
			if( t == null ) {
				System.out.println("Null test in PartResultTable");
			}
			return t;
		}
		catch(IndexOutOfBoundsException e) {
			logger.info(String.format("%s for index %d  test list is %s with length %d identity %d", e.getMessage(), index, testList.toString(), 
				testList.getTests().size(), System.identityHashCode(testList)));
			return null;
		}
	}

	public void setConditionList(List<TestConditionSet> condList) {
		conditionList = condList;
	}

	public List <TestConditionSet> getConditionList() { 
		return conditionList;
	}
	
	@Override
	public void clear() {
		super.clear();
		if(output!=null) {
			try {
				// Close failures are ignored so the cache and references are still released.
				output.close();
			} catch (IOException e) {
			}
			output=null;
		}
		cache.close();
		partResultHolder=null;
		testHolder=null;
		testList=null;
	}
	
	@Override
	public String toString() {
		return this.getClass().getName() + " " + cache.getFile().getName();
	}
	
	@Override
	public int hashCode() {
		// Identity hash keeps the hash stable while entries are added or evicted, unlike the
		// content-based map hash.
		return System.identityHashCode(this);	
	}
	
	/**
	 * Writes an unsigned-short count, then feeds each value to FieldReader.writeNibble with the
	 * carried previous nibble and its position, and lets finishWritingNibbleArray complete the
	 * trailing byte; a null array writes just a zero count.
	 */
	void writeNibbleArray(short[]stat, ByteBuffer bb) {
		if(stat!=null) {
			FieldReader.writeUnsignedShort(bb, stat.length);
			byte lastNibble = 0;
			int index = 0;
			for (index = 0; index < stat.length; index++) {
				lastNibble = FieldReader.writeNibble(bb,stat[index], lastNibble, index);
			}
			FieldReader.finishWritingNibbleArray(index, bb, lastNibble);
		}
		else {
			bb.putShort((short)0);
		}
	}
}
