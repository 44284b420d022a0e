/*
 * Defines one test's outcome for one part insertion, combining sorting, data, pass/fail and
 * numeric-result roles. Values and their test conditions are read and written by index up to
 * getResultCount(). Failure, invalid and not-executed flags sit beside optional low and high
 * limits.
 */
package spry.model.test;

import spry.model.DataHolder;
import spry.model.PassFailHolder;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;

public interface TestResult extends Comparable<TestResult>, DataHolder, PassFailHolder, NumericResult {

	/**
	 * Implementations may return the same object rather than a reduced copy, as TestResultList
	 * does.
	 */
	public TestResult getLightweightCopy();
	
	public PartInsertion getPart();

	public void setPart(PartInsertion part);

	public Test getTest();

	public void setTest(Test test);

	public boolean isTestFailed();
	
	public void setTestFailed(boolean failed);
	
    public boolean isTestFailedInvalid();
    
    public void setTestFailedInvalid(boolean failedInvalid);

	public String getResultString();
	
	public void setResultString(String resultString);

	@Override
	public int getResultCount();

    public void setResultCount(int count);

	@Override
	public float getResultN(int index);

	public void setResultN(int index, float value);

	public boolean isCompleteResultNotValid();

	public boolean isTestNotExecuted();

	public TestConditionSet getTestConditionN(int index);

	public void setTestConditionN(int index, TestConditionSet condition);

	public float getResultValue();
	
	@Override
	public default String getLabel() {
	    if (getPart() == null) return toString();
	        return getPart().getId();
	}

    public Float getLowLimit();
    
    public Float getHighLimit();


}
