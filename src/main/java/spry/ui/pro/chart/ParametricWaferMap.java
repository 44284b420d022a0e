/*
 * Builds one parametric wafer map chart per group for a test, colouring each die by its scaled
 * result at its X/Y location. splitGroupsForCharts runs over all groups for a test and stores the
 * lowest and highest scaled value in minMaxByTest. makeOneChart collects results whose part has
 * valid coordinates, builds a WaferMapDataset through makeDataSet and, unless
 * separateScalePerGroup is set, applies the stored pair so every group shares one colour scale.
 * drawOnePanel wraps the chart in a panel sized by chartSize.
 */
package spry.ui.pro.chart;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JPanel;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.WaferMapConfiguration;
import spry.model.part.PartInsertion;
import spry.model.test.NumericResult;
import spry.model.test.TestResult;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;
import spry.util.NewOptionsManager;
import spry.util.Pair;

public class ParametricWaferMap extends PartTestChart {

	/**
	 * Read once per instance from the options, so changing the option later has no effect on this
	 * chart.
	 */
	protected ChartHelper.ChartSize chartSize = NewOptionsManager.getInstance().optionIsTrue("Show One Plot Per Page")
			? ChartHelper.ChartSize.Large
			: ChartHelper.ChartSize.Small;

	private Table<String, String, String> allBinDescriptions = TreeBasedTable.create();
	/**
	 * Keyed by the test found in splitGroupsForCharts and read by makeOneChart; if no shared range
	 * was stored for a test, each dataset keeps its own range.
	 */
	private Map<Test, Pair<Double, Double>> minMaxByTest = Maps.newHashMap();
	/**
	 * Set only through setSeparateChartPerGroup, which this class redirects here because
	 * separateChartPerGroup itself is always forced true.
	 */
	private Boolean separateScalePerGroup;

	@Override
	public boolean allowsLineFitting() {
		return false;
	}

	public ParametricWaferMap(DataStore ds, List<Test> t) {
		super(ds, t);
		separateChartPerGroup = true;

        // If the superclass constructor already set the value through the overridden setter, that
        // value is kept; otherwise it defaults to false.
        if (separateScalePerGroup == null)
			separateScalePerGroup = false;
	}

	@Override
	public ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {

		StringBuilder label = new StringBuilder();

		// Only the first key is used in the label, since each chart normally receives a single
		// group.
		if (!groupResults.keySet().isEmpty()) {
			String groupKey = groupResults.keySet().iterator().next();

			// don't add the group name if it is the same as the dataStore name
			if (!groupKey.equals(ds.toString())) {
				label.append(groupKey).append(" ");
			}
		}

		label.append(test.toString());

		List<TestResult> results = Lists.newArrayList();
		for (GroupResults groupList : groupResults.values()) {

			// Results without a part or without a valid X/Y location cannot be placed on the map,
			// so they are dropped here.
			List<TestResult> validResults = groupList.getResults().stream()
					.filter(nr -> nr != null && nr instanceof TestResult && ((TestResult) nr).getPart() != null
							&& ((TestResult) nr).getPart().hasValidXY())
					.map(nr -> (TestResult) nr).collect(Collectors.toList());

			for (TestResult tr : validResults)
				results.add(tr);
		}

		// A null return tells the caller there is no chart for this group.
		if (results.isEmpty()) {

			logger.warning("No wafer map data is available for " + label);
			return null;
		}

		WaferMapDataset waferDs = makeDataSet(label.toString(), results);

		// use a common min and max for all groups unless each group has its own scale
		if (!separateScalePerGroup) {
			// For example, if splitGroupsForCharts saw scaled values 1.2, 3.4 and 2.0 across all
			// groups, every group's map is coloured over the range 1.2 to 3.4.
			Pair<Double, Double> minMax = minMaxByTest.get(test);
			if (minMax != null) {
				waferDs.setAllGroupsMaxValue(minMax.second());
				waferDs.setAllGroupsMinValue(minMax.first());
			}
		}

		// turn bin numbers off while drawing, even if they are on in the options
		NewOptionsManager.getInstance().unsetTransientOption("Show Bin Number on Wafer Map");

		// The finally block restores the transient options even if chart creation throws, so bin
		// numbers are not left switched off.
		try {
			return ChartOutput.getJFreeOutput(WaferMap.makeWaferMapChart(label.toString(), waferDs, allBinDescriptions,
					WaferMapRenderer.PARAMETRIC_INDEX, true, WaferMapConfiguration.fromDataStore(ds, null)));
		} finally {
			NewOptionsManager.getInstance().restoreTransientOptions();
		}
	}

	@Override
	protected JPanel drawOnePanel(ChartOutput chart, Test test) {
		return WaferMap.makeWaferChartPanel(chart, chartSize);
	}

	@Override
	public boolean allowsLimits() {
		return false;
	}

	@Override
	protected void setSeparateChartPerGroup(boolean value) {
		separateScalePerGroup = value;
	}

	@Override
	public boolean allowsGroups() {
		return true;
	}

	@Override
	public boolean allowsGroupByTest() {
		return true;
	}

	@Override
	public boolean allowsGroupByTestPF() {
		return false;
	}

	@Override
	public boolean allowsRangedBins() {
		return false;
	}

	@Override
	public boolean allowsGroupSortParam() {
		return false;
	}

	@Override
	public boolean allowSequentialGroups() {
		return false;
	}

	private WaferMapDataset makeDataSet(String waferName, Collection<TestResult> values) {
		if (values == null || values.isEmpty()) {
			return null;
		}

		Map<PartInsertion, Double> parts = Maps.newHashMap();

		TestResultScaler transform = getTestResultScaler();
		SummaryStatistics groupStats = new SummaryStatistics();

		for (TestResult tr : values) {
			if (tr != null && tr.getPart() != null) {
				// A null scaled value is still stored in parts, so its location counts toward the
				// map bounds, but it is skipped when values are added.
				Double d = transform.apply(tr);

				if (d != null) {
					groupStats.addValue(d);
				}

				parts.put(tr.getPart(), d);
			}
		}

		boolean reverseY = NewOptionsManager.getInstance().optionIsTrue("Reverse Y Axis of Wafer Map");
		boolean reverseX = NewOptionsManager.getInstance().optionIsTrue("Reverse X Axis of Wafer Map");

		// Bounds are computed with the same reverse flags used for the coordinates below, so the
		// negated positions fall inside the dataset's grid.
		int[] extremeValues = ChartHelper.getWaferMapMinMax(parts.keySet().stream(), reverseY, reverseX);

		WaferMapDataset dataset = new WaferMapDataset(extremeValues[2], extremeValues[3], extremeValues[0],
				extremeValues[1]);

		// Apply the default rotation to the dataset.
		dataset.setRotation(WaferMap.getDefaultRotation(getDataStore()).getRotation());

		for (Map.Entry<PartInsertion, Double> partResult : parts.entrySet()) {

			PartInsertion pi = partResult.getKey();

			// Locations at or below Short.MIN_VALUE are treated as having no real position.
			if (pi.getXLocation() <= Short.MIN_VALUE || pi.getYLocation() <= Short.MIN_VALUE)
				continue; // skip this location

			if (partResult.getValue() == null)
				continue; // no part value to map

			int y = pi.getYLocation();
			// Negating mirrors the axis, so for example y = 5 is plotted at -5.
			if (reverseY)
				y *= -1;

			int x = pi.getXLocation();
			if (reverseX)
				x *= -1;

			dataset.addValue(partResult.getValue(), Integer.valueOf(x), Integer.valueOf(y));
		}

		return dataset;
	}

	@Override
	public boolean drawsLimits() {
		// don't show limits for wafer map
		return false;
	}

	@Override
	protected List<Map<String, GroupResults>> splitGroupsForCharts(Map<String, GroupResults> groupedData,
			boolean separateChartPerGroup) {

		// Both start values are overwritten from ss; with no values added, SummaryStatistics
		// returns NaN for min and max.
		double min = Double.MAX_VALUE;
		double max = Double.MIN_VALUE;
		Test test = null;
		SummaryStatistics ss = new SummaryStatistics();
		TestResultScaler trs = getTestResultScaler();

		if (groupedData != null) {
			for (Map.Entry<String, GroupResults> group : groupedData.entrySet()) {

				if (group == null)
					continue;

				for (NumericResult nr : group.getValue().getResults()) {

					if (nr instanceof TestResult) {

						TestResult tr = (TestResult) nr;

						// The test is taken from the first TestResult found, so all groups are
						// assumed to hold results for one test.
						if (test == null)
							test = tr.getTest();

						if (tr != null && tr.getResultCount() > 0) {
							double result = trs.transform(tr);

							// NaN and infinite results are left out so they cannot stretch the
							// shared colour range.
							if (!Double.isNaN(result) && Double.isFinite(result)) {
								ss.addValue(result);
							}
						}
					}
				}
			}
		}

		min = ss.getMin();
		max = ss.getMax();

		minMaxByTest.put(test, new Pair<Double, Double>(min, max));

		return super.splitGroupsForCharts(groupedData, separateChartPerGroup);
	}

	/**
	 * Maps are grouped by sub-lot by default, giving one wafer map per sub-lot.
	 */
	private static String[] defaultGroups = { "SubLotid" };

	@Override
	public String[] getDefaultGroups() {
		return defaultGroups;
	}

	@Override
	public String getTypeName() {
		return "Parametric Wafer Map";
	}

	@Override
	public boolean allowNonParametricTests() {
		return true;
	}

}
