/*
 * Builds a table with one row per die location and bin pair across a lot, whose Count column holds
 * the number of lot insertions in which a part with that bin appeared there. makeColumnLists walks
 * every insertion's parts, skips those the current view's filter rejects, and fills three parallel
 * arrays of locations, bins and counters indexed by row. getRowCount, getRowUnit and getValue read
 * those arrays, so makeColumnLists must run before any of them; locations stays null until then.
 */
package spry.ui.pro;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.event.TableModelListener;

import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.bin.Bin;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.ui.QuickEditApp;
import spry.util.Counter;
import spry.util.KeyMapMap;
import spry.util.NewOptionsManager;

public class LotWaferMap extends AbstractDataStoreBasedTableModel<LotWaferMap.Location> {

	/**
	 * The fourth header is renamed in the constructor to match whether hard or soft bins are
	 * counted.
	 */
	private String colNames[] = { "Lot id", "X_Location", "Y_Location",
			"Software_Bin", "Count" };

	private static final Class<?> fixedColTypes[] = { 
		String.class, Short.class,
			Short.class, Bin.class, Integer.class };
	
	public static final String NAME = "Stacked Bin Map";

	private Location[] locations = null;
	private Bin[] bins = null;
	private Counter[] counts = null;
	private Lot lot = null;

	/**
	 * One Location object is kept per coordinate pair; Location defines no hashCode, so reusing
	 * the same instance is what lets it act as a map key across insertions.
	 */
	private KeyMapMap<Short, Short, Location> locMap = new KeyMapMap<Short, Short, Location>(
			new KeyMapMap.ValueCreator<Short, Short, Location>() {

				public Location createValue(Short outerKey, Short innerKey) {
					return new Location(outerKey, innerKey);
				}

			});

	public LotWaferMap() {
		if (NewOptionsManager.getInstance().optionIsTrue("Use Hard Bin in Summary and Wafer Map"))
			colNames[3] = "Hardware_Bin";
		else
			colNames[3] = "Software_Bin";
	}
	
	protected String getFirstColumnName() {
		return "Test Name";
	}

	private KeyMapMap<Location, Bin, Counter> getPartBinCount() {
		return new KeyMapMap<Location, Bin, Counter>(
				new KeyMapMap.ValueCreator<LotWaferMap.Location, Bin, Counter>() {

					public Counter createValue(Location loc, Bin bin) {
						return new Counter();
					}

				});
	}

	protected void makeColumnLists() {
		columnNames = colNames;
		columnTypes = fixedColTypes;
		KeyMapMap<Location, Bin, Counter> partBinCount = getPartBinCount();
		
		List<LotInsertion> lotInsertions = dataStore.getLotInsertions();
		if (lotInsertions != null && lotInsertions.size() > 0) {
			// Only the first insertion's lot is kept, and its id fills column 0 of every row.
			if(lotInsertions.get(0) != null)
				lot = lotInsertions.get(0).getLot();
		}
		
		boolean useSoftBin = true;
		if (NewOptionsManager.getInstance().optionIsTrue("Use Hard Bin in Summary and Wafer Map"))
			useSoftBin = false;
		
		boolean setFilter = false;
		Predicate<PartInsertion> viewFilter = null;
		// The filter comes from the application's current view, passing every part when there is
		// no view; if the application class cannot be loaded, the filter is built from options
		// instead.
		try{
			viewFilter = (QuickEditApp.getInstance().getCurrentView() != null ? QuickEditApp
					.getInstance().getCurrentView().getPartFilter()
					: pi -> true);
			setFilter = true;
		}catch(NoClassDefFoundError e){		
		}
		if(!setFilter) {
			viewFilter = PartFilter.getPartFilterFromOptions();
		}

		for (LotInsertion s : dataStore.getLotInsertions()) {
			if (s == null)
				continue;
			// A fresh count per insertion lets the check below tell the first sighting of a pair
			// in this insertion from repeats.
			KeyMapMap<Location, Bin, Counter> liPartBinCount = getPartBinCount();
			for (PartInsertion nextPart : s.getPartResultHolder().getParts()) {
				if (((nextPart != null) & (viewFilter != null)) && !viewFilter.test(nextPart))
					continue;			
				if (nextPart == null)
					continue;
				Location loc = locMap.getValue(nextPart.getXLocation(), nextPart.getYLocation());
				Counter c =liPartBinCount.getValue(loc, useSoftBin? nextPart.getSoftwareBin():nextPart.getHardwareBin());
				c.increment();
				// each location/bin pair counts at most once per insertion
				if (c.getCount() == 1) {
					Counter totalCount = partBinCount.getValue(loc, useSoftBin? nextPart.getSoftwareBin():nextPart.getHardwareBin());
					totalCount.increment();
				}
			}
		}

		// The inner entry count is the number of distinct location and bin pairs, so it equals the
		// number of rows.
		locations = new Location[partBinCount.getInnerEntryCount()];

		bins = new Bin[locations.length];
		counts = new Counter[locations.length];
		int index =0;
		// Flattens the nested map so index i in locations, bins and counts describes row i.
		for (Map.Entry<Location, Map<Bin, Counter>> locEntry : partBinCount.entrySet()) {
			Map<Bin, Counter> binCounts = locEntry.getValue();
			if (binCounts == null)
				continue;
			for (Map.Entry<Bin, Counter> b : binCounts.entrySet()) {
				counts[index] = b.getValue();
				bins[index] = b.getKey();
				locations[index] = locEntry.getKey();
				index++;		
			}
		}
	}

	@Override
	public Location getRowUnit(int index) {
		return locations[index];
	}

	public int getRowCount() {
		return locations.length;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	public void removeTableModelListener(TableModelListener l) {
	}

	/**
	 * Columns follow colNames: lot id, x, y, bin, then the insertion count as a Long.
	 */
	protected Object getValue(int row, int column) {
		Location rowUnit = getRowUnit(row);
		if(rowUnit == null)
			return null;
		if (column == 0)
			return lot == null ? "" : lot.getLotid();
		else if (column == 1)
			return rowUnit.x;
		else if (column == 2)
			return rowUnit.y;
		else if (column == 3)
			return bins[row] == null ? null : (Bin) bins[row]; 
		else if (column == 4)
			return counts[row] == null ? null : Long.valueOf(counts[row].getCount());
		return null;
	}

	class Location implements Comparable<Location> {
		short x;

		short y;

		Location(short x, short y) {
			this.x = x;
			this.y = y;
		}

		public boolean equals(Location l) {
			if (l == null)
				return false;
			return (x == l.x && y == l.y);
		}

		/**
		 * Orders by x, then by y, so locations sort column by column.
		 */
		public int compareTo(Location l) {
			if (l == null || x < l.x)
				return -1;
			if (x > l.x)
				return 1;
			if (y < l.y)
				return -1;
			if (y == l.y)
				return 0;
			return 1;
		}
	}

	@Override
	public void setValue(Object aValue, int rowIndex, int columnIndex) {		
	}

}
