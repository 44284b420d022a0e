/*
 * Describes one kind of record: its class, type name, description, creator class name, attribute
 * names, and a map from each indexed attribute to the attribute that indexes it. Instances sort by
 * type name. Static helpers turn JavaBeans property values into text and back. They format Date
 * values through StringUtils and other types through a registered PropertyEditor, and they call
 * the getters and setters by reflection.
 */
package spry.input;

import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import spry.util.StringUtils;

public class DataRecordType implements Comparable<DataRecordType> {
	private Class<?>			recordClass;
	private String 				creatorClassName;
	private String 				description;
	private String 				typeName;
	private boolean				userCreatable;
	private Set<String>			attributes;
	private Map<String, String>	arrayIndexAttributes;

	public DataRecordType(Class<?> recordClass, String typeName, String desc, String creatorName, Set<String> atts) {
		this(recordClass, typeName, desc, creatorName, atts, null);
	}

	public DataRecordType(Class<?> recordClass, String typeName, String desc, String creatorName, Set<String> atts,
			Map<String, String> arrayAtts) {
		this.recordClass = recordClass;
		this.typeName = typeName;
		description = desc;
		creatorClassName = creatorName;
		// Every new type starts out user-creatable until setUserCreatable changes it.
		userCreatable = true;
		// The set and map are kept by reference, so later changes by the caller show through the
		// getters.
		attributes = atts;
		arrayIndexAttributes = arrayAtts;
	}

	// description of the DataRecord type
	public String getDescription() {
		return description;
	}

	public String getTypeName() {
		return typeName;
	}

	// attribute names
	public Set<String> getAttributeNames() {
		return attributes;
	}
	
	// array indexing attribute
	public String getArrayIndexAttribute(String indexedAtt) {
		if (indexedAtt == null) {
			return null;
		}
		if (arrayIndexAttributes != null) {
			return arrayIndexAttributes.get(indexedAtt);
		}
		return null;
	}
	
	public Map<String, String> getArrayIndexAttributes() {
		return arrayIndexAttributes;
	}

	public Class<?> getRecordClass() {
		return recordClass;
	}

	public String getCreatorClassName() {
		return creatorClassName;
	}

	public void setCreatorClassName(String creatorClassName) {
		this.creatorClassName = creatorClassName;
	}

	@Override
	public String toString() {
		return typeName;
	}

	public boolean isUserCreatable() {
		return userCreatable;
	}

	public void setUserCreatable(boolean userCreatable) {
		this.userCreatable = userCreatable;
	}

	@Override
	public int compareTo(DataRecordType other) {
		if (other == null) {
			return -1;
		}
		// A null typeName on this or the other object throws here; a null other returns -1
		// instead.
		return typeName.compareTo(other.typeName);
	}

	public static Object getIndexedTextValue(Object source, IndexedPropertyDescriptor property, int index) 
			throws InvocationTargetException, IllegalAccessException
	{
		Object	value = null;
		if (property != null && source != null) {
			Method	getArrMethod = property.getReadMethod();
			Object	valueArray;
			Object[]	arrArgs = new Object[0];
			// The whole array is fetched first only to check the bound: for an array of length 3,
			// index 3 yields "" without calling the indexed getter.
			valueArray = getArrMethod.invoke(source, arrArgs);
			if (valueArray != null && index < Array.getLength(valueArray)) {
				Method	getMethod = property.getIndexedReadMethod();
				Object[]	args = new Object[1];
				args[0] = Integer.valueOf(index);
				Object editableValue = getMethod.invoke(source, args);
				// A null element gives "" rather than null, but a null property or source leaves
				// the result null.
				if (editableValue == null) {
					value = "";
				} else {
					value = editableValue.toString();
				}
			} else {
				value = "";
			}
		}
		return value;
	}
	
	public static Object getTextValue(Object source, PropertyDescriptor property)
			throws IllegalAccessException, InvocationTargetException {
		String value = null;
		if (property != null) {
			Method getMethod = property.getReadMethod();
			Object editableValue = null;
			try {
				editableValue = getMethod.invoke(source, (Object[])null);
			} catch (InvocationTargetException invocationException) {
				invocationException.printStackTrace();
				// The failure is printed and then rethrown unchanged to the caller.
				throw invocationException;
			}
			if (editableValue != null && editableValue instanceof Date) {
				SimpleDateFormat	format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				// Date values bypass the editor lookup and are always formatted by
				// StringUtils.makeDateTime.
				return StringUtils.makeDateTime((Date)editableValue);
			}
			// The editor is chosen by the declared property type, not by the runtime class of the
			// value.
			PropertyEditor	editor = PropertyEditorManager.findEditor(property.getPropertyType());
			if (editor == null) {
				if (editableValue == null) {
					value = "";
				} else {
					value = editableValue.toString();
				}
			} else {
				editor.setValue(editableValue);
				if (editor.isPaintable()) {
					// Paintable editors are not asked for text; the value's own toString is used.
					value = editableValue.toString();
				} else {
					value = editor.getAsText();
					// Editors that render a null value as the text "null" are mapped to "", like a
					// missing value.
					if (value == null || value.equals("null")) {
						value = "";
					}
				}
			}
		} else {
			// A null property gives "" here, unlike getIndexedTextValue, which returns null.
			value = "";
		}
		return value;
	}
	
	public static void setTextValue(Object instance, PropertyDescriptor property, Object newValue)
		throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		// With no Date type and no editor, newValue reaches the setter unchanged, so it must
		// already match the property type.
		Object	setValue = newValue; // might need to be converted
		
		if (property != null) {
			if (property.getPropertyType ( ) == Date.class) {
				// For Date properties, and whenever an editor is found, newValue must be a String
				// or the cast throws ClassCastException.
				setValue = StringUtils.parseDateTime((String)newValue);
			} else {
				PropertyEditor	editor = PropertyEditorManager.findEditor(property.getPropertyType());
				if (editor != null) {
					editor.setValue(instance);
					editor.setAsText((String)newValue);
					// The setter receives the editor's converted value, not the original text.
					setValue = editor.getValue();
				}
			}
		}
		Method	setMethod = property.getWriteMethod();
		Object[]	args = null;
		args = new Object[1];
		args[0] = setValue;
		setMethod.invoke(instance, args);
	}

}
