/*
 * Defines a test filter rule that names a test by number and name, and optionally a program and
 * device. It also gives these rules a natural ordering.
 */
package spry.ext.carsem;

import spry.util.ConfigRule;

public interface TestFilterRule extends ConfigRule, Comparable<TestFilterRule>{

	public String getProgram();

	public void setProgram(String program);

	public String getDevice();

	public void setDevice(String device);

	public Long getTestNumber();

	public void setTestNumber(Long testNumber);

	public String getTestName();

	public void setTestName(String testName);
	
	@Override
	default public int compareTo(TestFilterRule other) {
		if (other == null) return -1;
		int cmp = this.getTestNumber().compareTo(other.getTestNumber());
		if (cmp==0) cmp = this.getTestName().compareTo(other.getTestName());
		if (cmp == 0) {
			if (this.getProgram() != null) {
				if (other.getProgram() == null) return -1;
				cmp = this.getProgram().compareTo(other.getProgram()); 
			}
			else if (other.getProgram() != null) 
				return 1;
			
			if (cmp != 0) return cmp;
			else {
				if (this.getDevice() != null) {
					if (other.getDevice() == null) return -1;
					return this.getDevice().compareTo(other.getDevice());
				} else if (other.getDevice() != null) return 1;
			}			
		}

		return cmp;
	}
}
