package spry.ui.view;

import java.awt.event.MouseListener;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import spry.model.DataStore;
import spry.model.ModelClass;

public interface NewModelView extends  ModelClass, BaseModelView, Comparable<NewModelView> {

	// ------------------------------------------------------------------------
	// Name
	// ------------------------------------------------------------------------
	public abstract void setName(String name);

	public abstract String getName();

	// ------------------------------------------------------------------------
	// Views
	// ------------------------------------------------------------------------
	/**
	 * Sets the view for this {@link ModelView}.
	 * 
	 * @param view
	 *            a JComponent (eg, JScrollPane, JPanel) that contains the
	 *            TableModel. If there is a subclass of JComponent associated
	 *            with the TableModel (e.g, JTable or JList), then use that
	 *            field in the subclass rather than setting the parent JPanel.
	 */
	public abstract void setView(JComponent view);

	public abstract JComponent getView();

	/**
	 * A separate view used for printing this {@link NewModelView}. If null (default),
	 * then the normal view is used.
	 */
	public abstract JComponent getPrintableView();

	/**
	 * If true, this view will be visible when initially opened.
	 */
	public abstract void setVisibleByDefault(boolean visibleDefault);

	public abstract boolean isVisibleByDefault();

	/**
	 * If false, this view should not be opened when the program first starts up,
	 * only later.
	 */
	default public boolean isAllowInitialOpen() { return true; };

	public abstract void recreateModel(DataStore dataStore)throws IllegalAccessException, InstantiationException;

	public abstract TableModel getModel();

	/**
	 * @return All the table models used by the view.
	 */
	public abstract Collection<TableModel> getAllModels();

	/**
	 * Creates the view for this {@link NewModelView}. Sub-classes of NewModelView should
	 * not do its own creation of its {@link JComponent} view in its implementation of this
	 * method.  Instead it should just create the appropriate {@link JTable} or other view
	 * and let this {@link NewModelView} set its view in (@link #setView} method. For table
	 * views this can be easily done with one line of code:
	 * <p>
	 * <code>setView(new JScrollPane(myTable));</code>
	 */
	public abstract void createView();

	public Class<?> getModelClass();

	public void setModelClass(Class<?> mc);

	public void addMouseListener(MouseListener listener);

	public int getRowCount();

	double getTotalColumnWidth();

	double getRowHeight();

	double getRowMargin();

	double getHeaderHeight();

	JTableHeader getTableHeader();

	public void setContainingTabbedPane(JTabbedPane value);
	public JTabbedPane getContainingTabbedPane();

	public void close();
}
