package spry.ui.pro.chart;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.StreamSupport;

import javax.swing.JComponent;


import spry.model.DataStore;
import spry.model.RecordBasedDataStore;
import spry.model.WaferMapRotation;
import spry.model.bin.Bin;
import spry.model.util.NumberStringSorter;
import spry.ui.pro.LotWaferMap;
import spry.util.Counter;
import spry.util.NewOptionsManager;

/**
 * Shows stacked counts for the selected bins, or for passing bins. Selected
 * bins are combined into one map unless a separate map per bin is requested.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class StackedBinWaferMap extends WaferMap {

	/** Wafer map datasets by display name. */
	private Map<String, WaferMapDataset> wafers = null;

	/** True if we should only look for passing bins. */
	private boolean passFail;

	// Rows are display names, columns are stacked counts written by Double.toString (3 becomes
	// "3.0"), and values are the legend text.
	private Table<String, String, String> allBinDescriptions = TreeBasedTable.create();

	/** The list of bins to include in the analysis. null means every bin. */
	private Set<String> useBins = ImmutableSet.of("1");

	/**
	 * If true, then display bins separately. Otherwise the selected bins are
	 * stacked into one map.
	 */
	private boolean separateMapPerBin = false;

	/**
	 *
	 * @param ds
	 * @param passFailOnly
	 *            If true then look only for passing bins. Otherwise stack the
	 *            selected bins.
	 */
	public StackedBinWaferMap(final DataStore ds, boolean passFailOnly) {
		// A null bin list keeps the default selection of bin "1".
		this(ds, passFailOnly, null, WaferMapRotation.zero);
	}

	/**
	 *
	 * @param ds
	 * @param passFailOnly
	 *            If true then look only for passing bins. Otherwise stack the
	 *            selected bins.
	 * @param rotation
	 *            The orientation of the wafer map.
	 */
	public StackedBinWaferMap(final DataStore ds, boolean passFailOnly, Collection<String> binNumbers, WaferMapRotation rotation) {
		passFail = passFailOnly;
		if (rotation == null) {
			rotation = WaferMapRotation.zero;
		}
		setRotation(rotation);
		// Bins must be set before the data store, because setDataStore builds the map from useBins
		// at once.
		setUseBins(binNumbers);
		setDataStore(ds);
	}

	@Override
	public void setDataStore(final DataStore ds) {
		logger.info("Enter " + ds);
		this.ds = ds;
		if (ds != null) {
			makeStackedBinMap();
		}
	}

	// A null or empty collection leaves the current selection unchanged. The map is not rebuilt
	// here; call setDataStore afterwards.
	public void setUseBins(final Collection<String> binNumbers) {
		if (binNumbers != null && !binNumbers.isEmpty()) {
			useBins = new HashSet<String>(binNumbers);
		}
	}

	@Override
	public boolean allowsLimits() {
		return false;
	}

	@Override
	protected Map<String, WaferMapDataset> getWafers() {
		return wafers;
	}

	@Override
	public List<JComponent> draw(final DataStore ds) {
		// The map is only built here if no data store was ever given.
		if (wafers == null && ds != null && this.ds == null) {
			// someone needs to call setDataStore()
			setDataStore(ds);
		}
		// Bin numbers are not shown on a stacked count map.
		NewOptionsManager.getInstance().unsetTransientOption("Show Bin Number on Wafer Map");
		try {
			final Set<Integer> emptyBins = Sets.newTreeSet();
			emptyBins.add(0);
			return drawWaferMap(wafers, allBinDescriptions, null, chartSize, false, null, emptyBins);
		} finally {
			// Restore in case "Show Bin Number..." is accessed elsewhere.
			NewOptionsManager.getInstance().restoreTransientOptions();
		}
	}

	/**
	 * Not used.
	 */
	private void makeOneMap() {

	}

	private void makeStackedBinMap() {
		if (ds == null) {
			return;
		}
		// The axis options are read once per build, so changing them needs another setDataStore.
		final boolean reverseY = NewOptionsManager.getInstance().optionIsTrue(
				"Reverse Y Axis of Wafer Map");
		final boolean reverseX = NewOptionsManager.getInstance().optionIsTrue(
				"Reverse X Axis of Wafer Map");

		// Bounds of the wafer map, taking reversed axes into account.

		final int[] extremeValues =
				ChartHelper.getWaferMapMinMax(StreamSupport.stream(ds.getPartResultHolder().getParts().spliterator(), false),
						reverseY, reverseX);

		final LotWaferMap model = new LotWaferMap();

		model.setDataStore((RecordBasedDataStore) ds);

		final Map<String, WaferMapDataset> tempWafers = new TreeMap<>();

		Table<String, Integer, Counter> countsForBin = TreeBasedTable.create();
		Multimap<Integer, Integer> rejectedXY = TreeMultimap.create();

		// In combined mode the key is the set's text, such as "[1, 2]". With no bin selection it
		// is "".
		String combinedBinKey = (!separateMapPerBin && useBins != null) ? useBins.toString() : "";
		WaferMapDataset combinedDs = null;
		// Model columns: 0 is the key for pass/fail, 1 and 2 are x and y as Short, 3 is the Bin,
		// and 4 is a Long count.
		for (int i = 0; i < model.getRowCount(); i++) {
			try {
				final Bin bin = (Bin) model.getValueAt(i, 3);
				if (bin == null) {
					continue;
				}
				int x = ((Short) model.getValueAt(i, 1)).intValue();
				int y = ((Short) model.getValueAt(i, 2)).intValue();
				Long count = Long.valueOf(0L);
				// Dies from bins outside the selection are skipped entirely, so they never appear
				// even as zero.
				if (useBins == null || useBins.contains(bin.getNumber().toString())) {
					count = (Long) model.getValueAt(i, 4);
				} else {
					continue;
				}
				// This location is stored already flipped, matching the x and y that are negated
				// below.
				rejectedXY.put(reverseX ? -x : x, reverseY ? -y : y);
				if (count != null) {
					WaferMapDataset wafer = null;
					String key = ""; // the combined key, or per bin when bin-wise
					if (!passFail && !separateMapPerBin) {
						key = combinedBinKey;
						if (combinedDs == null) {
							// extremeValues holds yMin, yMax, xMin, xMax at indexes 0 to 3.
							combinedDs = new WaferMapDataset(extremeValues[2], // xMin
									extremeValues[3], // xMax
									(Number) null, // threshold
									extremeValues[0], // yMin
									extremeValues[1] // yMax
							);
							tempWafers.put(key, combinedDs);
						}
						wafer = combinedDs;
					} else {
						if (passFail) {
							key = (String) model.getValueAt(i, 0);
						} else {
							key = bin.getIdentifier();
						}
						wafer = tempWafers.get(key);
						if (wafer == null) {
							wafer = new WaferMapDataset(extremeValues[2], // xMin
									extremeValues[3], // xMax
									(Number) null, // threshold
									extremeValues[0], // yMin
									extremeValues[1] // yMax
							);
							tempWafers.put(key, wafer);
						}
					}
					wafer.setRotation(getRotation().getRotation());

					if (reverseY) {
						y *= -1;
					}
					if (reverseX) {
						x *= -1;
					}

					// In pass/fail mode a failing die is recorded in rejectedXY but not counted,
					// so it is later filled with zero.
					if (!passFail || bin.isPassing()) {
						Number priorCount = (Number) wafer.getChipValue(x, y);
						if (priorCount != null) {
							count += priorCount.longValue();
						}
						// The running total is truncated to int, and values beyond int range wrap.
						Integer newInt = (int) count.intValue();
						wafer.addValue(newInt.intValue(), x, y);

						// countsForBin keeps how many dies currently hold each stacked value. When
						// a die goes from 2 to 3, the counter for 3 gains one and the counter for
						// 2 loses one.
						Counter cnew = countsForBin.get(key, newInt);
						if (cnew == null) {
							cnew = new Counter();
							countsForBin.put(key, newInt, cnew);
						}
						cnew.increment();
						if (priorCount != null) {
							Counter cOld = countsForBin.get(key, priorCount);
							if (cOld == null) {
								cOld = new Counter();
								countsForBin.put(key, priorCount.intValue(), cOld);
							}
							cOld.increase(-1);
						}
					}
				}
			} catch (NumberFormatException e) {

			}

		}
		// When nothing matched, wafers keeps whatever it held before, which is null on the first
		// build.
		if (tempWafers == null || tempWafers.isEmpty()) {
			logger
					.warning("No wafer map data is available for this data set or else none matched the bin criteria.");
			return;
		}
		List<String> keys = new ArrayList(tempWafers.keySet());
		Collections.sort(keys, new NumberStringSorter());
		wafers = Maps.newLinkedHashMap();
		NewOptionsManager.getInstance().optionIsTrue(
				"Include Bin Count in Wafer Map");
		for (String key : keys) {
			WaferMapDataset dataset = tempWafers.get(key);
			final String name = (passFail ? "Stacked Passing Count" : "Stacked Bin " + key + " Count");
			wafers.put(name.toString(), dataset);

			Map<Integer, Counter> counts = countsForBin.row(key);
			// This guarantees a legend entry for 0, which the zero-filled dies below rely on.
			if (!counts.containsKey(0)) {
				counts.put(0, new Counter(0));
			}
			for (Map.Entry<Integer, Counter> entry : counts.entrySet()) {
				// Legend text names the number of wafers stacked at a die.
				String desc = null;
				StringBuilder sb = new StringBuilder(entry.getKey().toString());
				sb.append(" Wafers");
				desc = sb.toString();
				allBinDescriptions.put(name, Double.toString(entry.getKey()), desc);

			}

			// Give every selected-bin location a value, zero if nothing was
			// stacked there.
			for (final Integer x : rejectedXY.keySet()) {
				for (final Integer y : rejectedXY.get(x)) {
					if (null == dataset.getChipValue(x, y)) {
						dataset.setValue(0.0, x, y);
					}
				}
			}
		}
	}

	@Override
	protected Table<String, String, String> getAllBinDescriptions() {
		return allBinDescriptions;
	}

	@Override
	public String getTypeName() {
		return "Stacked Bin Wafer Map";
	}

}
