/*
 * Presents one float value as a full TestResult by wrapping a parent result. Key, value, part,
 * condition and status calls forward to the parent, while the numeric getters, the failure check
 * and formatting use the wrapper's own value. When an MprSinglePinTest is given, it replaces the
 * parent's test, so the limits for the pass/fail check come from it. Setters change the parent,
 * not this value, so wrappers built on one parent share that state.
 */
package spry.model.test;

import java.util.Iterator;
import java.util.List;

import spry.model.DataHolder;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;

public class FlyweightResult implements TestResult {

    /**
     * Supplies all non-numeric data and is shared with any other wrapper built on it.
     */
    private TestResult parent;
    private float result;
    /**
     * May be null, in which case getTest falls back to the parent's test.
     */
    private MprSinglePinTest pst;
    
    /** Initializes the new <code>FlyweightResult</code>. */
    public FlyweightResult(TestResult tr, float result, MprSinglePinTest pst) {
        this.result = result;
        this.parent = tr;
        this.pst = pst;
    }

    @Override
    public TestResult getLightweightCopy() {
        // The wrapper holds only a reference and a float, so it serves as its own lightweight
        // copy.
        return this;
    }

    @Override
    public int compareTo(TestResult o) {
        if (o == null) {
            return -1;
        }
        
        // A null argument orders after this result; otherwise only the other's first value is
        // compared, e.g. 2.0 against 3.0 gives -1, and only equal values defer to the parent.
        float otherResult = o.getResultN(0);
        if (this.result < otherResult) {
            return -1;
        } else if (this.result > otherResult) {
            return 1;
        }

        return this.parent.compareTo(o);
    }

    @Override
    public float getResultValue() {
        return result;
    }

    @Override
    public Iterator<String> getKeyNames() throws UnsupportedOperationException {
        return parent.getKeyNames();
    }

    @Override
    public Object getKey(String name) throws UnsupportedOperationException {
        return parent.getKey(name);
    }

    @Override
    public void setKey(String name, String value) throws UnsupportedOperationException {
        parent.setKey(name, value);
    }

    @Override
    public Iterator<String> getValueNames() throws UnsupportedOperationException {
        return parent.getValueNames();
    }

    @Override
    public Object getValue(String valueName) throws UnsupportedOperationException {
        return parent.getValue(valueName);
    }

    @Override
    public void setValue(String valueName, String value) throws UnsupportedOperationException {
        parent.setValue(valueName, value);
    }

    @Override
    public Iterator<String> getParentNames() throws UnsupportedOperationException {
        return parent.getParentNames();
    }

    @Override
    public DataHolder getParent(String parentName) throws UnsupportedOperationException {
        return parent.getParent(parentName);
    }

    @Override
    public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException {
        this.parent.setParent(parentName, parent);
    }

    @Override
    public List<String> getSubListNames() throws UnsupportedOperationException {
        return parent.getSubListNames();
    }

    @Override
    public Iterable<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
        return parent.getSubList(listName);
    }

    @Override
    public boolean isFailed() {
        // Derived from this value and its test's limits rather than from the parent's stored flag.
        return isTestFailed();
    }

    @Override
    public boolean isFailedInvalid() {
        return parent.isFailedInvalid();
    }

    @Override
    public PartInsertion getPart() {
        return parent.getPart();
    }

    @Override
    public void setPart(PartInsertion part) {
        parent.setPart(part);
    }

    @Override
    public Test getTest() {
        // The pin test takes precedence, so limits and formatting follow it when present.
        return pst != null ? pst : parent.getTest();
    }

    @Override
    public void setTest(Test test) {
        parent.setTest(test);
    }

    @Override
    public boolean isTestFailed() {
        Test t = getTest();
        // Either limit may be absent, and equal values pass: with low 1.0 and high 5.0, 5.0 passes
        // and 5.1 fails.
        if ((t.getLowLimit() != null && result < t.getLowLimit()) || 
            (t.getHighLimit() != null && result > t.getHighLimit())) {
            return true;
        }
        return false;
    }

    @Override
    public void setTestFailed(boolean passed) {
        this.parent.setTestFailed(passed);
    }

    @Override
    public boolean isTestFailedInvalid() {
        return parent.isTestFailedInvalid();
    }

    @Override
    public void setTestFailedInvalid(boolean failedInvalid) {
        parent.setTestFailedInvalid(failedInvalid);
    }

    @Override
    public String getResultString() {
        // Validity comes from the parent, so an invalid parent hides every wrapper's value.
        if (isCompleteResultNotValid()) {
            return "";
        }
        return Float.toString(result);
    }

    /**
     * Ignored; the text is always built from the float value.
     */
    @Override
    public void setResultString(String resultString) {
    }

    @Override
    public int getResultCount() {
        return 1;
    }

    /**
     * Ignored; the count stays at one.
     */
    @Override
    public void setResultCount(int count) {
    }

    @Override
    public float getResultN(int index) {
        // The index is not used; every position yields the single value.
        return result;
    }

    @Override
    public void setResultN(int index, float result) {
        // Writes through to the parent; this wrapper's own value is unchanged.
        parent.setResultN(index, result);
        
    }

    @Override
    public boolean isCompleteResultNotValid() {
        return parent.isCompleteResultNotValid();
    }

    @Override
    public boolean isTestNotExecuted() {
        return parent.isTestNotExecuted();
    }

    @Override
    public TestConditionSet getTestConditionN(int i) {
        return parent.getTestConditionN(i);
    }

    @Override
    public void setTestConditionN(int i, TestConditionSet condition) {
        parent.setTestConditionN(i, condition);
    }

    @Override
    public Float getLowLimit() {
        // Taken from the parent, not from the pin test that isTestFailed uses, so the two can
        // differ.
        return parent.getLowLimit();
    }

    @Override
    public Float getHighLimit() {
        return parent.getHighLimit();
    }
    
    @Override
    public String toString() {
        // The test's own formatting applies only when it is a ParametricTest; otherwise the plain
        // float text is used.
        ParametricTest t = parent != null && getTest() instanceof ParametricTest ? ((ParametricTest)getTest()) : null;
        if (t != null) {
            return t.formatResult(result);
        }
        return Float.toString(result);
    }

}
