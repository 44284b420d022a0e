/*
 * Represents one device by its x/y location on a wafer, an id string and the owning wafer, each
 * set and read through plain accessors. Ordering and printing depend on the valid-XY flag. With
 * the flag set, parts compare by x then y and print as "x,y". Without it, they compare by id using
 * number-aware string comparison and print as the id. A PropertyChangeSupport built on this
 * instance keeps the registered listeners.
 */
package spry.model.part;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import spry.model.Part;
import spry.model.Wafer;
import spry.model.util.NumberStringSorter;

/**
 * Default implementation of Part.
 */

public class DefaultPart implements Part {

    private static final long serialVersionUID = 1L;
    // location of this device on a SubLot(Wafer)
    private short xLocation;
    private short yLocation;
    private String string = null;
    /**
     * Starts false, so a new part compares and prints by id until setValidXY(true) is called.
     */
    private boolean hasValidXY = false;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Package-private and null until setSubLot is called.
     */
    Wafer subLot = null;
    String id = "";

    /**
     * Creates a new instance of DefaultPart
     */
    public DefaultPart() {
    }

    @Override
    public Wafer getSubLot() {
        return this.subLot;
    }

    @Override
    public void setSubLot(Wafer subLot) {
        this.subLot = subLot;
    }

    @Override
    public short getXLocation() {
        return this.xLocation;
    }

    @Override
    public void setXLocation(short location) {
        this.xLocation = location;
    }

    @Override
    public short getYLocation() {
        return this.yLocation;
    }

    @Override
    public void setYLocation(short location) {
        this.yLocation = location;
    }

    @Override
    public boolean hasValidXY() {
        return hasValidXY;
    }

    @Override
    public void setValidXY(boolean value) {
        hasValidXY = value;
    }

    @Override
    public int compareTo(Part otherPart) {
        // A part with valid coordinates sorts before one without. For example, (3,5) against (3,7)
        // ties on x and then returns -1 because 5 < 7.
        if (hasValidXY) {
            if (!otherPart.hasValidXY()) {
                return -1;
            }
            int rtn = this.xLocation < otherPart.getXLocation() ? -1
                    : this.xLocation == otherPart.getXLocation() ? 0 : 1;
            if (rtn == 0) {
                rtn = this.yLocation < otherPart.getYLocation() ? -1
                        : this.yLocation == otherPart.getYLocation() ? 0 : 1;
            }
            return rtn;
        }
        // Reached only when this part lacks valid coordinates, whatever the other part's flag.
        return NumberStringSorter.compareNumberStrings(getId(), otherPart.getId());
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String value) {
        id = value;
    }

    /**
     * Adds a PropertyChangeListener to the listener list. The listener is
     * registered for all properties.
     *
     * @param listener
     *            The PropertyChangeListener to be added
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    /**
     * Removes a PropertyChangeListener from the listener list.
     *
     * @param listener
     *            The PropertyChangeListener to be removed
     */
    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    @Override
    public String toString() {
        // The "x,y" text is built on the first call that finds valid coordinates and then returned
        // as stored on later calls, so a part at (4,12) yields "4,12".
        if (string == null) {
            if (!hasValidXY) {
                return getId();
            }
            StringBuffer strBuf = new StringBuffer("");
            strBuf.append(xLocation).append(",").append(yLocation);
            string = strBuf.toString();
        }
        return string;
    }
}
