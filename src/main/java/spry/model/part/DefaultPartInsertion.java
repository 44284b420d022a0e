/*
 * Holds one part insertion's id, x/y location, aborted and failed flags and test condition sets,
 * while reporting no retest, zero results and no failed tests.
 */
package spry.model.part;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import spry.model.Test;
import spry.model.TestConditionSet;

/**
 * Default implementation of PartInsertion.
 */

public class DefaultPartInsertion extends AbstractPartInsertion {

	private static final long serialVersionUID = 1L;

	/**
	 * The id defaults to "UNKNOWN" rather than null.
	 */
	private String id = "UNKNOWN";
	/**
	 * Both coordinates start at Short.MIN_VALUE and keep it until their setters are called.
	 */
	private short x = Short.MIN_VALUE;
	private short y = Short.MIN_VALUE;
	private boolean aborted = false;
	private boolean failed = false;
	/**
	 * Stays null until setTestConditionSets is called, and the getter returns the same collection
	 * reference that was set.
	 */
	private Collection<TestConditionSet> testConditionSets = null;
	private String waferLot = null;

	public DefaultPartInsertion() {
	}

	// PartInsertion Implementations

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String value) {
		this.id = value;
	}

	@Override
	public short getXLocation() {
		return x;
	}

	@Override
	public short getYLocation() {
		return y;
	}

	@Override
	public void setXLocation(short value) {
		this.x = value;
	}

	@Override
	public void setYLocation(short value) {
		this.y = value;
	}

	@Override
	public boolean isPartTestingAborted() {
		return aborted;
	}

	@Override
	public void setPartTestingAborted(boolean value) {
		this.aborted = value;
	}

	@Override
	public boolean isRetestedPart() {
		return false;
	}

	@Override
	public boolean isPartFailed() {
		return failed;
	}

	@Override
	public void setPartFailed(boolean value) {
		this.failed = value;
	}

	@Override
	public int getResultCount() {
		return 0;
	}

	@Override
	public Set<Test> getFailedTests() {
		// A fresh empty set is built on every call, so adding to the returned set changes nothing
		// here.
		return new TreeSet<Test>();
	}

	@Override
	public void setTestConditionSets(Collection<TestConditionSet> values) {
		this.testConditionSets = values;
	}

	@Override
	public Collection<TestConditionSet> getTestConditionSets() {
		return this.testConditionSets;
	}
}
