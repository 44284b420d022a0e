/*
 * Pairs one test with the results added for it, kept in arrival order, so a part's result is found
 * by its position in the list.
 */
package spry.model;

import java.util.ArrayList;
import java.util.List;

import spry.model.test.TestResult;

@Deprecated
public class LotInsertionTest {
    private Test           test;
    private List<TestResult> resultList;
    
    public LotInsertionTest (Test t) {
        this.test = t;
        this.resultList = new ArrayList<TestResult>();
    }
    
    public void addResult(TestResult result) {
        this.resultList.add(result);
    }

    public TestResult getTestResult(int partIndex) {
        TestResult result = null;
        // A negative or too-large index returns null instead of throwing.
        if ( partIndex >= 0 && partIndex < this.resultList.size() ) {
            result = this.resultList.get(partIndex);
        }
        return result;
    }

    public Test getTest(){
        return this.test;
    }
}
