package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;
import spry.model.util.NumberStringSorter;

/**
 * Histogram of the results of a test, one series per group over common bins, with the test limits
 * and optionally the normal curve of each group.
 */
public class PartTestHistogram extends PartTestChart {

	public PartTestHistogram(DataStore ds, List<Test> t) {
		super(ds, t);
	}

	/**
	 * @return the number of bins for n values: the number in binSpecChoice, or Sturges' rule
	 */
	protected int getBinCount(long n) {
		if (binSpecChoice != null) {
			try {
				int bins = Integer.parseInt(binSpecChoice.trim());
				if (bins > 0) {
					return bins;
				}
			} catch (NumberFormatException e) {
				// not a number: use the rule
			}
		}
		return (int) Math.max(1, Math.ceil(Math.log(Math.max(n, 1)) / Math.log(2) + 1));
	}

	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
		if (test instanceof FunctionalTest || groupResults == null) {
			return null;
		}
		TestResultScaler scaler = getTestResultScaler();
		List<String> keys = new ArrayList<>(groupResults.keySet());
		Collections.sort(keys, new NumberStringSorter());
		List<String> names = new ArrayList<>();
		List<DescriptiveStatistics> groups = new ArrayList<>();
		DescriptiveStatistics all = new DescriptiveStatistics();
		for (String key : keys) {
			DescriptiveStatistics values = new DescriptiveStatistics();
			scaler.useNonNullValues(groupResults.get(key).getResults(), v -> {
				if (!Double.isInfinite(v)) {
					values.addValue(v);
					all.addValue(v);
				}
			});
			if (values.getN() > 0) {
				names.add(key.isEmpty() ? " " : key);
				groups.add(values);
			}
		}
		if (groups.isEmpty()) {
			return null;
		}
		double min = all.getMin();
		double max = all.getMax();
		int bins = getBinCount(all.getN());
		if (max == min) {
			min -= 0.5;
			max += 0.5;
		}
		double binWidth = (max - min) / bins;

		HistogramDataset dataset = new HistogramDataset();
		dataset.setType(HistogramType.FREQUENCY);
		for (int i = 0; i < groups.size(); i++) {
			dataset.addSeries(names.get(i), groups.get(i).getValues(), bins, min, max);
		}

		String title = graphLabel != null ? graphLabel : ChartHelper.makeTitle(getTypeName(), test);
		JFreeChart chart = ChartFactory.createHistogram(title, xLabel == null ? test.toString() : xLabel,
				yLabel == null ? "Count" : yLabel, dataset, PlotOrientation.VERTICAL, groups.size() > 1, true, false);
		chart.getTitle().addChangeListener(e -> ChartHelper.saveTitleConfig(e.getTitle()));
		XYPlot plot = chart.getXYPlot();
		ChartUtilities.applyCurrentTheme(chart);
		XYBarRenderer renderer = (XYBarRenderer) plot.getRenderer();
		renderer.setBarPainter(new StandardXYBarPainter());
		renderer.setShadowVisible(false);
		if (groups.size() > 1) {
			plot.setForegroundAlpha(0.7f);
		}
		plot.setDomainPannable(true);
		plot.setRangePannable(true);

		drawAllTestLimits(ImmutableList.of(test), plot, false);

		if (drawNormalDist) {
			for (int i = 0; i < groups.size(); i++) {
				DescriptiveStatistics values = groups.get(i);
				if (values.getN() > 1) {
					ChartHelper.addGaussianCurve(plot, values.getMean(), values.getStandardDeviation(),
							(int) values.getN(), i + 1, min, max, binWidth, names.get(i));
				}
			}
		}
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
	protected boolean getLimitsAreHorizontal() {
		return false;
	}

	@Override
	public boolean allowsRangedBins() {
		return true;
	}

	@Override
	public String getTypeName() {
		return "Histogram";
	}
}
