/*
 * Shows one row per record of a single record class held in the data store: a fixed source-file
 * column, then one column per attribute name of that class's registered type. makeColumnLists
 * reads the row class to derive the record id that getRowCount and getRowUnit use. Through
 * makeProperties it also maps each column name to a bean property by introspection. getValue reads
 * those properties reflectively and formats them as text. setValue converts edited strings to the
 * type of the current value, calls the setter and reports the change to
 * RecordPropertyChangeDistributor.
 */
package spry.model.tables;

import com.google.common.collect.Sets;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.model.RecordBasedDataStore;
import spry.reader.stdf.StdfRecordTypes;
import spry.util.RecordPropertyChangeDistributor;
import spry.util.StringUtils;

/**
 * Shows records of the given type. 
 */
public class RecordTypeTableModel<T extends DataRecord> extends AbstractDataStoreBasedTableModel<T>
	{
	/**
	 * Attribute name to property descriptor, filled by makeProperties; a column with no entry
	 * shows "" and cannot be edited.
	 */
	Map<String,PropertyDescriptor> usedProperties = new HashMap<String,PropertyDescriptor>();
	/**
	 * Primitive short properties whose name contains "fl"; their values are shown through
	 * hexFormatShort.
	 */
	Set<PropertyDescriptor> flags = Sets.newHashSet();

	/**
	 * Record id of the row class, set in makeColumnLists and used to count and fetch rows.
	 */
	byte recordType = 0;
	
	
	public RecordTypeTableModel(RecordBasedDataStore d, Class<T> c)
		{
		super(d);
		setRowUnitClass(c);		
		setDataStore(d);
		}
	/**
	 * No data store is set here; getRowCount and getRowUnit dereference it, so one must be
	 * supplied before rows are read.
	 */
	public RecordTypeTableModel(Class<T> c)
		{
		super();
		dataStore = null;
		setRowUnitClass(c);		
		}
	public RecordTypeTableModel()
		{
		super();
		dataStore = null;
		}
	
	@Override
	public int getKeyColumnCount()
		{
		// Only the source-file column counts as a key column.
		return 1;
		}
	

	@Override
	protected void makeColumnLists()
		{
		recordType = StdfRecordTypes.getIdForClass(getRowUnitClass());
		DataRecordType drt = DataRecordTypeList.getInstance().getType(getRowUnitClass());
		// With no registered type, names stays empty and the table has only the file column.
		Set<String> names = (drt == null ? null : drt.getAttributeNames());
		if (names==null)
			{
			names = new TreeSet<String>();
			}
		String[] fixedColNames =
				{	"Data_File", };

		// For example, one fixed column plus three attribute names gives four columns, the
		// attributes filling indexes 1 to 3 in the set's iteration order.
		int columnCount = fixedColNames.length + names.size();

		columnNames = new String[columnCount];
		columnTypes = new Class[columnCount];

		int index;
		for (index = 0; index < fixedColNames.length; index++)
			{
			columnNames[index] = fixedColNames[index].toUpperCase();
			columnTypes[index] = String.class;
			}

		for (String name : names)
			{
			columnNames[index] = name;
			// index carries on from where the fixed columns stopped.
			columnTypes[index++] = String.class;
			}
		try
			{
			// If introspection fails, the columns still exist, but with no properties mapped every
			// attribute cell shows "".
			makeProperties(names);
			}
		catch (IntrospectionException i)
			{
			i.printStackTrace();
			}
		}

	private void makeProperties(Set<String> names) throws IntrospectionException
		{
		if (getRowUnitClass() == null)
			{
			return;
			}
		BeanInfo info = Introspector.getBeanInfo(getRowUnitClass());

		PropertyDescriptor[] allProperties = info.getPropertyDescriptors();

		usedProperties.clear();
		for (int index = 0; index < allProperties.length; index++)
			{
			if (names.contains(allProperties[index].getName()))
				{
				usedProperties.put(allProperties[index].getName(),
						allProperties[index]);
				// Class.toString gives "short" only for the primitive type, so boxed Short
				// properties are never treated as flags.
				if(allProperties[index].getPropertyType()
					.toString().equals("short")
					&& allProperties[index].getName().contains("fl"))
					{
					flags.add(allProperties[index]);
					}
				}
			}
		}

	@Override
	public int getRowCount()
		{
			return dataStore.getTypeCount(recordType);
		}

	@Override
	public T getRowUnit(int row)
		{
		// row is the position among records of this type only; the cast is unchecked.
		return (T)dataStore.getRecordByType(recordType, row);
		}

	@Override
	protected Object getValue(int row, int column)
		{
		try
			{
			T rowUnit = getRowUnit(row);
			if (rowUnit == null)
				{
				return null;
				}
			if (column == 0)
				{
				// The file column prefers the data file's STDF file object and falls back to the
				// source file's name.
				DataFile df = rowUnit.getSourceFile();
				if (df == null)
					{
					return null;
					}
				else
					if (df.getStdfFile() != null)
						{
						return df.getStdfFile();
						}
					else
						if (df.getSourceFile() != null)
							{
							return rowUnit.getSourceFile().getName();
							}
						else
							{
							return null;
							}
				}
			PropertyDescriptor p = usedProperties.get(getColumnName(column));
			if (p == null)
				{
				return "";
				}
			// Indexed properties are shown as one space-joined string.
			if (p instanceof IndexedPropertyDescriptor)
				{
				return getArrayValue((IndexedPropertyDescriptor)p,rowUnit);
				}
			Method m = p.getReadMethod();
			Object rtn = null;
			try
				{
				// A failing getter is logged and the cell shows "".
				rtn = m.invoke(rowUnit);
				}
			catch (Exception e)
				{
	             e.printStackTrace();
				}
			if (rtn == null)
				{
				return "";
			   }
			else
				{
				if (flags.contains(p))
					{
					// The cast relies on the flag getter returning a Short.
					return StringUtils.hexFormatShort((Short) rtn);
				   }
				else
					if (rtn instanceof Date)
						{
							return StringUtils.makeDateTime((Date) rtn);
						}
					else
					   {
						return rtn.toString();
				      }
				}
			
			}
		catch (OutOfMemoryError o)
			{
			o.printStackTrace();
			// Running out of memory while reading a cell yields null instead of propagating.
			return null;
			}
		}
	
	/**
	 * The separator is appended before each read, so two elements a and b give "a b " once the
	 * read at index 2 throws; null elements add only their separator.
	 */
	protected String getArrayValue(IndexedPropertyDescriptor p, T rowUnit)
		{
		StringBuffer rtn = new StringBuffer();
		Method m = p.getIndexedReadMethod();
		// Reads indexed values until an index past the end throws
		try
			{
			for (int i=0;;i++)
				{
				if (i > 0)
					{
					rtn.append(" ");
					}
				Object o = m.invoke(rowUnit,i);
				if (o != null)
					{
					rtn.append(o.toString());
					}
				}
			}
		catch (Exception e)
			{
			return rtn.toString();
			}
		}
	
	public boolean isCellEditable(int row, int column)
		{
		// All key columns are read-only
			if (column == 0)
				{
				return false;
				}
	
		T rowUnit = getRowUnit(row);
		// Records without a source file are read-only.
		if (rowUnit == null || rowUnit.getSourceFile() == null)
			{
			return false;
			}
		else
			{
			PropertyDescriptor p = usedProperties.get(getColumnName(column));
			if (p == null)
				{
				return false;
				}
			// Only properties that have a setter are editable.
			Method write = p.getWriteMethod();
			if (write == null)
				{
				return false;
				}
			return true;
			}
		}
	
	protected void setArrayValue(IndexedPropertyDescriptor p,T rowUnit,Object newValue)
		{
		
		}

	@Override
	protected void setValue(Object newValue, int row, int column)
		{
		try
			{
					if (column == 0)
				{
				return;
				}
			T rowUnit = getRowUnit(row);
			if (rowUnit == null || rowUnit.getSourceFile() == null)
				{
				return;
				}
			PropertyDescriptor p = usedProperties.get(getColumnName(column));
			if (p == null)
				{
				return;
				}
			if (p instanceof IndexedPropertyDescriptor)
				{
				setArrayValue((IndexedPropertyDescriptor)p,rowUnit,newValue);
				return;
				}
			Method write = p.getWriteMethod();
			if (write == null)
				{
				return;
				}
            Method m = p.getReadMethod();
			Object oldValue = null;
			try
				{
				// The current value is read first: its runtime type picks the parser below, and it
				// goes into the change event.
				oldValue = m.invoke(rowUnit);
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			try
				{
				if (newValue instanceof String)
					{
					if (oldValue instanceof Long)
						{
						newValue = Long.parseLong(newValue.toString());
						}
					else
						if (oldValue instanceof Integer)
							{
							newValue = Integer.parseInt(newValue.toString());
							}
						else
							if (oldValue instanceof Short)
								{
								// Text containing 'x' is parsed as hex from after the last 'x', so
								// "0x1F" becomes 31; a trailing 'x' gives null, and a hex value
								// above the short range throws.
								if (((String) newValue).contains("x"))
									{
									int index = newValue.toString().lastIndexOf('x');
									if (index < newValue.toString().length() - 1)
										{
										newValue =
												newValue.toString().substring(
														index + 1);
										newValue = Short.parseShort((String) newValue, 16);
										}
									else
										{
										newValue = null;
										}
									}
								else
									{
									// Without an 'x' the text is parsed as a decimal short.
									newValue =
											Short.parseShort(newValue.toString());
									}
								}
							else
								if (oldValue instanceof Float)
									{
									newValue = Float.parseFloat(newValue.toString());
									}
					}
				// m is the read method; the write and the event happen only when it exists.
				if (m != null)
					{
					write.invoke(rowUnit, newValue);
					// The event carries the converted value, not the raw edited text.
					RecordPropertyChangeDistributor.getInstance().fireChange(rowUnit, p.getName(), oldValue, newValue);
					}
				return;
				}
			catch (Exception e)
				{
				// A parse or setter failure is logged; when parsing fails, the setter is never
				// called and the record keeps its value.
				e.printStackTrace();
				}
			}
		catch (OutOfMemoryError o)
			{
			o.printStackTrace();
			return;
			}
		}
	}
