/*
 * Holds one float result tagged with a test index and part index, plus a copy constructor
 * duplicating all three fields.
 */
package spry.model;

public class MinimalTestResult {  
  public int    testIndex, partIndex;
  public float  result;
  
  public MinimalTestResult() {}
  
  public MinimalTestResult(MinimalTestResult source) {
    this.testIndex = source.testIndex;
    this.partIndex = source.partIndex;
    this.result    = source.result;
  }
}
