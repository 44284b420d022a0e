/*
 * Tracks the most recent part insertion for each die location, together with the data store it
 * came from. Entries are keyed by wafer and then by x and y coordinates. Parts with no wafer share
 * a separate table. Adding a part at an occupied location replaces the earlier entry. Removing an
 * entry returns it, so a caller can check and displace the previous die at that location.
 */
package spry.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import spry.model.part.PartInsertion;
import spry.util.Pair;

public class LatestDieSet {

	private static Logger logger = Logger.getLogger("spry.model");

    /**
     * One coordinate table per wafer, created the first time a part from that wafer is added.
     */
    private Map<Wafer,
    			Table<Short, Short, Pair<PartInsertion, RecordBasedDataStore>>
    			> waferLatest = new HashMap<>();

    private Table<Short, Short, Pair<PartInsertion, RecordBasedDataStore>
    		> noWaferLatest = HashBasedTable.create();

    /**
     * Returns null when the wafer has no table yet or the location is empty. Otherwise it removes
     * the entry and returns it.
     */
    public Pair<PartInsertion, RecordBasedDataStore> removeExisting(Wafer wafer, short x, short y){
    	Table<Short, Short, Pair<PartInsertion, RecordBasedDataStore>> wTable;
    	if(wafer == null){
    		wTable = noWaferLatest;
    	}else{
    		wTable = waferLatest.get(wafer);
    	}
    	if(wTable == null){
            return null;
    	}
    	return wTable.remove(x, y);
    }

    /**
     * Null parts or stores are logged and ignored.
     */
    public void add(PartInsertion pi, RecordBasedDataStore ds){
        if(pi == null || ds == null){
            logger.info("Cannot add null part or null datastore to LatestDieSet");
            return;
        }

    	Table<Short, Short, Pair<PartInsertion, RecordBasedDataStore>> wTable;
    	if(pi.getWafer() == null){
    		wTable = noWaferLatest;
    	}else{
    		wTable = waferLatest.computeIfAbsent(pi.getWafer(),
    				w -> HashBasedTable.create());
    	}
    	// Table.put overwrites any pair already stored at these coordinates, so the most recently
    	// added part wins.
    	wTable.put(pi.getXLocation(), pi.getYLocation(), new Pair(pi, ds));
    }
}
