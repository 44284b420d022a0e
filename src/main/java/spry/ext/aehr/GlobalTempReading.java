package spry.ext.aehr;

import java.util.ArrayList;
import java.util.List;

import spry.reader.stdf.GDR;
import spry.util.StringUtils;

/**
 * The temperature readings of one source in a test step (GlobalTempReadings element), written as a
 * "GlobalTempReading" GDR.
 */
public class GlobalTempReading {
	private String tempSource = null;
	private TestStep testStep = null;
	private List<String[]> readings = new ArrayList<String[]>();
	private String[] minReading = null;
	private String[] maxReading = null;
	private String tempAvg = null;
	private String tempStdDev = null;

	public GlobalTempReading() {
		// nothing
	}

	public void setTempSource(String tempSource) {
		this.tempSource = tempSource;
	}

	public TestStep getTestStep() {
		return testStep;
	}

	public void setTestStep(TestStep testStep) {
		this.testStep = testStep;
	}

	public void addTempReading(String time, String value) {
		readings.add(new String[] { time, value });
	}

	public void setMinReading(String time, String value) {
		minReading = new String[] { time, value };
	}

	public void setMaxReading(String time, String value) {
		maxReading = new String[] { time, value };
	}

	public void setTempAvg(String tempAvg) {
		this.tempAvg = tempAvg;
	}

	public void setTempStdDev(String tempStdDev) {
		this.tempStdDev = tempStdDev;
	}

	/**
	 * @return a GDR of Cn fields: "GlobalTempReading", the test step, the source, average, standard deviation, time and
	 * value of the minimum, time and value of the maximum, then time and value of each reading (empty if not read)
	 */
	public GDR getAsGDR() {
		List<String> values = new ArrayList<String>();
		values.add("GlobalTempReading");
		values.add(testStep == null ? "" : testStep.getTestStepString());
		values.add(text(tempSource));
		values.add(text(tempAvg));
		values.add(text(tempStdDev));
		addPair(values, minReading);
		addPair(values, maxReading);
		readings.forEach(r -> addPair(values, r));

		GDR gdr = new GDR();
		gdr.setFld_cnt(values.size());
		gdr.setValues(values.toArray());
		return gdr;
	}

	private static void addPair(List<String> values, String[] pair) {
		values.add(pair == null ? "" : text(pair[0]));
		values.add(pair == null ? "" : text(pair[1]));
	}

	private static String text(String value) {
		return StringUtils.emptyIfNull(value);
	}
}
