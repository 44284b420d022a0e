package spry.ext.aehr;

import java.util.ArrayList;
import java.util.List;

/**
 * The results from a single teststep in the AEHR xml data: the oven temperature set point, the power results grouped
 * by index and the power events.
 *
 */
public class TestStepResults {
	private TestStep testStep = null;
	private String ovenTempSetPoint = null;
	private ArrayList<List<PowerResult>> powerResults = new ArrayList<List<PowerResult>>();
	private List<PowerEvent> powerEvents = null;
	
	public TestStepResults() {
		// nothing
	}

	/**
	 * @return the testStep
	 */
	public TestStep getTestStep() {
		return testStep;
	}

	/**
	 * @param testStep the testStep to set
	 */
	public void setTestStep(TestStep testStep) {
		this.testStep = testStep;
	}

	/**
	 * @return the ovenTempSetPoint
	 */
	public String getOvenTempSetPoint() {
		return ovenTempSetPoint;
	}

	/**
	 * @param ovenTempSetPoint the ovenTempSetPoint to set
	 */
	public void setOvenTempSetPoint(String ovenTempSetPoint) {
		this.ovenTempSetPoint = ovenTempSetPoint;
	}

	public void addPowerResult(PowerResult value) {
		List<PowerResult> plList = null;
		
		if (powerResults.size() > value.getIndex()) {
			plList = powerResults.get(value.getIndex());
			if (plList == null) {
				plList = new ArrayList<PowerResult>();
				powerResults.set(value.getIndex(), plList);
			} 
		} else {
			// pad with nulls up to the index, then start a new list at that index
			while (powerResults.size() < value.getIndex()) {
				powerResults.add(null);
			}
			if (value.getIndex() == powerResults.size()) {
				plList = new ArrayList<PowerResult>();
				powerResults.add(plList);
			}	
		}
		
		plList.add(value);			
	}

	public List<List<PowerResult>> getPowerResults() {
		return powerResults;
	}

	public void addPowerEvent(PowerEvent event) {
		if (powerEvents == null) {
			powerEvents = new ArrayList<PowerEvent>();
		}
		
		powerEvents.add(event);
	}

	public List<PowerEvent> getPowerEvents() {
		return powerEvents;
	}
	
	
}
