package spry.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;

/**
 * Represents a particular unique wafer within a lot and within a DataFile.
 *
 */
public class Wafer implements Comparable<Wafer>, Serializable {

	private static String preferredField = null;
	private final static String key =  "PreferredSubLot";
	private static final long serialVersionUID = 1L;

	private Lot lot;
	private String id;
	private String waferText = null;
	private boolean isWaferData = false;
	/** The field was configured during load, so don't change unless user asks.*/
	private transient boolean isFromSblotId = false;
	/**
	 * Transient, so listeners are not serialized. readObject recreates an empty support object,
	 * and earlier listeners are not restored.
	 */
	private transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	/**
	 * Creates a wafer identifier with the specified id and lot.
	 * @param lot The lot object the wafer is part of.
	 * @param id The id of the wafer.
	 */
	public Wafer(Lot lot, String id) {
		this.lot = lot;
		// A null id is stored as "", so equals, hashCode and compareTo never see a null id from
		// the constructors.
		if (id == null)
			this.id = "";
		else
			this.id = id;
	}

	public Wafer() {
		this.lot = null;
		this.id = "";
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Without this, pcs would be null after deserialization and setId would throw.
		pcs = new PropertyChangeSupport(this);
	}

	public Lot getLot() {
		return lot;
	}

	public String getId() {
		return id;
	}

	public void setId(String newId) {
		// A null id is ignored. PropertyChangeSupport fires no event when the old and new ids are
		// equal.
		if (newId != null) {
			String oldId = id;
			id = newId;
			pcs.firePropertyChange("id", oldId, id);
		}
	}

	public String getWaferText() {
		return waferText;
	}

	public void setWaferText(String waferText) {
		this.waferText = waferText;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof Wafer))
			return false;

		Wafer otherWafer = (Wafer) other;
		// Lots are compared by identity, so wafers from two distinct but equal Lot objects are not
		// equal.
		if (lot != otherWafer.lot)
			return false;

		return id.equals(otherWafer.id);
	}

	/**
	 * Establishes a listener to update the display when wafer data such as the id changes.
	 * @param listener The thing that should be notified of changes to the wafer.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	/**
	 * Stops a listener from getting notified of changes to the wafer.
	 * @param listener The thing to stop notifying of changes to the wafer.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	@Override
	public int hashCode() {
		return Objects.hash(lot, id);
	}

	@Override
	public int compareTo(Wafer otherWafer) {
		if (otherWafer == null)
			return -1;

		// A wafer with no lot sorts after one with a lot. A null argument sorts after this wafer.
		if (lot == null) {
			if (otherWafer.lot != null)
				return 1;
		} else {
			if (otherWafer.lot == null)
				return -1;

		}

		// Both lots may be null here; then only the ids are compared
		int lotCompare = lot == null ? 0 : lot.compareTo(otherWafer.lot);
		if (lotCompare != 0)
			return lotCompare;

		return id.compareTo(otherWafer.id);
	}

	@Override
	public String toString() {
		if (id == null)
			return "";
		else
			return id;
	}

	/**
	 * In a tree that explores the contents of one or more DataFile objects,
	 * the Wafer object does not have children.
	 * @return null
	 */
	public List<?> getChildren() {
		return null;
	}

	/**
	 * In the tree that explores the contents of one or more DataFile objects,
	 * the wafer does not have a parent.
	 * @return null
	 */
	public Object getParent() {
		return null;
	}

	public boolean getIsWaferData() {
		return isWaferData;
	}

	public void setIsWaferData(boolean value) {
		isWaferData = value;
	}

	public boolean isFromSblotId() {
		return isFromSblotId;
	}

	public void setFromSblotId(boolean isFromSblotId) {
		this.isFromSblotId = isFromSblotId;
	}

	/**
	 * Retrieves an alternative field from the MIR or WIR records to use as the
	 * sub-lot / wafer identifier when displaying wafers. The default is MIR.SBLOT_ID.
	 * @return A string representing the preferred field.
	 */
	public static String getPreferredField() {
		// Read from the preference store once and cached until setPreferredField replaces it.
		if (preferredField == null) {
			Preferences prefs = Preferences.userNodeForPackage(Wafer.class);
			preferredField = prefs.get(key, "MIR.SBLOT_ID");
		}

		return preferredField;
	}

	/**
	 * Allows the user to set the preferred field used as the sub-lot / wafer identifier.
	 * @param value
	 */
	public static void setPreferredField(String value) {
		preferredField = value;

		Preferences prefs = Preferences.userNodeForPackage(Wafer.class);
		prefs.put(key,  value);
	}
}
