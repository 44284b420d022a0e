package spry.ext.carsem;

/**
 * Result of one test on one part of a site for the back-to-back check: the value shown in the report,
 * its difference to the result of the part tested before it on the site (NaN when there is none) and
 * whether the check flagged it.  Results of configured (option 1) tests are flagged by their value.
 */
public class B2bResult {
	boolean flagged = false;
	boolean configuredTest = false;
	Object result = null;
	float b2b = Float.NaN;
}
