/*
 * Holds one lazily created registry that maps each record class to its DataRecordType. Lookups go
 * by class or by a record's runtime class.
 */
package spry.input;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class DataRecordTypeList {
	HashMap<Class<?>, DataRecordType> dataRecordTypes = new HashMap<Class<?>, DataRecordType>();
	static DataRecordTypeList instance = null;

	public static DataRecordTypeList getInstance() {
		if (instance == null) {
			instance = new DataRecordTypeList();
		}
		return instance;
	}

	private DataRecordTypeList() {

	}

	public void addType(DataRecordType type) {
		if (type != null) {
			// A second type with the same record class replaces the first.
			dataRecordTypes.put(type.getRecordClass(), type);
		}
	}

	public DataRecordType getType(Class<?> typeClass) {
		if (typeClass == null) {
			return null;
		}
		return dataRecordTypes.get(typeClass);
	}

	public DataRecordType getType(DataRecord instance) {
		if (instance == null) {
			return null;
		}
		// Only the exact runtime class matches, so a subclass of a registered class returns null.
		return getType(instance.getClass());
	}

	public Iterator<DataRecordType> getTypes() {
		// Both the iterator and the collection come straight from the map's values, so they
		// reflect later additions.
		return dataRecordTypes.values().iterator();
	}

	public Collection<DataRecordType> getTypeList() {
		return dataRecordTypes.values();
	}

}
