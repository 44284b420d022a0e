/*
 * Holds one configured test rule: program, device, test number and name, and optional fresh-unit
 * and known-good-unit counts. The pv flag picks option 2 over option 1 when the results grid lays
 * out its columns.
 */
package spry.ext.carsem;

public class ConfiguredTest implements TestFilterRule {
	private String program, device, name;
	private Long num;
	private Integer fresh, knownGood;
	/**
	 * Defaults to false, which places the test among the single-column option 1 tests.
	 */
	private boolean pv=false;
	
	@Override
	public String getProgram() {
		return program;
	}
	@Override
	public void setProgram(String program) {
		this.program = program;
	}
	@Override
	public String getDevice() {
		return device;
	}
	@Override
	public void setDevice(String device) {
		this.device = device;
	}
	@Override
	public Long getTestNumber() {
		return num;
	}
	@Override
	public void setTestNumber(Long testNumber) {
		this.num = testNumber;
	}
	@Override
	public String getTestName() {
		return name;
	}
	@Override
	public void setTestName(String testName) {
		this.name = testName;
	}
	public Integer getFreshUnit() {
		return fresh;
	}
	public void setFreshUnit(Integer freshUnit) {
		this.fresh = freshUnit;
	}
	public Integer getKnownGoodUnit() {
		return knownGood;
	}
	public void setKnownGoodUnit(Integer knownGoodUnit) {
		this.knownGood = knownGoodUnit;
	}
	public boolean isPv() {
		return pv;
	}
	public void setPv(boolean pv) {
		this.pv = pv;
	}
}
