package spry.util;

/**
 * declares a result / model accumulator / etc. on which clear() is called to re-set the class
 * its in, typically so that the same object can be used again to calculate new final values
 */
public interface Clearable
{

	/**
	 * Resets state so the same object can compute new values.
	 */
	void clear();

}
