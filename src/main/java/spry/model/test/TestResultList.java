/*
 * Groups several single-part results into one multi-value result, where index i reads and writes
 * value 0 and condition 0 of the i-th stored result. Flag queries go to the first stored result
 * and flag setters do nothing, so the flags cannot drift from the members. Adding a result copies
 * its test and part onto the list.
 */
package spry.model.test;

import java.util.ArrayList;
import java.util.List;

import spry.model.TestConditionSet;

public class TestResultList extends AbstractMultiplePartParametricTestResult {

    private List<TestResult> results = new ArrayList<>();
    
    /**
     * Returns itself, so callers share the live list and not a snapshot.
     */
    @Override
    public TestResult getLightweightCopy() {
        return this;
    }

    @Override
    public int getResultCount() {
        return results.size();
    }

    @Override
    public float getResultValue(int index) {
        // With the list [a, b], index 1 gives b.getResultN(0).
        return results.get(index).getResultN(0);
    }
    

    @Override
    public void setResultValue(int index, float value) {
        TestResult tr = results.get(index);
        // Only guards null elements; an index past the end still throws IndexOutOfBoundsException.
        if (tr != null)
            tr.setResultN(0, value); // Set the value in the part/test results
    }

    @Override
    public boolean isTestFailed() {
        // Needs at least one added result, or get(0) throws; the same holds for the other flag
        // getters.
        return results.get(0).isTestFailed();
    }
    
    @Override
    public void setTestFailed(boolean passed) { // Ignore future attempts to set
        
    }

    @Override
    public boolean isTestFailedInvalid() {
        return results.get(0).isTestFailedInvalid();
    }
    
    @Override
    public void setTestFailedInvalid(boolean failedInvalid) {
        
    }

    @Override
    public boolean isTestNotExecuted() {
        return results.get(0).isTestNotExecuted();
    }

    @Override
    public boolean isCompleteResultNotValid() {
        return results.get(0).isCompleteResultNotValid();
    }

    @Override
    public short getTest_flg() {
        return 0;
    }

    /**
     * Null entries are stored and counted, but they do not change the test or part. Each non-null
     * add overwrites both, so they reflect the last one added.
     */
    public void addResult(TestResult tr) {
        results.add(tr);
        if (tr != null) {
            setTest(tr.getTest());
            setPart(tr.getPart());
        }
    }

    @Override
    public TestConditionSet getTestConditionN(int index) {
        return results.get(index).getTestConditionN(0);
    }

    @Override
    public void setTestConditionN(int index, TestConditionSet condition) {
        results.get(index).setTestConditionN(0, condition);
    }

    public List<TestResult> getResults(){
        return results;
    }
    
    public TestResult getLatestResult() {
        if (results == null || results.size() == 0) return null;
        return results.get(results.size()-1);
    }

    /**
     * Returns the first result whose condition 0 equals matchTcs; results with no condition are
     * skipped, and null means no match.
     */
    public TestResult getResultForCondition(TestConditionSet matchTcs) {
        for (TestResult tr: results) {
            TestConditionSet tc = tr.getTestConditionN(0);
            if (tc != null && tc.equals(matchTcs))
                return tr;
        }
        return null;
    }
    
    @Override
    public Float getLowLimit() {
        // The limits come from the inherited test, so they are null until a test is known.
        if (test == null) return null;
        return test.getLowLimit();
    }

    @Override
    public Float getHighLimit() {
        if (test == null) return null;
        return test.getHighLimit();
    }

}
