/*
 * Contract for named model objects: identifier accessors plus an optional clear hook.
 */
package spry.model;

public interface ModelClass {
  public void   setIdentifier(String name);
  public String getIdentifier();
  default public void clear() {}
}
