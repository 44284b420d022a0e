/*
 * Base for parametric results that hold one float per test site: subclasses supply the indexed
 * values and the failure flags, and the unindexed getResultValue reads index 0. getResultN and
 * setResultN forward unchanged to getResultValue and setResultValue by index, so the site index
 * and the result index are the same number.
 */
package spry.model.test;

public abstract class AbstractMultiplePartParametricTestResult extends AbstractTestResult
    implements MultiplePartParametricTestResult
{
    @Override
    public abstract int getResultCount();

    @Override
    public float getResultValue() { return getResultValue(0); }
    
    @Override
    public abstract float getResultValue(int index);

    @Override
    public abstract void setResultValue(int index, float value);

    @Override
    public abstract boolean isTestFailed();

    @Override
    public abstract void setTestFailed(boolean failed);

    @Override
    public abstract boolean isTestFailedInvalid();

    @Override
    public abstract void setTestFailedInvalid(boolean failed);

    @Override
    public abstract short getTest_flg();

    @Override
    public void setResultString(String resultString, int testSite) {
        try {
            // Parsing uses Float.parseFloat; text that is not a number, such as "abc", is dropped
            // silently and the site's value stays as it was.
            float result = getResultFromString(resultString);
            setResultValue(testSite, result);
        }
        catch (NumberFormatException x) {
            ; // ignore
        }
    }
    
    public float getResultN(int index) {
    	return getResultValue(index);
    }
    
    public boolean isTestNotExecuted() {
    	// Always reports the test as executed.
    	return false;
    }
    
    public void setResultN(int index, float result) {
    	setResultValue(index, result);
    }
    
}
