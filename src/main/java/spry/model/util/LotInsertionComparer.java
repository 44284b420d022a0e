package spry.model.util;

import java.util.Comparator;

import spry.model.LotInsertion;

/**
 * Compares LotInsertion objects, first by Lot, then start time, then finish time
 * 
 * Null is ranked after non-null, ascending
 *
 */
public class LotInsertionComparer implements Comparator<LotInsertion> {
	@Override
	public int compare(LotInsertion a, LotInsertion b) {
		return compareLots(a, b);
	}

	public static int compareLots(LotInsertion a, LotInsertion b) {
		int compare = 0;
		// Null LotInsertions sort after non-null ones, and two nulls compare equal.
		if (a == null) {
			if (b == null)
				return 0;
			else
				return 1;
		}
		if (b == null)
			return -1;

		if (a == b)
			return 0;

		// Each later field is compared only while the earlier ones tie. A null field sorts after a
		// non-null one, the same rule as for null objects.
		if (a.getLot() != null) {
			if (b.getLot() == null)
				compare = -1;
			else
				compare = a.getLot().compareTo(b.getLot());
		} else if (b.getLot() != null)
			compare = 1;

		// a missing time on b puts b after a
		if (compare == 0 && a.getStartTime() != null) {
			if (b.getStartTime() == null)
				compare = -1;
			else
				compare = a.getStartTime().compareTo(b.getStartTime());
		} else if (compare == 0 && b.getStartTime() != null)
			compare = 1;

		if (compare == 0 && a.getFinishTime() != null) {
			if (b.getFinishTime() == null)
				compare = -1;
			else
				compare = a.getFinishTime().compareTo(b.getFinishTime());
		} else if (compare == 0 && b.getFinishTime() != null)
			compare = 1;

		return compare;
	}

}
