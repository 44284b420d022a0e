/*
 * Builds a read-only table that lines up die locations across one or more data stores so each
 * store's bin at a location can be compared side by side. makeColumnLists collects every valid X/Y
 * location from each store's filtered parts into one sorted set. It keeps a per-store lookup table
 * and names each bin column after the wafer of the first part seen in that store. Row zero is a
 * header with each store's first lot start time, and later rows map through partList to a location
 * and then to the per-store part. The lists stay empty until makeColumnLists fills them.
 */
package spry.model.tables;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.collect.TreeMultimap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.MultiFileDataStore;
import spry.model.part.PartInsertion;
import spry.ui.util.FilterUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.StringUtils;

public class WaferMapModel extends AbstractDataStoreBasedTableModel<PartInsertion> {
	List<Pair<Short,Short>> partList = Lists.newArrayList();
	boolean useHardBin = NewOptionsManager.getInstance().optionIsTrue("Use Hard Bin in Summary and Wafer Map");
	List<Table<Short,Short,PartInsertion>> dsParts = Lists.newArrayList();
	List<DataStore> dsList = Lists.newArrayList();
	private static final int HEADER_ROWS = 1;	
	
	@Override
	public int getRowCount() {
		// The extra row is the start-date header counted by HEADER_ROWS.
		return partList.size() + 1;
	}

	public boolean isHideUnchangedLocations() { return false; }
	protected void makeColumnLists() {
		Multimap<Short,Short> distinctParts = TreeMultimap.create();
		int dataStores = getDataStore().getDataFileCount();
		MultiFileDataStore mfds = getDataStore() instanceof MultiFileDataStore ? (MultiFileDataStore)getDataStore() : null;
		
		if (mfds == null)
			dsList.add(getDataStore());
		else
			mfds.getDataStores().forEach(ds -> dsList.add(ds));
		// Bit i is set once store i has named its column, so only the first valid part of each
		// store supplies the wafer string.
		BitSet setWaferForDs = new BitSet();
		Map<Integer,String> dsWafers = new TreeMap<>();
		for (int i = 0; i < dsList.size(); ++i) {
			DataStore ds = dsList.get(i);
			Table<Short,Short,PartInsertion> dsTable = HashBasedTable.create();
			dsParts.add(dsTable);
			int storeIndex = i;
			FilterUtils.filterParts(ds, pi -> {
				if (!pi.hasValidXY())
					return;
				// TreeMultimap sorts and deduplicates, so a location found in several stores
				// yields one row, ordered by X and then Y.
				distinctParts.put(pi.getXLocation(),pi.getYLocation());
				dsTable.put(pi.getXLocation(), pi.getYLocation(), pi);
				if (!setWaferForDs.get(storeIndex)) {
					dsWafers.put(storeIndex, StringUtils.getWaferStr(pi));
					setWaferForDs.set(storeIndex);
				}
			});
		}
			
		// The column count comes from getDataFileCount, while bin columns are read through dsList;
		// a store with no valid parts leaves its column name null.
		columnTypes = new Class[2 + dataStores];
		columnNames = new String[2 + dataStores];
		columnTypes[0] = Short.class;
		columnTypes[1] = Short.class;
		columnNames[0] = "XLoc";
		columnNames[1] = "YLoc";
		for (int i = 2; i < 2 + dataStores; ++i) {
			columnTypes[i] = Integer.class;
			columnNames[i] = dsWafers.get(i - 2);
		}
		
		// This returns false here, so the filtering runs only in a subclass that overrides it. It
		// keeps a location only when two stores that have a part there disagree: bins 1 and 5 keep
		// it, while 1 and 1 drop it.
		if (isHideUnchangedLocations()) {
			Multimap<Short,Short> changedParts = TreeMultimap.create();
			distinctParts.entries().forEach(p -> {
				boolean diff = false;
				Integer firstValue = null;
				for (int dsIndex = 0; dsIndex < dsList.size(); ++dsIndex) {
					PartInsertion pi = dsParts.get(dsIndex).get(p.getKey(), p.getValue());
					if (pi == null) continue;
					Integer value = useHardBin ? pi.getHardwareBin().getNumber() : pi.getSoftwareBin().getNumber();
					if (firstValue == null)
						firstValue = value;
					else
						if (!firstValue.equals(value)) {
							diff = true;
							break;
						}
				}
				if (diff) {
					changedParts.put(p.getKey(),p.getValue());
				}
			});
			distinctParts.clear();
			distinctParts.putAll(changedParts);
		}
		distinctParts.entries().forEach(p -> partList.add(new Pair<>(p.getKey(),p.getValue())));
	}
	@Override
	public PartInsertion getRowUnit(int index) {
		// Rows here index partList directly, without the header offset. The unit comes from the
		// first store only, so it is null where that store lacks the location.
		if (dsParts.isEmpty() || index >= partList.size())
			return null;
		var loc = partList.get(index);
		return dsParts.get(0).get(loc.first, loc.second);
	}

	protected void setValue(Object newValue, int origRow, int origCol) {}
	protected Object getValue(int origRow, int origCol) {
		if (origRow < HEADER_ROWS) {
			if (origCol == 0) return "Start Date";
			if (origCol == 1) return "";
			DataStore ds = dsList.get(origCol - 2);
			if (ds.getLotInsertions().isEmpty()) return null;
			LotInsertion li = ds.getLotInsertions().get(0);
			DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			return df.format(li.getStartTime());
		}
		// Shift past the header so that origRow 1 maps to partList entry 0.
		origRow -= HEADER_ROWS;
		var loc = partList.get(origRow);
		if (origCol == 0) 
			return loc.first;
		if (origCol == 1) 
			return loc.second;
		// Bin columns start at index 2, so column 2 reads store 0; a null cell means that store
		// had no part at this location.
		PartInsertion pi = dsParts.get(origCol - 2).get(loc.first, loc.second);
		if (pi == null) return null;
		return getValue(pi);
	}
	private Integer getValue(PartInsertion pi) {
		return useHardBin ? pi.getHardwareBin().getNumber() : pi.getSoftwareBin().getNumber();
	}
}
