/*
 * Base for single-value parametric results whose text form is the float value and whose ordering
 * is numeric. Subclasses store the value and supply the isCompleteResultNotValid check that blanks
 * the text.
 */
package spry.model.test;

public abstract class AbstractParametricTestResult extends AbstractTestResult
     implements ParametricTestResult {

    public AbstractParametricTestResult() { }

    @Override
    public String toString() { return this.getResultString(); }

    /**
     * Orders by value, not text: 2.5 against 10.0 gives -1, where a text comparison would put
     * "10.0" first. A NaN compares as equal to anything, and a null other gives -1.
     */
    public int compareTo(ParametricTestResult other) {
        if (other == null) { return -1; }
        float result = getResultValue();
        float otherResult = other.getResultValue();
        if (result < otherResult) {
            return -1;
        }
        else if (otherResult < result) {
            return 1;
        } else {
            return 0;
        }
    }
    
    @Override
    public String getResultString() { 
    	if (isCompleteResultNotValid())
    		return "";
    	else
    		return Double.toString(getResultValue()); }

    @Override
    public void setResultString(String resultString) {
        try {
            // Text that is not a number is ignored, so the previous value is kept.
            setResultValue(getResultFromString(resultString));
        }
        catch (NumberFormatException x) {
            ; // ignore
        }
    }

    public abstract float getResultValue();

    public abstract void setResultValue(float value);
}
