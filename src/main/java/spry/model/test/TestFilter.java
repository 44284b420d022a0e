/*
 * Builds and combines predicates over BasicSummary values and uses them to pick tests out of a
 * DataStore. Ready-made predicates split summaries by failure count, and factory methods keep or
 * drop summaries whose test is in a given set. getCombinedFilter joins any number of predicates by
 * union or intersection, and mergeTestFilters uses it for two. getDataStoreTestsFromFilter applies
 * one predicate to each test's complete summary and returns the survivors sorted.
 */
package spry.model.test;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.util.SortUtils;

public interface TestFilter {
    /**
     * A null summary never passes; otherwise one or more failures passes.
     */
    Predicate<BasicSummary<?>> failedTestsFilter = model -> (model != null && model.getFailures() > 0);
    /**
     * Passes only non-null summaries with exactly zero failures.
     */
    Predicate<BasicSummary<?>> excludeFailedTestsFilter = ss -> (ss != null && ss.getFailures() == 0);
    boolean match(long number, String name);

    static Predicate<BasicSummary<?>> mergeTestFilters(Predicate<BasicSummary<?>> f1,
                                                                    Predicate<BasicSummary<?>> f2) {
        // A null filter adds nothing, so the other one is returned as is; if both are null, the
        // result is null.
        if (f1 == null) {
            return f2;
        }

        if (f2 == null) {
            return f1;
        }

        boolean isUnion = true;

        return getCombinedFilter(ImmutableList.of(f1, f2), isUnion);
    }

    static Predicate<BasicSummary<?>> makeExcludeTestsFilter(Set<Test> excludedTests) {
        // A null summary or one with no test always passes, so only tests known to be in the set
        // are dropped.
        return bs -> (bs == null || bs.getTest() == null || !excludedTests.contains(bs.getTest()));
    }

    static Predicate<BasicSummary<?>> makeIncludeTestsFilter(Set<Test> includedTests) {
        return bs -> (bs == null || bs.getTest() == null || includedTests.contains(bs.getTest()));
    }

    /**
     * Union stops at the first passing filter, intersection at the first failing one. An empty
     * list lets nothing through as a union and every non-null value through as an intersection.
     */
    static <T> Predicate<T> getCombinedFilter(List<Predicate<T>> filters, boolean isUnion) {
        return p -> {

            if (p == null) {
                return false;
            }

            for (Predicate<T> pf : filters) {
                if (isUnion) {
                    /** return true if something matches in the list */
                    if (pf.test(p)) {
                        return true;
                    }
                } else {
                    /** return false if something fails test */
                    if (!pf.test(p)) {
                        return false;
                    }
                }
            }

            /** If it made it through the list of filters on an intersection,
             * all tests are good */
            /** If it made it through the list of filters on a union, nothing matched */
            return !isUnion;
        };
    }

    static List<Test> getDataStoreTestsFromFilter(DataStore dataStore,
                                                  Predicate<BasicSummary<?>> testFilter, Collection<Test> tests ) {
        // Without a store or filter, every given test is returned in its original order, including
        // negative numbers.
        if (dataStore == null || testFilter == null) {
            return new ArrayList<>(tests);
        }



        BasicSummaryList<TesterHeadSite> summList = dataStore.getPartResultHolder().getBasicSummaryList();

        // Tests with negative numbers are dropped before the filter runs. Each remaining test is
        // judged by its complete summary.
        List<Test> filteredTests = tests.stream()
                .filter(test -> (test.getNumber() >= 0) && testFilter.test(summList.getCompleteSummary(test)))
                .sorted(SortUtils.getTestSorter())
                .collect(Collectors.toList());

        return filteredTests;
    }
}
