package spry.ui.pro.chart;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;

import spry.model.part.PartInsertion;
import spry.model.test.NumericResult;
import spry.model.test.TestResult;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;
import spry.model.util.NumberStringSorter;

/**
 * The results of grouped parts as XY series, one series per group (in sorted group order). Y is the
 * scaled result; X is, in order of preference, the part's value in a map of X values (parts without
 * one are left out), the part's index, or the count of the result (across all groups when the groups
 * are sequential, else from 1 in each group). Optionally it works out how far each group drifts from
 * the first one, part by part.
 */
public class PartTestXYSeries extends AbstractXYDataset implements XYToolTipGenerator {

	private static final long serialVersionUID = 1L;

	/** Drift of one group from the first group. The first group only has its description and mean. */
	public static class TestDrift {
		public String desc;
		public Double mean;
		/** Standard deviation of the part-to-part differences. */
		public Double stdDev;
		/** The largest difference from the first group (with its sign). */
		public Double max;
		public Double maxDriftPct;
		public String maxDriftPart;
		/** Parts whose difference is beyond 6 sigma of the differences or over 10% of the first value. */
		public List<String> failedParts;
	}

	private static class Point {
		final double x;
		final double y;
		final String label;

		Point(double x, double y, String label) {
			this.x = x;
			this.y = y;
			this.label = label;
		}
	}

	private final List<String> seriesKeys = Lists.newArrayList();
	private final List<List<Point>> series = Lists.newArrayList();
	private TestDrift[] drifts = null;

	/**
	 * @param groupResults results by group
	 * @param sequential number the results on across groups, so the groups follow each other
	 * @param xValues X value of each part, or null
	 * @param usePartIndex use the part's index as X (when there are no X values)
	 * @param showDrift work out the drift of each group from the first
	 * @param scaler scales (and transforms) the results
	 */
	public PartTestXYSeries(Map<String, GroupResults> groupResults, boolean sequential,
			Map<PartInsertion, ? extends Number> xValues, boolean usePartIndex, boolean showDrift,
			TestResultScaler scaler) {
		List<String> keys = new ArrayList<>(groupResults == null ? Collections.<String>emptySet() : groupResults.keySet());
		Collections.sort(keys, new NumberStringSorter());
		int count = 0;
		for (String key : keys) {
			if (!sequential) {
				count = 0;
			}
			List<Point> points = Lists.newArrayList();
			for (NumericResult nr : groupResults.get(key).getResults()) {
				Double y = nr == null || nr.getResultCount() == 0 ? null : scaler.apply(nr);
				if (y == null || y.isNaN()) {
					continue;
				}
				PartInsertion part = nr instanceof TestResult ? ((TestResult) nr).getPart() : null;
				double x;
				if (xValues != null) {
					Number xValue = part == null ? null : xValues.get(part);
					if (xValue == null || Double.isNaN(xValue.doubleValue())) {
						continue;
					}
					x = xValue.doubleValue();
				} else if (usePartIndex && part != null) {
					x = part.getIndex();
				} else {
					x = ++count;
				}
				points.add(new Point(x, y, nr.getLabel()));
			}
			seriesKeys.add(key == null || key.isEmpty() ? " " : key);
			series.add(points);
		}
		if (showDrift) {
			drifts = makeDrifts();
		}
	}

	private TestDrift[] makeDrifts() {
		TestDrift[] result = new TestDrift[series.size()];
		Map<String, Double> firstValues = Maps.newHashMap();
		for (int s = 0; s < series.size(); s++) {
			TestDrift drift = new TestDrift();
			drift.desc = seriesKeys.get(s);
			SummaryStatistics values = new SummaryStatistics();
			series.get(s).forEach(p -> values.addValue(p.y));
			drift.mean = values.getN() == 0 ? Double.NaN : values.getMean();
			result[s] = drift;
			if (s == 0) {
				series.get(0).forEach(p -> firstValues.put(p.label, p.y));
				continue;
			}
			List<Point> matched = Lists.newArrayList();
			SummaryStatistics deltas = new SummaryStatistics();
			for (Point p : series.get(s)) {
				Double first = firstValues.get(p.label);
				if (first != null) {
					matched.add(p);
					deltas.addValue(p.y - first);
				}
			}
			if (matched.isEmpty()) {
				continue;
			}
			drift.stdDev = deltas.getN() > 1 ? deltas.getStandardDeviation() : null;
			drift.failedParts = Lists.newArrayList();
			for (Point p : matched) {
				double first = firstValues.get(p.label);
				double delta = p.y - first;
				if (drift.max == null || Math.abs(delta) > Math.abs(drift.max)) {
					drift.max = delta;
					drift.maxDriftPart = p.label;
					drift.maxDriftPct = first == 0 ? null : 100 * Math.abs(delta / first);
				}
				boolean beyondSigma = drift.stdDev != null && drift.stdDev > 0
						&& Math.abs(delta - deltas.getMean()) > 6 * drift.stdDev;
				boolean beyondPct = first != 0 && Math.abs(delta / first) > 0.1;
				if (beyondSigma || beyondPct) {
					drift.failedParts.add(p.label);
				}
			}
		}
		return result;
	}

	/** @return the drift of each group from the first group, or null when not asked for */
	public TestDrift[] getAllDrifts() {
		return drifts;
	}

	@Override
	public int getSeriesCount() {
		return series.size();
	}

	@Override
	public Comparable getSeriesKey(int s) {
		return seriesKeys.get(s);
	}

	@Override
	public int getItemCount(int s) {
		return series.get(s).size();
	}

	@Override
	public Number getX(int s, int item) {
		return series.get(s).get(item).x;
	}

	@Override
	public Number getY(int s, int item) {
		return series.get(s).get(item).y;
	}

	@Override
	public String generateToolTip(XYDataset dataset, int s, int item) {
		Point p = series.get(s).get(item);
		return String.format("%s: %s (%s, %s)", seriesKeys.get(s), p.label, WaferMapRenderer.formatValue(p.x),
				String.format("%.5g", p.y));
	}
}
