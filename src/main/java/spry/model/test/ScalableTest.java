/*
 * Declares the one operation a test must offer to expose its result scaling exponent.
 */
package spry.model.test;

public interface ScalableTest {
	public short getRes_scal();
}
