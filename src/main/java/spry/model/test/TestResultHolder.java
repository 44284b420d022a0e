/*
 * Looks up stored results per test, either all parts together or one part, and drops a test's
 * results.
 */
package spry.model.test;

import spry.model.Test;
import spry.model.part.PartInsertion;

public interface TestResultHolder {

	public ResultsForTest<Test, PartInsertion> getAllResultsForTest(Test forTest);
	
	public void forgetResultsForTest(Test test);


	public TestResult getResultForPart(Test inTest, PartInsertion forPart);

}
