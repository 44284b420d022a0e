package spry.model;

/**
 * Returns basic information about how many parts were tested, passed, or failed.
 *
 */
public class TestedCounts {

	long tested = 0;
	long good = 0;
	long failed = 0;

	public TestedCounts() {
	}

	public long getTested() {
		return tested;
	}

	public void setTested(long tested) {
		this.tested = tested;
	}

	public long getGood() {
		return good;
	}

	public void setGood(long good) {
		this.good = good;
	}

	public long getFailed() {
		return failed;
	}

	public void setFailed(long failed) {
		this.failed = failed;
	}

}
