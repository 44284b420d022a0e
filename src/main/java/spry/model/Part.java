/*
 * Contract for one tested part. It covers the Wafer it belongs to (returned as its sub-lot), short
 * X and Y coordinates with a flag that says whether they are valid, a string id, ordering against
 * other parts, and registration of property-change listeners.
 */
package spry.model;

import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * An individual part.
 * 
 */
public interface Part extends Comparable<Part>, Serializable {

  public Wafer getSubLot();

  public void setSubLot(Wafer subLot);

  public short getXLocation();

  public void setXLocation(short xLocation);

  public short getYLocation();

  public void setYLocation(short yLocation);

  public boolean hasValidXY();

  public void setValidXY(boolean validXY);

  @Override
  public int compareTo(Part other);

  public String getId();

  public void setId(String partId);

  @Override
  public String toString();

  public void addPropertyChangeListener(PropertyChangeListener l);

  public void removePropertyChangeListener(PropertyChangeListener l);

}
