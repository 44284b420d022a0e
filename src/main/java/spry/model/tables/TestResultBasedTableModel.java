package spry.model.tables;

import spry.model.Test;
import spry.model.part.PartInsertion;

/**
 * A table model whose cells hold test results: each cell maps to a test and a part.
 */
public interface TestResultBasedTableModel {

	/**
	 * @return the test shown in the given cell, or null if the cell shows no test.
	 */
	Test getTest(int row, int col);

	/**
	 * @return the part shown in the given cell, or null if the cell shows no part.
	 */
	PartInsertion getPartInsertion(int row, int col);
}
