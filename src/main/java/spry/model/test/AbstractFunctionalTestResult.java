/*
 * Base for pass/fail results that carry no numeric data: the numeric accessors report zero
 * results, a value of 0.0 and a null array, and both limits are null. Subclasses supply
 * isTestFailed, isTestFailedInvalid and setTestFailed, and the result string is built from them.
 * That string stays blank while isResultNotValid returns true, which it does unless a subclass
 * overrides it. setResultString accepts "pass"/"1" and "fail"/"0", and toString and ordering both
 * use the result string. The DataHolder accessors return null or do nothing.
 */
package spry.model.test;

import java.util.Iterator;
import java.util.List;

import spry.model.DataHolder;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;

public abstract class AbstractFunctionalTestResult implements TestResult {

    protected transient Test test;
    protected transient PartInsertion part;
    /**
     * One condition shared by every index passed to getTestConditionN and setTestConditionN.
     */
    private transient TestConditionSet condition = null;

    @Override
    public PartInsertion getPart() { return part; }

    @Override
    public void setPart(PartInsertion part) { this.part = part; }

    @Override
    public Test getTest() { return test; }

    @Override
    public void setTest(Test test) { this.test = test; }

    /**
     * Because this returns true, getResultString, toString and compareTo all see a blank result
     * unless a subclass overrides it.
     */
    public boolean isResultNotValid() { return true; };
    
    
    @Override
    public float getResultValue() { return getResultN(0); }

    @Override
    public float getResultN(int index) {  return 0.0f; }
    
    @Override
    public int getResultCount() {
    	return 0;
    }

    @Override
    public void setResultCount(int count) {    };
    
    public float [] getResults () {
    	return null;
    };
    
    @Override
    public void setResultN(int index, float result) {    };


    public String getDescription() {	return "Test " +
             (getTest()==null?"":getTest().toString()) + ", result " + getResultString(); }

    @Override
    public String getResultString() { 
    	// Checked first, so the failure flags are never consulted while the result is not valid.
    	if (isResultNotValid())
        	return "";
    	
        if (isTestFailedInvalid()) return "";
        // Pass is encoded as "1" and fail as "0", the same strings setResultString accepts.
        return  isTestFailed() ? "0" : "1";
    }

    @Override
    public void setResultString(String resultString) {
        // "pass" is matched in any case but "1" only exactly; any other text, such as "P", leaves
        // the failure flag unchanged.
        if (resultString.compareToIgnoreCase("pass") == 0 || resultString.compareTo("1") == 0) {
            this.setTestFailed(false);
        }
        else if (resultString.compareToIgnoreCase("fail") == 0 || resultString.compareTo("0") == 0) {
            this.setTestFailed(true);
        }
    }

    @Override
    public String toString() { return getResultString(); }

    @Override
    public abstract boolean isTestFailed();

    @Override
    public boolean isFailed() {
        return isTestFailed();
    }

    @Override
    public boolean isFailedInvalid() {
        return isTestFailedInvalid();
    }

    @Override
    public TestConditionSet getTestConditionN(int index) { return condition; }

    @Override
    public void setTestConditionN(int index, TestConditionSet condition) { this.condition = condition; }

    /**
     * Orders by result text, so a blank result sorts before "0" (fail), which sorts before "1"
     * (pass).
     */
    @Override
    public int compareTo(TestResult other) { return compareToResult(toString(), other); }

    public static int compareToResult(String firstResultStr, TestResult other) {
        // A null other gives -1, placing this result before it.
        if (other == null) { return -1; }
        return firstResultStr.compareTo(other.toString());
    }

    public Iterator<String> getKeyNames() throws UnsupportedOperationException { return null; }

    public Object getKey(String name) throws UnsupportedOperationException { return null; }

    public void setKey(String name, String value) throws UnsupportedOperationException { }

    public Iterator<String> getValueNames() throws UnsupportedOperationException { return null; }

    public Object getValue(String valueName) throws UnsupportedOperationException { return null; }

    public void setValue(String valueName, String value) throws UnsupportedOperationException { }

    public Iterator<String> getParentNames() throws UnsupportedOperationException { return null; }

    public DataHolder getParent(String parentName) throws UnsupportedOperationException { return null; }

    public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException { }

    public List<String> getSubListNames() throws UnsupportedOperationException { return null; }

    public List<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException { return null; }

	@Override
	public Float getLowLimit() {
		return null;
	}

	@Override
	public Float getHighLimit() {
		return null;
	}
}
