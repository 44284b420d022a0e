package spry.ext.aehr;

import java.util.List;

/**
 * A group of serial bit pins (SerialBitLabels element); the indexes are the 1-based PMR indexes of its pins.
 */
public class PinGroup {
	private String label = null;
	private int groupIndex = -1;
	List<Integer> indexes = null;

	public PinGroup() {
		// nothing
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getGroupIndex() {
		return groupIndex;
	}

	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}

	public List<Integer> getIndexes() {
		return indexes;
	}
}
