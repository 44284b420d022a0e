package spry.ext.carsem;

public class PartResult
{
	Boolean opt1Passed = null;
	Boolean opt2Passed = null;
	Boolean opt3Passed = null;
	int flagged = 0;
	int tested = 0;
	//true if passed (based on options, but could be skipped)
	Boolean overallPass = null;
	boolean duplicateSerial = false;
	int opt2Flagged = 0;
	int opt2Tested = 0;
	int opt3Flagged = 0;
	int opt3Tested = 0;
	boolean doubleUnit = false;

	/**
	 * A unit fails on a duplicate serial, a failed option 1, or a failed option 3 when neither of
	 * the other options ran. Option 2 never decides the result, and overallPass is set as a side
	 * effect.
	 */
	public boolean isOverallFail()
	{
		boolean newUnit = true;
		if (duplicateSerial) {
			newUnit = false;
		} else if (opt1Passed == null || opt1Passed) {
			// option 1 passed or was not tested: unit stays new
		} else {
			newUnit = false;
		}

		if (opt1Passed == null && opt2Passed == null && opt3Passed != null && opt3Passed == false) {
			newUnit = false;
		}
		if (!newUnit) {
			overallPass = false;
		} else {
			overallPass = true;
		}
		return !newUnit;
	}
}
