package spry.ext.carsem;

/**
 * Back-to-back rule of one test: the reject level used for the test instead of the site's default.
 */
public class BtbTestFilterRule implements TestFilterRule {
	private String program, device, name;
	private Long num;
	Double actualBtbRejectLevel = null;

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
}
