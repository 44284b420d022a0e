/*
 * Records the layout of one kind of DataHolder: its implementing class and ordered lists of key,
 * value, parent and sub-list names, each filled through an add method. Key and sub-list names are
 * returned as the backing lists themselves, while value and parent names are given out only as
 * iterators.
 */
package spry.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataHolderType
{

   private Class<?> dataHolderClass;

   // KEYS
   private ArrayList<String> keyNames = new ArrayList<String>();

   public void addKeyName(String value)
   {
      // Duplicates are not checked, so adding the same name twice lists it twice.
      this.keyNames.add(value);
   }

   public List<String> getKeyNames()
   {
      return this.keyNames;
   }

   // VALUES
   private ArrayList<String> valueNames = new ArrayList<String>();

   public void addValueName(String value)
   {
      this.valueNames.add(value);
   }

   public Iterator<String> getValueNames()
   {
      return this.valueNames.iterator();
   }

   // TABLE JOINS
   private ArrayList<String> parentNames = new ArrayList<String>();

   public void addParentName(String value)
   {
      this.parentNames.add(value);
   }

   public Iterator<String> getParentNames()
   {
      return this.parentNames.iterator();
   }

   // JOIN SETS
   private ArrayList<String> subListNames = new ArrayList<String>();

   public void addSubListName(String value)
   {
      this.subListNames.add(value);
   }

   public List<String> getSubListNames()
   {
      return this.subListNames;
   }

   public void setDataHolderClass(Class<?> value)
   {
      this.dataHolderClass = value;
   }

   public Class<?> getDataHolderClass()
   {
      return this.dataHolderClass;
   }

}
