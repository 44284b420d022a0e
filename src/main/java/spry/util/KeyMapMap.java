/*
 * Two-level map that creates its inner maps and values on demand. The outer map keeps insertion
 * order of outer keys. getValue counts each value it creates, and getInnerEntryCount reports that
 * count.
 */
package spry.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapMap<O, K, V> extends LinkedHashMap<O, Map<K, V>>
{
	private static final long serialVersionUID = 1L;
	private spry.util.KeyMapMap.ValueCreator<O, K, V> valueCreator;
	private int entries = 0;

	public KeyMapMap(ValueCreator<O, K, V> creator) {
		super();
		this.valueCreator = creator;
	}

	public V getValue(O outerKey, K innerKey) {
		Map<K, V> innerMap = get(outerKey);
		V value = null;
		if (innerMap == null) {
			innerMap = new HashMap<K, V>();
			put(outerKey, innerMap);
		} else {
			value = innerMap.get(innerKey);
		}
		// A value that is missing or stored as null is made by the creator and counted. With no
		// creator, the result stays null.
		if (value == null && valueCreator != null) {
			value = valueCreator.createValue(outerKey, innerKey);
			innerMap.put(innerKey, value);
			entries++;
		}
		return value;
	}
	
	public int getInnerEntryCount() {
		return entries;
	}

	public interface ValueCreator<O,K,V> 
	{
		public V createValue(O outer, K inner);
	}
}
