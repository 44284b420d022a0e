/*
 * Builds or rebuilds a table model for a named view from a record-based data store, picking the
 * model type from modelClass, and installs it in the attached JTable when there is one. For the
 * generic model type it also replaces the table's row sorter. Views sort by name, then by model
 * class name.
 */
package spry.ui.view;

import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.model.ModelClass;
import spry.model.RecordBasedDataStore;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.DataHolderValuesModel;
import spry.model.test.TestResult;
import spry.model.test.TestResultComparator;

@Deprecated
public class ModelView implements Comparable<ModelView>, ModelClass {
    String name;
    Class<?> modelClass;
    JTable view;

    boolean visibleByDefault;
    Class<?> dataClass = Object.class;
    String subListName = null;

    /**
     * DataHolderValuesModel is built from dataClass and subListName and then init() is called. Any
     * other modelClass is created through its no-arg constructor and cast to
     * AbstractDataStoreBasedTableModel, so a class that cannot be created or cast makes this call
     * throw.
     */
    public TableModel recreateModel(RecordBasedDataStore dataStore) throws IllegalAccessException, InstantiationException {
        if (modelClass == DataHolderValuesModel.class) {
            DataHolderValuesModel model = new DataHolderValuesModel(dataStore, dataClass, subListName);
            model.init();
            // With no view the model is still built and returned, so a caller can build it before
            // the table exists.
            if (view != null) {
                view.setModel(model);
            }
            return model;
        } else {
            AbstractDataStoreBasedTableModel<?> model = (AbstractDataStoreBasedTableModel<?>) modelClass.newInstance();
            model.setDataStore(dataStore);
            if (view != null) {
                view.setModel(model);
                recreateSorter(model, view);
            }
            return model;
        }
    }

    public void recreateSorter(AbstractDataStoreBasedTableModel<?> model, JTable view) {
        // Each call makes a new sorter for the given model. Columns whose class is TestResult get
        // TestResultComparator, and the others keep the default ordering.
        TableRowSorter<AbstractDataStoreBasedTableModel<?>> sorter = new TableRowSorter<AbstractDataStoreBasedTableModel<?>>();
        sorter.setModel(model);
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (model.getColumnClass(i) == TestResult.class) {
                sorter.setComparator(i, TestResultComparator.getInstance());
            }
        }
        view.setRowSorter(sorter);
    }

    @Override
    public String getIdentifier() {
        return name;
    }

    @Override
    public void setIdentifier(String value) {
        name = value;
    }

    public Class<?> getDataClass() {
        return dataClass;
    }

    public void setDataClass(Class<?> dataClass) {
        this.dataClass = dataClass;
    }

    public String getSubListName() {
        return subListName;
    }

    public void setSubListName(String subListName) {
        this.subListName = subListName;
    }

    // Returns: a negative integer, zero, or a positive integer as the
    // specified String is greater than, equal to, or less than this String.
    @Override
    public int compareTo(ModelView other) {
        // A null name or modelClass here throws NullPointerException.
        int rtn = name.compareTo(other.name);
        if (rtn == 0)
            rtn = modelClass.getName().compareTo(other.modelClass.getName());
        return rtn;
    }

    public String getTableName() {
        // Only spaces are replaced, so "Test Results" becomes "Test_Results".
        return name.replaceAll(" ", "_");

    }

}
