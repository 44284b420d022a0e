package spry.ui.view;

import java.util.Collection;

import javax.swing.table.TableModel;

import spry.model.DataStore;

public interface BaseModelView {
    /**
     * Creates the view for this {@link ModelView}. Sub-classes of ModelView should not
     * do its own creation of its {@link JComponent} view in its implementation of this method.
     * Instead it should just create the appropriate {@link JTable} or other view and let this
     * {@link ModelView} set its view in (@link #setView} method. For table views this can be
     * easily done with one line of code:
     * <p>
     * <code>setView(new JScrollPane(myTable));</code>
     *
     */
    public abstract void createView();

    public abstract void recreateModel(DataStore dataStore)throws IllegalAccessException, InstantiationException;

    /**
     * @return All the table models used by the view.
     */
    public abstract Collection<TableModel> getAllModels();
}
