package spry.stdf;

import java.io.Serializable;
import java.util.ArrayList;

import spry.input.DataRecord;

/**
 * An inflatable array-based list that can be used to quickly store records
 * and access them by index number.
 */
public class ContiguousRecordList implements Serializable
{
	private static final long serialVersionUID = 1L;
	private ArrayList<DataRecord> records = new ArrayList<DataRecord>();
	public int firstIndex; //index of record used as container for first data record
	public int lastIndex; //index of record used as container for last data record

	public ContiguousRecordList(int firstIndex, int lastIndex)
	{
		super();
		this.firstIndex = firstIndex;
		this.lastIndex = lastIndex;
	}
	ContiguousRecordList(byte recordType)
	{}
	
	/**
	 * Appends a {@link DataRecord} and updates the index range from its record number
	 * @param recordNumber
	 * @param record
	 */
	void add(int recordNumber, DataRecord record)
	{
		if(recordNumber<firstIndex || firstIndex == -1)
			firstIndex = recordNumber-1;
		if(recordNumber>lastIndex)
			lastIndex = recordNumber-1;
		records.add(record);
	}
	
	/**
	 * Fetches a {@link DataRecord} by relative index (not record index),
	 * or null if not found
	 *
	 * @param typeIndex
	 */
	DataRecord get(int typeIndex)
	{
		if (typeIndex >= records.size()) return null;
		return records.get(typeIndex);
	}

	/**
	 * Returns a reference to the internal ArrayList, allowing direct manipulation of it.
	 * Warning:  Do not add or remove elements to/from the list
	 * @return
	 */
	public ArrayList<DataRecord> getRecordList()
	{
		return this.records;
	}
	
	public void clear()
	{
		if(records != null) records.clear();
	}
}
