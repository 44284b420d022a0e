package spry.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Lot identified by its lot ID.
 */

public class Lot implements Comparable<Lot>, Serializable  {

	private static final long	serialVersionUID	= 1L;

	Lot									waferLot												= null;								// sub lots use this to refer to
																																							// parent lot

	transient private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	String lotid;
	private String partFamily;

	public Lot() {
		super();
	}

	public Lot(String id) {
		super();
		setLotid(id);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The support object is transient, so it must be rebuilt after deserialization. Otherwise
		// setLotid and listener registration would hit a null field.
		pcs = new PropertyChangeSupport(this);
	}

	public String getLotid() {
		// Replaces a missing ID with an empty string as a side effect, so the field is never null
		// after this call.
		if (lotid == null)
			lotid = "";
		return lotid;
	}

	/**
	 * Lot ID setter, also fire a property change event
	 * to let all known listeners know about the change.
	 * @param newId - String, may be null
	 */
	public void setLotid(String newId) {
		// A null ID is stored as the text "null", so after any set the ID is never null and
		// compares and hashes as that string.
		if (newId == null)
			newId = "null";

		String oldId = this.lotid;
		lotid = newId;
		pcs.firePropertyChange("lotid", oldId, lotid);
	}

	/**
	 * @return the waferLot
	 */
	public Lot getWaferLot() {
		return waferLot;
	}

	/**
	 * @param waferLot
	 *          the waferLot to set
	 */
	public void setWaferLot(final Lot waferLot) {
		this.waferLot = waferLot;
	}

	public String getPartFamily() {
		return partFamily;
	}

	public void setPartFamily(String partFamily) {
		this.partFamily = partFamily;
	}
	
	public String getIdentifier() {
		return getLotid();
	}
	
	public void setIdentifier(String value) {
		setLotid(value);
	}

	@Override
	public String toString() {
		return lotid;
	}

	/**
	 * Add a property change listener.
	 * @param l - PropertyChangeListener
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		pcs.addPropertyChangeListener(l);
	}

	/**
	 * Remove a specific registered property change listener.
	 * @param l - PropertyChangeListener
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		pcs.removePropertyChangeListener(l);
	}

	@Override
	public int compareTo(final Lot o) {
		// A null argument sorts after this lot.
		if (o == null)
			return -1;
		
		if (lotid == null)
    		if (o.getLotid() == null)
    			return 0;
    		else
    			return 1;	// nulls last
    	else if (o.getLotid() == null)
    		return -1;
		
		return this.lotid.compareTo(o.lotid);
	}

	@Override
	public boolean equals(final Object arg0) {
		Lot thatLot;
		if (arg0 != null && arg0 instanceof Lot) {
			thatLot = (Lot) arg0;
		} else {
			return false;
		}

    	if (this.lotid == null)
    		if (thatLot.lotid == null)
    			return true;
    		else
    			return false;
    	else if (thatLot.lotid == null)
    		return false;

		return this.lotid.equals(thatLot.lotid);
	}

	@Override
	public int hashCode() {
		// Equality and hash depend only on the mutable lot ID, so changing it while the lot sits
		// in a hash set or map breaks lookup.
		return lotid == null ? 0 : lotid.hashCode();
	}
}
