package spry.model.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class makes getting summary information quicker to obtain by keeping
 * a list of specific summaries (good data for graphs) and a list of
 * combined summaries (useful for tables).
 * 
 * Summaries must be given sortable row and column titles. The rows would be 
 * things like different exam names with columns being things like student
 * names, etc.
 * 
 * For each specifc summary, a combined summary will be found.  
 * 
 * Pull combined summaries out and use for normal table type displays (one row
 * of data per row).
 * 
 * If you don't know the rows/columns use the combined summaries.
 * 
 */
public abstract class SummaryList<R extends Comparable<R>,
								  C extends Comparable<C>,
								  V extends ResultsSummary<R,C>> 
				implements Serializable {
	
	//Transient: these summaries are not written out when serialized.
	protected transient Table<R,C,V> specificSummaries;
	protected transient Map<R,V> combinedSummaries;

	protected static Logger logger = Logger.getLogger("spry.model.util");

	
	public SummaryList() {
		specificSummaries = makeSpecificSummaries();
		combinedSummaries = Maps.newTreeMap();
	}
	public V get(R r, C c) {
		if (r == null || c == null) {
			return null;
		}
		return specificSummaries.get(r, c);
	}
	protected Table<R,C,V> makeSpecificSummaries() {
		return HashBasedTable.create();
	}
	
	public synchronized Collection<V> getAllSpecificSummaries() {
		return specificSummaries.values();
	}
	
	public Set<R> getAllRows() {
		return specificSummaries.rowKeySet();
	}
	
	public Set<C> getAllColumns() {
		return specificSummaries.columnKeySet();
	}

	/**
	 * Increases the current entry in the specific/full summaries with
	 * the new summary.
	 * @param row
	 * @param col
	 * @param newSummary
	 * @param previousSummary
	 */
	protected abstract void increaseSpecificValue(R row, C col, V newSummary, V previousSummary);
	
	/**
	 * Increases the combined summary for the row by the summary value.
	 * @param row
	 * @param summary
	 */
	protected abstract void increaseCombined(R row, V summary);
	
	/**
	 * Adds this value to the specific summary and combined summary.
	 * @param row
	 * @param column
	 * @param newValue
	 */
	public abstract void addValue(R row, C column, V newValue) ;
	
	public void addAll(Collection<V> newValues) {
		if (newValues == null) {
			return;
		}
		for (V summary: newValues) {
			addValue(summary.getSummaryKey(), summary.getSummaryGroup(), summary);
		}
	}	
	
	public synchronized void addSummaryList(SummaryList<R,C,V> newValues) {
		if (newValues == null) {
			return;
		}
		//If this new SummaryList contains a full-summary set of data,
		//combined newValues with this list.  But, if only the basic combined
		//summaries are present, just increase the combined values of this 
		//list.
		if (newValues.specificSummaries.cellSet() != null && 
				!newValues.specificSummaries.isEmpty()) {
			V newSummary;
			V oldSummary;
			for (Table.Cell<R,C,V> freshCell: newValues.specificSummaries.cellSet()) {
				if (freshCell.getValue() != null) {
					increaseCombined(freshCell.getRowKey(), freshCell.getValue());
				}
				oldSummary = specificSummaries.get(freshCell.getRowKey(), freshCell.getColumnKey());
				if (oldSummary == null && freshCell.getValue() != null) {
					makeNewValue(freshCell.getRowKey(), freshCell.getColumnKey(), freshCell.getValue());
				} else {
					increaseSpecificValue(freshCell.getRowKey(), freshCell.getColumnKey(), freshCell.getValue(), oldSummary);
				}
			}
		} else {
			for (Map.Entry<R, V> freshEntry: newValues.combinedSummaries.entrySet()) {
				if (freshEntry.getValue() != null) {
					increaseCombined(freshEntry.getKey(), freshEntry.getValue());					
				}
			}
		}
	}
	
	protected abstract V makeNewValue(R row, C col, V newValue);
	
	public synchronized Map<R,V> getCombinedSummaries() {
		return combinedSummaries;
	}
	
	public synchronized void setCombinedSummaries(Map<R,V> newSummaries) {
		this.combinedSummaries = newSummaries;
	}
	
	public void clear() {
		specificSummaries.clear();
		combinedSummaries.clear();
	}
	
	
}
