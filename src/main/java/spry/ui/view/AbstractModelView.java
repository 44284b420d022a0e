/*
 * Holds the common state of a model view: its name (which doubles as its identifier), the Swing
 * component that shows it, an optional printable component, a default-visibility flag, the model
 * class it displays and the tabbed pane that contains it. Subclasses supply the component through
 * createView. The view and its tabbed pane are linked by storing the pane as the "TabbedPane"
 * client property of the view component. Whichever of setView and setContainingTabbedPane is
 * called second makes that link, so the two can be called in either order.
 */
package spry.ui.view;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public abstract class AbstractModelView implements NewModelView {
    private String name = null;
    private JComponent view = null;
    private JComponent printableView = null;
    private boolean visibleByDefault = false;
    private Class<?> modelClass = null;
    private JTabbedPane tabbedPane = null;

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setView(JComponent view) {
        this.view = view;
        if (tabbedPane != null && view != null) {
            view.putClientProperty("TabbedPane", getContainingTabbedPane());
        }
    }

    @Override
    public JComponent getView() {
        return view;
    }

    public void setPrintableView(JComponent value) {
        this.printableView = value;
    }

    @Override
    public JComponent getPrintableView() {
        return printableView;
    }

    @Override
    public void setVisibleByDefault(boolean visibleByDefault) {
        this.visibleByDefault = visibleByDefault;
    }

    @Override
    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public abstract void createView();

    // Returns: a negative integer, zero, or a positive integer as the
    // specified String is greater than, equal to, or less than this String.
    @Override
    public int compareTo(NewModelView other) {
        // Orders views by name, then by model class name when the names tie. Both views must have
        // a non-null name, and on a tie both need a model class.
        int rtn = getName().compareTo(other.getName());
        if (rtn == 0)
            rtn = getModelClass().getName().compareTo(other.getModelClass().getName());
        return rtn;
    }

    @Override
    public Class<?> getModelClass() {
        return modelClass;
    }

    @Override
    public void setModelClass(Class<?> mc) {
        modelClass = mc;
    }

    @Override
    public void setIdentifier(String value) {
        setName(value);
    }

    @Override
    public String getIdentifier() {
        return getName();
    }

    @Override
    public void setContainingTabbedPane(JTabbedPane value) {
        this.tabbedPane = value;
        if (view != null) {
            // Stores the pane even when it is null, so passing null also clears the client
            // property on an existing view.
            view.putClientProperty("TabbedPane", value);
        }
    }

    @Override
    public JTabbedPane getContainingTabbedPane() {
       return tabbedPane;
    }
}
