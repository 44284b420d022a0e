/*
 * Ties one tested Wafer to the LotInsertion it was run in and presents that pairing through the
 * DataHolder interface. A static schema names the parent "LotInsertion", the key "SublotId" and
 * the sub-list "Parts". Keys, parents and times are read through the wafer and the insertion.
 * Instances sort by wafer first and then by the insertion's start time.
 */
package spry.model;

import com.google.common.base.Objects;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import spry.model.test.TestHolder;

public class SubLotInsertion implements Comparable<SubLotInsertion>, Serializable, PropertyChangeListener, DataHolder, Insertion {
	private static final String SublotId = "SublotId";
	
	/**
	 * Shared by all instances. The static block fills it once at class load, and the name getters
	 * below read from it.
	 */
	private static DataHolderType dataHolder = new DataHolderType();

	static {
		dataHolder.addParentName("LotInsertion");
		dataHolder.addKeyName(SublotId);
		dataHolder.addSubListName("Parts");        
	}
	
	private static final long serialVersionUID = 1L;
	private Wafer subLot;
	private LotInsertion insertion;
	
	// Should be set after construction
	// Merely describes whether or not this subLot contains any parts which contain any
	// X Y data
	boolean hasXYData = false;

	// Part counts are never updated here and stay zero
	private int failedPartCount = 0;
	private int uniquePartCount = 0;
	private int uniqueFailedPartCount = 0;
	private int totalPartCount = 0;
	
	/**
	 * Transient, so these times are not written during serialization and come back null after
	 * deserialization. getStartTime then falls back to the insertion's start time.
	 */
	private transient Date startTime = null;
	private transient Date endTime = null;

	public SubLotInsertion(LotInsertion lotInsertion, Wafer wafer) {
		super();
		subLot = wafer;
		insertion = lotInsertion;
	}
	
	public LotInsertion getLotInsertion() {
		return insertion;
	}
	
	public int getFailedPartCount() {
		return failedPartCount;
	}

	public int getUniqueFailedPartCount() {
		return uniqueFailedPartCount;
	}

	public Object getParent() {
		return insertion;
	}

	public int getUniquePartCount() {
		return uniquePartCount;
	}
	
	public int getTotalPartCount() {
		return totalPartCount;
	}
	
	/**
	 * With getChildCount at 0, every index is out of range.
	 */
	public Object getChild(int index) {
		throw new IndexOutOfBoundsException();
	}

	public int getChildCount() {
		return 0;
	}

	/**
	 * @return the subLot
	 */
	public Wafer getSubLot() {
		return subLot;
	}

	/**
	 * @return the testHolder
	 */
	public TestHolder getTestHolder() {
		return insertion.getProgram();
	}

	public boolean hasXYData()
		{
		return hasXYData;
		}
	
	public Lot getLot()
		{
		// With no wafer there is no lot to report, so null is returned.
		if (subLot == null)
			return null;
		return subLot.getLot();
		}
	
	@Override
	public String getId ()
		{
		// With no wafer the id is the empty string, which toString also returns.
		if (subLot == null)
			return "";
		return subLot.getId();
		}
	
	@Override
	public String toString() {
		return getId();
	}

	@Override
	public int hashCode() {
		// Hashes the same two things compareTo orders by: the wafer and the insertion's start
		// time. insertion must not be null here.
		return Objects.hashCode(subLot, insertion.getStartTime());
	}
	
	@Override
	public int compareTo(SubLotInsertion other) {
		// A null wafer sorts after any non-null wafer, and two null wafers compare equal.
		if (subLot == null) {
			if (other.subLot == null) {
				return 0;
			}
			return 1;
		} else {
			// If the wafers compare equal, the insertion start times break the tie. A null start
			// time sorts after a non-null one; otherwise the earlier start comes first.
			int compare = subLot.compareTo(other.subLot);
			if (compare == 0) {
				if (insertion.getStartTime() == null) {
					if (other.insertion.getStartTime() != null) {
						return 1;
					}
					return 0;
				}
				if (other.insertion.getStartTime() == null) {
					return -1;
				}
				return insertion.getStartTime().compareTo(other.insertion.getStartTime());
			}
			return compare;
		}
	}

	public void clear() {
	}

	@Override
	public Iterator<String> getKeyNames() throws UnsupportedOperationException {
		return dataHolder.getKeyNames().iterator();
	}

	@Override
	public Object getKey(String name) throws UnsupportedOperationException {
		// Only the SublotId key is answered, with the wafer's id. Any other name, or a missing
		// wafer, gives null.
		if (SublotId.equals(name) && getSubLot() != null) {
			return getSubLot().getId();
		}
		return null;
	}

	@Override
	public void setKey(String name, String value)
			throws UnsupportedOperationException {
	}

	@Override
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		return dataHolder.getValueNames();
	}

	@Override
	public Object getValue(String valueName)
			throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setValue(String valueName, String value)
			throws UnsupportedOperationException {
	}

	@Override
	public Iterator<String> getParentNames()
			throws UnsupportedOperationException {
		return dataHolder.getParentNames();
	}

	@Override
	public DataHolder getParent(String parentName)
			throws UnsupportedOperationException {
		// parentName is ignored because the lot insertion is the only parent in the schema.
		return getLotInsertion();
	}

	@Override
	public void setParent(String parentName, DataHolder parent)
			throws UnsupportedOperationException {
	}

	@Override
	public List<String> getSubListNames() throws UnsupportedOperationException {
		return dataHolder.getSubListNames();
	}

	@Override
	public List<? extends DataHolder> getSubList(String listName)
			throws UnsupportedOperationException {
		return (List<DataHolder>)null;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}

	public Date getStartTime()
		{
		// A time set through setStartTime takes priority. When none is set, the insertion's start
		// time is used, so the result is null only when both are missing.
		if (startTime == null && insertion != null)
			return insertion.getStartTime();
		return startTime;
		}
	 
	public void setStartTime(Date value)
		{
		startTime = value;
		}
	
	public Date getEndTime()
	{
		return endTime;
	}

	public void setEndTime(Date endTime)
	{
		this.endTime = endTime;
	}

}
