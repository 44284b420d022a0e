/*
 * Contract for reducing a collection of numeric results to one double.
 */
package spry.util;

import java.util.Collection;

import spry.model.test.NumericResult;

@FunctionalInterface
public interface ResultListSummaryFunction {
    public double apply(Collection<? extends NumericResult> results);
} // End ResultListSummaryFunction interface
