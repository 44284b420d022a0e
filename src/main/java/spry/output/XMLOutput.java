/*
 * Writes a Swing table model to a stream as XML: a root start tag, one element per row, then the
 * matching root end tag. When the model's row units are DataRecord objects, each record becomes an
 * element named after its record type, with attributes read through cached bean getters. Any other
 * model gets one generic element per row, with one attribute per column. Array values become
 * repeated child elements. A stream must be set before output, and finish closes it.
 */
package spry.output;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.awt.Desktop;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.model.DataStore;
import spry.model.tables.AbstractDataStoreBasedTableModel;

/**
 * This will prepare a set of values to be written out in XML format.
 */
public class XMLOutput implements TableDataStreamer {

  /**
   * Stays null until setOutputStream receives a non-null stream, and every write goes through it.
   */
  private OutputStream stream;
  /**
   * Element name for the root start and end tags, passed through cleanName when written.
   */
  String rootName = "STDF";
  /**
   * Element name for each row of a table model that does not hold DataRecord rows.
   */
  String rowName = "Row";
  DataRecordTypeList typeList = DataRecordTypeList.getInstance();
  Table<Class<?>, String, Method> lookupMethods = HashBasedTable.create();

  @Override
  public void setOutputStream(OutputStream output) {
    // A null argument is ignored, so any stream set earlier stays in use.
    if (output != null) {
      this.stream = output;
    }
  }

  @Override
  public void setOutputName(String name) {
    this.rootName = name;
  }

  /**
   * Returns the OutputStream being written to.
   * @return A stream.
   */
  @Override
  public OutputStream getOutputStream() {
    return stream;
  }

  @Override
  public int outputAllData(DataStore ds) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public int outputTabularData(TableModel data) throws IOException {
    // A null model writes nothing, not even the root tags.
    if (data == null) return 0;
    writeRoot();

    boolean finishedWriting = false;
    if (data instanceof AbstractDataStoreBasedTableModel){
      AbstractDataStoreBasedTableModel ads = (AbstractDataStoreBasedTableModel)data;
      // Rows are written by reflection on the record objects only when the model reports a row
      // unit class that is a DataRecord; otherwise the column-based loop below is used.
      if (ads.getRowUnitClass() != null && DataRecord.class.isAssignableFrom(ads.getRowUnitClass())) {
        for(int index = 0; index < data.getRowCount(); index++){
          writeNextElement((DataRecord)ads.getRowUnit(index));
        }
        finishedWriting = true;
      }
    }


    if (finishedWriting == false) {
      for (int index = 0; index < data.getRowCount(); index++) {
        writeRow(index, data);
      }
    }


    writeFooter();
    return 0;
  }

  /**
   * Removes every character other than ASCII letters, digits, underscore, dot and hyphen, then
   * prefixes an underscore unless the result starts with a letter or underscore; for example "3
   * Row!" becomes "3Row" and then "_3Row", and an empty name becomes "_".
   */
  private String cleanName(String xmlName) {
    String name = xmlName.replaceAll("[^A-Za-z0-9_.-]", "");
    return name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_') ? "_" + name : name;
  }

  private String cleanValue(String oldValue) {
    if (oldValue == null)
      oldValue = "";
    // Ampersands are escaped first, so the entities added for the other characters are not escaped
    // a second time; for example a<b becomes a&lt;b.
    String newValue = oldValue.replaceAll("&", "&amp;").replaceAll("<", "&lt;");
    newValue = newValue.replaceAll("\"", "&quot;");
    newValue = newValue.replaceAll(">", "&gt;").replaceAll("'", "&apos;");
    return newValue;
  }

  private void writeRoot() throws IOException {
    StringBuffer root = new StringBuffer("<");
    root.append(cleanName(rootName));
    root.append(">");
    writeEntry(root.toString());
  }



  /**
   * Cache of getter methods per record class for scalar attributes, filled on the first record of
   * each class.
   */
  Table<Class, PropertyDescriptor, Method> classMethods = HashBasedTable.create();
  /**
   * Cache of getter methods per record class for properties the record type lists as array index
   * attributes.
   */
  Table<Class, PropertyDescriptor, Method> classArrayMethods = HashBasedTable.create();


  // Read methods are cached per record class, split into plain attributes and nested array values.
  private void writeNextElement(DataRecord rowUnit) {
    // Guava returns an empty map, not null, for a class with no cached row, which triggers the
    // introspection below.
    Map<PropertyDescriptor,Method> methods = classMethods.row(rowUnit.getClass());

    if(methods == null || methods.isEmpty()){
      try {
        DataRecordType type = DataRecordTypeList.getInstance().getType(rowUnit);
        Map<String, String> arrayFields = type.getArrayIndexAttributes();
        Set<String> wantedAtts = type.getAttributeNames();
        // Passing the superclass as the stop class limits the descriptors to properties declared
        // in the record's own class, and the type's attribute names then filter them.
        for(PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(rowUnit.getClass(), rowUnit.getClass().getSuperclass()).getPropertyDescriptors()){
          if(wantedAtts.contains(propertyDescriptor.getName())){

            Method desc = propertyDescriptor.getReadMethod();
            if(desc != null){
              if(arrayFields != null && arrayFields.containsKey(propertyDescriptor.getName())){
                classArrayMethods.put(rowUnit.getClass(), propertyDescriptor, desc);
              } else {
                classMethods.put(rowUnit.getClass(), propertyDescriptor, desc);
              }

            }
          }
        }
      } catch (IntrospectionException ie){
        ie.printStackTrace();
      }

      methods = classMethods.row(rowUnit.getClass());
    }
    try {
      Map<PropertyDescriptor,Method> arrayMethods = classArrayMethods.row(rowUnit.getClass());
      StringBuilder row = startRow(rowUnit.getRecordType());

      for(Map.Entry<PropertyDescriptor,Method> entry : methods.entrySet()){
        // Getters take no arguments, so a null argument array is passed.
        Object value = entry.getValue().invoke(rowUnit,(Object[])null);
        writeValue(row, entry.getKey().getName(), value);
      }

      // Without array properties the element self-closes; otherwise it is left open, its array
      // values are written as children, and the end tag is written explicitly.
      if(arrayMethods == null || arrayMethods.isEmpty()){
        finishRow(row, false);
      } else {
        finishRow(row, true);

        for(Map.Entry<PropertyDescriptor,Method> entry : arrayMethods.entrySet()){
          Object value = entry.getValue().invoke(rowUnit,(Object[])null);
          // With no attribute builder passed, only array values produce output, as child elements;
          // null values are skipped.
          if (value != null) writeValue(null, entry.getKey().getName(), value);
        }
        StringBuilder rowEnd = new StringBuilder("</");
        rowEnd.append(cleanName(rowUnit.getRecordType())).append(">");
        writeEntry(rowEnd.toString());
      }
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  private void writeRow(int rowNumber, TableModel data) throws IOException {
    StringBuilder row = startRow(rowName);
    for (int col = 0; col < data.getColumnCount(); col++) {
      String colName = data.getColumnName(col);
      Object colValue = null;
      try {
        // A NullPointerException from the model is caught, and the cell is then written as an
        // empty attribute.
        colValue = data.getValueAt(rowNumber, col);
      } catch (NullPointerException n) {
        n.printStackTrace();
      }

      writeValue(row, colName, colValue);

    }
    finishRow(row, false);

  }

  /**
   * hasNested true leaves the start tag open, so the caller must later write the matching end tag.
   */
  private void finishRow(StringBuilder row, boolean hasNested) throws IOException {
    if(!hasNested){
      row.append("/");
    }
    row.append(">\n");
    writeEntry(row.toString());
  }

  private StringBuilder startRow(String rowName) {
    StringBuilder row = new StringBuilder("<");
    String cleanRowName = cleanName(rowName);
    // The trailing space lets writeValue append attributes directly.
    row.append(cleanRowName).append(" ");
    return row;
  }

  /**
   * Scalars become name="value" attributes; a null value becomes an empty string. Each element of
   * a short, int, long, float or String array becomes its own self-closing element, for example
   * int[]{4,7} under "hits" gives <hits hits="4" /> and <hits hits="7" />, and other array types
   * produce nothing.
   */
  private void writeValue(StringBuilder row, String colName, Object colValue) throws IOException {
    if(colName != null) {
      if (colValue == null) colValue = "";
      if(colValue.getClass().isArray()){
        if(colValue instanceof short[]){
          short[] shorts = (short[])colValue;
          for(int i = 0; i < shorts.length; i++){
            StringBuilder inner = startRow(colName);
            writeValue(inner, colName, shorts[i]);
            finishRow(inner,false);
          }
        }
        else if(colValue instanceof int[]){
          int[] ints = (int[])colValue;
          for(int i = 0; i < ints.length; i++){
            StringBuilder inner = startRow(colName);
            writeValue(inner, colName, ints[i]);
            finishRow(inner,false);
          }
        }
        else if(colValue instanceof long[]){
          long[] longs = (long[])colValue;
          for(int i = 0; i < longs.length; i++){
            StringBuilder inner = startRow(colName);
            writeValue(inner, colName, longs[i]);
            finishRow(inner,false);
          }
        }
        else if(colValue instanceof float[]){
          float[] floats = (float[])colValue;
          for(int i = 0; i < floats.length; i++){
            StringBuilder inner = startRow(colName);
            writeValue(inner, colName, floats[i]);
            finishRow(inner,false);
          }
        }
        else if(colValue instanceof String[]){
          String[] strs = (String[])colValue;
          for(int i = 0; i < strs.length; i++){
            StringBuilder inner = startRow(colName);
            writeValue(inner, colName, strs[i]);
            finishRow(inner,false);
          }
        }
      } else {
        row.append(cleanName(colName));
        row.append("=\"");
        row.append(cleanValue(colValue.toString()));
        row.append("\" ");
      }
    }
  }

  private void writeFooter() throws IOException {
    StringBuffer footer = new StringBuffer("</");
    footer.append(cleanName(rootName));
    footer.append(">");
    writeEntry(footer.toString());
  }

  private void writeEntry(String entry) throws IOException {
    // Encodes with the platform default charset.
    stream.write(entry.getBytes());
  }

  public void finish(File outputFile) throws IOException {
    // Closes the stream, then opens the written file in the desktop's default application, but
    // only when called on the Swing event dispatch thread.
    stream.close();
    if (SwingUtilities.isEventDispatchThread())
      Desktop.getDesktop().open(outputFile);
  }

  public void start() throws IOException {
  }

  @Override
  public String getDefaultSuffix() {
    return "xml";
  }

  public String getRootName() {
    return rootName;
  }

  public void setRootName(String rootName) {
    this.rootName = rootName;
  }

  public String getRowName() {
    return rowName;
  }

  public void setRowName(String rowName) {
    this.rowName = rowName;
  }
}
