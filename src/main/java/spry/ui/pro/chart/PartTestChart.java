package spry.ui.pro.chart;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.NumericResult;
import spry.model.test.ParametricTest;
import spry.model.test.SanityLimit;
import spry.model.test.TestResult;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;
import spry.model.util.NumberStringSorter;
import spry.ui.util.TestSelectionTableModel;
import spry.util.DoubleToDouble;
import spry.util.GroupingOptions;
import spry.util.NewOptionsManager;

/**
 * Base of the charts drawn from the results of chosen tests. Holds the chart options that the
 * {@link ChartDefinitionDialog} sets (MultiPlot copies them into its sub-charts), splits the results of
 * each test into groups of parts, and draws limits and statistics for its subclasses.
 * <p>
 * The constructor only stores its arguments: it must not call overridable methods such as
 * {@link #setDataStore(DataStore)}, whose overrides would run before the subclass fields exist.
 */
public abstract class PartTestChart implements TestBasedChart {

	protected Logger logger = Logger.getLogger("spry.ui.pro.chart");

	protected DataStore ds;
	protected List<Test> tests;

	protected String graphLabel = null;
	protected String xLabel = null;
	protected String yLabel = null;

	protected List<GroupingOptions> groupingFields = null;
	/** Values a part must have in a grouping field to be drawn; a field without values takes all. */
	protected SetMultimap<GroupingOptions, String> groupFieldValues = LinkedHashMultimap.create();

	protected boolean labelGroups = false;
	protected boolean separateChartPerGroup = false;
	protected boolean sequentialGroupsChoice = false;
	protected boolean drawLimits = true;
	protected boolean drawPatLimits = false;
	protected boolean drawStatsOnChart = false;
	protected boolean applySanityLimits = false;
	protected boolean drawNormalDist = false;
	protected boolean onePlotAtATime = false;
	protected boolean drawPinsAsTests = false;

	protected Map<Test, SanityLimit> sanityLimits = null;
	/** How a histogram splits its range: null or "Auto" for Sturges' rule, else a number of bins. */
	protected String binSpecChoice = null;
	protected String lineFittingTechnique = null;
	protected DoubleToDouble transformFunction = null;

	protected ChartHelper.ChartSize chartSize = NewOptionsManager.getInstance().optionIsTrue("Show One Plot Per Page")
			? ChartHelper.ChartSize.Large
			: ChartHelper.ChartSize.Small;

	/** Summaries the sanity and PAT limits come from when the data store has none yet. */
	protected BasicSummaryList<?> summaryList = null;

	private Set<PartInsertion> excludedParts = null;
	private PropertyChangeListener propertyListener = null;

	public PartTestChart(DataStore ds, List<Test> tests) {
		this.ds = ds;
		this.tests = tests;
	}

	/** Builds the chart of one group map of one test; null when there is nothing to draw. */
	protected abstract ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test);

	/** Puts one chart into its panel. */
	protected abstract JPanel drawOnePanel(ChartOutput chart, Test test);

	/* Drawing */

	@Override
	public List<JComponent> draw(DataStore dataStore) {
		if (dataStore != null) {
			setDataStore(dataStore);
		}
		if (ds == null) {
			return null;
		}
		updateExcludedPartsFromFilter();
		if (tests == null || tests.isEmpty()) {
			getTestsFromUser();
		}
		if (tests == null || tests.isEmpty()) {
			return null;
		}
		if (isRequireGroups() && (groupingFields == null || groupingFields.isEmpty()) && getDefaultGroups() != null) {
			setGroups(Arrays.stream(getDefaultGroups()).map(GroupingOptions::getGroupAttributeName)
					.filter(Objects::nonNull).collect(Collectors.toList()));
		}
		if (isGroupByTest()) {
			return makeMultiTestChart(isGroupByTestPF(), ds);
		}
		return makeSingleTestChart();
	}

	/**
	 * @return the charts draw() shows, as ChartOutput objects, computed from the data store
	 */
	@Override
	public List<ChartOutput> getCharts() {
		List<ChartOutput> charts = Lists.newArrayList();
		if (ds == null || tests == null || tests.isEmpty()) {
			return charts;
		}
		if (isGroupByTest()) {
			List<JComponent> panels = makeMultiTestChart(isGroupByTestPF(), ds);
			if (panels != null) {
				for (JComponent panel : panels) {
					if (panel instanceof org.jfree.chart.ChartPanel) {
						charts.add(ChartOutput.getJFreeOutput(((org.jfree.chart.ChartPanel) panel).getChart()));
					} else if (panel != null) {
						charts.add(ChartOutput.getNonChartOutput(panel, null));
					}
				}
			}
			return charts;
		}
		Map<PartInsertion, String> partition = getPartPartition();
		for (Test test : tests) {
			charts.addAll(makeChartsForTestIncludingPin(partition, test, getPartitioner(), this::makeOneChart));
		}
		return charts;
	}

	/** @return true when the tests are themselves groups of one chart */
	protected boolean isGroupByTest() {
		return allowsGroupByTest() && groupingFields != null && groupingFields.contains(GroupingOptions.test);
	}

	protected boolean isGroupByTestPF() {
		return groupingFields != null && groupingFields.contains(GroupingOptions.testPF);
	}

	/**
	 * Draws every test in one chart, each test (and group) a group of the chart.
	 *
	 * @param usePF also split each test's group into passing and failing results
	 */
	protected List<JComponent> makeMultiTestChart(boolean usePF, DataStore dataStore) {
		List<JComponent> panels = Lists.newArrayList();
		Map<String, GroupResults> data = partitionByTest(usePF, dataStore);
		for (Map<String, GroupResults> groups : splitGroupsForCharts(data, separateChartPerGroup)) {
			Test test = getTestOf(groups);
			ChartOutput chart = makeOneChart(groups, test);
			JComponent panel = chart == null ? null : drawOnePanel(chart, test);
			if (panel != null) {
				panels.add(panel);
			}
		}
		return panels;
	}

	/** Draws the charts of each test by itself. */
	protected List<JComponent> makeSingleTestChart() {
		return drawTests(getPartPartition(), tests, Lists.newArrayList(), getPartitioner(), this::makeOneChart,
				this::drawOnePanel);
	}

	private Test getTestOf(Map<String, GroupResults> groups) {
		for (GroupResults gr : groups.values()) {
			for (NumericResult nr : gr.getResults()) {
				if (nr instanceof TestResult && ((TestResult) nr).getTest() != null) {
					return ((TestResult) nr).getTest();
				}
			}
		}
		return tests.get(0);
	}

	/* Partitioning */

	/** @return the group name of each part, or null when no grouping field is chosen */
	protected Map<PartInsertion, String> getPartPartition() {
		if (ds == null || ds.getPartResultHolder() == null || groupingFields == null || groupingFields.isEmpty()) {
			return null;
		}
		return TableModelPartitioner.partitionParts(ds.getPartResultHolder().getParts(), groupingFields, labelGroups,
				groupFieldValues);
	}

	/** @return the results of every test by "test group" name */
	protected Map<String, GroupResults> partitionByTest(boolean usePF, DataStore dataStore) {
		return TableModelPartitioner.partitionByTest(dataStore, tests, groupingFields, getSanityLimits(), labelGroups,
				usePF, getExcludedParts(), groupFieldValues);
	}

	/** @return function giving the group maps (one per chart) of a test from the part partition */
	protected BiFunction<Map<PartInsertion, String>, Test, List<Map<String, GroupResults>>> getPartitioner() {
		return (partPartition, test) -> splitGroupsForCharts(TableModelPartitioner.partitionTest(ds, partPartition,
				test, getSanityLimits(), groupingFields, labelGroups, false, getExcludedParts()), separateChartPerGroup);
	}

	/**
	 * @param separate true for one map (so one chart) per group, false for one map of all groups
	 */
	protected List<Map<String, GroupResults>> splitGroupsForCharts(Map<String, GroupResults> groupedData,
			boolean separate) {
		List<Map<String, GroupResults>> result = Lists.newArrayList();
		if (groupedData == null || groupedData.isEmpty()) {
			return result;
		}
		if (!separate) {
			result.add(groupedData);
			return result;
		}
		List<String> keys = new ArrayList<>(groupedData.keySet());
		Collections.sort(keys, new NumberStringSorter());
		for (String key : keys) {
			Map<String, GroupResults> one = Maps.newLinkedHashMap();
			one.put(key, groupedData.get(key));
			result.add(one);
		}
		return result;
	}

	protected void setSeparateChartPerGroup(boolean value) {
		separateChartPerGroup = value;
	}

	/** @return the sanity limits of the tests when outliers are filtered, else null */
	protected Map<Test, SanityLimit> getSanityLimits() {
		if (!applySanityLimits) {
			return null;
		}
		if (sanityLimits == null) {
			sanityLimits = Maps.newHashMap();
		}
		if (tests != null) {
			for (Test test : tests) {
				if (test != null && !sanityLimits.containsKey(test)) {
					BasicSummary<?> bs = getSummary(test);
					if (bs != null && bs.getN() > 0) {
						sanityLimits.put(test, SanityLimit.makeDefaultSanityLimits(bs));
					}
				}
			}
		}
		return sanityLimits;
	}

	/** @return the summary of all results of the test, from the data store or the dialog's list */
	protected BasicSummary<?> getSummary(Test test) {
		BasicSummaryList<?> bsl = summaryList;
		if (bsl == null && ds != null && ds.getPartResultHolder() != null) {
			bsl = ds.getPartResultHolder().getBasicSummaryList();
		}
		return bsl == null ? null : bsl.getCompleteSummary(test);
	}

	/* Limits */

	/** @return true if the limits are horizontal lines (values on the Y axis) */
	protected boolean getLimitsAreHorizontal() {
		return true;
	}

	/**
	 * Draws the limits of a category chart as a line across the value axis, replacing a line of the
	 * same label.
	 *
	 * @param value the limit, scaled as the results are
	 */
	protected void drawLimit(Float value, CategoryPlot plot, String label) {
		Collection<?> old = plot.getRangeMarkers(Layer.FOREGROUND);
		if (old != null) {
			for (Object marker : new ArrayList<>(old)) {
				if (label.equals(((Marker) marker).getLabel())) {
					plot.removeRangeMarker((Marker) marker);
				}
			}
		}
		if (value != null) {
			plot.addRangeMarker(makeMarker(value, label, false));
		}
	}

	/**
	 * Draws the low and high limit of a test on an XY chart, replacing earlier lines of the same label.
	 *
	 * @param horizontal true to draw across the Y axis, false across the X axis
	 * @param pat true if these are PAT limits
	 * @param low the low limit in the unit of the test (not scaled)
	 * @param high the high limit in the unit of the test (not scaled)
	 */
	protected void drawLimits(Test test, XYPlot plot, boolean horizontal, boolean pat, Float low, Float high) {
		Float[] scaled = TestResultScaler.makeScaledLimits(low, high, test);
		String prefix = pat ? "PAT " : "";
		String suffix = tests != null && tests.size() > 1 ? " " + makeProgramTestLabel(test) : "";
		drawXYLimit(plot, horizontal, scaled[0], prefix + "Low" + suffix, pat);
		drawXYLimit(plot, horizontal, scaled[1], prefix + "High" + suffix, pat);
	}

	private void drawXYLimit(XYPlot plot, boolean horizontal, Float value, String label, boolean pat) {
		Collection<?> old = horizontal ? plot.getRangeMarkers(Layer.FOREGROUND) : plot.getDomainMarkers(Layer.FOREGROUND);
		if (old != null) {
			for (Object marker : new ArrayList<>(old)) {
				if (label.equals(((Marker) marker).getLabel())) {
					if (horizontal) {
						plot.removeRangeMarker((Marker) marker);
					} else {
						plot.removeDomainMarker((Marker) marker);
					}
				}
			}
		}
		if (value == null) {
			return;
		}
		if (horizontal) {
			plot.addRangeMarker(makeMarker(value, label, pat));
		} else {
			plot.addDomainMarker(makeMarker(value, label, pat));
		}
	}

	private static ValueMarker makeMarker(float value, String label, boolean pat) {
		ValueMarker marker = new ValueMarker(value, pat ? Color.ORANGE : Color.RED, new BasicStroke(1.5f,
				BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 6f, 4f }, 0f));
		marker.setLabel(label);
		marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
		marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
		return marker;
	}

	/** Draws the test limits, and the PAT limits when asked, of every test. */
	protected void drawAllTestLimits(List<Test> tests, XYPlot plot, boolean horizontal) {
		if (tests == null) {
			return;
		}
		for (Test test : tests) {
			if (test == null) {
				continue;
			}
			if (drawLimits) {
				drawLimits(test, plot, horizontal, false, test.getLowLimit(), test.getHighLimit());
			}
			if (drawPatLimits) {
				BasicSummary<?> bs = getSummary(test);
				if (bs != null && bs.getN() > 0) {
					drawLimits(test, plot, horizontal, true, toFloat(bs.getMinPatLimit()), toFloat(bs.getMaxPatLimit()));
				}
			}
		}
	}

	private static Float toFloat(Double d) {
		return d == null || d.isNaN() || d.isInfinite() ? null : d.floatValue();
	}

	/**
	 * Gives the panel the limits of the tests: as Y limits when the limits are horizontal, else the X
	 * axis is widened to show the drawn limits.
	 */
	protected void setLimitsOnChartPanel(ChartPanel panel, List<Test> tests) {
		Float low = null;
		Float high = null;
		for (Test test : tests) {
			if (test == null) {
				continue;
			}
			Float[] scaled = TestResultScaler.makeScaledLimits(test);
			if (scaled[0] != null && (low == null || scaled[0] < low)) {
				low = scaled[0];
			}
			if (scaled[1] != null && (high == null || scaled[1] > high)) {
				high = scaled[1];
			}
		}
		if (getLimitsAreHorizontal()) {
			panel.setLowYLimit(low);
			panel.setHighYLimit(high);
		} else if (drawLimits && panel.getChart() != null && panel.getChart().getPlot() instanceof XYPlot) {
			ValueAxis axis = panel.getChart().getXYPlot().getDomainAxis();
			Range range = axis.getRange();
			if (low != null) {
				range = Range.expandToInclude(range, low);
			}
			if (high != null) {
				range = Range.expandToInclude(range, high);
			}
			if (!range.equals(axis.getRange())) {
				axis.setRange(Range.expand(range, 0.02, 0.02));
			}
		}
	}

	/* Statistics */

	/**
	 * @param scaled true to summarize the results and limits as scaled for display
	 * @param lowSpec low limit in the unit of the test
	 * @param highSpec high limit in the unit of the test
	 * @param extraQuantiles whether the tables will show the extra quantiles (the summaries always hold them)
	 * @return summary of each group, in the order of the groups
	 */
	protected Map<String, BasicSummary<String>> makeAllStats(Map<String, GroupResults> groupResults, Test test,
			boolean scaled, Float lowSpec, Float highSpec, boolean extraQuantiles) {
		Map<String, BasicSummary<String>> result = Maps.newLinkedHashMap();
		if (groupResults == null) {
			return result;
		}
		TestResultScaler scaler = getTestResultScaler();
		Float[] limits = scaled ? TestResultScaler.makeScaledLimits(lowSpec, highSpec, test)
				: new Float[] { lowSpec, highSpec };
		for (Map.Entry<String, GroupResults> entry : groupResults.entrySet()) {
			List<? extends NumericResult> results = entry.getValue().getResults();
			BasicSummary<String> bs;
			if (scaled && test instanceof ParametricTest) {
				BasicSummary<String> summary = new BasicSummary<>(test, entry.getKey(), new DescriptiveStatistics());
				summary.setLowLimit(limits[0]);
				summary.setHighLimit(limits[1]);
				scaler.useNonNullValues(results, v -> summary.addResult((float) v));
				summary.makeCapabilities(null);
				bs = summary;
			} else {
				bs = BasicSummary.summarizeResultsList(null, results, test, entry.getKey(), true, null, limits[0],
						limits[1]);
			}
			result.put(entry.getKey(), bs);
		}
		return result;
	}

	/**
	 * @param forDisplay true to give the values as text (and the limits scaled), false for numbers
	 * @return one map of statistic name to value per group, in the order of the summaries
	 */
	protected List<Map<String, Object>> getStatsTables(Map<String, BasicSummary<String>> summaries, Test test,
			boolean forDisplay, boolean extraQuantiles, Float lowSpec, Float highSpec) {
		List<Map<String, Object>> tables = Lists.newArrayList();
		Float[] limits = forDisplay ? TestResultScaler.makeScaledLimits(lowSpec, highSpec, test)
				: new Float[] { lowSpec, highSpec };
		for (BasicSummary<String> bs : summaries.values()) {
			Map<String, Object> stats = Maps.newLinkedHashMap();
			boolean hasValues = bs.getN() > 0;
			stats.put("Executions", bs.getExecutions());
			stats.put("Failures", bs.getFailures());
			stats.put("Percent Failed", bs.getExecutions() == 0 ? null : 100.0 * bs.getFailures() / bs.getExecutions());
			stats.put("N", bs.getN());
			stats.put("Mean", hasValues ? bs.getMean() : null);
			stats.put("Std Dev", hasValues ? bs.getStandardDeviation() : null);
			stats.put("Min", hasValues ? bs.getMin() : null);
			stats.put("Q1", hasValues ? bs.getQ1() : null);
			stats.put("Median", hasValues ? bs.getMedian() : null);
			stats.put("Q3", hasValues ? bs.getQ3() : null);
			stats.put("Max", hasValues ? bs.getMax() : null);
			stats.put("IQR", hasValues ? bs.getIqr() : null);
			stats.put("Low Limit", limits[0]);
			stats.put("High Limit", limits[1]);
			stats.put("Cpl", bs.getCpl());
			stats.put("Cpu", bs.getCpu());
			stats.put("Cpk", bs.getCpk());
			stats.put("Filtered", bs.getFiltered());
			if (extraQuantiles) {
				stats.put("0.5%", hasValues ? bs.getPointFivePercent() : null);
				stats.put("2.5%", hasValues ? bs.getTwoPointFivePercent() : null);
				stats.put("10%", hasValues ? bs.get10Percent() : null);
				stats.put("90%", hasValues ? bs.get90Percent() : null);
				stats.put("97.5%", hasValues ? bs.getNinetySevenPointFivePercent() : null);
				stats.put("99.5%", hasValues ? bs.getNinetyNinePointFivePercent() : null);
			}
			if (forDisplay) {
				stats.replaceAll((name, value) -> formatStat(value));
			}
			tables.add(stats);
		}
		return tables;
	}

	private static Object formatStat(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			return Double.isNaN(d) ? "" : String.format("%.5g", d);
		}
		return value.toString();
	}

	/**
	 * @param rowPerGroup false for one row per statistic (its name first, then a column per group),
	 *            true for one row per group
	 */
	protected Object[][] getStatsTable(List<Map<String, Object>> statsMapList, boolean rowPerGroup) {
		if (statsMapList == null || statsMapList.isEmpty()) {
			return new Object[0][];
		}
		List<String> names = new ArrayList<>(statsMapList.get(0).keySet());
		if (rowPerGroup) {
			Object[][] table = new Object[statsMapList.size()][names.size()];
			for (int g = 0; g < statsMapList.size(); g++) {
				for (int s = 0; s < names.size(); s++) {
					table[g][s] = statsMapList.get(g).get(names.get(s));
				}
			}
			return table;
		}
		Object[][] table = new Object[names.size()][statsMapList.size() + 1];
		for (int s = 0; s < names.size(); s++) {
			table[s][0] = names.get(s);
			for (int g = 0; g < statsMapList.size(); g++) {
				table[s][g + 1] = statsMapList.get(g).get(names.get(s));
			}
		}
		return table;
	}

	/** Adds a table of the main statistics of each group below the chart. */
	protected void drawStatsOnChart(Map<String, GroupResults> groupResults, Test test, JFreeChart chart) {
		if (groupResults == null || test == null || chart == null) {
			return;
		}
		Map<String, BasicSummary<String>> stats = makeAllStats(groupResults, test, true, test.getLowLimit(),
				test.getHighLimit(), false);
		String[] names = { "Group", "N", "Mean", "Std Dev", "Min", "Max", "Cpk" };
		String[][] table = new String[stats.size() + 1][];
		table[0] = names;
		int i = 1;
		for (Map.Entry<String, BasicSummary<String>> entry : stats.entrySet()) {
			BasicSummary<String> bs = entry.getValue();
			boolean hasValues = bs.getN() > 0;
			table[i++] = new String[] { entry.getKey().isEmpty() ? " " : entry.getKey(), Long.toString(bs.getN()),
					hasValues ? formatStat(bs.getMean()).toString() : "",
					hasValues ? formatStat(bs.getStandardDeviation()).toString() : "",
					hasValues ? formatStat(bs.getMin()).toString() : "",
					hasValues ? formatStat(bs.getMax()).toString() : "", formatStat(bs.getCpk()).toString() };
		}
		ChartHelper.addTable(chart, table);
	}

	/** @return the name of the test, after its program's name when the data has several programs */
	protected String makeProgramTestLabel(Test test) {
		if (test.getProgram() != null && ds != null && ds.getLotInsertions() != null
				&& ds.getLotInsertions().stream().map(LotInsertion::getProgram).distinct().count() > 1) {
			return test.getProgram().getName() + " " + test;
		}
		return test.toString();
	}

	/** @return a scaler of results that also applies the chosen transform */
	protected TestResultScaler getTestResultScaler() {
		TestResultScaler scaler = new TestResultScaler();
		scaler.setOtherFunction(transformFunction);
		return scaler;
	}

	/* TestBasedChart */

	/** Asks the user for the tests and chart options of the data store. */
	public void getTestsFromUser() {
		if (ds == null) {
			return;
		}
		TestSelectionTableModel model = new TestSelectionTableModel(ds, !allowNonParametricTests());
		model.setPreviousSelections(TestSelectionManager.getInstance().getSelectedTests(ds));
		PartResultHolder prh = ds.getPartResultHolder();
		getTestsFromUser(model, prh == null ? null : prh.getBasicSummaryList(), null, prh, this::setValuesFromDialog);
	}

	@Override
	public void getTestsFromUser(TestSelectionTableModel model, BasicSummaryList<?> basicSummaryList,
			Collection<String> groupPartitionFiles, PartResultHolder partResultHolder,
			Consumer<ChartDefinitionDialog> dialogConsumer) {
		summaryList = basicSummaryList;
		ChartDefinitionDialog dialog = new ChartDefinitionDialog(this, model, partResultHolder);
		if (dialog.showDialog()) {
			if (ds != null) {
				TestSelectionManager.getInstance().setSelectedTests(ds, dialog.getSelectedValues());
			}
			if (dialogConsumer != null) {
				dialogConsumer.accept(dialog);
			}
		}
	}

	@Override
	public void setValuesFromDialog(ChartDefinitionDialog dialog) {
		List<Test> selected = dialog.getSelectedValues();
		if (selected != null && !selected.isEmpty()) {
			setTests(selected);
		}
		setGroups(dialog.getGroups());
		groupFieldValues = dialog.getGroupFieldValues();
		labelGroups = dialog.isLabelGroups();
		setSeparateChartPerGroup(dialog.isSeparateChartPerGroup());
		sequentialGroupsChoice = dialog.isSequentialGroups();
		drawLimits = dialog.isDrawLimits();
		drawPatLimits = dialog.isDrawPatLimits();
		drawStatsOnChart = dialog.isDrawStatsOnChart();
		applySanityLimits = dialog.isApplySanityLimits();
		sanityLimits = null;
		drawNormalDist = dialog.isDrawNormalDist();
		onePlotAtATime = dialog.isOnePlotAtATime();
		drawPinsAsTests = dialog.isDrawPinsAsTests();
		lineFittingTechnique = dialog.getLineFittingTechnique();
		binSpecChoice = dialog.getBinSpecChoice();
		transformFunction = dialog.getTransformFunction();
		graphLabel = dialog.getGraphLabel();
		xLabel = dialog.getXLabel();
		yLabel = dialog.getYLabel();
	}

	@Override
	public void setTests(List<Test> testList) {
		tests = testList;
	}

	@Override
	public List<Test> getTests() {
		return tests;
	}

	@Override
	public void finishTest(Test test, long finishedTestCount, long expectedTestCount) {
		if (propertyListener == null) {
			return;
		}
		int progress = expectedTestCount <= 0 ? 100 : (int) Math.min(100, finishedTestCount * 100 / expectedTestCount);
		propertyListener.propertyChange(new PropertyChangeEvent(this, "PROGRESS", null, progress));
	}

	@Override
	public void setPropertyListener(PropertyChangeListener propertyListener) {
		this.propertyListener = propertyListener;
	}

	@Override
	public boolean allowNonParametricTests() {
		return false;
	}

	@Override
	public boolean isDrawPinsAsTests() {
		return drawPinsAsTests;
	}

	/* DataStoreChart */

	@Override
	public void setGroups(List<GroupingOptions> groups) {
		groupingFields = groups;
	}

	public List<GroupingOptions> getGroups() {
		return groupingFields;
	}

	public SetMultimap<GroupingOptions, String> getGroupFieldValues() {
		return groupFieldValues;
	}

	@Override
	public void setDataStore(DataStore ds) {
		this.ds = ds;
	}

	@Override
	public DataStore getDataStore() {
		return ds;
	}

	@Override
	public boolean allowsGroups() {
		return true;
	}

	@Override
	public boolean allowsGroupSortParam() {
		return true;
	}

	@Override
	public boolean drawsLimits() {
		return true;
	}

	@Override
	public boolean allowsLineFitting() {
		return false;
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
	public boolean allowSequentialGroups() {
		return false;
	}

	@Override
	public boolean allowsLimits() {
		return true;
	}

	@Override
	public boolean allowsDrawStats() {
		return true;
	}

	@Override
	public String getTitle() {
		return ds == null ? getTypeName() : getTypeName() + " - " + ds;
	}

	@Override
	public ChartHelper.ChartSize getChartSize() {
		return chartSize;
	}

	@Override
	public boolean isShowOnePlotAtATime() {
		return onePlotAtATime;
	}

	@Override
	public boolean isLabelGroups() {
		return labelGroups;
	}

	@Override
	public boolean isRequireGroups() {
		return false;
	}

	@Override
	public String[] getDefaultGroups() {
		return null;
	}

	@Override
	public void setExcludedParts(Set<PartInsertion> value) {
		excludedParts = value;
	}

	@Override
	public Set<PartInsertion> getExcludedParts() {
		return excludedParts;
	}
}
