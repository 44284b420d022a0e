package spry.model.test;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Sorting result columns: by test number, then test name, then value; null results last.
 */
public class TestResultComparatorTest {

	@Test
	public void ordersByNumberThenNameThenValue() {
		spry.model.Test t100a = new spry.model.Test(100, "A");
		spry.model.Test t100b = new spry.model.Test(100, "B");
		spry.model.Test t200a = new spry.model.Test(200, "A");
		TestResult r200a = new SimpleTestResult(t200a, null, 1f);
		TestResult r100b = new SimpleTestResult(t100b, null, 0f);
		TestResult r100a9 = new SimpleTestResult(t100a, null, 9f);
		TestResult r100a10 = new SimpleTestResult(t100a, null, 10f);
		List<TestResult> results = new ArrayList<>(Arrays.asList(null, r200a, r100b, r100a10, r100a9));

		results.sort(TestResultComparator.getInstance());

		assertEquals(Arrays.asList(r100a9, r100a10, r100b, r200a, null), results);
	}
}
