/*
 * Assigns each appended value a consecutive half-open index range [start, end), with each new
 * range starting where the previous one ended. valueRanges looks a range up by value, while
 * firstValueMap keys values by their start index so that find can locate the range holding an
 * index. rangeEnd holds the end of the last range and is the next start. Without a comparator,
 * values are ordered by their natural ordering in the TreeMap.
 */
package spry.util;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class IndexRange<V>
{
	private Map<V, Pair<Integer, Integer>> valueRanges;
	private transient TreeMap<Integer, V> firstValueMap;
	private transient int rangeEnd = 0;
	private transient Comparator<V> comparator = null;
	
	public int size() {
		return valueRanges.size();
	}
	
	public IndexRange() {
		init();
	}
	
	/**
	 * Example: starting from an empty range, append(a, 3) gives a [0, 3) and append(b, 2) gives b
	 * [3, 5), leaving rangeEnd at 5.
	 */
	public void append(V value, int size) {
		int start = rangeEnd;
		rangeEnd += size;
		valueRanges.put(value, new Pair<Integer, Integer>(start, rangeEnd));
		firstValueMap.put(start, value);
	}
	
	/**
	 * lastIndex is inclusive, so the stored end is lastIndex + 1. From rangeEnd 5,
	 * appendThroughIndex(c, 9) stores [5, 10).
	 */
	public void appendThroughIndex(V value, int lastIndex) {
		valueRanges.put(value, new Pair<Integer, Integer>(rangeEnd, lastIndex + 1));
		firstValueMap.put(rangeEnd, value);
		rangeEnd = lastIndex+1;
	}
	
	private void init() {
		rangeEnd = 0;
		if (valueRanges == null) {
			valueRanges = new TreeMap<V, Pair<Integer, Integer>>();
		} else {
			valueRanges.clear();
		}
		if (firstValueMap == null) {
			firstValueMap = new TreeMap<Integer, V>();
		} else {
			firstValueMap.clear();
		}
	}
	
	public Set<V> getKeys() {
		return valueRanges.keySet();
	}
	
	public void clear() {
		init();
	}

	public Pair<Integer, Integer> get(V key) {
		return valueRanges.get(key);
	}
	
	// value whose range starts at or before the given index
	public V find(int index) {
		// floorEntry returns the closest start at or below index. With ranges [0, 3) and [3, 5),
		// find(4) returns the value starting at 3, and any index from 5 up also returns it. A
		// negative index returns null.
		Map.Entry<Integer, V> found = firstValueMap.floorEntry(index);
		if (found != null) {
			return found.getValue();
		}
		return null;
	}

	public int getMaxValue() {
		return rangeEnd;
	}

	public Integer getValueStart(V value) {
		if (value == null) {
			return null;
		}
		Pair<Integer, Integer> range = valueRanges.get(value);
		if (range == null) {
			return null;
		}
		return range.first;
	}

	public Comparator<V> getComparator() {
		return comparator;
	}

	/**
	 * A null comparator is ignored; otherwise valueRanges is replaced with a new empty map ordered
	 * by it.
	 */
	public void setComparator(Comparator<V> comparator) {
		if (comparator != null) {
			this.comparator = comparator;
			valueRanges = new TreeMap<V, Pair<Integer, Integer>>(comparator);
		}		
	}

	/**
	 * Only valueRanges is updated; firstValueMap and rangeEnd stay unchanged.
	 */
	public void set(V key, Pair<Integer, Integer> value) {
		valueRanges.put(key, value);
	}
}
