package spry.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap with a size limit. When the limit is exceeded, the eldest
 * entry is removed, and its value is cleared first if it is {@link Clearable}.
 */
public class SizeLimitedLinkedHashMap<K,V> extends LinkedHashMap<K,V> {
	
	private static final long serialVersionUID = 1L;

	private int sizeLimit = 50;
	
	/**
	 * SizeLimitedLinkedHashMap constructor
	 * @param size the maximum size allowed of this map
	 */
	public SizeLimitedLinkedHashMap(int size) {
		super();
		sizeLimit = size;
	}
	
	@Override
	protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
		if ( size() > sizeLimit) {
			V value = eldest.getValue();
			if ( value != null && value instanceof Clearable) {
				((Clearable)value).clear();
			}
			remove(eldest.getKey());
		}
		return false;
	}
	
} // End SizeLimitedLinkedHashMap class
