package spry.model;

import spry.model.test.ParametricTestResult;

/**
 * This class helps convert a ParametricTestResult object to a String and vice
 * versa.
 * 
 */
public class ParametricResultStringHelper {

  private static ParametricResultStringHelper instance;

  public static ParametricResultStringHelper getInstance() {
    if (instance == null) {
      instance = new ParametricResultStringHelper();
    }
    return instance;
  }

  private ParametricResultStringHelper() {
  }

  public String toString(ParametricTestResult result) {
    return "Test " + (result.getTest() == null ? "" : result.getTest().toString()) + ", result "
        + getResultString(result.getResultValue());
  }

  public String getResultString(float result) {
    return Float.toString(result);
  }

  /**
   * Reads the resultString using Float.parseFloat, and sets the result of
   * <code>result</code> to its float value. Does nothing if the String can't be
   * parsed as a float.
   * 
   * @param resultString
   * @param result
   */
  public void setResultString(String resultString, ParametricTestResult result) {
    try {
      float value = Float.parseFloat(resultString);
      result.setResultValue(value);
    } catch (NumberFormatException e) {

    }
  }
}
