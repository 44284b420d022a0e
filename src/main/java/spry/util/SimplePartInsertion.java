/*
 * Records one insertion's test outcomes: results keyed by test, abort and fail flags, test time,
 * X/Y location, an id and test condition sets. Results build up through setResultForTest into a
 * map created on first use, which getResults and getResultCount then read. The other fields are
 * plain setter and getter pairs that don't depend on each other, so they can be set in any order.
 */
package spry.util;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import spry.model.DataHolder;
import spry.model.Part;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.AbstractPartInsertion;
import spry.model.part.PartInsertion;
import spry.model.test.TestResult;
import spry.stdf.RecordList;

public class SimplePartInsertion extends AbstractPartInsertion {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until the first setResultForTest call; LinkedHashMap then keeps results in the
	 * order their tests were first added.
	 */
	private Map<Test,TestResult> results = null;
	private boolean aborted = false;
	private boolean failed = false;
	private long testTime;
	/**
	 * Both coordinates read as 0 until set.
	 */
	private short xLocation = 0;
	private short yLocation = 0;
	private String id;
	private Collection<TestConditionSet> testConditionSets = null;
	private String waferLot = null;
	private String waferId = null;
	
	public SimplePartInsertion(Part part) {
		super();
	}

	public SimplePartInsertion() {
		super();
	}
	
	/**
	 * Returns the live map itself, or null if no result has been recorded yet, so callers must
	 * check for null.
	 */
	public Map<Test, TestResult> getResults() {
		return results;
	}

	@Override
	public int compareTo(PartInsertion o) {
		return 0;
	}

	@Override
	public short getXLocation() {
		return xLocation;
	}

	@Override
	public void setXLocation(short xLocation) {
		this.xLocation = xLocation; 
		
	}

	@Override
	public short getYLocation() {
		return yLocation;
	}

	@Override
	public void setYLocation(short yLocation) {
		this.yLocation = yLocation;
	}

	@Override
	public int getResultCount() {
		// A null map means no result was ever recorded, which counts as zero.
		if (results != null) {
			return results.size();
		}
		return 0;
	}

	/**
	 * A second result for a test already present replaces the first, with matching decided by
	 * Test's equals and hashCode; e.g. adding tests A, B, A leaves a count of 2, with A still
	 * first and holding its latest result.
	 */
	public void setResultForTest(Test test, TestResult result) {
		if (results == null) {
			results = new LinkedHashMap<Test, TestResult>();
		}
		results.put(test, result);

	}

	@Override
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public String getId() {
		return this.id;
	}


	@Override
	public boolean isPartTestingAborted() {
		return aborted;
	}

	@Override
	public boolean isRetestedPart() {
		return false;
	}
	@Override
	public void setPartTestingAborted(boolean value) {
		aborted = value;
	}

	@Override
	public boolean isPartFailed() {
		return failed;
	}

	@Override
	public void setPartFailed(boolean value) {
		failed = value;
	}

	@Override
	public void setTestTime(long value) {
		testTime = value;

	}

	@Override
	public long getTestTime() {
		return testTime;
	}

	@Override
	public Iterator<String> getKeyNames()
		throws UnsupportedOperationException {
		return null;
	}

	@Override
	public Object getKey(String name)
		throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setKey(String name, String value)
		throws UnsupportedOperationException {

	}

	@Override
	public Iterator<String> getValueNames()
		throws UnsupportedOperationException {
		return null;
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
		return null;
	}

	@Override
	public DataHolder getParent(String parentName)
		throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setParent(String parentName, DataHolder parent)
		throws UnsupportedOperationException {

	}

	@Override
	public List<String> getSubListNames()
		throws UnsupportedOperationException {
		return null;
	}

	@Override
	public List<? extends DataHolder> getSubList(String listName)
		throws UnsupportedOperationException {
		return null;
	}

	@Override
	public Set<Test> getFailedTests() {
		// Builds a new empty TreeSet on each call, so changes the caller makes to it affect
		// nothing here.
		return new TreeSet<Test>();
	}

	@Override
	public void setTestConditionSets(Collection<TestConditionSet> values) {
		// Keeps the caller's collection as given, so the caller's later changes show through
		// getTestConditionSets.
		this.testConditionSets  = values;

	}

	@Override
	public Collection<TestConditionSet> getTestConditionSets() {
		return testConditionSets;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {

	}

    @Override
    public void setPartResultList(RecordList value) {

    }

    @Override
    public RecordList getPartResultList() {
        return null;
    }

}
