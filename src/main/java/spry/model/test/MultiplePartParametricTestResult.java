/*
 * Extends TestResult with indexed value access, indexed result strings and a short flag.
 */
package spry.model.test;

public interface MultiplePartParametricTestResult extends TestResult {

	@Override
	int getResultCount();

    float getResultValue(int indx);

    void setResultValue(int indx, float value);
    
    short getTest_flg();
    
    void setResultString(String resultString, int index);
	
}
