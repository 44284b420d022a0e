/*
 * Extends TestResult with a float result value that callers can also set.
 */
package spry.model.test;

public interface ParametricTestResult extends TestResult {
	@Override
	public float getResultValue();

	public void setResultValue(float result);
}
