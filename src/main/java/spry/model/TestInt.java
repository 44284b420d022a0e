package spry.model;

import java.util.Map;
import java.util.Set;

/**
 * Represents a single test interface. The interface
 * may apply to a single test or several nominally identical
 * tests across a span of device pin locations.
 *
 */
public abstract class TestInt implements Comparable<TestInt>, DataHolder {

	public abstract long getNumber();
	public abstract void setNumber(long number);
	public abstract String getName();
	public abstract void setName(String name);
	public abstract Float getHighLimit();
	public abstract void setHighLimit(Float highLimit);
	public abstract Float getLowLimit();
	public abstract void setLowLimit(Float lowLimit);
	public abstract void setTestOrder(int testOrder);
	public abstract int getTestOrder();
	public abstract boolean isParametric();
	public abstract String getUnit() ;
	public abstract void setUnit(String unit);
	public abstract int getIndex();
	public abstract void setIndex(int index);
	public abstract Program getProgram();
	public abstract void addTestCondition(TestConditionSet testCondition);
	public abstract Set<TestConditionSet> getTestConditions();
	public abstract boolean isDoesNotAffectPartFail();
	public abstract void setDoesNotAffectPartFail(boolean doesNotAffectPartFail);
	public abstract Map<Integer, Pin> getPinMap();

	/** The default type code is blank */
	public String getTSRTypeCode() { return " "; }


}
