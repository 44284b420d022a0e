/*
 * Represents a combination of named condition values as an ordered map plus a cached text form,
 * which alone drives ordering, equality and hashing. addConditionValue builds a new set instead of
 * changing this one, so a chain of calls starting from the empty set or the one-pair constructor
 * yields a distinct set for each combination.
 */
package spry.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a specific combination of test conditions.
 * For example, a specific temperature and operating
 * frequency might comprise a test condition set.
 *
 */
public class TestConditionSet implements Comparable<TestConditionSet> {

	public static TestConditionSet emptyTestCondition = new TestConditionSet();

	private Map<String, String> conditionValues = new LinkedHashMap<String, String>();
	private String conditionString = "";
	/**
	 * Stays -1 until setIndex is called, and it plays no part in comparison or equality.
	 */
	private int index = -1;

	/**
	 * Follows insertion order, so adding temp=25 and then freq=10 gives "temp=25 freq=10 " with a
	 * trailing space, and the reverse order gives a different, unequal string.
	 */
	private void makeString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String,String> e: conditionValues.entrySet() ) {
			sb.append(e.getKey());
			sb.append("=");
			sb.append(e.getValue());
			sb.append(" ");
		}
		conditionString = sb.toString();
	}

	public TestConditionSet() {
	}

	public TestConditionSet(String firstKey, String firstValue) {
		conditionValues.put(firstKey, firstValue);
		makeString();
	}

	/**
	 * A name that is already present keeps its place and takes the new value.
	 */
	public TestConditionSet addConditionValue(String name, String value) {
		TestConditionSet newSet = new TestConditionSet();

		for (Map.Entry<String,String> e: this.conditionValues.entrySet() )
			newSet.conditionValues.put(e.getKey(), e.getValue());

		newSet.conditionValues.put(name, value);
		newSet.makeString();
		return newSet;
	}

	public String getValue(String name) {
		return conditionValues.get(name);
	}

	public Map<String, String> getConditions() {
		return conditionValues;
	}

	@Override
	public String toString() {

		return conditionString;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public int compareTo(TestConditionSet o) {

		if (o == null)
			return -1;

		// Compares text, not numbers, so "T=100 " sorts before "T=25 ".
		return conditionString.compareTo(o.conditionString);
	}

	public boolean equals(TestConditionSet o) {
		if (o == null)
			return false;

		return conditionString.equals(o.conditionString);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TestConditionSet && equals((TestConditionSet) o);
	}

	@Override
	public int hashCode() {
		return conditionString.hashCode();
	}

}
