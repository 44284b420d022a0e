package spry.model.util;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;

import java.util.Comparator;

import spry.model.test.TestResult;

/**
 * Compares two objects first by comparing their string values, and then (preferring the comparison) by their numerical
 * values. This allows us to sort an array as 1, 2, 10 instead of 1, 10, 2, the way pure string, whether or not leading
 * 0s are added, would be sorted.
 * 
 * N.B., null is considered greater than non-null
 */
public class NumberStringSorter implements Comparator<Comparable<?>> {

	@Override
	public int compare(Comparable first, Comparable second) {
		int rtn = 0;
		
		if (first == null) {
			if (second == null)
				rtn=0;
			else
				rtn = 1;
		} else if (second == null) {
			rtn = -1;
		} else if (first == second)
			rtn = 0;
		else if (first instanceof String) {
			if (second instanceof String)
				rtn = compareNumberStrings(first.toString(), second.toString());
			else if (second instanceof Number)
				// keep Numbers before strings
				rtn = 1;
			else  if (second instanceof TestResult) {
				rtn = 1;
			} else
				rtn = first.toString().compareTo(second.toString());
		} else if (first instanceof Number) {
			if (second instanceof Number) {
				float floatRtn = ((Number) first).floatValue() - ((Number) second).floatValue();
				rtn = (floatRtn < 0 ? -1 : (floatRtn == 0 ? 0 : 1));
			} else
			if (second instanceof String) {
				// keep Numbers before strings
				rtn = -1;
			} else  if (second instanceof TestResult) {
				rtn = first.toString().compareTo(((TestResult)second).getResultString());
			} else
				rtn = -1;
		} else if (first instanceof TestResult) {
			if (second instanceof TestResult) {
				rtn = ((TestResult) first).compareTo(((TestResult)second));
			} else
			if (second instanceof String) {
				// keep TestResults before strings
				rtn = -1;
			} else  if (second instanceof Number) {
				rtn = ((TestResult) first).getResultString().compareTo(second.toString());
			} else
				rtn = -1;
		}
		else {
			rtn = compareNumberStrings(first.toString(), second.toString());
		}
		return rtn;
	}

	
	/**
	 * Determines if a String is an integer
	 * 
	 * @param str
	 *            The string
	 * @return true if str is an optional minus sign followed by one or more digits
	 */
	public static boolean isInteger(String str) {
		if (str == null) {
			return false;
		}
		int length = str.length();
		if (length == 0) {
			return false;
		}
		int i = 0;
		if (str.charAt(0) == '-') {
			if (length == 1) {
				return false;
			}
			i = 1;
		}
		for (; i < length; i++) {
			char c = str.charAt(i);
			if (c <= '/' || c >= ':') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Convert strings to a numbers for comparison. If they aren't numbers, then just sort them as strings.
	 * Returns 0 if either string is null.
	 */
	public static int compareNumberStrings(String s1, String s2) {
		if (s1 == null || s2 == null)
			return 0;
		try {
			if (isInteger(s2) && isInteger(s2)) {
				long a1 = Long.parseLong(s1);
				long a2 = Long.parseLong(s2);
				return Longs.compare(a1, a2);
			} else
			if (s1.contains(".") && s2.contains(".")) {
				if (s1.contains("%")) {
					s1 = s1.replace("%", "");
				}
				double d1 = Double.parseDouble(s1);
				if (s2.contains("%")) {
					s2 = s2.replace("%", "");
				}
				double d2 = Double.parseDouble(s2);
				return Doubles.compare(d1, d2);

			} else {
				return s1.compareTo(s2);
			}
		} catch (NumberFormatException n) {
			return s1.compareTo(s2);
		}
	}
}
