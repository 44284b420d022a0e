/*
 * Models one tested part within a lot insertion: it holds the part's bins, tester head and site,
 * wafer, supersede and retest flags, and a link to a shared RecordList from which its test results
 * are looked up using the part itself as the key. Ordering and equality both come from compareTo,
 * which ranks parts by lot insertion, wafer, XY location, id, index and site. hashCode is cached,
 * and the setters for insertion, index, site and wafer reset it. The DataHolder methods expose
 * keys, values, a parent and a flattened list of test results, with names drawn from a static
 * DataHolderType. The part id is left abstract for subclasses.
 */
package spry.model.part;

import com.google.common.collect.Iterators;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import spry.model.DataHolder;
import spry.model.DataHolderType;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.Wafer;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.MultiplePartParametricTestResult;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.model.test.TestResultList;
import spry.model.util.NumberStringSorter;
import spry.stdf.RecordList;

/**
 * Defines common methods used by PartInsertion records.
 */

public abstract class AbstractPartInsertion implements PartInsertion, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Built once by the static block below. getValueNames, getParentNames and getSubListNames read
	 * from it, while getKeyNames uses locFields instead.
	 */
	static transient DataHolderType dataHolder = new DataHolderType();

	static {
		dataHolder.addParentName("LotInsertion");
		dataHolder.addKeyName("Id");
		dataHolder.addKeyName("XLoc");
		dataHolder.addKeyName("YLoc");
		dataHolder.addValueName("SoftBin");
		dataHolder.addValueName("HardBin");
		dataHolder.addValueName("Head");
		dataHolder.addValueName("Site");
		dataHolder.addSubListName("Test Results");
		dataHolder.addSubListName("Raw Records");
		dataHolder.addSubListName("DTR Records");
	}

	/**
	 * Key names returned by getKeyNames, in the same order as the keys added to dataHolder.
	 */
	private static final transient String[] locFields = { "Id", "XLoc", "YLoc" };

	private transient TesterHeadSite headSite;
	private transient HardBin hardwareBin = null;
	private transient SoftBin softwareBin = null;
	/**
	 * -1 until a caller assigns an index. The index takes part in both hashCode and compareTo.
	 */
	private transient int index = -1;
	private transient LotInsertion insertion;
	/**
	 * Both bounds start at -1 in the constructor and are only stored and returned here.
	 */
	private transient int minResultIndex;
	private transient int maxResultIndex;
	/**
	 * Shared record list that is queried with this part as the key. While it is null, every result
	 * lookup returns null and getSubList returns an empty list.
	 */
	private transient RecordList partResultList;
	private transient int maxMeasurementSites = 0;

	private transient boolean superseded = false;
	/**
	 * Records that superseded came from setSupersededByFlag, so that setWafer will not clear it
	 * later.
	 */
	private transient boolean supersededByFlag = false;
	private transient boolean retested = false;
	private transient Collection<Test> failedTests;
	/**
	 * Null means not yet computed. hasValidXY fills it in on first use, and setValidXY can
	 * override it.
	 */
	private transient Boolean hasValidXY = null;
	private transient Collection<TestConditionSet> testConditionSets = null;
	private transient int observedTests = 0;
	// time required to test part
	private long test_t = 0;

	/**
	 * When non-null, getDescription and getComment return this text instead of building one.
	 */
	private transient String description = null;
	private transient Wafer wafer = null;
	private transient String timestamp = null;
	private transient String serialNumber = null;

	/**
	 * Creates a new instance of AbstractPartInsertion
	 */
	public AbstractPartInsertion() {
		this.minResultIndex = -1;
		this.maxResultIndex = -1;
		this.failedTests = null;
	}

	/**
	 * @return the insertion
	 */
	@Override
	public LotInsertion getInsertion() {
		return insertion;
	}

	/**
	 * @param value
	 *            the insertion to set
	 */
	@Override
	public void setInsertion(LotInsertion value) {
		// The insertion is hashed, so the cache is reset to -1 and the next hashCode call
		// recomputes it.
		this.hashCode = -1;
		this.insertion = value;
	}

	/**
	 * @return the maxMeasurementSites
	 */
	@Override
	public int getMaxMeasurementSites() {
		return maxMeasurementSites;
	}

	/**
	 * @param maxMeasurementSites
	 *            the maxMeasurementSites to set
	 */
	@Override
	public void setMaxMeasurementSites(int maxMeasurementSites) {
		this.maxMeasurementSites = maxMeasurementSites;
	}

	@Override
	public void changeResult(Test test, String newResultString, TestConditionSet tcs) {
		// Reaching the update means a result was found, which also means partResultList is
		// non-null. The record list is then told about the changed result for this part.
		TestResult result = getResultForTest(test, tcs);
		if (result != null) {
			result.setResultString(newResultString);
			partResultList.changeResult(result, this);
		}
	}

	public void changeResult(Test test, String newResultString, int testSite) {
		// The result stored for the test is cast for the per-site setter, so it must be a
		// MultiplePartParametricTestResult or a ClassCastException is thrown.
		MultiplePartParametricTestResult result = (MultiplePartParametricTestResult) getResultForTest(test);
		if (result != null) {
			result.setResultString(newResultString, testSite);
			partResultList.changeResult(result, this);
		}
	}

	@Override
	public TestResult getResult(Test test) {
		return getResultForTest(test);
	}

	/**
	 * find stored result for given test
	 */
	@Override
	public TestResult getResultForTest(Test test) {
		if (partResultList == null) {
			return null;
		} else {
			return partResultList.getResultForPart(this, test);
		}
	}

	/**
	 * When the stored result is a TestResultList, this returns the first nested result whose first
	 * test condition equals tcs. If none matches, or the result is not a list, the stored result
	 * itself is returned, so a caller may get the whole list back.
	 */
	public TestResult getResultForTest(Test test, TestConditionSet tcs) {
		if (partResultList == null) {
			return null;
		}
		TestResult tr = partResultList.getResultForPart(this, test);
		if (tr instanceof TestResultList) {
			for (TestResult nested : ((TestResultList) tr).getResults()) {
				if (nested.getTestConditionN(0).equals(tcs)) {
					return nested;
				}
			}
		}
		return tr;
	}

	/**
	 * Returns the part id.
	 * 
	 * @return value
	 */
	@Override
	public abstract String getId();

	/**
	 * Sets the part id.
	 * 
	 * @param value
	 *            value
	 */
	@Override
	public abstract void setId(String value);

	/**
	 * @return the partResultList
	 */
	@Override
	public RecordList getPartResultList() {
		return partResultList;
	}

	/**
	 * @param value
	 *            the partResultList to set
	 */
	@Override
	public void setPartResultList(RecordList value) {
		this.partResultList = value;
	}

	/**
	 * @return the headSite
	 */
	@Override
	public TesterHeadSite getHeadSite() {
		return headSite;
	}

	/**
	 * @param headSite
	 *            the headSite to set
	 */
	@Override
	public void setHeadSite(TesterHeadSite headSite) {
		this.headSite = headSite;
	}

	/**
	 * @return the hardwareBin
	 */
	@Override
	public HardBin getHardwareBin() {
		return hardwareBin;
	}

	/**
	 * @param hardwareBin
	 *            the hardwareBin to set
	 */
	@Override
	public void setHardwareBin(HardBin hardwareBin) {
		this.hardwareBin = hardwareBin;
	}

	/**
	 * @return the softwareBin
	 */
	@Override
	public SoftBin getSoftwareBin() {
		return softwareBin;
	}

	/**
	 * @param softwareBin
	 *            the softwareBin to set
	 */
	@Override
	public void setSoftwareBin(SoftBin softwareBin) {
		this.softwareBin = softwareBin;
	}

	/**
	 * @return the index
	 */
	@Override
	public int getIndex() {
		return index;
	}

	/**
	 * @param value
	 *            the index to set
	 */
	@Override
	public void setIndex(int value) {
		this.hashCode = -1;
		this.index = value;
	}

	@Override
	public boolean isSuperseded() {
		return superseded;
	}

	@Override
	public void setSuperseded(boolean value) {
		this.superseded = value;
	}

	public boolean isSupersededByFlag() {
		return supersededByFlag;
	}

	@Override
	public void setSupersededByFlag(boolean value) {
		this.supersededByFlag = true;
		// Set this to true because at some point we may set it to something
		// else, and otherwise we'd lose track of the supersededByFlag
		this.superseded = true;
	}

	@Override
	public boolean isRetestedPart() {
		return retested;
	}

	@Override
	public void setRetestedPart(boolean retested) {
		this.retested = retested;
	}

	public Iterator<? extends Object> getChildren() {
		return null;
	}

	/**
	 * getChildCount is 0, so every index is out of range.
	 */
	public Object getChild(int index) {
		throw new IndexOutOfBoundsException();
	}

	public int getChildCount() {
		return 0;
	}

	public Object getParent() {
		return insertion;
	}

	/**
	 * @return the minResultIndex
	 */
	public int getMinResultIndex() {
		return minResultIndex;
	}

	/**
	 * @param minResultIndex
	 *            the minResultIndex to set
	 */
	public void setMinResultIndex(int minResultIndex) {
		this.minResultIndex = minResultIndex;
	}

	/**
	 * @return the maxResultIndex
	 */
	public int getMaxResultIndex() {
		return maxResultIndex;
	}

	/**
	 * @param maxResultIndex
	 *            the maxResultIndex to set
	 */
	public void setMaxResultIndex(int maxResultIndex) {
		this.maxResultIndex = maxResultIndex;
	}

	@Override
	public String getDescription() {
		// A description set explicitly wins. Otherwise, id "12" at x=3, y=5 that was not aborted
		// gives "Part id=12 x=3 y=5 ", which always ends with a space; "Aborted" follows that
		// space when testing was aborted.
		if (this.description != null) {
			return this.description;
		}
		StringBuilder description = new StringBuilder("Part id=");
		description.append(getId());
		if (this.hasValidXY()) {
			description.append(" x=");
			description.append(getXLocation());
			description.append(" y=");
			description.append(getYLocation());
		}
		description.append(" ");
		if (this.isPartTestingAborted()) {
			description.append("Aborted");
		}
		return description.toString();
	}

	@Override
	public void setDescription(String value) {
		this.description = value;
	}

	@Override
	public String getComment() {
		return getDescription();
	}

	@Override
	public void setComment(String value) {
		setDescription(value);
	}

	/**
	 * Returns -1, 0 or 1 according to the numeric order of the two shorts.
	 */
	private int compareShorts(short first, short second) {
		if (first < second) {
			return -1;
		} else if (first > second) {
			return 1;
		}
		return 0;
	}

	@Override
	public int compareTo(PartInsertion other) {
		// a null part sorts after any part
		if (other == null) {
			return -1;
		}
		// Lot insertions are compared only when both parts have one. If either is null, this step
		// is skipped rather than ordering by null.
		if (this.insertion != null && other.getInsertion() != null) {
			int cmp = this.insertion.compareTo(other.getInsertion());
			if (cmp != 0) {
				return cmp;
			}
		}
		// A part with a wafer sorts before one without. Two null wafers fall through to the next
		// step.
		if (this.wafer == null) {
			if (other.getWafer() != null) {
				return 1;
			}
		} else {
			if (other.getWafer() == null) {
				return -1;
			}
			int cmp = this.wafer.compareTo(other.getWafer());
			if (cmp != 0) {
				return cmp;
			}
		}
		// Parts with valid XY sort before parts without. Among them the order is X, then Y, then
		// id, with a null id placed after any non-null id.
		if (hasValidXY()) {
			if (!other.hasValidXY()) {
				return -1;
			}
			int rtn = compareShorts(this.getXLocation(), other.getXLocation());
			if (rtn == 0) {
				rtn = compareShorts(this.getYLocation(), other.getYLocation());
			}
			if (rtn == 0) {
				if (this.getId() == null) {
					if (other.getId() == null) {
						return 0;
					}
					return 1;
				} else if (other.getId() == null) {
					return -1;
				}
				rtn = this.getId().compareTo(other.getId());
			}
			return rtn;
		}
		if (other.hasValidXY()) {
			return 1;
		}

		// Without XY, ids are compared through NumberStringSorter. Ties are broken by index in
		// descending order and then by site ascending. For example, with equal ids, this index 5
		// and other index 2 give 2-5=-3, so this part sorts first.
		int rtn = NumberStringSorter.compareNumberStrings(this.getId(), other.getId());
		if (rtn == 0) {
			// Try the index before the site number
			rtn = other.getIndex() - this.index;
		}
		if (rtn == 0) {
			return this.getSite_num() - other.getSite_num();
		}
		return rtn;
	}

	/**
	 * Cached hash code; -1 when it has not been calculated yet
	 */
	protected transient int hashCode = -1;

	/**
	 * The hash is computed from insertion, wafer, X, Y, id and index, then cached. Because -1
	 * means not computed, a hash that happens to equal -1 is recomputed on each call.
	 */
	@Override
	public int hashCode() {
		if (this.hashCode == -1) {
			this.hashCode = Objects.hash(this.insertion, this.wafer, this.getXLocation(), this.getYLocation(),
					this.getId(), this.index);
		}
		return this.hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		// Two parts are equal only when every compareTo step ties, so the site number also counts
		// even though it is not hashed.
		if (obj instanceof PartInsertion) {
			if (this.compareTo((PartInsertion) obj) == 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// For example, id "12" at (3,5) gives "12(3,5)". A null id contributes empty text, and the
		// coordinates appear only when XY is valid.
		StringBuffer buffer = new StringBuffer();
		buffer.append(getId() != null ? getId() : "");
		if (this.hasValidXY()) {
			buffer.append("(").append(this.getXLocation()).append(",");
			buffer.append(this.getYLocation()).append(")");
		}
		return buffer.toString();
	}

	/*********************************************************************
	 *
	 *
	 * Methods required to implement the DataHolder interface.
	 *
	 */

	@Override
	public Iterator<String> getKeyNames() throws UnsupportedOperationException {
		return Iterators.forArray(locFields);
	}

	/**
	 * XLoc and YLoc are returned as boxed shorts. Any name other than the three keys gives null.
	 */
	@Override
	public Object getKey(String name) throws UnsupportedOperationException {
		if (name.equals("XLoc"))
			return getXLocation();
		if (name.equals("YLoc"))
			return getYLocation();
		if (name.equals("Id"))
			return getId();
		return null;
	}

	@Override
	public void setKey(String name, String value) throws UnsupportedOperationException {
		// not supported
	}

	@Override
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		return dataHolder.getValueNames();
	}

	/**
	 * Unknown value names give null. "Head" reads getHead_num, which needs headSite to be set.
	 */
	@Override
	public Object getValue(String valueName) throws UnsupportedOperationException {
		if (valueName.equals("SoftBin"))
			return getSoftwareBin();
		if (valueName.equals("HardBin"))
			return getHardwareBin();
		if (valueName.equals("Head"))
			return getHead_num();
		if (valueName.equals("Site"))
			return getSite_num();
		return null;
	}

	@Override
	public void setValue(String valueName, String value) throws UnsupportedOperationException {
		// not supported
	}

	@Override
	public Iterator<String> getParentNames() throws UnsupportedOperationException {
		return dataHolder.getParentNames();
	}

	@Override
	public DataHolder getParent(String parentName) throws UnsupportedOperationException {
		// Only "LotInsertion" is recognised as a parent name.
		if (parentName.equals("LotInsertion"))
			return getInsertion();
		return null;
	}

	@Override
	public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException {
		// not supported
	}

	@Override
	public List<String> getSubListNames() throws UnsupportedOperationException {
		return dataHolder.getSubListNames();
	}

	@Override
	public Iterable<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {

		if (listName.equals("Test Results")) {
		}
		// every list name returns the part's test results, with result lists
		// flattened; empty when there is no result list
		ArrayList<TestResult> resultsList = new ArrayList<>();
		if (getPartResultList() != null) {
			// Results are fetched with this part as the key. Each TestResultList is expanded one
			// level, and its entries are added as they are without further flattening.
			ResultsForTest<PartInsertion, Test> partResults = getPartResultList().getResults(this);
			for (TestResult tr : partResults.getResults()) {
				if (tr instanceof TestResultList) {
					TestResultList trl = (TestResultList) tr;
					for (TestResult wrappedResult : trl.getResults()) {
						resultsList.add(wrappedResult);
					}
				} else {
					resultsList.add(tr);
				}
			}
			return resultsList;
		}
		return resultsList;
	}

	/*****************************************************************************************************
	 *
	 * Methods used to determine whether a part passed or failed.
	 *
	 */

	@Override
	public Collection<Test> getFailedTests() {
		return failedTests;
	}

	/**
	 * Null from the constructor until this is called. getFailedTests returns the collection
	 * exactly as stored.
	 */
	public void setFailedTests(Collection<Test> failedTests) {
		this.failedTests = failedTests;
	}

	/**
	 * Sets the list of test condition sets under which this part was tested
	 */
	@Override
	public void setTestConditionSets(Collection<TestConditionSet> values) {
		this.testConditionSets = values;
	}

	/**
	 * Returns the list of test condition sets under which this part was tested
	 */
	@Override
	public Collection<TestConditionSet> getTestConditionSets() {
		return this.testConditionSets;
	}

	@Override
	public boolean hasValidXY() {
		// Computed once and cached. Later coordinate changes do not alter the answer unless
		// determineValidXY or setValidXY is called again.
		if (hasValidXY == null) {
			determineValidXY();
		}
		return hasValidXY.booleanValue();
	}

	@Override
	public void setValidXY(boolean value) {
		this.hasValidXY = Boolean.valueOf(value);
	}

	public void determineValidXY() {
		// Short.MIN_VALUE in either coordinate marks it as absent. For example, x=-32768 with y=4
		// gives false.
		if (getXLocation() == Short.MIN_VALUE || getYLocation() == Short.MIN_VALUE) {
			hasValidXY = Boolean.FALSE;
		} else {
			setValidXY(true);
		}
	}

	@Override
	public boolean isFailed() {
		return isPartFailed();
	}

	@Override
	public boolean isFailedInvalid() {
		// no failed - invalid value is defined, always
		return false;
	}

	@Override
	public short getSite_num() {
		// Falls back to 255 when there is no headSite or it has no site number.
		if (headSite != null) {
			if (headSite.getSiteNumber() != null) {
				return headSite.getSiteNumber().shortValue();
			}
		}
		// default site number when none is set
		return 255;
	}

	@Override
	public void setSite_num(short value) {
		this.hashCode = -1;
		// Keeps the current head, or 0 when no headSite is set. When the part belongs to an
		// insertion, the head/site object is obtained from that insertion; otherwise a standalone
		// TesterHeadSite is created. An existing headSite must have a non-null head number.
		short currentHead = headSite == null ? 0 : headSite.getHeadNumber().shortValue();
		if (insertion != null) {
			headSite = insertion.getHeadSite(currentHead, value, true);
		} else {
			headSite = new TesterHeadSite(currentHead, value);
		}
	}

	@Override
	public short getHead_num() {
		// Unlike getSite_num there is no fallback, so headSite must be set before this is called.
		return headSite.getHeadNumber().shortValue();
	}

	@Override
	public void setHead_num(short value) {
		// Mirrors setSite_num but keeps the current site, or 0. The head number is not hashed, so
		// the cached hash is left alone.
		short currentSite = headSite == null ? 0 : headSite.getSiteNumber().shortValue();
		if (insertion != null) {
			headSite = insertion.getHeadSite(value, currentSite, true);
		} else {
			headSite = new TesterHeadSite(value, currentSite);
		}
	}

	@Override
	public int getObservedTests() {
		return observedTests;
	}

	@Override
	public void setObservedTests(int value) {
		observedTests = value;
	}

	@Override
	public long getTestTime() {
		return test_t;
	}

	@Override
	public void setTestTime(long value) {
		test_t = value;
	}

	@Override
	public Wafer getWafer() {
		return wafer;
	}

	@Override
	public void setWafer(Wafer wafer) {
		// A non-flag superseded status is cleared only when a non-null wafer differs from the
		// current one. Assigning null or the same wafer keeps the status, and a status set by flag
		// always survives.
		if (wafer != null && isSuperseded()) {
			if ((this.wafer == null || !this.wafer.equals(wafer)) && !isSupersededByFlag()) {
				// Reset it because parts are not always added in order, and
				// the new wafer might be different and not set by a flag
				setSuperseded(false);
			}
		}
		this.wafer = wafer;
		this.hashCode = -1;
	}

	@Override
	public String getTimestamp() {
		return timestamp;
	}

	@Override
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public void reassignId(String newId, boolean oldIdToDescription) {
		// getComment never returns null here, because getDescription builds text when none is set.
		// For example, id "12" at (3,5) with no description becomes the comment "Part id=12 x=3
		// y=5  12" before setId applies newId.
		if (oldIdToDescription && this.getId() != null && !this.getId().isEmpty()) {
			setComment(this.getComment() == null ? this.getId() : this.getComment() + " " + this.getId());
		}
		setId(newId);
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public void setSerialNumber(String value) {
		this.serialNumber = value;
	}

}
