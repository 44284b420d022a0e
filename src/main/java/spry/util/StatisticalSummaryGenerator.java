/*
 * Contract for producing a Commons Math StatisticalSummary without arguments.
 */
package spry.util;

import org.apache.commons.math3.stat.descriptive.StatisticalSummary;

public interface StatisticalSummaryGenerator {

    public StatisticalSummary generate();
} // End StatisticalSummaryGenerator interface
