/*
 * Counts records by description as they arrive through processRecord, keeping totals in a sorted
 * map; getCount returns null for a description never seen.
 */
package spry.ui;

import java.util.TreeMap;

import spry.input.DataRecord;
import spry.input.RecordUser;

public class RecordCounter implements RecordUser {
	private TreeMap<String,Integer> counts = new TreeMap<>();

	@Override
	public void finish() {
		
	}

	@Override
	public void processRecord(DataRecord record, long offset) {
		// Null records are skipped, not counted.
		if (record!=null) {
			Integer entry = counts.get(record.getDescription());
			if (entry==null) {
				counts.put(record.getDescription(), 1);
			} else {
				counts.put(record.getDescription(), entry.intValue()+1);
			}
		}
	}
	
	public Integer getCount(String recordName) {
		return counts.get(recordName);
	}

}
