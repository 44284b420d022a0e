/*
 * Filters table rows so that a row is kept only when the Test found in the TestContainer at that
 * row's model index is in the wanted set.
 */
package spry.ui.util;

import java.util.Set;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

import spry.model.Test;
import spry.model.test.TestContainer;

public class TestRowFilter extends RowFilter<TableModel, Integer> {

    private Set<Test> wantedTests = null;
    private TestContainer testContainer = null;

    public TestRowFilter(TestContainer tc, Set<Test> wantedTests) {
        this.wantedTests = wantedTests;
        this.testContainer = tc;
    }

    @Override
    public boolean include(
            javax.swing.RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {
        // The entry identifier is the model row index. It is passed straight to getTest.
        return (wantedTests.contains(testContainer.getTest(entry
                .getIdentifier().intValue())));
    }
}
