/*
 * Common base for test results: holds the test, the part insertion and one test condition, and
 * exposes them as named values through getValueNames and getValue. By default there is exactly one
 * numeric result, which reads as 0.0, and the text form is "Invalid", "Fail" or "Pass", taken from
 * the abstract failure flags. toString gives a different text, and ordering compares that text
 * rather than getResultString. The key, parent and sub-list accessors return null or do nothing.
 */
package spry.model.test;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import spry.model.DataHolder;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;

/**
 * Some functionality that is common to all TestResult objects.
 */
public abstract class AbstractTestResult implements TestResult {


    /**
     * The names listed by getValueNames; getValue also answers "Test_Head" and "Test_Site", which
     * are not listed here.
     */
    public static transient List<String> valueNames =
        Arrays.asList("Test#", "Test_Name", "Test Condition", "Result", "Passed");

    protected transient Test test;
    protected transient PartInsertion part;
    /**
     * One condition shared by every index passed to the condition accessors.
     */
    private transient TestConditionSet condition;

    public AbstractTestResult() { }

    @Override
    public PartInsertion getPart() { return part; }
    
    @Override
    public void setPart(PartInsertion part) { this.part = part; }
    
    @Override
    public Test getTest() { return test; }
    
    @Override
    public void setTest(Test test) { this.test = test; }
    
    public String getDescription() {
        return "Test " + (getTest()==null?"":getTest().toString()) + ", result " + getResultString();
    }

    
    @Override
    public float getResultValue() { return getResultN(0); }

    @Override
    public float getResultN(int index) {
    	// Valid indices run from 0 to getResultCount() - 1; with the default count of one, only
    	// index 0 passes, and it reads 0.0.
    	if (index < 0 || index >= getResultCount()) {
    		throw new ArrayIndexOutOfBoundsException();
    	}
    	return 0.0f;
    }

    @Override
    public int getResultCount() {
    	return 1;
    }

    @Override
    public void setResultCount(int count) {    };
    
    @Override
    public void setResultN(int index, float result) {    };

    @Override
    public String getResultString() {
        // An invalid result takes precedence over the failure flag.
        if (isTestFailedInvalid()) return "Invalid";
        return  isTestFailed() ? "Fail" : "Pass";
    }

    @Override
    public void setResultString(String resultString) {
        // Only "pass" or "fail", in any case, change the flag; any other text is ignored.
        if (resultString.compareToIgnoreCase("pass") == 0) {
            this.setTestFailed(false);
        }
        else if (resultString.compareToIgnoreCase("fail") == 0) {
            this.setTestFailed(true);
        }
    }

    @Override
    public String toString() {
        // Shows the test and then "true" for a pass or "false" for a failure, not the result
        // string.
        return "Test " + (getTest()==null?"":getTest().toString()) + ", result " +
            (!this.isTestFailed());
    }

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
     * Because toString begins with the test text, two results of this base with the same test sort
     * by that text, and the failed one ("false") comes before the passing one ("true").
     */
    @Override
    public int compareTo(TestResult other) { return compareToResult(toString(), other); }

    public static int compareToResult(String firstResultStr, TestResult other) {
        if (other == null) { return -1; }
        return firstResultStr.compareTo(other.toString());
    }

    public static float getResultFromString(String resultString) throws
        NumberFormatException {
        float floatValue = 0.0f;
        // The initial 0.0 is always overwritten. Float.parseFloat throws NumberFormatException for
        // text like "abc" and NullPointerException for null, and the callers shown catch only the
        // former.
        floatValue = Float.parseFloat(resultString);
        return floatValue;
    }

    @Override
    public Iterator<String> getKeyNames() throws UnsupportedOperationException { return null; }

    @Override
    public Object getKey(String name) throws UnsupportedOperationException { return null; }

    @Override
    public void setKey(String name, String value) throws UnsupportedOperationException { }

    @Override
    public Iterator<String> getValueNames() throws UnsupportedOperationException { return valueNames.iterator(); }

    @Override
    public Object getValue(String valueName) throws UnsupportedOperationException {
        // setTest must run before "Test#" or "Test_Name" is asked for, and setPart before
        // "Test_Head" or "Test_Site", because those fields are dereferenced directly; unknown
        // names give null.
        if (valueName.equals("Test#")) { return test.getNumber(); }
        if (valueName.equals("Test_Name")) { return test.getName(); }
        if (valueName.equals("Test Condition")) { return condition; }
        if (valueName.equals("Test_Head")) { return part.getHead_num(); }
        if (valueName.equals("Test_Site")) { return part.getSite_num(); }
        if (valueName.equals("Result")) { return getResultString(); }
        if (valueName.equals("Passed")) { return !isTestFailed(); }
        return null;
    }

    @Override
    public void setValue(String valueName, String value) throws UnsupportedOperationException { }

    @Override
    public Iterator<String> getParentNames() throws UnsupportedOperationException { return null; }

    @Override
    public DataHolder getParent(String parentName) throws UnsupportedOperationException { return null; }

    @Override
    public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException { }

    @Override
    public List<String> getSubListNames() throws UnsupportedOperationException { return null; }

    @Override
    public List<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException { return null; }
}
