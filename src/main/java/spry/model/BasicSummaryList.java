/*
 * Aggregates test summaries in two inherited structures: a table keyed by test and column key, and
 * a map holding one combined summary per test. Summaries enter through addValue, which stores a
 * copy in the table and merges into the combined map. Raw results enter through addResult and
 * failure counts through addFirstFailed, which update both structures in place.
 * getFullySummarized, getTests and getTopCumulativeFailureTests read the combined map. The
 * top-failure array is cached between calls.
 */
package spry.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import spry.model.test.TestResult;
import spry.model.util.SummaryList;
import spry.util.DescriptiveStatsGenerator;
import spry.util.NewOptionsManager;
import spry.util.StatisticalSummaryGenerator;
import spry.util.SummaryStatsGenerator;

/**
 * Holds BasicSummaries per test and column key (for example the site).
 * combinedSummaries holds one BasicSummary per test without regard to the
 * column key.
 */
public class BasicSummaryList<T extends Comparable<T>> extends
      SummaryList<Test, T, BasicSummary<T>>
{

   /**
    * Read only in the constructor, so setUseSummaryStatsGenerator affects lists built afterwards,
    * not existing ones.
    */
   private static boolean summarizeOnlyByDefault = true;
   /**
    * Read once per instance; setGenerateSiteSummaries changes the option but not this field on
    * lists already built.
    */
   private boolean generateSiteSummaries = NewOptionsManager.getInstance().optionIsTrue("Include Site Results");

   private StatisticalSummaryGenerator combinedSummaryGenerator;
   /**
    * Cached by getTopCumulativeFailureTests and rebuilt only when null or shorter than the
    * requested count.
    */
   private BasicSummary<T>[] topCumulativeFailureTests = null;

   public BasicSummaryList()
   {
      this.combinedSummaryGenerator = summarizeOnlyByDefault
            ? new SummaryStatsGenerator()
            : new DescriptiveStatsGenerator();
   }

   /**
    * Each summary is keyed by its own test, so a later summary for the same test replaces an
    * earlier one; a null list yields an empty list.
    */
   public static BasicSummaryList<?> makeFromCombinedSummaries(
         List<BasicSummary<?>> combinedSummaries)
   {
      BasicSummaryList bsl = new BasicSummaryList<>();
      if (combinedSummaries != null)
      {
         combinedSummaries.forEach(s -> bsl.combinedSummaries.put(s.getTest(), s));
      }
      return bsl;
   }

   protected Table<Test, T, BasicSummary<T>> makeSpecificSummaries()
   {
      return HashBasedTable.create();
   }

   protected void increaseSpecificValue(Test row,
         T col,
         BasicSummary<T> newValue,
         BasicSummary<T> existingValue)
   {
      // Merges in place, so the stored table entry accumulates every later value for the same test
      // and column.
      existingValue.add(newValue);
   }

   private BasicSummary<T> makeNewCombined(Test test)
   {
      // Starts empty, with no column key and statistics from the current generator, and is
      // registered before being returned.
      BasicSummary<T> combined = new BasicSummary<T>(
            test,
            null,
            combinedSummaryGenerator.generate());
      this.combinedSummaries.put(test, combined);
      return combined;
   }

   protected void increaseCombined(Test test, BasicSummary<T> newSummary)
   {
      if (newSummary == null)
      {
         return;
      }
      BasicSummary<T> combined = this.combinedSummaries.get(test);
      // Skips merging a summary into itself, which would double its counts.
      if (combined == newSummary)
      {
         return;
      }
      else if (combined == null)
      {
         // The first summary for a test is stored as a copy with a null column, so later merges
         // never alter the caller's object.
         combined = newSummary.getCopy((T) null);
         this.combinedSummaries.put(test, combined);
      }
      else
      {
         combined.add(newSummary);
      }

   }

   @Override
   public void addValue(Test row, T col, BasicSummary<T> bs)
   {
      // With a null column key the value bypasses the table and only reaches the combined summary.
      if (col != null)
      {
         BasicSummary existing = get(row, col);
         if (existing == null)
         {
            makeNewValue(row, col, bs);
         }
         else
         {
            increaseSpecificValue(row, col, bs, existing);
         }
      }

      // Runs on every call, so the combined summary always reflects values added for any column.
      increaseCombined(row, bs);
   }

   @Override
   protected BasicSummary<T> makeNewValue(Test test, T colKey, BasicSummary<T> value)
   {
      if (value == null)
      {
         return null;
      }
      else
      {
         // The table keeps a copy tagged with the column key, not the caller's object.
         BasicSummary<T> bsCopy = value.getCopy(colKey);

         try
         {
            this.specificSummaries.put(test, colKey, bsCopy);
         }
         catch (NullPointerException npe)
         {
            throw npe;
         }

         return bsCopy;
      }
   }

   public BasicSummary<T> getFullySummarized(DataStore ds,
         Test test)
   {
      BasicSummary<T> bs = getCompleteSummary(test);
      // Recomputes when no combined summary exists or a parametric test lacks a valid median,
      // rebuilding from every stored result for the test and replacing the map entry.
      if ((bs == null) || (test.isParametric() && !bs.isMedianValid()))
      {
         Collection<TestResult> testResults = ds.getTestResultHolder().getAllResultsForTest(test)
               .getResults();
         bs = BasicSummary.summarizeResultsList(
               bs,
               testResults,
               test,
               null,
               true,
               null,
               null,
               null);
         this.combinedSummaries.put(test, bs);
      }
      return bs;
   }

   /**
    * Returns the summary of the combined values for the given test.
    * 
    * @param test
    */
   public BasicSummary<T> getCompleteSummary(Test test)
   {
      return this.combinedSummaries.get(test);
   }

   public void addFirstFailed(Test test, T hs)
   {
      if (test == null)
      {
         return;
      }
      // Site-level counts are kept only when a column key is given and site results are enabled.
      if (hs != null && generateSiteSummaries)
      {
         BasicSummary<T> siteSummary = this.specificSummaries.get(test, hs);
         if (siteSummary != null)
         {
            siteSummary.setFirstFailed(siteSummary.getFirstFailed() + 1);
         }
      }
      BasicSummary<T> complete = this.combinedSummaries.get(test);
      // Requires a combined summary for the test to exist already, for example from an earlier
      // addResult.
      complete.setFirstFailed(complete.getFirstFailed() + 1);
   }

   public void addResult(TestResult result, T hs)
   {
      if (result == null)
      {
         return;
      }
      if (hs != null && generateSiteSummaries)
      {
         BasicSummary<T> siteSummary = this.specificSummaries.get(result.getTest(), hs);
         // Site summaries are created lazily with plain SummaryStatistics, while combined ones use
         // the configured generator.
         if (siteSummary == null)
         {
            siteSummary = new BasicSummary<T>(
                  result.getTest(),
                  hs,
                  new SummaryStatistics());
            this.specificSummaries.put(result.getTest(), hs, siteSummary);
         }
         siteSummary.addResult(result);
      }
      BasicSummary<T> complete = this.combinedSummaries.get(result.getTest());
      if (complete == null)
      {
         complete = makeNewCombined(result.getTest());
      }
      complete.addResult(result);
   }

   public Set<Test> getTests()
   {
      return this.combinedSummaries.keySet();
   }

   public BasicSummary<T>[] getTopCumulativeFailureTests(int desiredNumber)
   {
      // With a cached array of length 5, a request for 3 returns those same 5 entries, while a
      // request for 10 rebuilds the cache.
      if (this.topCumulativeFailureTests == null
            || this.topCumulativeFailureTests.length < desiredNumber)
      {
         List<BasicSummary<T>> sorted = new ArrayList<>();
         for (Map.Entry<Test, BasicSummary<T>> entry : this.combinedSummaries.entrySet())
         {
            if (entry.getValue() != null)
            {
               sorted.add(entry.getValue());
            }
         }
         // most failures first; tests with equal failure counts are all kept
         sorted.sort((a, b) -> Integer.compare(b.getFailures(), a.getFailures()));

         // The array always has the requested length; with 2 tests and a request for 5, slots 2 to
         // 4 stay null.
         this.topCumulativeFailureTests = new BasicSummary[desiredNumber];
         int i = 0;
         for (BasicSummary<T> entry : sorted)
         {
            if (i >= desiredNumber)
               break;
            this.topCumulativeFailureTests[i] = entry;
            i++;
         }
         while (i < desiredNumber)
         {
            this.topCumulativeFailureTests[i++] = null;
         }
      }
      return this.topCumulativeFailureTests;
   }

   public void setCombinedSummaryGenerator(
         StatisticalSummaryGenerator combinedSummaryGenerator)
   {
      // Only combined summaries created afterwards by makeNewCombined use the new generator.
      this.combinedSummaryGenerator = combinedSummaryGenerator;
   }

   public static void setGenerateSiteSummaries(boolean value)
   {
      if (value)
      {
         // Sets the shared option that each list reads when it is constructed.
         NewOptionsManager.getInstance().setTransientOption("Include Site Results");
      }
      else
      {
         NewOptionsManager.getInstance().unsetTransientOption("Include Site Results");
      }
   }

   public static void setUseSummaryStatsGenerator(boolean value)
   {
      BasicSummaryList.summarizeOnlyByDefault = value;
   }
}
