package spry.model.test;

import java.util.Comparator;

import spry.model.util.TestSorter;
import spry.util.SortUtils;

/**
 * Orders test results by their test (number, then name), then by value. Null results, results
 * without a test and results without a value sort last.
 */
public class TestResultComparator implements Comparator<TestResult> {

	private static final TestResultComparator instance = new TestResultComparator();

	private final TestSorter testSorter = new TestSorter(TestSorter.SORT_BY_NUMBER);

	public static TestResultComparator getInstance() {
		return instance;
	}

	private TestResultComparator() {
	}

	@Override
	public int compare(TestResult r1, TestResult r2) {
		if (r1 == null || r2 == null) {
			return r1 == r2 ? 0 : (r1 == null ? 1 : -1);
		}
		int cmp = testSorter.compare(r1.getTest(), r2.getTest());
		if (cmp != 0) {
			return cmp;
		}
		boolean hasValue1 = hasValue(r1);
		boolean hasValue2 = hasValue(r2);
		if (hasValue1 && hasValue2) {
			return Float.compare(r1.getResultN(0), r2.getResultN(0));
		}
		if (hasValue1 != hasValue2) {
			return hasValue1 ? -1 : 1;
		}
		return SortUtils.compareComparables(r1.getResultString(), r2.getResultString());
	}

	private static boolean hasValue(TestResult r) {
		return r.getResultCount() > 0 && !r.isCompleteResultNotValid();
	}
}
