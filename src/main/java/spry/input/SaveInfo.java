package spry.input;

import java.util.HashSet;
import java.util.Set;

import spry.model.Test;

/**
 * Information about saving the current data file. This keeps track of the state of the file's records, in particular which Test information has already been written.
 */
public class SaveInfo {
	private Set<Test> writtenTests = new HashSet<>();
	private boolean saveAllInfo = false;
	/** The key used to store the preference that determine if all test info should be included in all records when saving */
	public static final String ALWAYS_WRITE_FULL_TEST_INFO = "Save All Test Info In Every Record";

	public SaveInfo() {
	}

	public SaveInfo(boolean saveAll) {
		this.saveAllInfo = saveAll;
	}

	/**
	 * Determine if this is the first write of this file for this particular test. This is really trying to answer the question if a particular {@link spry.reader.stdf.PTR} should write out all the information about the test (name, low limit, high limit...) or just the result and test number.
	 *
	 * @param t
	 *          The {@link spry.model.Test} to check
	 * @return true if all info is to be saved, the record has no Test, or no information has been written about this Test
	 */
	public boolean isFirstWriteForTest(Test t) {
		return saveAllInfo || t == null || !writtenTests.contains(t);
	}

	/**
	 * Record a {@link spry.model.Test} as having been written.
	 *
	 * @param t
	 *          The Test to add
	 */
	public void setFirstWriteForTest(Test t) {
		writtenTests.add(t);
	}

	public boolean isSaveAllInfo() {
		return saveAllInfo;
	}

	/**
	 * Determines if all possible information should be saved (test name, low, high... ) or just enough to allow combining with other files.
	 *
	 * @param saveAllInfo
	 *          If true all info will be saved with every instance of a test record.
	 */
	public void setSaveAllInfo(boolean saveAllInfo) {
		this.saveAllInfo = saveAllInfo;
	}
}
