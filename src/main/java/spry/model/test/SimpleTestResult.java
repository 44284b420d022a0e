/*
 * Wraps one test, one part insertion and one nullable result, all fixed at construction, behind
 * the TestResult interface. Every setter does nothing, so the values never change after
 * construction, and the object always reports exactly one result. Pass or fail is not stored: it
 * is worked out on each call from the test's limits and its pass-on-equal flags.
 */
package spry.model.test;

import spry.model.AbstractDataHolder;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;

/**
 * A simple bean to hold data about the test and result.
 */
public class SimpleTestResult extends AbstractDataHolder implements TestResult {

	private Test test;

	private PartInsertion part;

	private Float result;

	public SimpleTestResult(Test t, PartInsertion p, Float result) {
		this.test = t;
		this.part = p;
		this.result = result;
	}

	/**
	 * Returns the same instance, not a copy.
	 */
	@Override
	public TestResult getLightweightCopy() {
		return this;
	}

	/**
	 * Orders by test, then part, then result, and a null sorts after a non-null. When both tests
	 * are null, the answer is 0 without looking at part or result, and the same holds when both
	 * parts are null.
	 */
	@Override
	public int compareTo(TestResult o) {
		if (o == null) {
			return -1;
		}
		if (test == null) {
			if (o.getTest() == null) {
				return 0;
			}
			else {
				return 1;
			}
		}
		else {
			if (o.getTest() == null) {
				return -1;
			}
			else {
				int cmp = getTest().compareTo(o.getTest());
				if (cmp != 0) {
					return cmp;
				}
			}
		}
		if (part == null) {
			if (o.getPart() == null) {
				return 0;
			}
			else {
				return 1;
			}
		}
		else {
			if (o.getPart() == null) {
				return -1;
			}
			else {
				int cmp = getPart().compareTo(o.getPart());
				if (cmp != 0) {
					return cmp;
				}
			}
		}
		// A null result returns 1 even if the other result is also null. Otherwise the comparison
		// is against the other result's first value; Float.compare places a NaN value above every
		// number.
		if (result == null) {
			return 1;
		}
		return Float.compare(result, o.getResultN(0));
	}

	/**
	 * A null result, or a test set to ignore limits, never fails. With a low limit of 1.0, a
	 * result of 1.0 passes when pass-on-low-equal is set and fails when it is not; the high limit
	 * works the same way.
	 */
	@Override
	public boolean isFailed() {
		if (result == null || test.isIgnoreLimits()) {
			return false;
		}
		if (test.getLowLimit() != null) {
			if (test.isPassOnLowEqual()) {
				if (test.getLowLimit() > result) {
					return true;
				}
			}
			else if (test.getLowLimit() >= result) {
				return true;
			}
		}
		if (test.getHighLimit() != null) {
			if (test.isPassOnHighEqual()) {
				if (test.getHighLimit() < result) {
					return true;
				}
			}
			else if (test.getHighLimit() <= result) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isFailedInvalid() {
		return false;
	}

	@Override
	public PartInsertion getPart() {
		return part;
	}

	@Override
	public void setPart(PartInsertion part) {
		// no, don't change anything
	}

	@Override
	public Test getTest() {
		return test;
	}

	@Override
	public void setTest(Test test) {
		// no, don't change anything
	}

	@Override
	public boolean isTestFailed() {
		return isFailed();
	}

	@Override
	public void setTestFailed(boolean passed) {
		// no, don't change anything
	}

	@Override
	public boolean isTestFailedInvalid() {
		return false;
	}

	@Override
	public void setTestFailedInvalid(boolean failedInvalid) {
		// no, don't change anything
	}

	@Override
	public String getResultString() {
		return result == null ? "" : result.toString();
	}

	@Override
	public void setResultString(String resultString) {
		// no, don't change anything
	}

	@Override
	public int getResultCount() {
		return 1;
	}

	@Override
	public void setResultCount(int count) {
		// no, don't change anything
	}

	@Override
	public float getResultValue() {
		return result == null ? Float.NaN : result;
	}

	/**
	 * The index is ignored, because only one value is held. A null result gives NaN.
	 */
	@Override
	public float getResultN(int i) {
		return result == null ? Float.NaN : result;
	}

	@Override
	public void setResultN(int i, float result) {
		// no, don't change anything
	}

	@Override
	public boolean isCompleteResultNotValid() {
		return false;
	}

	@Override
	public boolean isTestNotExecuted() {
		return false;
	}

	@Override
	public TestConditionSet getTestConditionN(int i) {
		return null;
	}

	@Override
	public void setTestConditionN(int i, TestConditionSet condition) {
		// no, don't change anything
	}

	@Override
	public Float getLowLimit() {
		if (test == null) {
			return null;
		}
		return test.getLowLimit();
	}

	@Override
	public Float getHighLimit() {
		if (test == null) {
			return null;
		}
		return test.getHighLimit();
	}

	@Override
	public String toString() {
		return getResultString();
	}
}
