/*
 * A checked exception whose message is always "Null DataStore".
 */
package spry.model;

public class NullDataStoreException extends Exception {

  private static final long serialVersionUID = 11;

  public NullDataStoreException(){
    super("Null DataStore");
  }

}
