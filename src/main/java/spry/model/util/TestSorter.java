/*
 * Orders Test objects by a mode fixed at construction: by number, with name breaking ties, or by
 * test order; null tests sort last.
 */
package spry.model.util;

import java.util.Comparator;

import spry.model.Test;

/**
 * Utility class for sorting tests by number or test order.
 *
 */
public class TestSorter implements Comparator<Test>{
	
	public static final int SORT_BY_NUMBER = 1;
	public static final int SORT_BY_TEST_ORDER = 2;
	
	private int ordering;
	
	/**
	 * Any value other than the two constants falls back to sorting by number.
	 */
	public TestSorter(int orderingValue) {
		ordering = orderingValue;
	}
	
	@Override
	public int compare(Test o1, Test o2) {
		if (o1 == null) {
			if (o2 == null) {
				return 0;
			}
			return 1;
		} else if (o2 == null){
			return -1; //o2 is null if here.
		} else {
			switch (ordering) {
				case SORT_BY_NUMBER:
					return sortByNumber(o1, o2);
				case SORT_BY_TEST_ORDER:
					return sortByTestOrder(o1, o2);
				default:
					return sortByNumber(o1, o2);
			}
		}
	}
	
	private int sortByNumber(Test o1, Test o2) {
		if (o1.getNumber() < o2.getNumber()) {
			return -1;
		} else if (o1.getNumber() == o2.getNumber()) {
			// Equal numbers fall back to name order, with a null name after any named test; two
			// tests numbered 3 named "b" and "a" put "a" first.
			if (o1.getName() == null) {
				if (o2.getName() == null) {
					return 0;
				}
				return 1;
			} else if (o2.getName() == null) {
				return -1;
			} else {
				return o1.getName().compareTo(o2.getName());
			}
		} else {
			return 1;
		}
	}
	
	/**
	 * Equal test orders compare as 0, with no tie-breaker.
	 */
	private int sortByTestOrder(Test o1, Test o2) {
		if (o1.getTestOrder() < o2.getTestOrder()) {
			return -1;
		} else if (o1.getTestOrder() == o2.getTestOrder()) {
			return 0;
		} else {
			return 1;
		}
	}
	
}
