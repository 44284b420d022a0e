/*
 * Callback for changes to a data store.
 */
package spry.model;

import java.io.Serializable;

public interface DataStoreListener extends Serializable{
    public void dataStoreChanged(DataStore ds);
}
