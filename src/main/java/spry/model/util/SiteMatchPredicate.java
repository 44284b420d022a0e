/*
 * A Guava predicate that accepts an object only if it is a SiteTaggedRecord with the same head and
 * site numbers as the ones captured at construction.
 */
package spry.model.util;

import com.google.common.base.Predicate;

import spry.model.equipment.TesterHeadSite;
import spry.reader.stdf.SiteTaggedRecord;

/**
 * Predicate for comparing whether a record is from the specified site
 *
 */
public class SiteMatchPredicate implements Predicate<Object> {
	private short head = 0;
	private short site = 0;
	
	public SiteMatchPredicate(SiteTaggedRecord thisRecord) {
		head = thisRecord.getHead_num();
		site = thisRecord.getSite_num();
	}

	public SiteMatchPredicate(TesterHeadSite ths) {
		// The numbers are narrowed to short so they compare directly with the record's head and
		// site values.
		head = ths.getHeadNumber().shortValue();
		site = ths.getSiteNumber().shortValue();
	}

	@Override
	public boolean apply(Object input) {
		// Any other type, and null, fails instanceof and so yields false.
		if (input instanceof SiteTaggedRecord) {
			SiteTaggedRecord st = (SiteTaggedRecord) input;
			if (st.getHead_num() == head && st.getSite_num() == site)
				return true;
		}
		return false;
	}

}
