/*
 * Returns a new, empty commons-math SummaryStatistics on each call, so callers never share
 * accumulated values.
 */
package spry.util;

import org.apache.commons.math3.stat.descriptive.StatisticalSummary;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

/** 
 * Create a basic SummaryStats object
 */
public class SummaryStatsGenerator implements StatisticalSummaryGenerator {

    @Override
    public StatisticalSummary generate() {
        return new SummaryStatistics();
    }

}
