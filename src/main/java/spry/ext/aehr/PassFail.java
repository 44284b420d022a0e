package spry.ext.aehr;

/**
 * Pass/fail value of a DUT or a test step (strPassFail, strStepPassFail, strStepSPF); the constants are the XML text.
 */
public enum PassFail {
	PASS,
	FAIL;

	public boolean isPass() {
		return this == PASS;
	}
}
