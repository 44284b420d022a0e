/*
 * For each record whose type matches recordName (ignoring case), finds by bean introspection the
 * write method of the property named fieldName and calls it with the fixed string newValue. The
 * setter is cached per concrete record class, so introspection normally runs once per class. Any
 * error is printed and the record is skipped.
 */
package spry.input;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Replaces any values in the data file.
 */

public class ReplaceFilter implements RecordUser {
	private String recordName;
	private String newValue;
	private String fieldName;
	/**
	 * Keyed by concrete record class; a null result is not usable, so such classes are
	 * introspected again on each record.
	 */
	private HashMap<Class<?>, Method> setMethods;

	public ReplaceFilter(String recordName, String fieldName, String newValue) {
		this.recordName = recordName;
		this.fieldName = fieldName;
		this.newValue = newValue;
		setMethods = new HashMap<Class<?>, Method>();
	}

	private Method findSetMethod(Class<?> recordClass) throws Exception {
		Method setMethod = setMethods.get(recordClass);
		if (setMethod == null) {
			BeanInfo info = Introspector.getBeanInfo(recordClass);
			PropertyDescriptor[] allProperties = info.getPropertyDescriptors();
			for (int index = 0; index < allProperties.length; index++) {
				// Matching ignores case, so field "Amount" finds property "amount"; the loop does
				// not break, so a later match overwrites an earlier one.
				if (fieldName.equalsIgnoreCase(allProperties[index].getName())) {
					setMethod = allProperties[index].getWriteMethod();
					setMethods.put(recordClass, setMethod);
				}
			}
		}
		return setMethod;
	}

	@Override
	public void processRecord(DataRecord record, long offset) {
		try {
			if (!record.getRecordType().equalsIgnoreCase(recordName)) {
				return;
			}
			System.out.format("Prepare to change %s\n", record.getRecordType());
			Method setMethod = findSetMethod(record.getClass());
			if (setMethod != null) {
				// The setter must accept a String; otherwise invoke throws, and the catch prints
				// the trace.
				setMethod.invoke(record, new Object[] { newValue });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finish() {
	}

	@Override
	public String toString() {
		return String.format("Replace %s.%s with %s", recordName, fieldName, newValue);
	}
}
