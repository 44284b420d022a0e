/*
 * Describes a record reached by name in four groups: keys, values, parent records joined to it,
 * and named lists of child records. Every accessor may throw UnsupportedOperationException, so an
 * implementation can support only some of the groups.
 */
package spry.model;

import java.util.Iterator;
import java.util.List;

public interface DataHolder
{

   // KEYS
   public Iterator<String> getKeyNames() throws UnsupportedOperationException;

   public Object getKey(String key) throws UnsupportedOperationException;

   public void setKey(String key, String value) throws UnsupportedOperationException;

   // VALUES
   public Iterator<String> getValueNames() throws UnsupportedOperationException;

   public Object getValue(String value) throws UnsupportedOperationException;

   public void setValue(String value, String newValue) throws UnsupportedOperationException;

   // TABLE JOINS
   public Iterator<String> getParentNames() throws UnsupportedOperationException;

   public DataHolder getParent(String parent) throws UnsupportedOperationException;

   /**
    * Parents are DataHolders themselves, so joins can be followed name by name.
    */
   public void setParent(String parent, DataHolder value)
         throws UnsupportedOperationException;

   // JOIN SETS
   public List<String> getSubListNames() throws UnsupportedOperationException;

   public Iterable<? extends DataHolder> getSubList(String subListName)
         throws UnsupportedOperationException;

}
