/*
 * Accumulates pass/fail counters and a numeric statistical summary for one test within one group,
 * then derives process-capability indices and goal limits from them. Results enter through
 * summarizeResultsList or the addResult/addTestResult methods. Each result is counted, judged
 * against the low and high limits, optionally dropped by a sanity limit, and otherwise added to
 * the backing StatisticalSummary. Median and percentile getters read stored values when that
 * backing store is a DescriptiveStatistics, fall back to figures held in a FixedStatsSummary, and
 * otherwise return null or NaN. makeCapabilities reads the resulting mean and spread, and
 * createTsr writes the counters and statistics into a TSR record.
 */
package spry.model;

import java.util.Collection;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.StatisticalSummary;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import spry.model.equipment.TesterHeadSite;
import spry.model.test.NumericResult;
import spry.model.test.SanityLimit;
import spry.model.test.TestResult;
import spry.model.util.ResultsSummary;
import spry.model.util.SigmaAlgorithm;
import spry.reader.stdf.TSR;
import spry.util.ApplicationSettings;
import spry.util.FixedStatsSummary;
import spry.util.NewOptionsManager;

/**
 * Summary keyed by a Test and grouped by a value of type T; getCopy relies on the inherited
 * Object.clone, which is shallow.
 */
public class BasicSummary<T extends Comparable<T>> implements Cloneable, ResultsSummary<Test, T> {
    private Test test;
    private T summaryGroup;
    private int executions;
    /**
     * Changed only through its setter and add(); adding results never touches it.
     */
    private int supersededExecutions = 0;
    private int invalidExecutions;
    private int failures;
    private int failedLow = 0;
    private int failedHigh = 0;
    /**
     * Counts failures in which this test is the first entry of the part's failed-test collection.
     */
    private int firstFailed = 0;
    private int supersededFailures = 0;
    private int alarms;
    /**
     * Number of values rejected by the sanity limit; those values still count as executions but
     * never reach the statistics.
     */
    private int filtered = 0;
    /**
     * cpl, cpu and cpk stay null when the matching limit is absent or the ratio comes out NaN.
     */
    private Double cpl = null;
    private Double cpu = null;
    private Double cpk = null;
    /**
     * A null limit means that side is unchecked; setLimitsFromTest fills only null limits, so an
     * explicitly set limit is kept.
     */
    private Float lowLimit = null;
    private Float highLimit = null;
    private SanityLimit currentSanityLimit = null;

    boolean allowSuperseded = NewOptionsManager.getInstance()
            .optionIsTrue("Include Original Results of Retested Parts in Counts");

    /**
     * The object every statistic getter reads; being transient, it is skipped by Java
     * serialization.
     */
    private transient StatisticalSummary stats = null;
    /**
     * Same object as stats when stats is a FixedStatsSummary, else null; every statistic setter
     * writes only through it and does nothing otherwise.
     */
    private FixedStatsSummary settableSummary = null;

    /**
     * Written by makeCapabilities only for a side that has a limit; 0.0 until then.
     */
    private double lowGoalLimit, highGoalLimit;


    /**
     * Limits come from the test first; setStats may then take executions from a
     * FixedStatsSummary's count, since executions is still 0 here.
     */
    public BasicSummary(Test t, T group, StatisticalSummary stats) {
        this.test = t;
        this.summaryGroup = group;
        this.setLimitsFromTest(this.test);
        this.setStats(stats);
    }

    /**
     * No test, so both limits stay null and no value can fail on limits until a test is set.
     */
    public BasicSummary(StatisticalSummary stats) {
        this.test = null;
        this.summaryGroup = null;
        this.setStats(stats);
    }

    /**
     * stats stays null; addValueToStats creates a DescriptiveStatistics on the first value.
     */
    public BasicSummary() {

    }

    /**
     * Resets the counters of the given summary (creating one if needed) and
     * accumulates the results into it, then computes the capabilities.
     */
    public static <T extends Comparable<T>> BasicSummary<T> summarizeResultsList(BasicSummary<T> iSummary,
                                                                                 Collection<TestResult> resultsColl,
                                                                                 Test test,
                                                                                 T headSite) {
        // Passes null limits, so setTest later fills both from the test; parametric stats are on
        // and no sanity filter applies.
        return summarizeResultsList(iSummary, resultsColl, test, headSite, true, null, null, null);
    }

    public static <T extends Comparable<T>> BasicSummary<T> summarizeResultsList(BasicSummary<T> iSummary,
                                                                                 Collection<? extends NumericResult> resultsColl,
                                                                                 Test test,
                                                                                 T headSite,
                                                                                 boolean doParametricStats,
                                                                                 SanityLimit sanityLimit,
                                                                                 Float lowLimit,
                                                                                 Float highLimit) {
        // A null collection returns null and leaves iSummary untouched.
        if (resultsColl == null) {
            return null;
        }

        // DescriptiveStatistics keeps every value so medians and percentiles work;
        // SummaryStatistics keeps only running moments.
        if (iSummary == null) {
            iSummary = new BasicSummary<T>(
                    test, headSite, doParametricStats ? new DescriptiveStatistics() : new SummaryStatistics());
        } else if (doParametricStats) {
            // A reused summary that cannot give a median gets fresh DescriptiveStatistics; one
            // that can keeps its stored values, and the new ones are appended to them.
            if (!iSummary.isMedianValid()) {
                iSummary.setStats(new DescriptiveStatistics());
            }
        }

        final BasicSummary<T> summary = iSummary;
        // Limits are assigned before setTest so explicit values win: for example, a passed low
        // limit of 1.0 against a test low of 0.5 with fixed limits stays 1.0 and marks the test as
        // edited.
        summary.lowLimit = lowLimit;
        summary.highLimit = highLimit;
        summary.currentSanityLimit = sanityLimit;
        // Only these counters restart from zero; alarms and the superseded counters carry over.
        summary.failures = 0;
        summary.firstFailed = 0;
        summary.executions = 0;
        summary.invalidExecutions = 0;
        summary.filtered = 0;
        summary.failedHigh = 0;
        summary.failedLow = 0;

        summary.setTest(test);
        resultsColl.forEach(r -> summary.addResult(r));
        // With no process mean given, the summary's own mean and the configured Cpk goal are used.
        summary.makeCapabilities(null);
        return summary;
    }

    /**
     * The test must be non-null. A limit already set that differs from the test's marks the test
     * edited, unless the test has variable limits; Float.equals compares exact values.
     */
    public void setLimitsFromTest(Test test) {
        if (this.lowLimit == null) {
            this.lowLimit = test.getLowLimit();
        } else if (!(test.isVariableLimits())) {
            if (!this.lowLimit.equals(test.getLowLimit())) {
                test.setLimitIsEdited(true);
            }
        }

        if (this.highLimit == null) {
            this.highLimit = test.getHighLimit();
        } else if (!(test.isVariableLimits())) {
            if (!this.highLimit.equals(test.getHighLimit())) {
                test.setLimitIsEdited(true);
            }
        }
    }

    /**
     * executions is taken from the summary's count only while it is 0, so counts already
     * accumulated are kept.
     */
    public void setStats(StatisticalSummary stats) {
        this.stats = stats;
        if (stats instanceof FixedStatsSummary) {
            settableSummary = (FixedStatsSummary) stats;
            if (this.executions == 0) {
                executions = (int) stats.getN();
            }
        } else {
            settableSummary = null;
        }
    }

    public StatisticalSummary getStats() {
        return this.stats;
    }

    public FixedStatsSummary getSettableSummary() {
        return settableSummary;
    }

    public void setTest(Test value) {
        this.test = value;
        this.setLimitsFromTest(value);
    }

    /**
     * Merges only these counters; statistics, failedLow, failedHigh, invalidExecutions and
     * filtered are left as they are.
     */
    public void add(BasicSummary<T> s) {
        if (s == null) {
            return;
        }
        this.executions += s.executions;
        this.failures += s.failures;
        this.firstFailed += s.firstFailed;
        this.alarms += s.alarms;
        this.supersededExecutions += s.supersededExecutions;
        this.supersededFailures += s.supersededFailures;
    }

    /**
     * SummaryStatistics or a null stats gives false, because neither holds a median.
     */
    public boolean isMedianValid() {
        if (stats instanceof DescriptiveStatistics) {
            return true;
        }
        if (stats instanceof FixedStatsSummary) {
            return !Double.isNaN(((FixedStatsSummary) stats).getMedian());
        } else {
            return false;
        }
    }

    public int getExecutions() {
        return executions;
    }

    public void setExecutions(int executions) {
        this.executions = executions;
    }

    public int getSupersededExecutions() {
        return supersededExecutions;
    }

    public void setSupersededExecutions(int value) {
        supersededExecutions = value;
    }

    public int getFailures() {
        return failures;
    }

    public void setFailures(int failures) {
        this.failures = failures;
    }

    public int getFirstFailed() {
        return firstFailed;
    }

    public void setFirstFailed(int firstFailed) {
        this.firstFailed = firstFailed;
    }

    public int getFailedLow() {
        return this.failedLow;
    }

    public void setFailedLow(int failedLow) {
        this.failedLow = failedLow;
    }

    public int getFailedHigh() {
        return this.failedHigh;
    }

    public void setFailedHigh(int failedHigh) {
        this.failedHigh = failedHigh;
    }

    public int getSupersededFailures() {
        return supersededFailures;
    }

    public void setSupersededFailures(int value) {
        supersededFailures = value;
    }

    public int getFiltered() {
        return filtered;
    }

    public void setFiltered(int value) {
        this.filtered = value;
    }

    public int getAlarms() {
        return alarms;
    }

    public void setAlarms(int alarms) {
        this.alarms = alarms;
    }

    /**
     * Min, max and sum are delegated to stats; their setters are ignored unless stats is a
     * FixedStatsSummary.
     */
    public double getMin() {
        return stats.getMin();
    }

    public void setMin(double min) {
        if (settableSummary != null) {
            settableSummary.setMin(min);
        }
    }

    public double getMax() {
        return stats.getMax();
    }

    public void setMax(double max) {
        if (settableSummary != null) {
            settableSummary.setMax(max);
        }
    }

    public double getSum() {
        return stats.getSum();
    }

    public void setSum(double sums) {
        if (this.settableSummary != null) {
            this.settableSummary.setSum(sums);
        }
    }

    public void setSumSquares(double sumSquares) {
        if (this.settableSummary != null) {
            this.settableSummary.setSumSquares(sumSquares);
        }
    }

    /**
     * The 50th percentile of the stored values; NaN when there is neither stored data nor a
     * settable median.
     */
    public double getMedian() {
        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(50d);
        } else if (settableSummary != null) {
            return settableSummary.getMedian();
        } else {
            return Double.NaN;
        }
    }

    public void setMedian(Double d) {
        if (settableSummary != null && d != null) {
            settableSummary.setMedian((d));
        }

    }

    public Float getLowLimit() {
        return this.lowLimit;
    }

    public void setLowLimit(Float lowLimit) {
        this.lowLimit = lowLimit;
    }

    public Float getHighLimit() {
        return this.highLimit;
    }

    public void setHighLimit(Float highLimit) {
        this.highLimit = highLimit;
    }

    /**
     * Judged only against the limits, with no known pass or fail flag.
     */
    public void addResult(float f) {
        addResult(f, false, false);
    }

    @SuppressWarnings("UnusedAssignment")
    private void addResult(float f, boolean isKnownPass, boolean isKnownFail) {
        this.executions++;
        boolean fail = false;

        if (!isKnownPass && getLowLimit() != null && this.getLowLimit() > f) {
            this.failedLow++;
            fail = true;
        } else if (!isKnownPass && getHighLimit() != null && this.getHighLimit() < f) {
            this.failedHigh++;
            fail = true;
        } else if (isKnownFail) {
            fail = true;
        }

        if (fail) {
            this.failures++;
        }

        // Filtering comes after counting, so a value the sanity limit rejects still counts as an
        // execution and, where it fails, as a failure.
        if (!checkFilters(f)) {
            addValueToStats(f);
        }
    }

    /**
     * Values from a result that is not a TestResult are each counted as a separate execution and
     * judged on limits alone.
     */
    public void addResult(NumericResult nr) {
        if (nr == null) {
            return;
        }

        if (!(nr instanceof TestResult)) {
            for (int i = 0; i < nr.getResultCount(); i++) {
                this.addResult(nr.getResultN(i));
            }

            return;
        }

        TestResult tr = (TestResult) nr;
        addTestResult(tr);
    }

    /**
     * The first result adopts its test when none is set. Fully invalid results change no counter,
     * and invalid-failed ones only raise invalidExecutions.
     */
    public void addTestResult(TestResult tr) {
        if (tr == null) {
            return;
        }

        if (this.test == null) {
            this.test = tr.getTest();
            this.setLimitsFromTest(this.test);
        }

        if (tr.isCompleteResultNotValid()) {

        } else {
            if (!tr.isTestFailedInvalid()) {
                // Only single-value parametric results are judged value by value; multi-value or
                // functional results count once each, using the result's own failed flag.
                if (test.isParametric() && tr.getResultCount() == 1) {

                    // With variable limits, each result's own limits replace the summary's before
                    // it is judged.
                    if (this.test.isVariableLimits()) {
                        lowLimit = tr.getLowLimit();
                        highLimit = tr.getHighLimit();
                    }
                    // Once the limits are edited, the stored pass/fail flag is ignored and the
                    // value is judged again against the current limits.
                    if (this.test.isLimitIsEdited()) {
                        this.addResult(tr.getResultValue());
                    } else {

                        // Within this branch the invalid check is already false, so these reduce
                        // to "not failed" as a known pass and "failed" as a known fail.
                        this.addResult(tr.getResultValue(),
                                !tr.isTestFailedInvalid() && !tr.isFailed(),
                                !tr.isTestFailedInvalid() && tr.isFailed());
                    }

                } else {
                    this.executions++;

                    if (tr.isTestFailed()) {
                        this.failures++;
                        // The part's failed tests are compared by equals against the first element
                        // its iterator returns.
                        if (tr.getPart() != null && tr.getPart().getFailedTests()
                                != null && ! tr.getPart().getFailedTests().isEmpty()
                                && tr.getPart().getFailedTests().iterator().next().equals(tr.getTest())) {
                            this.firstFailed++;
                        }
                        if (test.isParametric()) {
                        } else {
                        }
                    }
                }
            } else {
                this.invalidExecutions++;
            }
        }

        // Every value of a multi-value parametric result goes into the statistics, including those
        // from invalid-failed results, since only fully invalid results are excluded.
        if (test.isParametric() && !tr.isCompleteResultNotValid() && tr.getResultCount() > 1) {
            for (int i = 0; i < tr.getResultCount(); i++) {
                float nextValue = tr.getResultN(i);
                if (currentSanityLimit != null && checkFilters(nextValue)) {
                    continue;
                }

                addValueToStats((double) nextValue);
            }
        }

    }

    /**
     * Returns true when the value is rejected; the low bound is checked first, so one rejected
     * value adds one to filtered.
     */
    private boolean checkFilters(float nextValue) {
        if (this.currentSanityLimit != null) {
            if (!this.currentSanityLimit.applyLow(nextValue)) {
                this.filtered++;
                return true;
            }

            if (!this.currentSanityLimit.applyHigh(nextValue)) {
                this.filtered++;
                return true;
            }
        }
        return false;
    }

    /**
     * A FixedStatsSummary store is neither type, so values added to it are dropped.
     */
    private void addValueToStats(double value) {
        if (this.stats == null) {
            this.stats = new DescriptiveStatistics();
        }

        if (this.stats instanceof DescriptiveStatistics) {
            ((DescriptiveStatistics) this.stats).addValue(value);
        } else if (this.stats instanceof SummaryStatistics) {
            ((SummaryStatistics) this.stats).addValue(value);
        }
    }

    /**
     * Rebuilds the sum of squares from the sample variance, since var = (Σx² − n·mean²)/(n−1). For
     * 1, 2 and 3: variance 1, mean 2, n 3, giving 1·2 + 4·3 = 14 = 1 + 4 + 9.
     */
    public double getSumSquares() {
        double variance = this.stats.getVariance();
        double mean = this.getMean();
        long n = getN();
        return variance * (n - 1) + (mean * mean) * n;
    }

    /**
     * For example, 3 failures in 12 executions gives 0.25; with no executions the result is null.
     */
    public Float getFractionFailed() {
        if (this.getExecutions() > 0) {
            return ((float) this.getFailures()) / this.getExecutions();
        } else {
            return null;
        }
    }

    /**
     * Prefers the count held in stats; when that is 0 and executions is positive, for instance 5
     * with empty stats, it returns 5.
     */
    public long getN() {
        if (this.stats != null && this.stats.getN() != 0 || executions <= 0) {
            return (long) this.stats.getN();
        } else {
            return executions;
        }
    }

    public void setN(long value) {
        if (this.settableSummary != null) {
            this.settableSummary.setN(value);
        }
    }

    public int getInvalidExecutions() {
        return invalidExecutions;
    }

    public void setInvalidExecutions(int value) {
        invalidExecutions = value;
    }

    public long getNumFailed() {
        return this.getFailures();
    }

    public Double getMean() {
        return this.stats == null ? null : this.stats.getMean();
    }

    public void setArithmeticMean(Double value) {
        if (settableSummary != null && value != null) {
            settableSummary.setMean(value);
        }
    }

    public Double getStandardDeviation() {
        return this.stats.getStandardDeviation();
    }

    public void setStandardDeviation(Double value) {
        if (this.settableSummary != null && value != null) {
            this.settableSummary.setStdDev(value);
        }
    }

    public Double getVariance() {
        return this.stats.getVariance();
    }

    public void setVariance(Double value) {
        if (this.settableSummary != null && value != null) {
            this.settableSummary.setVariance(value);
        }
    }

    public Test getTest() {
        return this.test;
    }

    public void makeCapabilities(final Double processMean) {
        double cpkGoal = ApplicationSettings.getInstance().getCpkGoal();
        makeCapabilities(processMean, cpkGoal);
    }

    /**
     * cpl = (mean − low)/3σ and cpu = (high − mean)/3σ, and cpk is the smaller of the two present.
     * With mean 10, σ 1, low 7 and high 16, cpl is 1.0, cpu 2.0 and cpk 1.0.
     */
    public void makeCapabilities(final Double processMean, double cpkGoal) {
        Double meanToUse = processMean == null ? getMean() : processMean;
        if (meanToUse == null) {
            return;
        }

        double stdDev = this.stats.getStandardDeviation();

        if (meanToUse != null) {
            // The old indices are cleared first, so a side whose limit was removed leaves no stale
            // value.
            this.cpl = null;
            this.cpu = null;
            double threeDev = 3.0 * stdDev;

            this.cpk = null;

            if (this.lowLimit != null) {
                this.cpl = (meanToUse - this.lowLimit) / (threeDev);
                // A NaN, as from 0/0 when σ is 0 and the mean sits on the limit, becomes null; a
                // nonzero gap over σ 0 stays infinite.
                if (Double.isNaN(this.cpl)) {
                    this.cpl = null;
                }

                if (this.cpl != null) {
                    this.cpk = this.cpl;
                }

                // With a goal of 1.33, the mean 10 and σ 1 above give a low goal limit of 10 −
                // 3·1.33 = 6.01.
                lowGoalLimit = makeLowLimitForGoalCpl(meanToUse, threeDev, cpkGoal);
            }

            if (this.highLimit != null) {
                this.cpu = (this.highLimit - meanToUse) / threeDev;
                if (Double.isNaN(this.cpu)) {
                    this.cpu = null;
                }

                if (this.cpu != null) {
                    if (this.cpl == null) {
                        this.cpk = this.cpu;
                    } else {
                        this.cpk = Math.min(this.cpl, this.cpu);
                    }
                }

                highGoalLimit = makeHighLimitForGoalCpu(meanToUse, threeDev, cpkGoal);
            }
        }
    }

    /**
     * The low limit that would give exactly the goal cpl at this mean and spread.
     */
    public double makeLowLimitForGoalCpl(double mean, double threeDev, double cplGoal) {
        return mean - threeDev * cplGoal;
    }

    /**
     * The high limit that would give exactly the goal cpu at this mean and spread.
     */
    public double makeHighLimitForGoalCpu(double mean, double threeDev, double cpuGoal) {
        return mean + threeDev * cpuGoal;
    }

    public double getLowGoalLimit() {
        return lowGoalLimit;
    }

    public double getHighGoalLimit() {
        return highGoalLimit;
    }

    public Double getCpl() {
        return this.cpl;
    }

    public void setCpl(Double value) {
        this.cpl = value;
    }

    public Double getCpu() {
        return this.cpu;
    }

    public void setCpu(Double value) {
        this.cpu = value;
    }

    public Double getCpk() {
        return this.cpk;
    }

    public void setCpk(Double value) {
        this.cpk = value;
    }

    public void setQ1(Double q1) {
        if (this.settableSummary != null && q1 != null) {
            this.settableSummary.setQ1(q1);
        }
    }

    public void setQ3(Double q3) {
        if (this.settableSummary != null && q3 != null) {
            this.settableSummary.setQ3(q3);
        }
    }

    /**
     * Null when either quartile is unavailable.
     */
    @SuppressWarnings("BoxingBoxedValue")
    public Double getIqr() {
        Double q3 = getQ3();
        Double q1 = getQ1();
        return q3 != null && q1 != null ? (Double) (q3 - q1) : null;
    }

    /**
     * getPercentile uses a 0–100 scale, so 0.5d means the half-percent point, not the median.
     */
    public Double getPointFivePercent() {
        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(0.5d);
        } else {
            if (settableSummary != null) {
                return settableSummary.getPointFivePct();
            } else {
                return null;
            }
        }
    }

    public Double getTwoPointFivePercent() {
        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(2.5d);
        } else {
            if (settableSummary != null) {
                return settableSummary.getTwoPointFivePct();
            } else {
                return null;
            }
        }
    }

    public Double getNinetySevenPointFivePercent() {
        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(97.5d);
        } else {
            if (settableSummary != null) {
                return settableSummary.getNinetySevenPointFivePct();
            } else {
                return null;
            }
        }
    }

    public Double getNinetyNinePointFivePercent() {
        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(99.5d);
        } else {
            if (settableSummary != null) {
                return settableSummary.getNinetyNinePointFivePct();
            } else {
                return null;
            }
        }
    }

    public Double get10Percent() {
        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(10d);
        } else {
            if (settableSummary != null) {
                return settableSummary.getTenPct();
            } else {
                return null;
            }
        }
    }

    public Double get90Percent() {
        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(90d);
        } else {
            if (settableSummary != null) {
                return settableSummary.getNinetyPct();
            } else {
                return null;
            }
        }
    }


    public Double getQ1() {
        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(25d);
        } else {
            if (settableSummary != null) {
                return settableSummary.getQ1();
            } else {
                return null;
            }
        }
    }

    public Double getQ3() {
        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(75d);
        } else {
            if (settableSummary != null) {
                return settableSummary.getQ3();
            } else {
                return null;
            }
        }
    }

    /**
     * Without a valid median, the observed minimum is used; otherwise the preferred sigma
     * algorithm computes the limit.
     */
    public Double getMinPatLimit() {
        if (!this.isMedianValid()) {
            return this.getMin();
        }
        return SigmaAlgorithm.getPreferredAlgorithm()
                .getMinPat(SigmaAlgorithm.getPreferredSigmaCount(), this);
    }

    /**
     * Without a valid median, the observed maximum is used; otherwise the preferred sigma
     * algorithm computes the limit.
     */
    public Double getMaxPatLimit() {
        if (!this.isMedianValid()) {
            return this.getMax();
        }
        return SigmaAlgorithm.getPreferredAlgorithm()
                .getMaxPat(SigmaAlgorithm.getPreferredSigmaCount(), this);
    }

    /**
     * The copy shares the stats object and the test with this summary; only the group is replaced.
     */
    public <D extends Comparable<D>> BasicSummary getCopy(D newGroup) {
        try {
            @SuppressWarnings("unchecked")
            BasicSummary<D> newBs = (BasicSummary<D>) this.clone();
            newBs.summaryGroup = newGroup;
            return newBs;
        } catch (CloneNotSupportedException cns) {
            cns.printStackTrace();
            return null;
        }
    }

    @Override
    public T getSummaryGroup() {
        return this.summaryGroup;
    }

    @Override
    public void setSummaryGroup(T value) {
        this.summaryGroup = value;
    }

    @Override
    public Test getSummaryKey() {
        return this.test;
    }

    @Override
    public void setSummaryKey(Test newValue) {
        setTest(newValue);
    }

    /**
     * test and headSite must be non-null. With no executions, the max, min, sums and squares are
     * flagged invalid and left unset; the test-time field is always flagged invalid.
     */
    @SuppressWarnings("deprecation")
    public TSR createTsr(LotInsertion li, TesterHeadSite headSite) {
        TSR tsr = new TSR();
        tsr.setTest(test);
        tsr.setTest_typ(test.getTSRTypeCode());
        tsr.setTest_num(test.getNumber());
        tsr.setTest_nam(test.getName());
        tsr.setHead_num(headSite.getHeadNumber().shortValue());
        tsr.setSite_num(headSite.getSiteNumber().shortValue());
        int executions = this.getExecutions();
        tsr.setExec_cnt(executions);
        tsr.setFail_cnt(this.getFailures());
        tsr.setAlrm_cnt(this.getAlarms());
        tsr.setLotInsertion(li);
        tsr.setTestMaxInvalid(executions == 0);
        tsr.setTestMinInvalid(executions == 0);
        tsr.setTestTimeInvalidReserved(true);
        tsr.setTestSumsInvalid(executions == 0);
        tsr.setTestSqrsInvalid(executions == 0);
        tsr.setTestMedianInvalid(!this.isMedianValid());
        tsr.setSeq_name(test.getName());
        tsr.setTest_lbl(test.getName());
        // Values are narrowed to float. A NullPointerException from stats is swallowed, so the TSR
        // returns with whatever was already set.
        try {
            if (executions > 0) {
                tsr.setTest_max((float) this.getMax());
            }
            if (executions > 0) {
                tsr.setTest_min((float) this.getMin());
            }
            if (executions > 0) {
                tsr.setTst_sums((float) this.getSum());
            }
            if (executions > 0) {
                tsr.setTst_sqrs((float) this.getSumSquares());
            }
        } catch (NullPointerException npe) {
        }
        // Written only when a median is available, matching the invalid flag set above.
        if (this.isMedianValid()) {
            try {
                double median = this.getMedian();
                tsr.setTestMedian((float) median);
            } catch (NullPointerException npe) {
            }
        }
        return tsr;
    }
}
