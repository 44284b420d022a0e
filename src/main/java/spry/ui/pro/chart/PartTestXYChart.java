/*
 * Draws test results per part as a JFreeChart scatter (trend) chart inside a zoomable, pannable
 * panel. makeMultiTestChart partitions the results by test and draws one chart for all tests,
 * while makeOneChart draws a chart for a single test. Both go through drawOneChart, which builds
 * the series, formats the axis, draws limits, tooltips, line fit, an optional drift table and
 * stats; any throwable there is logged and gives null. drawOnePanel then applies the test's scaled
 * limits and may zoom to them.
 */
package spry.ui.pro.chart;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;
import spry.model.util.NumberStringSorter;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

/** Part Trend or XY Chart */
public class PartTestXYChart extends PartTestChart {
	public PartTestXYChart(DataStore ds, List<Test> t) {
		super(ds, t);
	}

	/**
	 * A set graphLabel always wins; otherwise the title comes from the type name plus either all
	 * tests or the single test.
	 */
	protected String makeTitle(boolean isMultiTest, Test singleTest) {
		String title = graphLabel;
		if (graphLabel == null) {
			if (isMultiTest) {
				return ChartHelper.makeTitle(getTypeName(), tests);
			} else {
				return ChartHelper.makeTitle(getTypeName(), singleTest);
			}
		} else {
			return title; // graphLabel is set
		}
	}

	// make chart and put it in a Panel
	@Override
	protected List<JComponent> makeMultiTestChart(boolean usePF,
			DataStore dataStore) {
		Map<String, GroupResults> partition = partitionByTest(usePF, dataStore);

		List<JComponent> list = Lists.newArrayList();

		// With no tests the list stays empty, so no panel is produced.
		if (tests == null || tests.isEmpty())
			return list;

		// All tests share one chart, drawn without sequential groups; the panel's limits and zoom
		// come only from the first test.
		JPanel panel = drawOnePanel(drawOneChart(partition,
				makeTitle(true, null), tests, false), tests.get(0));
		list.add(panel);
		return list;
	}

	@Override
	protected JPanel drawOnePanel(ChartOutput chart, Test test) {
		ChartPanel chartPanel = new ChartPanel(chart.getChart());
		chartPanel.setMouseWheelEnabled(true);
		chartPanel.setDomainZoomable(true);
		chartPanel.setRangeZoomable(true);
		chart.getChart().getXYPlot().setDomainPannable(true);
		chart.getChart().getXYPlot().setRangePannable(true);

		chartPanel.setDisplayToolTips(true);
		// Limits are applied only when a test is given, so a null test leaves the panel without
		// limit lines or zoom.
		if (test != null) {
			chartPanel.setIncludeScaleToLimits(true);
			Float[] scaledLimits = TestResultScaler.makeScaledLimits(test);
			setChartLimits(scaledLimits, chartPanel);

			// Zooming to limits needs both the option and a scaler with no other function set.
			if (NewOptionsManager.getInstance().optionIsTrue("Default Zoom to Limits") 
					&& getTestResultScaler().getOtherFunction() == null) {
				chartPanel.zoomToLimits();
			}
		}

		return chartPanel;
	}

	/**
	 * Index 0 holds the low limit and index 1 the high one; a null entry leaves that side unset.
	 */
	protected void setChartLimits(Float[] scaledLimits, ChartPanel chartPanel) {
		if (scaledLimits[0] != null)
			chartPanel.setLowYLimit(scaledLimits[0]);
		if (scaledLimits[1] != null)
			chartPanel.setHighYLimit(scaledLimits[1]);
	}

	/** Create a single chart for one test */
	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults,
			Test test) {
		// Functional tests get no trend chart; callers receive null.
		if (test instanceof FunctionalTest)
			return null;
		String title = makeTitle(false, test);
		return drawOneChart(groupResults, title, ImmutableList.<Test>of(test), sequentialGroupsChoice);
	}

	protected ChartOutput drawOneChart(Map<String, GroupResults> groupResults,
			String title, List<Test> tests, boolean sequentialGroups) {

		try {
			// set up xy series from group results
			final PartTestXYSeries dataset = new PartTestXYSeries(groupResults,
 sequentialGroups, null,
					!sequentialGroups, showDrift(), getTestResultScaler());

			// The y label falls back to the single test's name, or "Test results" when there are
			// several or no tests.
			JFreeChart chart = ChartFactory.createScatterPlot(
					title,
					xLabel == null ? "Part" : xLabel,
					yLabel == null ? tests != null && tests.size() == 1 ? tests
							.get(0).toString() : "Test results" : yLabel,
					dataset);

			// Each change to the title is saved through ChartHelper.
			chart.getTitle().addChangeListener(e -> ChartHelper.saveTitleConfig(e.getTitle()));

			final XYPlot plot = chart.getXYPlot();
			NumberAxis yAxis = ((NumberAxis) plot.getRangeAxis());
			double minSize = yAxis.getLowerBound();
			// The format depends on the axis lower bound: 0.05 gives scientific "0.0000E0", while
			// 12.3 gives "#.00000".
			DecimalFormat df = new DecimalFormat(Math.abs(minSize) < .1 ? "0.0000E0"
					: "#.00000");
			yAxis.setNumberFormatOverride(df);

			drawAllTestLimits(tests, plot, true);

			XYLineAndShapeRenderer r = (XYLineAndShapeRenderer) (plot
					.getRenderer());
			// Tooltips come from the dataset only when it implements XYToolTipGenerator.
			if (dataset instanceof XYToolTipGenerator)
				r.setBaseToolTipGenerator((XYToolTipGenerator) dataset);

			ChartHelper
					.addLineToXYPlot(lineFittingTechnique, dataset, plot);

			// showDrift returns false in this class, so the table is drawn only where it is
			// overridden to return true.
			if (showDrift()) {
				PartTestXYSeries.TestDrift drift[] = dataset.getAllDrifts();
				if (drift != null) {
					drawDriftTable(drift, chart);
				}
			}

			ChartUtilities.applyCurrentTheme(chart);
			// Stats are drawn for the first test only.
			if (drawStatsOnChart)
				drawStatsOnChart(groupResults, tests.get(0), chart);
			return ChartOutput.getJFreeOutput(chart);
		} catch (Throwable t) {
			t.printStackTrace();
			logger.warning(t.toString());
			logger.warning(StringUtils.getStackTraceString(t));
			return null;
		}
	}

	private void drawDriftTable(PartTestXYSeries.TestDrift[] drifts, JFreeChart chart) {
		// Row 0 is the header; each drift adds one row of eight columns, and column 7 carries the
		// second line of failed parts.
		String[][] driftStrs = new String[drifts.length + 1][8];
		driftStrs[0][0] = "Group";
		driftStrs[0][1] = "Mean";
		driftStrs[0][2] = "Delta Sigma Drift";
		driftStrs[0][3] = "Max Drift";
		driftStrs[0][4] = "Max Drift %";
		driftStrs[0][5] = "Max Drift Part";
		driftStrs[0][6] = "Failed Parts";
		driftStrs[0][7] = "(> 6 sigma or drift > 10%)";
		Joiner joiner = Joiner.on(",");

		for (int i = 0; i < drifts.length; i++) {
			driftStrs[i + 1][0] = drifts[i].desc;
			driftStrs[i + 1][1] = String.format("%e", drifts[i].mean);
			driftStrs[i + 1][2] = drifts[i].stdDev == null ? "" : String
					.format("%e", drifts[i].stdDev);
			driftStrs[i + 1][3] = drifts[i].max == null ? "" : String.format(
					"%e", drifts[i].max);
			driftStrs[i + 1][4] = drifts[i].maxDriftPct == null ? "" : String
					.format("%f", drifts[i].maxDriftPct);
			driftStrs[i + 1][5] = drifts[i].maxDriftPart == null ? ""
					: drifts[i].maxDriftPart;

			// List out failed parts, up to 16, in two lines
			String failsStr = "";
			String failsStr2 = "";
			if (drifts[i].failedParts != null
					&& drifts[i].failedParts.size() > 1) {
				// Sorting happens in place, so the drift's own list is reordered.
				Collections.sort(drifts[i].failedParts,
						new NumberStringSorter());
				int partsPerRow = 8;
				// Example: with 20 failed parts, line one has parts 1 to 8 and line two has parts
				// 9 to 16 plus "..."; with 12 parts, line two has parts 9 to 12 and no ellipsis.
				if (drifts[i].failedParts.size() > partsPerRow) {
					List<String> subList = drifts[i].failedParts.subList(0,
							partsPerRow);
					failsStr = joiner.join(subList);
					int totalSize = drifts[i].failedParts.size();
					subList = drifts[i].failedParts.subList(partsPerRow,
							totalSize > 2 * partsPerRow ? 2 * partsPerRow
									: totalSize);
					failsStr2 = joiner.join(subList);
					if (totalSize > 2 * partsPerRow)
						failsStr2 += "...";
				} else
					failsStr = joiner.join(drifts[i].failedParts);
			}
			driftStrs[i + 1][6] = failsStr;
			driftStrs[i + 1][7] = failsStr2;
		}
		ChartHelper.addTable(chart, driftStrs);

	}

	@Override
	public boolean allowsLineFitting() {
		return true;
	}

	/**
	 * Returning false keeps the drift series and table off for this chart.
	 */
	public boolean showDrift() {
		return false;
	}

	/**
	 * Enabling this lets makeOneChart pass sequentialGroupsChoice through to the series.
	 */
	@Override
	public boolean allowSequentialGroups() {
		return true;
	}

	@Override
	public String getTypeName() {
		return "Trend Chart";
	}

	@Override
	protected boolean getLimitsAreHorizontal() {
		return true; // plot limits as horizontal lines
	}
}
