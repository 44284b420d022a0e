/*
 * Holds one test step's identity numbers (wafer step, step, step sequence, cumulative sequence),
 * with an optional label, its results, statistics, pins, the parts used and a table of limits
 * keyed by sequence and pin. Equality, hashing and ordering all use only the four numbers, so the
 * label and attached data never affect them. getLimit reads the limit table and picks a low/high
 * pair by the kind of test named.
 */
package spry.ext.aehr;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.compress.utils.Lists;

import spry.util.Pair;

/**
 * Hold the result details for a test step, along with the PartTestSteps (the Parts used in that step).
 *
 */
public class TestStep implements Comparable<TestStep> {
	private int waferStepNum;
	private int stepNum;
	private int stepSeqNum;
	private int cumSeqNum;
	private String label;
	/**
	 * Starts empty, and getPartTestSteps hands out this list itself, so a caller's changes alter
	 * it.
	 */
	private List<PartTestStep> partTestSteps = Lists.newArrayList();
	private TestStepResults results = null;
	private Statistics stats = null;
	/**
	 * Stays null until the first addPin, so getPins returns null rather than an empty list when no
	 * pin was added.
	 */
	private List<Integer> pins = null;
	/**
	 * Built on the first toString call and returned unchanged after that.
	 */
	private String cachedString = null;
	/**
	 * Rows are sequences and columns are pins, created on the first accepted entry; a later entry
	 * for the same sequence and pin replaces the earlier one.
	 */
	private Table<String, String, LimitEntry> seqPinLimits = null;
	
	public TestStep(int waferStepNum, int stepNum, int stepSeqNum, int cumSeqNum) {
		this.waferStepNum = waferStepNum;
		this.stepNum = stepNum;
		this.stepSeqNum = stepSeqNum;
		this.cumSeqNum = cumSeqNum;
	}
	/**
	 * @return the results
	 */
	public TestStepResults getResults() {
		return results;
	}
	/**
	 * @param results the results to set
	 */
	public void setResults(TestStepResults results) {
		this.results = results;
	}
	
	public void addPartTestStep(PartTestStep partTestStep) {
		partTestSteps.add(partTestStep);
	}
	
	public List<PartTestStep> getPartTestSteps() {
		return partTestSteps;
	}
	/**
	 * @return the waferStepNum
	 */
	public int getWaferStepNum() {
		return waferStepNum;
	}
	/**
	 * @param waferStepNum the waferStepNum to set
	 */
	public void setWaferStepNum(int waferStepNum) {
		this.waferStepNum = waferStepNum;
	}
	/**
	 * @return the stepNum
	 */
	public int getStepNum() {
		return stepNum;
	}
	/**
	 * @param stepNum the stepNum to set
	 */
	public void setStepNum(int stepNum) {
		this.stepNum = stepNum;
	}
	/**
	 * @return the stepSeqNum
	 */
	public int getStepSeqNum() {
		return stepSeqNum;
	}
	/**
	 * @param stepSeqNum the stepSeqNum to set
	 */
	public void setStepSeqNum(int stepSeqNum) {
		this.stepSeqNum = stepSeqNum;
	}
	/**
	 * @return the cumSeqNum
	 */
	public int getCumSeqNum() {
		return cumSeqNum;
	}
	/**
	 * @param cumSeqNum the cumSeqNum to set
	 */
	public void setCumSeqNum(int cumSeqNum) {
		this.cumSeqNum = cumSeqNum;
	}
	/**
	 * Example: wafer step 1, step 2, step sequence 3, cumulative 4 and label "X" give "1_2_3_4_X";
	 * a null or empty label leaves off the last part, giving "1_2_3_4".
	 */
	public String getRecordDesc() {
		StringBuilder sb = new StringBuilder();
		sb.append(waferStepNum);
		sb.append("_").append(stepNum).append("_");
		sb.append(stepSeqNum).append("_").append(cumSeqNum);
		if (label != null && !label.isEmpty()) {
			sb.append("_").append(label);
		}
		
		return sb.toString();
	}
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @return the stats
	 */
	public Statistics getStats() {
		return stats;
	}
	/**
	 * @param stats the stats to set
	 */
	public void setStats(Statistics stats) {
		this.stats = stats;
	}
	public void addPin(Integer pin) {
		if (pins == null) {
			pins = new ArrayList<Integer>();
		} 
		pins.add(pin);		
	}
	
	public List<Integer> getPins() {
		return pins;
	}
	
	public void addLimitEntry(LimitEntry value) {
		// Null entries are dropped silently; a null sequence is reported on stderr and dropped,
		// since Guava tables do not accept null keys.
		if (value == null) {
			return;
		} else if (value.sequence == null) {
			System.err.println("Unexpected null sequence");
			return;
		}
		
		if (seqPinLimits == null) {
			seqPinLimits = TreeBasedTable.create();
		}
		seqPinLimits.put(value.sequence, value.pin, value);
	}
	
	/**
	 * Returns null when sequence is null, no limits were added, nothing is stored for the sequence
	 * and pin, or neither bound was found; otherwise one side of the pair may still be null.
	 */
	public Pair<Float, Float> getLimit(String testName, String pin, String sequence) {
		LimitEntry limitEntry = null;
		if (sequence == null) {
			return null;		
		} else if (seqPinLimits == null) {
			return null;
		}
		
		limitEntry = seqPinLimits.get(sequence, pin);
		Float l = null;
		Float h = null;
		if (limitEntry == null) {
			return null;
		} else {
			// Matching ignores case and voltage names are checked first: "PVOLT_A" reads VLL and
			// VLH, "ACUR1" reads ILL and ILH, and any other name finds no bounds.
			if (testName.toLowerCase().contains("avolt") || testName.toLowerCase().contains("pvolt")) {
				l = limitEntry.tests.get("VLL");
				h = limitEntry.tests.get("VLH");
			} else if (testName.toLowerCase().contains("acur") || testName.toLowerCase().contains("pcur")) {
				l = limitEntry.tests.get("ILL");
				h = limitEntry.tests.get("ILH");
			}
		}
		
		if (l != null || h != null) {
			return new Pair<Float, Float>(l, h);
		} else {
			return null;
		}
		
	}
	
	/**
	 * Uses the same four numbers as compareTo, so steps that are equal hash alike whatever their
	 * labels.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(waferStepNum, stepNum, stepSeqNum, cumSeqNum);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null || ! (obj instanceof TestStep)) {
			return false;
		} else {
			TestStep other = (TestStep) obj;
			return (compareTo(other) == 0);
		}
	}
	
	/**
	 * Shows only wafer step and step, so steps differing just in sequence numbers print the same.
	 */
	@Override
	public String toString() {
		if (cachedString == null) {
			cachedString = String.format("(%d_%d)", waferStepNum, stepNum);
		}
		
		return cachedString;
	}
	
	/**
	 * The static XmlToStdf flags pick the format; for 1, 2, 3, 4 both flags give "(1_2_3_4)",
	 * cumulative only "(2_3_4)", wafer step only "(1_2)", neither "(2)".
	 */
	public String getTestStepString() {
		if (XmlToStdf.useCumSeqNum) {
			if (XmlToStdf.includeWaferStep) {
				return String.format("(%d_%d_%d_%d)", this.getWaferStepNum(), this.getStepNum(), this.getStepSeqNum(), this.getCumSeqNum());
			} else {
				return String.format("(%d_%d_%d)", this.getStepNum(), this.getStepSeqNum(), this.getCumSeqNum());
			}
		} else {
			if (XmlToStdf.includeWaferStep) {
				return String.format("(%d_%d)", this.getWaferStepNum(), this.getStepNum());
			} else {
				return String.format("(%d)", this.getStepNum());
			}	
		}
	}
	
	@Override
	public int compareTo(TestStep o) {
		if (o == null) {
			// Treats this step as less than null, so null sorts after every step.
			return -1;
		} else {
			int cumSeqCompare = (this.cumSeqNum - o.cumSeqNum);
			int waferStepCompare = (this.waferStepNum - o.waferStepNum);
			int stepCompare = (this.stepNum - o.stepNum);
			int stepSeqCompare = (this.stepSeqNum - o.stepSeqNum);
			// order by cumulative sequence, then wafer step, step and step sequence
			int rtn = cumSeqCompare;
			// Each later key is used only on a tie; cumulative 5 against 5 with wafer steps 1 and
			// 2 returns -1 before step numbers are looked at.
			if (rtn == 0) {
				rtn = waferStepCompare;
			}
			if (rtn == 0) {
				rtn = stepCompare;
			}
			if (rtn == 0) {
				rtn = stepSeqCompare;
			}
			
			return rtn;
		}
	}

}
