/*
 * Table view whose model lists data holder objects of one class, taken from a named sub-list of
 * the data store. The class, the sub-list name, the optional value names and the
 * show-child-parents flag are held here. recreateModel builds a fresh DataHolderValuesModel from
 * them and swaps it into the table.
 */
package spry.ui.view;

import java.util.ArrayList;
import java.util.List;

import spry.model.DataStore;
import spry.model.RecordBasedDataStore;
import spry.model.tables.DataHolderValuesModel;

/**
 * A {@link TableModelView} that shows a set of data holder objects in a TableModel
 */
public class DataHolderTableView extends TableModelView {

    private Class<?> dataClass;
    private String subListName;
    private List<String> onlyValueNamesToUse = new ArrayList<>();
    private boolean showChildParents = false;

    public DataHolderTableView(Class<?> dc, String sl) {
        this.dataClass = dc;
        this.subListName = sl;
    }

    public void addNameToUse(String n) {
        onlyValueNamesToUse.add(n);
    }

    public void setShowChildParents(boolean value) {
        this.showChildParents = value;
    }

    public Class<?> getDataClass() {
        return dataClass;
    }

    @Override
    public void recreateModel(DataStore dataStore) throws IllegalAccessException, InstantiationException {
        DataHolderValuesModel typedModel = new DataHolderValuesModel(dataStore, dataClass, subListName);
        // A model is only installed for a RecordBasedDataStore. For any other store, or for null,
        // the model built above is dropped and the current one stays.
        if (dataStore != null && dataStore instanceof RecordBasedDataStore) {
            typedModel.setDataStore((RecordBasedDataStore) dataStore);
            for(String s : onlyValueNamesToUse) {
                typedModel.addValueName(s);
            }
            typedModel.setShowChildParents(showChildParents);
            typedModel.init();
            model = typedModel;
            // The table may not exist yet. In that case the new model is only stored in the field.
            if (table != null && model != null) {
                table.setModel(model);
                recreateSorter(model);
            }
        }
    }


}
