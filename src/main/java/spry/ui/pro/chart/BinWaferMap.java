package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JComponent;

import spry.model.DataStore;
import spry.model.WaferMapRotation;
import spry.model.bin.Bin;
import spry.model.part.PartInsertion;
import spry.model.util.NumberStringSorter;
import spry.util.Counter;
import spry.util.GroupingOptions;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

/**
 * A bin map of each wafer (or of each group of the chosen grouping levels): every die shows the bin
 * of its last (not superseded) test, or only pass and fail. The legend gives each bin's name, count
 * and percentage as the options ask.
 */
public class BinWaferMap extends WaferMap {

	private final boolean passFail;
	private final List<GroupingOptions> groupingLevels;
	private Map<String, WaferMapDataset> wafers = null;
	private Table<String, String, String> allBinDescriptions = TreeBasedTable.create();
	/** Passing bins other than bin 1, drawn light green. */
	private Set<Integer> extraPassingBins = new TreeSet<>();

	public BinWaferMap(DataStore ds, boolean passFail, WaferMapRotation rotation) {
		this(ds, passFail, rotation, null);
	}

	/**
	 * @param passFail true to show only whether each die passed
	 * @param groupingLevels the fields making one map per group; none for one map per wafer
	 */
	public BinWaferMap(DataStore ds, boolean passFail, WaferMapRotation rotation, List<GroupingOptions> groupingLevels) {
		this.passFail = passFail;
		setRotation(rotation == null ? WaferMapRotation.zero : rotation);
		this.groupingLevels = groupingLevels == null || groupingLevels.isEmpty()
				? ImmutableList.of(GroupingOptions.sublotId)
				: groupingLevels;
		this.ds = ds;
	}

	@Override
	public void setDataStore(DataStore ds) {
		this.ds = ds;
		wafers = null;
	}

	@Override
	protected Map<String, WaferMapDataset> getWafers() {
		if (wafers == null) {
			makeWafers();
		}
		return wafers;
	}

	@Override
	protected Table<String, String, String> getAllBinDescriptions() {
		getWafers();
		return allBinDescriptions;
	}

	@Override
	public List<JComponent> draw(DataStore dataStore) {
		if (dataStore != null && dataStore != ds) {
			setDataStore(dataStore);
		}
		if (ds == null) {
			return Lists.newArrayList();
		}
		return drawWaferMap(getWafers(), allBinDescriptions, null, chartSize, false, extraPassingBins, null);
	}

	private void makeWafers() {
		wafers = Maps.newLinkedHashMap();
		allBinDescriptions = TreeBasedTable.create();
		extraPassingBins = new TreeSet<>();
		if (ds == null || ds.getPartResultHolder() == null) {
			return;
		}
		NewOptionsManager om = NewOptionsManager.getInstance();
		boolean useHardBin = om.optionIsTrue("Use Hard Bin in Summary and Wafer Map");
		boolean reverseY = om.optionIsTrue("Reverse Y Axis of Wafer Map");
		boolean reverseX = om.optionIsTrue("Reverse X Axis of Wafer Map");
		boolean includeCount = om.optionIsTrue("Include Bin Count in Wafer Map");
		boolean includePct = om.optionIsTrue("Include Bin Percent in Wafer Map");

		List<PartInsertion> parts = new ArrayList<>();
		for (PartInsertion pi : ds.getPartResultHolder().getParts()) {
			if (pi != null && pi.hasValidXY() && !pi.isSuperseded()
					&& (excludedParts == null || !excludedParts.contains(pi))) {
				parts.add(pi);
			}
		}
		if (parts.isEmpty()) {
			logger.warning("No wafer map data is available for " + ds);
			return;
		}
		int[] extremes = ChartHelper.getWaferMapMinMax(parts.stream(), reverseY, reverseX);
		Map<PartInsertion, String> partition = TableModelPartitioner.partitionParts(parts, groupingLevels, false, null);
		Map<String, List<PartInsertion>> groups = new TreeMap<>(new NumberStringSorter());
		for (PartInsertion pi : parts) {
			String group = partition.get(pi);
			if (group != null) {
				groups.computeIfAbsent(group, g -> Lists.newArrayList()).add(pi);
			}
		}
		for (Map.Entry<String, List<PartInsertion>> group : groups.entrySet()) {
			String title = group.getKey().isEmpty() ? ds.toString() : group.getKey();
			WaferMapDataset wafer = new WaferMapDataset(extremes[2], extremes[3], extremes[0], extremes[1]);
			wafer.setRotation(getRotation().getRotation());
			Map<Integer, Counter> counts = new TreeMap<>();
			Map<Integer, Bin> bins = Maps.newHashMap();
			for (PartInsertion pi : group.getValue()) {
				Bin bin = useHardBin ? pi.getHardwareBin() : pi.getSoftwareBin();
				if (!passFail && (bin == null || bin.getNumber() == null)) {
					continue;
				}
				int value = passFail ? (pi.isPartFailed() ? 0 : 1) : bin.getNumber();
				int x = reverseX ? -pi.getXLocation() : pi.getXLocation();
				int y = reverseY ? -pi.getYLocation() : pi.getYLocation();
				wafer.addValue(Double.valueOf(value), Integer.valueOf(x), Integer.valueOf(y));
				counts.computeIfAbsent(value, v -> new Counter()).increment();
				bins.putIfAbsent(value, bin);
			}
			if (counts.isEmpty()) {
				continue;
			}
			wafers.put(title, wafer);
			long total = counts.values().stream().mapToLong(Counter::getCount).sum();
			for (Map.Entry<Integer, Counter> count : counts.entrySet()) {
				Bin bin = bins.get(count.getKey());
				StringBuilder desc = new StringBuilder();
				if (passFail) {
					desc.append(count.getKey() == 1 ? "Pass" : "Fail");
				} else {
					desc.append("Bin ").append(StringUtils.formatBinName(bin));
					if (count.getKey() != 1 && Boolean.TRUE.equals(bin.isPassing())) {
						extraPassingBins.add(count.getKey());
					}
				}
				if (includeCount) {
					desc.append(": ").append(count.getValue().getCount());
				}
				if (includePct) {
					desc.append(String.format(" (%.1f%%)", 100.0 * count.getValue().getCount() / total));
				}
				allBinDescriptions.put(title, Double.toString(count.getKey()), desc.toString());
			}
		}
	}

	@Override
	public String getTypeName() {
		return "Wafer Bin Map";
	}
}
