/*
 * Keeps one shared, process-wide list of property-change listeners and passes each fired change to
 * all of them, in the order they were added, as a single event object.
 */
package spry.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic Property Distributor for subscribing PropertyChangeListeners to events.
 */
public class RecordPropertyChangeDistributor {

	private List<PropertyChangeListener> listeners = new ArrayList<>();
	
	private static RecordPropertyChangeDistributor instance = new RecordPropertyChangeDistributor();
	public static RecordPropertyChangeDistributor getInstance() { return instance; }
	
	/**
	 * Null listeners are dropped, and a listener added twice is notified twice.
	 */
	public void addListener(PropertyChangeListener l) {
		if (l == null)
			return;
		this.listeners.add(l);
	}
	
	public void fireChange(Object source, String propertyName, Object oldValue, Object newValue) {
		PropertyChangeEvent event = new PropertyChangeEvent(source, propertyName, oldValue, newValue);
		
		for (PropertyChangeListener l : listeners) {
			l.propertyChange(event);
		}
	}
}
