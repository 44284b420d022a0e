package spry.model.util;

import java.io.Serializable;

/**
 * Test result data.
 *
 */
public interface ResultsSummary<K extends Comparable,C extends Comparable<C>> extends Serializable {
	
	/** Get the summary group. */
	public C getSummaryGroup();

	/** Set the summary group. */
	public void setSummaryGroup(C summaryGroup);

	/** Get the summary key. */
	public K getSummaryKey();
	/** Set the summary key. */
	public void setSummaryKey(K summarykKey);
}
