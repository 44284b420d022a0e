/*
 * Narrows the test result table to failing parts and failing tests by default, passing both
 * filters into each PartTestMatrix it builds.
 */
package spry.model.tables;

import java.util.function.Predicate;

import spry.model.BasicSummary;
import spry.model.NullDataStoreException;
import spry.model.RecordBasedDataStore;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.test.TestFilter;

public class FailedTestResultTableModel extends TestResultTableModel2 implements FilterableTableModel {
    private Predicate<PartInsertion> partFilter = PartFilter.failedPartsFilter;
    private Predicate<BasicSummary<?>> testFilter = TestFilter.failedTestsFilter;

    public FailedTestResultTableModel(RecordBasedDataStore d)
            throws NullDataStoreException {
        super(d);
    }

    public FailedTestResultTableModel() {
    }

    protected PartTestMatrix getPartTestMatrix(boolean includeMprs) {

        return new PartTestMatrix(dataStore, true, useConditions, includeMprs, testFilter, partFilter);
    }

    /**
     * Replacing the filters rebuilds the table at once, so both take effect together.
     */
    public void setFilters(Predicate<PartInsertion> pf, Predicate<BasicSummary<?>> tf) {
        partFilter = pf;
        testFilter = tf;
        recreateTable();
    }
}
