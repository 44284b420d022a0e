/*
 * Builds a read-only grid of bin numbers from every wafer's parts, one column per X and one row
 * per Y. makeColumnLists passes each wafer to readParts, which fills that wafer's X-by-Y bin
 * table, widens the shared X bounds and appends its Y span so wafers stack vertically. getValue
 * maps a row and column back to a wafer and die coordinate, so counts and headers hold only after
 * makeColumnLists has run.
 */
package spry.model.tables;

import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import spry.model.RecordBasedDataStore;
import spry.model.Wafer;
import spry.model.bin.Bin;
import spry.model.part.PartInsertion;
import spry.util.IndexRange;
import spry.util.NewOptionsManager;
import spry.util.Pair;

public class WaferMapCsvModel extends AbstractDataStoreBasedTableModel<PartInsertion> {
	/**
	 * Bounds start inverted so the first part sets both; while maxX < minX no part has been read.
	 */
	short minX = 32767, maxX = -32768;
	boolean useHardBin = NewOptionsManager.getInstance().optionIsTrue("Use Hard Bin in Summary and Wafer Map");
	boolean reverseX = NewOptionsManager.getInstance().optionIsTrue("Reverse X Axis of Wafer Map");
	boolean reverseY = NewOptionsManager.getInstance().optionIsTrue("Reverse Y Axis of Wafer Map");
	private IndexRange<Wafer> sliYRanges = new IndexRange<>();
	private Map<Wafer, Table<Short, Short, Integer>> sliBinMaps = new LinkedHashMap<>();
	
	public int getColumnCount() {
		if (maxX < minX) return 0;
		// Column 0 is the Y label, then one column per X, so minX -3 and maxX 2 give 7 columns.
		return maxX - minX + 2;
	}
	public int getRowCount() {
		return sliYRanges.getMaxValue() + 1;
	}
	@Override
	public PartInsertion getRowUnit(int index) {
		return null;
	}

	protected void setValue(Object newValue, int origRow, int origCol) {}
	Map<Object, String> colorModel = Maps.newHashMap();
	public Map<Object, String> getColorModel() { return colorModel; }

	protected Object getValue(int origRow, int origCol) {
		Wafer wafer = sliYRanges.find(origRow);
		Integer firstY = sliYRanges.getValueStart(wafer);
		Table<Short, Short, Integer> binMap = sliBinMaps.get(wafer);
		
		int maxY = maxYs.get(wafer);
		// Rows run from the wafer's highest Y downward: with firstY 10 and maxY 4, row 10 is y 4
		// and row 12 is y 2.
		short y = (short) (firstY + maxY - Integer.valueOf(origRow).shortValue());
		// The wafer name replaces the cell in column 1 of the wafer's first row.
		if (origRow == firstY && origCol == 1) return wafer.toString();
		if (origCol == 0) return y;
		short x = (short) (minX + Integer.valueOf(origCol).shortValue() - 1);
		var value = binMap.get(x, y);
		if (value == null) {
			// ... interpret non-exist data as 'X' if it lies between leftmost true X value and rightmost for that row
			Map<Short, Integer> row = binMap.column(y);
			Short min = row.keySet().stream().min(Short::compare).orElse(null),
					max = row.keySet().stream().max(Short::compare).orElse(null);
			if (min != null && max != null && x >= min && x <= max)
				return "X";
			return null;
		}
		return value;
	}
	Map<Short,Short> rowMin = Maps.newTreeMap();
	Map<Short,Short> rowMax = Maps.newTreeMap();
	
	protected void makeColumnLists() {
		useHardBin = NewOptionsManager.getInstance().optionIsTrue("Use Hard Bin in Summary and Wafer Map");
		
		RecordBasedDataStore ds = getDataStore();
		
		colorModel.put("X", "yellow");
		sliYRanges.clear();
		
		ds.getLotInsertions().forEach(li -> {
			for (Wafer sl : li.getWafers()) {
				readParts(li.getPartResultHolder().getPartsForWafer(sl), sl);
			}
		});

		int cols = maxX - minX + 2 + 3;
		// With no parts read the bounds stay inverted and cols is negative, so no headers are
		// built.
		if (cols >= 0) {
			columnTypes = new Class[cols];
			columnNames = new String[cols];
			columnTypes[0] = Short.class;
			columnNames[0] = "";
			for (int i = 0; i <= maxX - minX; ++i) {
				columnTypes[i+1] = Integer.class;
				columnNames[i+1] = Integer.toString(minX + i);
			}
		}
	}
	
	private Map<Wafer,Short> maxYs = Maps.newTreeMap();
	private void readParts(Stream<PartInsertion> parts, Wafer wafer) {
		Pair<Short,Short> minMaxY = new Pair<>((short)32767,(short)-32768);
		Table<Short, Short, Integer> xyBin = TreeBasedTable.create();
		parts.forEach(pi -> {
			Short x = reverseX ? (short) (pi.getXLocation() * -1) : pi.getXLocation();
			if (x < minX ) { minX = x; }
			if (x > maxX ) { maxX = x; }
			
			Short y = reverseY ? (short) (pi.getYLocation() * -1) : pi.getYLocation();
			if (y < minMaxY.first) { minMaxY.first = y; }
			if (y > minMaxY.second) { minMaxY.second = y; }
			
			Bin bin = useHardBin ? pi.getHardwareBin() : pi.getSoftwareBin();
			// A part without a bin has already widened the X and Y bounds but leaves no cell.
			if (bin == null) { logger.warning("Bin is null"); return; }
			// A later bin with the same number overwrites its colour.
			colorModel.put(bin.getNumber(), bin.isPassing() ? "green" : "red");
			xyBin.put(x, y, bin.getNumber());
			
			Short rowMinX = rowMin.get(y);
			if (rowMinX == null || rowMinX > x)
				rowMin.put(y, x);
			
			Short rowMaxX = rowMax.get(y);
			if (rowMaxX == null || rowMaxX < x)
				rowMax.put(y, x);
		});

		// The wafer takes one row per Y in its span, so y from -2 to 4 gives 7 rows.
		sliYRanges.append(wafer, minMaxY.second - minMaxY.first + 1);
		sliBinMaps.put(wafer, xyBin);
		maxYs.put(wafer, minMaxY.second);
	}

}
