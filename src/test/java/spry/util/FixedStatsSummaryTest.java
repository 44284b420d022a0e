package spry.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.junit.Test;

public class FixedStatsSummaryTest {

	@Test
	public void medianAndQuartilesAreKeptOnlyWhenTheValuesAreKnown() {
		DescriptiveStatistics kept = new DescriptiveStatistics(new double[] { 1, 2, 3, 4, 5 });
		FixedStatsSummary fixed = FixedStatsSummary.makeSummary(kept);
		assertEquals(3.0, fixed.getMedian(), 0);
		assertEquals(kept.getPercentile(25), fixed.getQ1(), 0);
		assertEquals(15.0, fixed.getSum(), 0);
		assertEquals(5, fixed.getN());

		SummaryStatistics sums = new SummaryStatistics();
		sums.addValue(1);
		sums.addValue(3);
		fixed = FixedStatsSummary.makeSummary(sums);
		assertEquals(2.0, fixed.getMean(), 0);
		assertTrue(Double.isNaN(fixed.getMedian()));
		assertNull(fixed.getQ1());
	}
}
