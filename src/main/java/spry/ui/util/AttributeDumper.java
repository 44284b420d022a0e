package spry.ui.util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.PrintStream;
import java.lang.reflect.Array;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;

/**
 * Prints a record as text: a line with its type name, then (unless only the names are wanted) one line
 * "attribute<separator>value" for each attribute of its DataRecordType; array values are space separated.
 */
public class AttributeDumper {

	public static void dumpAttributes(DataRecord record, PrintStream out, boolean namesOnly, String separator) {
		DataRecordType type = DataRecordTypeList.getInstance().getType(record);
		out.println(type == null ? record.getRecordType() : type.getTypeName());
		if (namesOnly) {
			return;
		}
		if (type == null || type.getAttributeNames() == null) {
			out.println(record.toString());
			return;
		}
		for (String name : type.getAttributeNames()) {
			Object value;
			try {
				String method = Character.toUpperCase(name.charAt(0)) + name.substring(1);
				PropertyDescriptor property;
				try {
					property = new PropertyDescriptor(name, record.getClass(), "get" + method, null);
				} catch (IntrospectionException e) {
					property = new PropertyDescriptor(name, record.getClass(), "is" + method, null);
				}
				value = property.getReadMethod().invoke(record);
				if (value != null && value.getClass().isArray()) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < Array.getLength(value); i++) {
						sb.append(i == 0 ? "" : " ").append(Array.get(value, i));
					}
					value = sb.toString();
				} else {
					value = DataRecordType.getTextValue(record, property);
				}
			} catch (Exception e) {
				value = "";
			}
			out.println(name + separator + value);
		}
	}
}
