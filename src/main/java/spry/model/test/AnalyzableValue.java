package spry.model.test;

/**
 * Object that can be filtered, charted, and categorized based
 * on its value.
 * 
 * e.g., datalog readings and test results.
 */
public interface AnalyzableValue {

    public float getResultValue();

}
