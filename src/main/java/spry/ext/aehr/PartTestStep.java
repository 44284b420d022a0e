package spry.ext.aehr;

import com.google.common.collect.Table;
import com.google.common.collect.Tables;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The results of one DUT in one test step (TestSteps element of an AbtsReportData).
 * The power results and events are indexes into the lists of the step's TestStepResults.
 */
public class PartTestStep {
	private DUT dut = null;
	private TestStep ts = null;
	private PassFail stepPF = null;
	private PassFail stepSPF = null;
	private Boolean untested = null;
	private List<Short> powerResults = new ArrayList<Short>();
	private List<Short> powerEvents = new ArrayList<Short>();
	private String stepAbin = null;
	private Integer stepNBin = null;
	private List<String> stepRBins = new ArrayList<String>();
	private List<Long> bitMapValues = null;
	private Table<String, String, String> pwmValues = null;
	private Map<String, String> analysisValues = null;

	public PartTestStep() {
		// nothing
	}

	public DUT getDut() {
		return dut;
	}

	public void setDut(DUT dut) {
		this.dut = dut;
	}

	public TestStep getTs() {
		return ts;
	}

	public void setTs(TestStep ts) {
		this.ts = ts;
	}

	public PassFail getStepPF() {
		return stepPF;
	}

	public void setStepPF(PassFail stepPF) {
		this.stepPF = stepPF;
	}

	public PassFail getStepSPF() {
		return stepSPF;
	}

	public void setStepSPF(PassFail stepSPF) {
		this.stepSPF = stepSPF;
	}

	public void setUntested(Boolean untested) {
		this.untested = untested;
	}

	public List<Short> getPowerResults() {
		return powerResults;
	}

	public List<Short> getPowerEvents() {
		return powerEvents;
	}

	public String getStepAbin() {
		return stepAbin;
	}

	public void setStepAbin(String stepAbin) {
		this.stepAbin = stepAbin;
	}

	/**
	 * @return the step bin number, null if none was read
	 */
	public Integer getStepNBin() {
		return stepNBin;
	}

	public void setStepNBin(int stepNBin) {
		this.stepNBin = stepNBin;
	}

	public List<String> getStepRBins() {
		return stepRBins;
	}

	public void addBitMapValue(String value) {
		if (bitMapValues == null) {
			bitMapValues = new ArrayList<Long>();
		}
		bitMapValues.add(Long.valueOf(value));
	}

	/**
	 * @return the serial bit map words, null if none were read
	 */
	public List<Long> getBitMapValues() {
		return bitMapValues;
	}

	public void addPwm(String pin, String name, String value) {
		if (pwmValues == null) {
			pwmValues = Tables.newCustomTable(new LinkedHashMap<String, Map<String, String>>(), LinkedHashMap::new);
		}
		pwmValues.put(pin, name, value);
	}

	/**
	 * @return the PWM values by pin and value name, null if none were read
	 */
	public Table<String, String, String> getPwmValues() {
		return pwmValues;
	}

	public void addAnalysisValue(String key, String value) {
		if (analysisValues == null) {
			analysisValues = new LinkedHashMap<String, String>();
		}
		analysisValues.put(key, value);
	}

	/**
	 * @return the die id fields by name, null if none were read
	 */
	public Map<String, String> getAnalysisValues() {
		return analysisValues;
	}
}
