/*
 * Shows the bean properties of one or more record objects as a two-column Swing table of property
 * name and value. Each added record is introspected, and each property that passes the filter is
 * added to propertyList while its record is added to rowSources at the same index, so together the
 * two lists form the rows. In RECORD_PROPERTIES_ONLY mode the filter is the set of attribute names
 * from the records' DataRecordTypes; in ALL_PROPERTIES mode only Class-typed properties are
 * dropped. Cell text comes from property editors, and edits go back through
 * DataRecordType.setTextValue.
 */
package spry.model.tables;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.util.StringUtils;

public class PropertiesTableModel implements TableModel
	{
	/**
	 * Every record ever added, in order, so the rows can be rebuilt when the property mode
	 * changes.
	 */
	private ArrayList<Object> sources =
			new ArrayList<Object>();
	private ArrayList<PropertyDescriptor> propertyList =
			new ArrayList<PropertyDescriptor>();
	/**
	 * Null means no name filter. Otherwise it only grows, holding the union of the attribute names
	 * of all added records.
	 */
	private Set<String> attNames = null;
	/**
	 * Parallel to propertyList: the row at index i reads the property propertyList[i] from the
	 * record rowSources[i].
	 */
	private ArrayList<Object> rowSources =
			new ArrayList<Object>();
	private RecordProperties includedProperties = 
			RecordProperties.RECORD_PROPERTIES_ONLY;
	private static final int COLUMN_COUNT = 2;

	public enum RecordProperties {ALL_PROPERTIES, RECORD_PROPERTIES_ONLY};

	public PropertiesTableModel(Object object)
		{
		addRecord(object);
		}

	public PropertiesTableModel()
		{
		
		}

	public Object getSource(int index)
		{
		return rowSources.get(index);
		}

	public void addRecord(Object object)
		{
		sources.add(object);
		addRecordProperties(object);
		}

	public void setIncludedProperties(RecordProperties value)
		{
		// Switching to RECORD_PROPERTIES_ONLY collects the names here, and addRecordProperties
		// adds them again; the set absorbs the duplicates. Switching to ALL_PROPERTIES just drops
		// the filter.
		if (value != includedProperties)
			{
			includedProperties = value;
			if (includedProperties ==RecordProperties.RECORD_PROPERTIES_ONLY)
				{
				for(Object source : sources)
					{
					addRecordTypeAttributes(source);
					}				
				}
			else
				{
				attNames = null;
				}
			// Both lists are cleared together so that their indexes stay aligned when the rows are
			// rebuilt from sources.
			propertyList.clear();
			rowSources.clear();
			for (Object source : sources)
				{
				addRecordProperties(source);
				}
			}
		}

	private void addRecordTypeAttributes(Object record)
		{
		if (attNames == null)
			{
			attNames = new HashSet<String>();
			}
		DataRecordType recordType = DataRecordTypeList.getInstance().getType(
				record.getClass());
		attNames.addAll(recordType.getAttributeNames());		
		}

	private void addRecordProperties(Object newSource)
		{
		// The names must be gathered before the filter runs below, so that this record's own
		// attributes count.
		if (includedProperties == RecordProperties.RECORD_PROPERTIES_ONLY)
			{
			addRecordTypeAttributes(newSource);
			}
		try
			{
			// The bean info includes inherited properties such as "class" from Object, which
			// shouldBeViewed removes by its type.
			BeanInfo info = Introspector.getBeanInfo(newSource.getClass());
			PropertyDescriptor[] allProperties = info.getPropertyDescriptors();
			for (int index = 0; index < allProperties.length; index++)
				{
				if (shouldBeViewed(allProperties[index]))
					{
					propertyList.add(allProperties[index]);
					rowSources.add(newSource);
					}
				}

			}
		catch (IntrospectionException i)
			{
			// On failure this record adds no rows but stays in sources.
			i.printStackTrace();
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	private boolean shouldBeViewed(PropertyDescriptor property)
		{
		if (property == null)
			{
			return false;
			}
		if (property.getPropertyType() == Class.class)
			{
			return false;
			}
		// A name only has to appear in the attributes of any added record, not of this record's
		// own type.
		if (attNames != null)
			{
			if (!attNames.contains(property.getName()))
				{
				return false;
				}
			}
		return true;
		}

	/**
	 * newRowOrder[i] is the old row that moves to position i; for example {2,0,1} puts old row 2
	 * first. The new lists replace the old ones only after the loop finishes, so a too-short array
	 * leaves the rows unchanged.
	 */
	public void reorder(int[] newRowOrder)
		{
		try
			{
			ArrayList<PropertyDescriptor> newList =
					new ArrayList<PropertyDescriptor>(propertyList.size());
			ArrayList<Object> newSources =
					new ArrayList<Object>(rowSources.size());
			for (int index = 0; index < propertyList.size(); index++)
				{
				newList.add(propertyList.get(newRowOrder[index]));
				newSources.add(rowSources.get(newRowOrder[index]));
				}
			propertyList = newList;
			rowSources = newSources;
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	public void sort()
		{

		}

	public int getColumnCount()
		{
		return COLUMN_COUNT;
		}

	public int getRowCount()
		{
		if (propertyList == null)
			{
			return 0;
			}
		return propertyList.size();
		}

	public boolean isCellEditable(int row, int col)
		{
		if (col == 0)
			{
			return false;
			}
		return true;
		}

	public Class getColumnClass(int column)
		{
		if (column == 0)
			{
			return String.class;
			}
		if (column == 1)
			{
			return Object.class;
			}

		return null;
		}

	/**
	 * Always returns a String. Failures are shown as the exception's text in the cell instead of
	 * being thrown.
	 */
	public Object getValueAt(int row, int col)
		{
		String returnValue = "";

		try
			{
			if (propertyList.get(row) == null)
				{
				return "";
				}

			if (col == 0)
				{
				returnValue = propertyList.get(row).getDisplayName();
				}
			else
				if (col == 1)
					{
					Object source = rowSources.get(row);
					Method getMethod = propertyList.get(row).getReadMethod();
					Object value = null;
					try
						{
						// Indexed properties are formatted by StringUtils from the whole set of
						// values instead of a single getter call.
						if (propertyList.get(row) instanceof IndexedPropertyDescriptor)
							{
							value =
									StringUtils.getValuesString(
											(IndexedPropertyDescriptor) propertyList
													.get(row),
											source);
							}
						else
							{
							Object editableValue = getMethod.invoke(source, (Object[]) null);
							PropertyEditor editor =
									PropertyEditorManager.findEditor(propertyList
											.get(row).getPropertyType());
							if (editor == null)
								{
								if (editableValue == null)
									{
									value = "";
									}
								else
									{
									value = editableValue.toString();
									}
								}
							else
								{
								editor.setValue(editableValue);
								// A paintable editor falls back to toString for the cell text.
								// Other editors supply their text, and the text "null" is shown as
								// an empty cell.
								if (editor.isPaintable())
									{
									value = editableValue.toString();
									}
								else
									{
									value = editor.getAsText();
									if (value == null || value.equals("null"))
										{
										value = "";
										}
									}
								}

							}
						}
					catch (InvocationTargetException i)
						{
						i.printStackTrace();
						}
					if (value == null)
						{
						returnValue = "";
						}
					else
						{
						returnValue = value.toString();
						}
					}
			}
		catch (IllegalAccessException i)
			{
			i.printStackTrace();
			returnValue = i.toString();
			}
		catch (Exception e)
			{
			e.printStackTrace();
			returnValue = e.toString();
			}
		return returnValue;
		}

	/**
	 * The column is ignored; whatever is edited is sent to the row's property as its value.
	 */
	public void setValueAt(Object newValue, int row, int col)
		{
		try
			{
			PropertyDescriptor property = propertyList.get(row);
			Object source = rowSources.get(row);
			DataRecordType.setTextValue(source, property, newValue);
			}
		catch (IllegalArgumentException i)
			{
			// An IllegalArgumentException from setTextValue is reported to the user as an illegal
			// value, and the property keeps its old value.
			JOptionPane.showMessageDialog(
					null,
					newValue.toString() + " is not a legal value");
			}
		catch (IllegalAccessException ia)
			{
			ia.printStackTrace();
			}
		catch (InvocationTargetException it)
			{
			it.printStackTrace();
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	public String getColumnName(int col)
		{
		if (col == 0)
			{
			return "Property name";
			}
		if (col == 1)
			{
			return "Value";
			}
		return null;
		}

	public void addTableModelListener(TableModelListener listener)
		{

		}

	public void removeTableModelListener(TableModelListener listener)
		{

		}
	}
