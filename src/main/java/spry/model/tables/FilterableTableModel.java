/*
 * Lets a table model give the part insertion shown at a cell.
 */
package spry.model.tables;

import spry.model.part.PartInsertion;

public interface FilterableTableModel {
    PartInsertion getPartInsertion(int row, int col);
}
