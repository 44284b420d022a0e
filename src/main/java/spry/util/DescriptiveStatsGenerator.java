package spry.util;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.StatisticalSummary;

/**
 * Create a DescriptiveStatistics object, which keeps the values so that medians and percentiles are available
 */
public class DescriptiveStatsGenerator implements StatisticalSummaryGenerator {

    @Override
    public StatisticalSummary generate() {
        return new DescriptiveStatistics();
    }

}
