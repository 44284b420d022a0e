package spry.model.test;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import spry.model.Test;
import spry.util.Clearable;
import spry.util.NewOptionsManager;

/**
 * Simple class used to hold all results for a particular test, along with a reference to the test object the
 * results are for (especially important if we have multiple tests). Note that this is purely a data structure,
 * and resolves no conflicts / merges no data.
 */
public class ResultsForTest<O, I> implements Serializable, Clearable {

	private static final long serialVersionUID = 1L;

	private O test;

	private Map<I, TestResult> results;

	private Set<Test> otherTestVariants = new HashSet<Test>();

	/**
	 * Construct a new instance for the given test
	 * @param initialTest the test to use when adding new test results
	 */
	public ResultsForTest(O initialTest) {
		this.test = initialTest;
		NewOptionsManager om = NewOptionsManager.getInstance();
		if ((om.optionIsTrue("Allow Multiple Tests Per Number")
				|| (om.optionIsTrue("Allow Multiple Tests Per Name")))) {
			this.results = new LinkedHashMap<I, TestResult>();
		}
		else {
			this.results = new TreeMap<I, TestResult>();
		}

	}

	public TestResult getResult(I key) {
		return this.results.get(key);
	}

	public void addResult(I key, TestResult testResult) {
		if (key != null && testResult != null) {
			// The new result replaces the old one first. If a result already existed, both are
			// kept, old then new, in a TestResultList stored under the same key.
			TestResult old = this.results.put(key, testResult);
			if (old != null) {
				// A result was already stored under this key; keep both
				if (old instanceof TestResultList) {
					((TestResultList) old).addResult(testResult);
					this.results.put(key, old);
				}
				else {
					TestResultList trl = new TestResultList();
					trl.addResult(old);
					trl.addResult(testResult);
					this.results.put(key, trl);
				}
			}
		}
	}

	public O getTest() {
		return test;
	}

	public Collection<TestResult> getResults() {
		return this.results.values();
	}

	/**
	 * If this test is not <i>this.test</i> but has different limits, it's an independent variant of that test
	 * @param test a test to check against our tests/variants
	 */
	public void addTestVariant(Test test) {
		Test thisTest = (this.test instanceof Test) ? (Test) this.test : null;
		if (test != thisTest) {
			// A test is recorded as a variant only when both tests have a given limit and the
			// values differ. A limit that is missing on either side is never compared.
			if ((test.getLowLimit() != null && thisTest.getLowLimit() != null && !thisTest.getLowLimit().equals(
					test.getLowLimit()))
					|| (test.getHighLimit() != null && thisTest.getHighLimit() != null && !test.getHighLimit().equals(
							thisTest.getHighLimit()))) {
				this.otherTestVariants.add(test);
			}
		}
	}

	@Override
	public void clear() {
		if (results != null) {
			results.clear();
		}
	}
}
