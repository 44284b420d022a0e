package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.TestResult;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;

/**
 * Plots the results of one test (Y, the second test chosen) against those of another (X, the first)
 * part by part, one series per group.
 */
public class ScatterPlot extends PartTestChart {

	public ScatterPlot(DataStore ds) {
		super(ds, null);
	}

	private Test getXTest() {
		return tests != null && tests.size() >= 2 ? tests.get(0) : null;
	}

	private Test getYTest() {
		return tests != null && tests.size() >= 2 ? tests.get(1) : null;
	}

	/** @return the scaled result of the X test of each part */
	private Map<PartInsertion, Double> getXValues() {
		Map<PartInsertion, Double> xValues = Maps.newHashMap();
		TestResultScaler scaler = getTestResultScaler();
		for (TestResult tr : ds.getTestResultHolder().getAllResultsForTest(getXTest()).getResults()) {
			if (tr == null || tr.getPart() == null || tr.getResultCount() == 0 || tr.isCompleteResultNotValid()) {
				continue;
			}
			if (getExcludedParts() != null && getExcludedParts().contains(tr.getPart())) {
				continue;
			}
			Double x = scaler.apply(tr);
			if (x != null && !x.isNaN()) {
				xValues.put(tr.getPart(), x);
			}
		}
		return xValues;
	}

	@Override
	public List<ChartOutput> getCharts() {
		List<ChartOutput> charts = Lists.newArrayList();
		if (ds == null || getYTest() == null) {
			return charts;
		}
		for (Map<String, GroupResults> groups : getPartitioner().apply(getPartPartition(), getYTest())) {
			ChartOutput chart = makeOneChart(groups, getYTest());
			if (chart != null) {
				charts.add(chart);
			}
		}
		return charts;
	}

	@Override
	protected List<JComponent> makeSingleTestChart() {
		List<JComponent> panels = Lists.newArrayList();
		if (getYTest() == null) {
			logger.warning("A scatter plot needs two tests");
			return panels;
		}
		for (ChartOutput chart : getCharts()) {
			JPanel panel = drawOnePanel(chart, getYTest());
			if (panel != null) {
				panels.add(panel);
			}
		}
		return panels;
	}

	@Override
	public List<JComponent> draw(DataStore dataStore) {
		if (dataStore != null) {
			setDataStore(dataStore);
		}
		if (ds == null) {
			return null;
		}
		updateExcludedPartsFromFilter();
		if (getYTest() == null) {
			getTestsFromUser();
		}
		return makeSingleTestChart();
	}

	/**
	 * @param groupResults the results of the Y test by group
	 */
	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
		Test xTest = getXTest();
		if (xTest == null || groupResults == null || groupResults.isEmpty()) {
			return null;
		}
		PartTestXYSeries dataset = new PartTestXYSeries(groupResults, false, getXValues(), false, false,
				getTestResultScaler());
		String title = graphLabel != null ? graphLabel : ChartHelper.makeTitle(getTypeName(), ImmutableList.of(xTest, test));
		JFreeChart chart = ChartFactory.createScatterPlot(title, xLabel == null ? xTest.toString() : xLabel,
				yLabel == null ? test.toString() : yLabel, dataset);
		chart.getTitle().addChangeListener(e -> ChartHelper.saveTitleConfig(e.getTitle()));
		XYPlot plot = chart.getXYPlot();
		((XYLineAndShapeRenderer) plot.getRenderer()).setBaseToolTipGenerator(dataset);
		plot.setDomainPannable(true);
		plot.setRangePannable(true);
		drawAllTestLimits(ImmutableList.of(xTest), plot, false);
		drawAllTestLimits(ImmutableList.of(test), plot, true);
		ChartHelper.addLineToXYPlot(lineFittingTechnique, dataset, plot);
		ChartUtilities.applyCurrentTheme(chart);
		if (drawStatsOnChart) {
			drawStatsOnChart(groupResults, test, chart);
		}
		return ChartOutput.getJFreeOutput(chart);
	}

	@Override
	protected JPanel drawOnePanel(ChartOutput chart, Test test) {
		return ChartHelper.makePlainChartPanel(chart.getChart(), chartSize);
	}

	@Override
	public boolean allowsGroupByTest() {
		return false;
	}

	@Override
	public boolean allowsLineFitting() {
		return true;
	}

	@Override
	public String getTypeName() {
		return "Scatter Plot";
	}
}
