/*
 * Lists three file outcomes, each pairing a fixed label string with a readable description, both
 * set at construction and exposed through getters.
 */
package spry.ext.carsem;

public enum FileOutcome {
	Passed("PASS", "Pass"),
	NotApplicable("NOT_APPLICABLE", "Not Applicable"),
	Failed("DOUBLE_UNIT", "Double Unit");
	
	private String fileLabel, desc;

	private FileOutcome(String fileLabel, String desc) {
		this.fileLabel=fileLabel;
		this.desc=desc;
	}

	public String getFileLabel() {
		return fileLabel;
	}

	public String getDesc() {
		return desc;
	}
}
