package spry.ext.aehr;

import java.util.Arrays;

/**
 * A power reading of one power supply (PowerResults, PowerValues and PowerReading elements): the reading types
 * (e.g. avolt, acur) and their values, kept in parallel arrays.
 */
public class PowerResult {
	private String patternLabel = null;
	private String readingType = null;
	private String pollTime = null;
	private String psLabel = null;
	private int index = -1;
	private String channelNo = null;
	private String[] readingTypes = new String[2];
	private float[] readings = new float[2];
	private int readingTypesSeen = 0;
	private int readingsSeen = 0;

	public PowerResult() {
		// nothing
	}

	public String getPatternLabel() {
		return patternLabel;
	}

	public void setPatternLabel(String patternLabel) {
		this.patternLabel = patternLabel;
	}

	public void setReadingType(String readingType) {
		this.readingType = readingType;
	}

	public void setPollTime(String pollTime) {
		this.pollTime = pollTime;
	}

	public String getPsLabel() {
		return psLabel;
	}

	public void setPsLabel(String psLabel) {
		this.psLabel = psLabel;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getChannelNo() {
		return channelNo;
	}

	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	public void addReadingType(String type) {
		if (readingTypesSeen == readingTypes.length) {
			readingTypes = Arrays.copyOf(readingTypes, readingTypesSeen * 2);
		}
		readingTypes[readingTypesSeen++] = type;
	}

	public void addReading(float value) {
		if (readingsSeen == readings.length) {
			readings = Arrays.copyOf(readings, readingsSeen * 2);
		}
		readings[readingsSeen++] = value;
	}

	/**
	 * @return the number of reading types added; the first that many entries of getReadingTypes() and getReadings()
	 * belong together
	 */
	public int getReadingTypesSeen() {
		return readingTypesSeen;
	}

	public String[] getReadingTypes() {
		return readingTypes;
	}

	public float[] getReadings() {
		return readings;
	}
}
