/*
 * Declares a Swing TableModel whose rows are units of type D drawn from a RecordBasedDataStore,
 * adding lookups for a row's unit and its key columns, plus hooks to load rows from the database
 * and to push cell edits or row deletions back to it.
 */
package spry.model.tables;

import java.util.Set;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import spry.model.RecordBasedDataStore;
import spry.output.RetrievedObjectCreator;

public interface DataStoreBasedTableModel<D> extends TableModel {

    Class<?> getColumnClass(int arg0);

    int getColumnCount();

    String getColumnName(int arg0);

    D getRowUnit(int arg0);

    /**
     * Returns null unless an implementation sets a width limit for the column.
     */
    default Integer maxWidth(int col) { return null; }

    int getFirstKeyColumn();

    int getKeyColumnCount();

    Set<Integer> getKeyColumnList();

    void setValueAt(Object arg0, int arg1, int arg2);

    Object getValueAt(int arg0, int arg1);

    boolean isCellEditable(int arg0, int arg1);

    void removeTableModelListener(TableModelListener l);

    void addTableModelListener(TableModelListener l);

    void loadFromDb();
    RetrievedObjectCreator<D> getRetrievedObjectCreator();
    void updateInDb(int row, int col);
    void deleteInDb(int row);


    void setDataStore(RecordBasedDataStore dataStore);
    RecordBasedDataStore getDataStore();
}
