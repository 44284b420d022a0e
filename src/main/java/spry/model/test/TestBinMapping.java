/*
 * Works out which soft bins each failing test can explain. A test that fails alone in a part's bin
 * is first held as a single clear assignment, and only failing bins are held this way. If it later
 * fails alone in a different bin, or fails alongside other tests, its bins go into a multimap of
 * candidates instead. Once a test has had a conflicting clear assignment, it stays in the
 * candidate path. mergeBinCandidates then replaces each remaining test's candidates with its clear
 * bin.
 */
package spry.model.test;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import spry.model.Test;
import spry.model.bin.SoftBin;

public class TestBinMapping {

    private SetMultimap<Test, SoftBin> binCandidates;
    private Map<Test, SoftBin> clearBinAssignments;
    private Set<Test> failedClearAssignments;

    public TestBinMapping() {
        binCandidates = HashMultimap.create();
        clearBinAssignments = new HashMap<>();
        failedClearAssignments = new HashSet<>();
    }

    /**
     * Only candidates are merged; the other mapping's clear assignments and conflict set are not
     * carried over.
     */
    public void add(TestBinMapping tb) {
        if (tb == null) return;

        binCandidates.putAll(tb.binCandidates);
    }

    /**
     * Guava's get returns a live, possibly empty view, so callers see later changes and edits
     * write back.
     */
    public Set<SoftBin> getBinCandidates(Test t) {
        if (t == null) {
            return null;
        }

        return binCandidates.get(t);
    }

    /**
     * If a given test only assigns one value, merge said value with the bin candidates structure.
     */
    public void mergeBinCandidates() {
        for (Test test : clearBinAssignments.keySet()) {
            SoftBin clearValue = clearBinAssignments.get(test);

            if (clearValue != null) {
                binCandidates.removeAll(test);
                binCandidates.put(test, clearValue);
            }
        }
    }

    public void addBinToFailedTest(SoftBin b, Test t, int failedTestsForThisPartBin) {

        if (b == null || t == null) return;

        // Tests that cannot fail a part lose all clear and candidate entries.
        if (t.isDoesNotAffectPartFail()) {
            clearBinAssignments.remove(t);
            binCandidates.removeAll(t);
            return;
        }

        // With several failing tests the bin cannot be pinned to one test, so it only becomes a
        // candidate.
        if ((failedTestsForThisPartBin > 1) ||  failedClearAssignments.contains(t)) {
            binCandidates.put(t, b);
            return;
        }


        SoftBin existing = clearBinAssignments.get(t);


        if (existing == null) {
            /** Only failing bins are recorded as clear assignments */

            if (!b.isPassing() && !t.isDoesNotAffectPartFail()) {
                clearBinAssignments.put(t, b);
            }

        } else if (existing != b && !existing.equals(b)) {
            /** If there was a bin already established, remove it from the
             * clear assignments structure */
            clearCandidates(t);

            // Example: T alone fails in failing bin A, then alone in failing bin B; candidates
            // become {A, B} and T is flagged, so later single failures skip the clear path.
            if (!existing.isPassing()) {
                binCandidates.put(t, existing);
            }

            if (!b.isPassing()) {
                binCandidates.put(t, b);
            }

            clearBinAssignments.remove(t);
            failedClearAssignments.add(t);


        }
    }

    private void clearCandidates(Test test) {

        // Removing from this view also removes the entries from binCandidates.
        Set<SoftBin> candidates = binCandidates.get(test);

        if (candidates != null && candidates.size() > 0) {
            try {
                // copy the candidates first so the set is not modified while iterating over it
                Set<SoftBin> toRemove = null;

                for (SoftBin candidate : candidates) {
                    if (toRemove == null) {
                        toRemove = new TreeSet<>();
                    }
                    toRemove.add(candidate);
                }

                if (toRemove != null) {
                    candidates.removeAll(toRemove);
                }
            } catch (ConcurrentModificationException cme) {
                cme.printStackTrace();
            }
        }

    }


    /**
     * Resets all three structures so the mapping can be rebuilt from scratch.
     */
    public void clear() {
        binCandidates.clear();
        clearBinAssignments.clear();
        failedClearAssignments.clear();
    }


}
