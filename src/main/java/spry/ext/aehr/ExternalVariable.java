package spry.ext.aehr;

import java.util.ArrayList;
import java.util.List;

import spry.reader.stdf.GDR;

/**
 * An external variable of a test step (GlobalExternalVariables element), written as an "ExternalVariable" GDR.
 */
public class ExternalVariable {
	private TestStep testStep;
	private String label = null;
	private List<String> values = new ArrayList<String>();

	public ExternalVariable(TestStep testStep) {
		this.testStep = testStep;
	}

	public TestStep getTestStep() {
		return testStep;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param name the element name (nValue, dMin, unPrecision ...)
	 * @param value the element text
	 */
	public void addValue(String name, String value) {
		values.add(name);
		values.add(value);
	}

	/**
	 * @return a GDR of Cn fields: "ExternalVariable", the test step, the label, then element name and value of each
	 * value read
	 */
	public GDR getAsGDR() {
		List<String> fields = new ArrayList<String>();
		fields.add("ExternalVariable");
		fields.add(testStep == null ? "" : testStep.getTestStepString());
		fields.add(label == null ? "" : label);
		fields.addAll(values);

		GDR gdr = new GDR();
		gdr.setFld_cnt(fields.size());
		gdr.setValues(fields.toArray());
		return gdr;
	}
}
