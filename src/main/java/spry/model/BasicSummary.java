/*
 * Aggregates numeric results for one test within one summary group into counts (executions,
 * failures, low/high failures, filtered values), a statistics object and process capability
 * indices (Cpl, Cpu, Cpk with goal limits). summarizeResultsList resets the counts, feeds every
 * result through addResult, and then calls makeCapabilities, so that order must be kept for the
 * indices to reflect the counted values. The statistics object is either a Commons Math
 * DescriptiveStatistics (keeps values, so medians and percentiles are available), a
 * SummaryStatistics (running moments only) or a FixedStatsSummary whose values are set directly
 * through the setters. createTsr turns the finished summary into an STDF TSR record.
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
 * Basic summary class for aggregated results for a {@link Test} within a summary group.
 */
public class BasicSummary<T extends Comparable<T>>
                implements Cloneable, ResultsSummary<Test, T> {
   private Test test;
   private T summaryGroup;
   /**
    * Counts every result passed in, including values later rejected by the sanity limit; it is
    * seeded from the stats N when a FixedStatsSummary is installed.
    */
   private int executions;
   private int supersededExecutions = 0;
   private int invalidExecutions;
   private int failures;
   /**
    * Low and high failures are counted only by the float path of addResult, so a summary built
    * from non-parametric or multi-value results keeps these at zero.
    */
   private int failedLow = 0;
   private int failedHigh = 0;
   /**
    * Counts failing results where this test was the first failed test of the part.
    */
   private int firstFailed = 0;
   private int supersededFailures = 0;
   private int alarms;
   /**
    * Number of values rejected by the sanity limit; they still count as executions but never reach
    * the stats.
    */
   private int filtered = 0;

   /**
    * Capability indices stay null until makeCapabilities runs and are null again when the matching
    * limit is missing or the index is NaN.
    */
   private Double cpl = null;
   private Double cpu = null;
   private Double cpk = null;

   /**
    * Active limits used for pass/fail and capability; with variable test limits they are
    * overwritten by each single-value parametric result, so the last result's limits remain.
    */
   private Float lowLimit = null;
   private Float highLimit = null;
   private SanityLimit currentSanityLimit = null;

   boolean allowSuperseded = NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts");
   private transient StatisticalSummary stats = null;
   /**
    * Non-null only when stats is a FixedStatsSummary; every setter below writes through it and
    * silently does nothing otherwise.
    */
   private FixedStatsSummary settableSummary = null;
   /**
    * Goal limits stay 0 until makeCapabilities runs with the matching test limit present.
    */
   private double lowGoalLimit;
   private double highGoalLimit;

   public BasicSummary(Test t, T group, StatisticalSummary stats) {
       test = t;
       summaryGroup = group;
       // Limits are still null here, so they are copied from the test and the edited flag is never
       // set by this call; the test must not be null.
       this.setLimitsFromTest(test);
       setStats(stats);
   }

   public BasicSummary(StatisticalSummary stats) {
       // Limits stay null until setTest or the first added test result supplies a test.
       test = null;
       summaryGroup = null;
       setStats(stats);
   }

   /**
    * Stats stay null until setStats is called or the first value is added.
    */
   public BasicSummary() {}

   public static <T extends Comparable<T>> BasicSummary<T> summarizeResultsList(
            BasicSummary<T> iSummary,
        Collection<TestResult> resultsColl,
        Test test,
        T headSite) {
        // Uses parametric stats, no sanity limit and null limits, so the test's own limits become
        // the active limits.
        return summarizeResultsList(iSummary,resultsColl,test,headSite,true,null,null,null);
   }
   public static <T extends Comparable<T>> BasicSummary<T> summarizeResultsList
         (BasicSummary<T> iSummary,
            Collection<? extends NumericResult> resultsColl,
            Test test, T headSite,
            boolean doParametricStats,
            SanityLimit sanityLimit,
            Float lowLimit, Float  highLimit
            ) {


      // A null collection yields null rather than an empty summary.
      if (resultsColl == null) {
         return null;
      } else {
         if (iSummary == null) {
            // Parametric stats need DescriptiveStatistics because only it can give medians and
            // percentiles; otherwise the lighter SummaryStatistics keeps running moments only.
            iSummary = new BasicSummary<T>(test, headSite, doParametricStats ? new DescriptiveStatistics() : new SummaryStatistics());
         } else if (doParametricStats && !iSummary.isMedianValid()) {
            // Replacing the stats discards any values already held by the reused summary.
            iSummary.setStats(new DescriptiveStatistics());
         }

         BasicSummary<T> summary = iSummary;
         // Limits are assigned before setTest so setLimitsFromTest compares the caller's limits
         // with the test's and can mark the test as edited; null limits are filled from the test
         // instead.
         summary.lowLimit = lowLimit;
         summary.highLimit = highLimit;
         summary.currentSanityLimit = sanityLimit;
         // Counts are reset so a reused summary is recounted, but alarms and superseded counts are
         // kept.
         summary.failures = 0;
         summary.firstFailed = 0;
         summary.executions = 0;
         summary.invalidExecutions = 0;
         summary.filtered = 0;
         summary.failedHigh = 0;
         summary.failedLow = 0;
         summary.setTest(test);

         resultsColl.forEach((r) -> {
             summary.addResult(r);
         });


         // Capability is computed from the stats mean with the goal Cpk from the application
         // settings.
         summary.makeCapabilities(null);

         return summary;
      }
   }
   /**
    * <ul>
    *    <li>If a current low or high limit is null, set it from the test.</li>
    *    <li>Otherwise, if the test does not have variable limits and the current limit
    *       does not match the limit value of the test, mark the test limits as "edited".</li>
    * </ul>
    * @param test test to inspect (should not be null)
    */
       public void setLimitsFromTest(Test test) {
          if(lowLimit == null) {
              lowLimit = test.getLowLimit();
          } else {
              if (!test.isVariableLimits() && !lowLimit.equals(test.getLowLimit())) {
                 // The flag is set on the shared Test object, so it also changes how addTestResult
                 // treats later results for this test in any summary.
                 test.setLimitIsEdited(true);
              }
          }
          if(highLimit == null) {
              highLimit = test.getHighLimit();
          } else {
              if (!test.isVariableLimits() && !highLimit.equals(test.getHighLimit())) {
                 test.setLimitIsEdited(true);
              }
          }
       }
    /**
     * Sets stats from newly created stats summary. Dependent on whether stats can be set
     * or not.
     * @param stats newly created summary
     */
       public void setStats(StatisticalSummary stats) {
          this.stats = stats;
          if(stats instanceof FixedStatsSummary) {
              settableSummary = (FixedStatsSummary) stats;
              // Seeds executions from the fixed summary's N only when nothing has been counted,
              // e.g. a summary with N of 40 and no counts reports 40 executions.
              if(executions == 0) {
                  executions = (int) stats.getN();
              }
          } else {
              settableSummary = null;
          }
       }

       public StatisticalSummary getStats() {
          return stats;
       }

       public FixedStatsSummary getSettableSummary() {
          return settableSummary;
       }

       public void setTest(Test value) {
          test = value;
          // Limits already set are kept and only compared; null limits are filled from the new
          // test.
          setLimitsFromTest(value);
       }
       /**
        * Add counts from the other summary to this one.
        * @param s summary to add
        */
       public void add(BasicSummary<T> s) {
          // Only the execution, failure, first-failure, alarm and superseded counts are summed;
          // stats, invalid, filtered and low/high failure counts are left unchanged.
          if(s == null) return;
          executions += s.executions;
          failures += s.failures;
          firstFailed += s.firstFailed;
          alarms += s.alarms;
          supersededExecutions += s.supersededExecutions;
          supersededFailures += s.supersededFailures;
       }
   /**
    * True if a median is available from the stats.
    */
   public boolean isMedianValid() {
          // DescriptiveStatistics keeps every value, so a median can always be computed from it.
          if(stats instanceof DescriptiveStatistics) {
              return true;
          } else if(stats instanceof FixedStatsSummary) {
              return !Double.isNaN(((FixedStatsSummary) stats).getMedian());
          }
          return false;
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
      return failedLow;
   }

   public void setFailedLow(int failedLow) {
      this.failedLow = failedLow;
   }

   public int getFailedHigh() {
      return failedHigh;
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
      filtered = value;
   }

   public int getAlarms() {
      return alarms;
   }
   public void setAlarms(int alarms) {
      this.alarms = alarms;
   }

   public double getMin() {
      return stats.getMin();
   }
   public void setMin(double min) {
      if(settableSummary != null) {
          settableSummary.setMin(min);
      }
   }
   public double getMax() {
      return stats.getMax();
   }
   public void setMax(double max) {
      if(settableSummary != null) {
          settableSummary.setMax(max);
      }
   }
   public double getSum() {
      return stats.getSum();
   }
   public void setSum(double sums) {

      if(settableSummary != null) {
          settableSummary.setSum(sums);
      }
   }
   public void setSumSquares(double sumSquares) {

      if(settableSummary != null) {
          settableSummary.setSumSquares(sumSquares);
      }
   }

   public double getMedian() {
       if(stats instanceof DescriptiveStatistics) {
          // The percentile argument is in percent, so 50 gives the median.
          return ((DescriptiveStatistics) stats).getPercentile(50);
       } else if(settableSummary != null) {
          return settableSummary.getMedian();
       } else {
           // SummaryStatistics keeps no values and cannot give a median.
           return Double.NaN;
       }
   }
   public void setMedian(Double d) {
       if(settableSummary != null) {
           if(d != null) {
             settableSummary.setMedian(d);
          }
      }
   }


   public Float getLowLimit() {
      return lowLimit;
   }
   public void setLowLimit(Float lowLimit) {
      this.lowLimit = lowLimit;
   }
   public Float getHighLimit() {
      return highLimit;
   }
   public void setHighLimit(Float highLimit) {
      this.highLimit = highLimit;
   }
   /**
    * Adds a single result value. Counts low or high failures against the current limits
    * and adds the value to the stats unless it is filtered out by the sanity limit
    * (see {@link #checkFilters(float)}).
    * @param f result value
    */
   public void addResult(float f) {
       addResult(f,false,false);
   }
   /**
    * isKnownPass skips both limit checks; isKnownFail counts a failure only when no limit check
    * flagged one. A value below the low limit is never checked against the high limit, so each
    * value adds at most one to failedLow or failedHigh. Example: limits 1.0 and 2.0 with value 2.5
    * and no known flags gives failedHigh 1 and failures 1.
    */
   private void addResult(float f,boolean isKnownPass, boolean isKnownFail) {
      executions++;
      boolean fail = false;

       if (!isKnownPass && getLowLimit() !=null && getLowLimit().floatValue() > f) {
          failedLow++;
          fail = true;
       } else {
           if(!isKnownPass && getHighLimit() != null && getHighLimit().floatValue() < f) {
               failedHigh++;
               fail = true;
           } else if (isKnownFail) fail = true;
       }


       if(fail) {
               failures++;
           }

           // Look for filters on value (uses only sanity limits)
           if(!checkFilters(f)) {
                   addValueToStats(f);
           }
   }
    /**
    * Adds a result into the stats. Does nothing for a null result.
    * Test results are handled by {@link #addTestResult(TestResult)}; other results
    * have each of their values added.
    * @param nr result object
    */
       public void addResult(NumericResult nr) {
          if(nr == null) return;
          if(nr instanceof TestResult) {
              addTestResult((TestResult) nr);
          } else {          
              // Each value of a non-test result goes through the float path, so each one counts as
              // one execution.
              for(int i = 0; i < nr.getResultCount(); i++) {
                  addResult(nr.getResultN(i));
              }
          }
       }
       public void addTestResult(TestResult tr) {
          if(tr == null) return;

          if(test == null) {
            // The first result supplies the test when none was set, which also fills null limits
            // from it.
            test = tr.getTest();
            setLimitsFromTest(test);
          }
          // Completely invalid results are ignored entirely: no execution, no invalid count and no
          // stats.
          if(tr.isCompleteResultNotValid()) {
              return;
          } else {

               if(!tr.isTestFailedInvalid()) {
                 // Single-value parametric results go through the limit checks, which also count
                 // executions, failures and filtered values.
                 if(test.isParametric() &&  tr.getResultCount() == 1) {
                     if (test.isVariableLimits()) {
                        lowLimit = tr.getLowLimit();
                        highLimit = tr.getHighLimit();
                     }
                     // When the limits were edited the result's own pass/fail flag no longer
                     // matches the active limits, so the value is rechecked against them;
                     // otherwise the result's flag decides pass or fail.
                     if(test.isLimitIsEdited()) {
                         addResult(tr.getResultValue());
                     } else {
                         addResult(tr.getResultValue(),!tr.isTestFailedInvalid() && !tr.isFailed(),!tr.isTestFailedInvalid() && tr.isFailed());
                     }
                 } else {
                     // Non-parametric and multi-value results count one execution per result, with
                     // failure taken from the result's test-failed flag.
                     executions++;
                     if (tr.isTestFailed()) {
                         // The part's failed tests are checked in iteration order, so firstFailed
                         // depends on that collection keeping the order in which tests failed.
                         if (tr.getPart() != null && tr.getPart().getFailedTests() != null
                         && !tr.getPart().getFailedTests().isEmpty()
                         && tr.getPart().getFailedTests().iterator().next().equals(tr.getTest())) {
                            firstFailed++;
                         }

                         failures++;
                     }
                 }
            } else {
                // Results whose test failed as invalid are counted only here, but multi-value
                // parametric values below are still added to the stats.
                invalidExecutions++;
            }

             if(test.isParametric()
                     && !tr.isCompleteResultNotValid()
                     && tr.getResultCount() > 1) {
                // Each value of a multi-value parametric result goes to the stats unless the
                // sanity limit rejects it; these values add no executions or failures.
                for (int i = 0; i < tr.getResultCount(); i++) {
                    float nextValue = tr.getResultN(i);
                    if (currentSanityLimit == null || !checkFilters(nextValue)) {
                        addValueToStats(nextValue);
                    }
                }

            }
          }
       }

       /**
        * Returns true when the value was rejected by the sanity limit's low or high check,
        * counting it in filtered; with no sanity limit nothing is filtered.
        */
       private boolean checkFilters(float nextValue) {
           if (currentSanityLimit != null) {
               if(!currentSanityLimit.applyLow(nextValue)) {
                   filtered++;
                   return true;
               } else if(!currentSanityLimit.applyHigh(nextValue)) {
                   filtered++;
                   return true;
               }
           }
           return false;
       }

       private void addValueToStats(double value) {
          // Stats are created lazily, so a summary built without stats gets DescriptiveStatistics
          // on its first value.
          if(stats == null) {
              stats = new DescriptiveStatistics();
          }
          // Any other summary type, such as a settable one, receives no values.
          if(stats instanceof DescriptiveStatistics) {
              ((DescriptiveStatistics) stats).addValue(value);
          } else if(stats instanceof SummaryStatistics) {
              ((SummaryStatistics) stats).addValue(value);
          } /* else end up doing nothing */
       }

   public double getSumSquares() {
      double variance = stats.getVariance();
      double mean = getMean();
      long n = getN();
      // Rebuilds the sum of squares from the sample variance and mean: values 1, 2 and 3 give
      // variance 1, mean 2 and n 3, so 1*2 + 4*3 = 14 = 1 + 4 + 9.
      return (variance * (n - 1) + (mean * mean) * n);
   }
   public Float getFractionFailed() {
     if (getExecutions() > 0) {
         // Example: 3 failures in 12 executions give 0.25; zero executions give null instead of
         // dividing by zero.
         return (float) getFailures() / getExecutions();
     } else {
         return null;
     }

   }
   public long getN() {
       // Falls back to the execution count when the stats hold no values, as for summaries filled
       // only with counts.
       if(stats == null || stats.getN() == 0) {
           if(executions > 0) {
               return executions;
           }
       }
       return  stats.getN();
   }

   public void setN(long value) {

       if(settableSummary != null) {
          settableSummary.setN(value);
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
      if(stats == null) {
          return null;
       }
      return stats.getMean();
   }
   public void setArithmeticMean(Double value) {     
      if(settableSummary != null && value != null) {
          settableSummary.setMean(value);
       }
   }
   public Double getStandardDeviation() {     
      return stats.getStandardDeviation();
   }
   public void setStandardDeviation(Double value) {
      
      if(settableSummary != null && value != null) {
          settableSummary.setStdDev(value);
       }
   }
   public Double getVariance() {
      return stats.getVariance();
   }
   public void setVariance(Double value) {
      
      if(settableSummary != null && value != null) {
          settableSummary.setVariance(value);
       }
   }

   public Test getTest() {
      return test;
   }

   /**
    * Derive the Cpl, Cpu, and Cpk values given the processMean
    * and assuming the default (user-specified) goal Cpk value.
    *
    * @param processMean the mean of values to use instead of the mean in the stats
    */
   public void makeCapabilities(Double processMean) {

      // The goal Cpk comes from the application settings at each call.
      double cpkGoal = ApplicationSettings.getInstance().getCpkGoal();
      makeCapabilities(processMean,cpkGoal);
   }

   /**
    * Derive the Cpl, Cpu, and Cpk values given the processMean
    * and the indicated goal Cpk value, which is also used for the goal limits.
    * <p>Does nothing if neither a processMean nor a stats mean is available.
    * Cpl and Cpu are {@code null} if the respective test limit is null.</p>
    *
    * @param processMean the mean of values to use instead of the mean in the stats
    * @param cpkGoal goal Cpk value
    */

   public void makeCapabilities(Double processMean, double cpkGoal) {
         // A given process mean overrides the stats mean, letting capability be judged around
         // another centre.
         Double meanToUse = processMean == null ? getMean() : processMean;
         if (meanToUse == null) {
            return;
         }
      // Capability stuff
      double stdDev = stats.getStandardDeviation();
      if (meanToUse != null) {
         cpl = null;
         cpu = null;
         // Capability divides by three standard deviations; a zero deviation gives infinite
         // indices, and NaN, turned into null, when the mean lies exactly on the limit.
         double threeDev = 3.0D * stdDev;
         cpk = null;
         if (lowLimit != null) {
            // Example: mean 5, deviation 1 and low limit 2 give Cpl (5-2)/3 = 1.
            cpl = (meanToUse - lowLimit.doubleValue()) / threeDev;
            if (Double.isNaN(cpl)) {
               cpl = null;
            }
            if (cpl != null) {
               cpk = cpl;
            }

            lowGoalLimit = this.makeLowLimitForGoalCpl(meanToUse, threeDev, cpkGoal);
         }

         if (highLimit != null) {
            // Example: mean 5, deviation 1 and high limit 9 give Cpu 4/3, and with Cpl 1 the Cpk
            // is the smaller value, 1.
            cpu = (highLimit.doubleValue() - meanToUse) / threeDev;
            if (Double.isNaN(cpu)) {
               cpu = null;
            }

            if (cpu != null) {
               if (cpl == null) {
                  cpk = cpu;
               } else {
                  cpk = Math.min(cpl.doubleValue(), cpu.doubleValue());
               }
            }

            highGoalLimit = this.makeHighLimitForGoalCpu(meanToUse, threeDev, cpkGoal);
         }
      }
   }
   public double makeLowLimitForGoalCpl(double mean, double threeDev, double cplGoal) {
      // Example: mean 5, deviation 1 and goal 1.33 give 5 - 3*1.33 = 1.01.
      return mean - threeDev * cplGoal;
   }
   public double makeHighLimitForGoalCpu(double mean, double threeDev, double cpuGoal) {
      // Example: mean 5, deviation 1 and goal 1.33 give 3*1.33 + 5 = 8.99.
      return threeDev * cpuGoal + mean;
   }
   public double getLowGoalLimit() {
      return lowGoalLimit;
   }
   public double getHighGoalLimit() {
      return highGoalLimit;
   }

   public Double getCpl() {
      return cpl;
   }
   public void setCpl(Double value) {
      cpl = value;
   }

   public Double getCpu() {
      return cpu;
   }
   public void setCpu(Double value) {
      cpu = value;
   }

   public Double getCpk() {
      return cpk;
   }
   public void setCpk(Double value) {
      cpk = value;
   }
   public void setQ1(Double q1) {
       if(settableSummary != null) {
           if(q1 != null) {
              settableSummary.setQ1(q1);
           }
       }
   }
   public void setQ3(Double q3) {
       if(settableSummary != null) {
           if(q3 != null) {
              settableSummary.setQ3(q3);
           }
       }
   }
   /**
    * Returns null if there are no statistics
    * or if there is no Q3 or Q1 defined
    */
   public Double getIqr() {
      Double q3 = getQ3();
      Double q1 = getQ1();
      if(q3 != null && q1 != null) {
          // Example: Q3 7 and Q1 3 give an interquartile range of 4.
          return q3 - q1;
      } else {
          return null;
      }
   }

    public Double getPointFivePercent() {
        if(stats instanceof DescriptiveStatistics) {
            // The argument is in percent, so 0.5 means the 0.5th percentile, not the median.
            return ((DescriptiveStatistics) stats).getPercentile(0.5);
        } else if(settableSummary != null) {
            return settableSummary.getPointFivePct();
        } else {
            return null;
        }
    }
    public Double getTwoPointFivePercent() {
        if(stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(2.5);
        } else if(settableSummary != null) {
            return settableSummary.getTwoPointFivePct();
        } else {
            return null;
        }
    }
    public Double getNinetySevenPointFivePercent() {
        if(stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(97.5);
        } else if(settableSummary != null) {
            return settableSummary.getNinetySevenPointFivePct();
        } else {
            return null;
        }
    }
    public Double getNinetyNinePointFivePercent() {
        if(stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(99.5);
        } else if(settableSummary != null) {
            return settableSummary.getNinetyNinePointFivePct();
        } else {
            return null;
        }
    }

    public Double get10Percent() {
        if(stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(10);
        } else if(settableSummary != null) {
            return settableSummary.getTenPct();
        } else {
            return null;
        }
    }
    public Double get90Percent() {
        if(stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(90);
        } else if(settableSummary != null) {
            return settableSummary.getNinetyPct();
        } else {
            return null;
        }
    }

   public Double getQ1() {
      if(stats instanceof DescriptiveStatistics) {
          return ((DescriptiveStatistics) stats).getPercentile(25);
       } else if(settableSummary != null) {
          return settableSummary.getQ1();
       } else {
          return null;
       }
   }
   public Double getQ3() {
       if(stats instanceof DescriptiveStatistics) {
          return ((DescriptiveStatistics) stats).getPercentile(75);
       } else if(settableSummary != null) {
          return settableSummary.getQ3();
       } else {
          return null;
       }
   }
   /**
    * Returns minimum limit based on the sigma algorithm. If a median
    * is not available (median is NaN), returns min.
    */
    public Double getMinPatLimit() {
        // Delegates to the preferred sigma algorithm with the preferred sigma count, passing this
        // summary so the algorithm can read its statistics.
        if(!isMedianValid())  return getMin();
        return SigmaAlgorithm.getPreferredAlgorithm().getMinPat(SigmaAlgorithm.getPreferredSigmaCount(),this);
    }
    /**
    * Returns max limit based on the sigma algorithm. If a median
    * is not available (median is NaN), returns max.
    */
    public Double getMaxPatLimit() {
        if(!isMedianValid()) return getMax();
        return SigmaAlgorithm.getPreferredAlgorithm().getMaxPat(SigmaAlgorithm.getPreferredSigmaCount(),this);
    }

   public <D extends Comparable<D>> BasicSummary getCopy(D newGroup) {
      try {
         // Object.clone copies fields by reference, so the copy shares its stats, settable summary
         // and test with this summary; only the group differs.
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
        return summaryGroup;
    }

    @Override
    public void setSummaryGroup(T value) {
        summaryGroup = value;
    }

    @Override
    public Test getSummaryKey() {
        return test;
    }

    @Override
    public void setSummaryKey(Test newValue) {
        // Going through setTest fills null limits from the new key and may mark it as edited.
        setTest(newValue);
    }

    /**
     * Builds an STDF test synopsis record from the counts and stats; head and site numbers are
     * narrowed to short and values to float.
     */
    public TSR createTsr(LotInsertion li, TesterHeadSite headSite) {
        TSR tsr = new TSR();
        tsr.setTest(test);

        tsr.setTest_typ(test.getTSRTypeCode());
        tsr.setTest_num( test.getNumber());
        tsr.setTest_nam(test.getName());
        tsr.setHead_num (headSite.getHeadNumber().shortValue());
        tsr.setSite_num(headSite.getSiteNumber().shortValue());
        int executions = getExecutions();
        tsr.setExec_cnt(executions);
        tsr.setFail_cnt(getFailures());
        tsr.setAlrm_cnt(getAlarms());
        tsr.setLotInsertion(li);
        // Min, max, sums and squares are flagged invalid only when nothing was executed, while
        // test time is always flagged invalid because no timing is kept.
        tsr.setTestMaxInvalid(executions == 0);
        tsr.setTestMinInvalid(executions == 0);
        tsr.setTestTimeInvalidReserved(true);
        tsr.setTestSumsInvalid(executions == 0);
        tsr.setTestSqrsInvalid(executions == 0);
        tsr.setTestMedianInvalid(!isMedianValid());
        tsr.setSeq_name(test.getName());
        tsr.setTest_lbl(test.getName());

        // A NullPointerException from the stats getters is swallowed, so the record keeps
        // whichever values were already set and leaves the rest unset.
        try {
            if (executions > 0) {
                tsr.setTest_max((float) getMax());
            }
            if (executions > 0) {
                tsr.setTest_min((float) getMin());
            }
            if (executions > 0) {
                tsr.setTst_sums((float) getSum());
            }
            if (executions > 0) {
                tsr.setTst_sqrs((float) getSumSquares());
            }
        } catch (NullPointerException npe) {
        }
        // The median is written only when the stats can give one, matching the median-invalid flag
        // set above.
        if (isMedianValid()) {
            try {
                double median = getMedian();
                tsr.setTestMedian((float) median);
            } catch (NullPointerException npe) {
            }
        }
        return tsr;
    }
}
