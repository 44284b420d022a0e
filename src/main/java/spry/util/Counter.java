/*
 * Holds a mutable long count that callers set, increase or reset, and orders counters by count so
 * they can be sorted.
 */
package spry.util;

/**
 * Simple counter class to encapsulate the count.
 */
public class Counter implements Comparable<Counter> {

	private long count = 0;

	public Counter() {
		this.count = 0;
	}
	/**
	 * The int argument widens to the long field.
	 */
	public Counter(int firstValue) {
		this.count = firstValue;
	}
	public long getCount() {
		return this.count;
	}
	public void setCount(long value) {
		this.count = value;
	}
	public void increment() {
		this.count++;
	}
	public void increase(int increaseValue) {
		this.count += increaseValue;
	}
	public void increase(long increaseValue) {
		this.count += increaseValue;
	}
	public void reset() {
		this.count = 0;
	}

	@Override public int compareTo(Counter other) {
		// Returns only the sign of the difference: counts 3 and 5 give -2, so -1.
		long diff = this.count - other.count;
		if(diff < 0)
			return -1;
		else if(diff > 0)
			return 1;
		else
			return 0;
	}
}
