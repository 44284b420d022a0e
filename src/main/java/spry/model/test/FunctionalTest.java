package spry.model.test;

import spry.model.Test;
import spry.reader.stdf.FTR;

/**
 * A functional test. Only the test number, text and time set are kept, and the number and text
 * live in the base test.
 */
public class FunctionalTest extends Test {

	private String time_set;

	/** Initialize a new <code>FunctionalTest</code>. */
	public FunctionalTest(long num, String name) {
		super(num, name);
	}

	/** Initialize a new <code>FunctionalTest</code>. */
	public FunctionalTest(FTR ftr) {
		super(ftr.getTest_num(), ftr.getTest_txt());
		this.time_set = ftr.getTime_set();
	}

	// Some getters and setters to enhance readability of using the object.

	public long getTest_num() { return getNumber(); }

	public void setTest_num(long test_num) { setNumber(test_num); }

	public String getTest_txt() { return getName(); }

	public void setTest_txt(String test_txt) { setName(test_txt); }

	public String getTime_set() { return time_set; }

	public void setTime_set(String time_set) { this.time_set = time_set; }

	@Override
	public String getTSRTypeCode() {
		// Test type code as used in STDF test synopsis records.
		return "F";
	}

	@Override
	public TestSubType getSubType() {
		return TestSubType.functional;
	}

}
