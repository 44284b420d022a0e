package spry.ext.aehr;

/**
 * Step or run statistics (StepStatistics, RunStatistics elements).
 */
public class Statistics {
	private String startTime = null;
	private String finishTime = null;
	private String tmRunTime = null;
	private String totalRunTime = null;
	private float yield = Float.NaN;

	public Statistics() {
		// nothing
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(String finishTime) {
		this.finishTime = finishTime;
	}

	public String getTmRunTime() {
		return tmRunTime;
	}

	public void setTmRunTime(String tmRunTime) {
		this.tmRunTime = tmRunTime;
	}

	public String getTotalRunTime() {
		return totalRunTime;
	}

	public void setTotalRunTime(String totalRunTime) {
		this.totalRunTime = totalRunTime;
	}

	/**
	 * @return the yield, NaN when none was read
	 */
	public float getYield() {
		return yield;
	}

	public void setYield(String yield) {
		this.yield = Float.parseFloat(yield);
	}
}
