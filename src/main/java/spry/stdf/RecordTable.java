/*
 * Indexes every record read from a data file as a 5-byte entry, one type byte plus a big-endian
 * per-type index, written to a FixedRecordCache file. getRecord reads the entry back through a
 * one-entry scratch buffer. For the type codes in its switch, it hands out shared prototype
 * objects or a new DTR; every other type is looked up in listsByType by that per-type index.
 * typeCounts supplies the per-type indexes during add.
 */
package spry.stdf;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.reader.stdf.DTR;
import spry.reader.stdf.FTR;
import spry.reader.stdf.STR;
import spry.reader.stdf.StdfRecordTypes;

public class RecordTable implements Serializable{
	private static final long serialVersionUID = 1L;
	private static final int CACHE_SIZE = 16284;
	/**
	 * Holds the last entry read; scratchRecordIndex records its position, -1 meaning none, so
	 * repeated reads of one index skip the cache.
	 */
	private byte[] scratchRecord;
	private int scratchRecordIndex = -1;
	/**
	 * Per-type counters indexed by type id, so every id must be below the array length.
	 */
	private int [] typeCounts=null;
	int recordCount=0;
	private transient FixedRecordCache cache;
	private transient DataOutputStream output;
	Logger logger = Logger.getLogger("spry.reader.stdf");
	
	public Map<Class<?>,List<DataRecord>> listsByType;
	/**
	 * These prototypes are shared, so each getRecord for their types returns the same instance.
	 */
	private  PTRResult protoPTR= new PTRResult();
	private  FTR protoFTR= new FTR();
	private  MPRResult protoMPR= new MPRResult();
	private STR protoSTR = new STR();
	
	public  RecordTable(DataFile sourceFile) throws FileNotFoundException, IOException {
		String name = sourceFile==null ? "randomGen" : sourceFile.getName();
		// Record size 5 matches one writeByte plus one writeInt per entry.
		cache = new FixedRecordCache(5,CACHE_SIZE,name,".records",true);
		output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cache.getFile())));
		scratchRecord = new byte[5];
		typeCounts = new int[33];
		for (int i = 0; i < typeCounts.length; i++) {
			typeCounts[i] = 0;		
		}
		listsByType = new HashMap<Class<?>, List<DataRecord>>();
		FTRResult protoFTR = new FTRResult();
	}

	public Map<Class<?>,List<DataRecord>>getListsByType() { return listsByType; }
	
	public int getTypeCount(byte stdfType) { return typeCounts[stdfType]; }
	
	public void add(DataRecord dr) throws IOException {
		if( dr != null) {
			byte typeId = StdfRecordTypes.getIdForClass(dr.getClass());
			// Post-increment gives the first record of a type index 0, the second 1, and so on.
			int typeIndex = typeCounts[typeId]++;
			add(typeId, typeIndex);
			recordCount++;
		}
	}
	
	private void add(byte stdfType, int typeIndex) throws IOException {
		boolean reopened=false;
		// After finishedAdding has closed the stream, an add reopens the file in append mode,
		// writes one entry and closes it again, marking both cache lengths as -1.
		if (output == null) {
			output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cache.getFile(),true)));
			reopened=true;
		}
		if (output != null) {
			output.writeByte(stdfType);
			output.writeInt(typeIndex);	
		}
		if (reopened) {
			output.close();
			output=null;
			cache.cacheFileLength=-1;
			cache.tableFileLength=-1;
		}
	}
	
	public void finishedAdding() throws IOException {
		if (output!=null) {
			output.close();
		}
		output=null;
	}
	
	public byte getTypeAtIndex(int index) {
		if (!getRecordInfo(index)) {
			return -1;
		}
		return scratchRecord[0];
	}
	
	public DataRecord getRecord(int index) {
		byte type = getTypeAtIndex(index);
		if (type == -1) {
			return null;
		}
		// Every other type is looked up by class, using the per-type index from the entry
		// getTypeAtIndex just loaded into scratchRecord.
		switch (type) {
			case 24:
				return protoPTR;
			case 25:
				return protoMPR;
			case 26:
				return protoFTR;
			case 27:
				return protoSTR;
			case 31:
				return new DTR();
			default:
			{
				List<DataRecord> typeList = listsByType.get(StdfRecordTypes.getTypeClass(type));
				if (typeList==null) {
					return null;
				}
				return typeList.get(getCurrentTypeIndex());
			}
				
		}
	}
	
	private  boolean getRecordInfo(int recordIndex) {
		if( recordIndex == -1 ) { 
			logger.info("Record index is -1");
			return false; 
		}
		if (scratchRecordIndex != recordIndex) {
			// Flushing first puts entries still in the buffer into the file before the cache reads
			// it.
			if( output != null ) {
				try { output.flush(); } 
				catch (IOException e) { 
					logger.info("Error retrieving record " +e.toString());
					return false;
				} 
			}
			if (!cache.getRecord(recordIndex, scratchRecord)) {
				logger.info("Cache.getRecord failed for " + recordIndex);
				return false;
			} 
			scratchRecordIndex=recordIndex;
		}
		return true;
	}
	
	/**
	 * Unlike getTypeAtIndex, a failed lookup here yields 0 rather than -1.
	 */
	public byte getRecordType(int recordIndex) {
		if(recordIndex==-1) return 0;
		if (!getRecordInfo(recordIndex)) {
			logger.info("Could not retrieve record index for record " + recordIndex);
			return 0;
		}
		return  scratchRecord[0];
	}		
	
	public int getTypeTableIndex(int recordIndex) {
		if(recordIndex==-1) {
			return 0;
		}
		if (!getRecordInfo(recordIndex)) {
			logger.info("Could not retrieve type table index for record " + recordIndex);
			return 0;
		} 
		return getCurrentTypeIndex();
	}
	
	/**
	 * Reassembles the big-endian int written by writeInt: bytes 00 00 01 02 give 258; masking
	 * undoes sign extension of negative bytes.
	 */
	public int getCurrentTypeIndex() {
		return (scratchRecord[4] & 0x000000FF) | (scratchRecord[3]<<8&0x0000FF00) |
				(scratchRecord[2]<<16&0x00FF0000) | (scratchRecord[1]<<24&0xFF000000);
	}	


	public int getRecordCount() { return recordCount; }
	
	public  List<DataRecord> getListByType(Class<?> recordTypeClass) {
		List<DataRecord> l = listsByType.get(recordTypeClass); 
		if( l == null ) {
			l = new ArrayList<DataRecord>();
			listsByType.put(recordTypeClass, l);
		}
		return l;
	}
	
	/**
	 * Empties every per-type list as well as the map, so lists handed out earlier are emptied too.
	 */
	public void close() {
		cache.close();
		if (listsByType!=null) {
			for (List<DataRecord>l:listsByType.values()) {
				if (l!=null)
					l.clear();
			}
			listsByType.clear();
		}
	}



}
