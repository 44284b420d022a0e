package spry.ui.pro.chart;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.DefaultCategoryDataset;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;
import spry.model.test.NumericResult;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;
import spry.model.util.NumberStringSorter;

/**
 * Gauge repeatability and reproducibility study of a test. Each group is an appraiser (for example a
 * tester, site or file); a part is known by its part id, and each repeated measurement of a part by
 * an appraiser is a trial. Only parts measured by every appraiser count, each with the same number of
 * trials (the smallest number found). The variance components come from the two-way ANOVA with
 * interaction, or from the average and range method; the study variation is the chosen number of
 * standard deviations (6 or 5.15).
 */
public class GaugeRR extends PartTestChart {

	/** d2* (one range) for 2 to 10 values, then d2 up to 25. */
	private static final double[] D2 = { 0, 0, 1.41421, 1.91155, 2.23887, 2.48124, 2.67253, 2.82981, 2.96288, 3.07794,
			3.17905, 3.173, 3.258, 3.336, 3.407, 3.472, 3.532, 3.588, 3.640, 3.689, 3.735, 3.778, 3.819, 3.858, 3.895,
			3.931 };
	/** d2 for ranges of 2 to 10 trials. */
	private static final double[] D2_TRIALS = { 0, 0, 1.128, 1.693, 2.059, 2.326, 2.534, 2.704, 2.847, 2.970, 3.078 };

	static final String[] SOURCES = { "Gage R&R", "Repeatability", "Reproducibility", "Part-to-Part", "Total Variation" };

	private boolean useAnova = Preferences.userNodeForPackage(GaugeRR.class).getBoolean("Use Anova", true);
	private double sigmaChoice = parseSigma(Preferences.userNodeForPackage(GaugeRR.class).get("Sigma Choice", "6"));

	/** Result of one study. Variances by source, in the order of {@link GaugeRR#SOURCES}. */
	public static class Study {
		public int parts;
		public int appraisers;
		public int trials;
		public double[] variance = new double[SOURCES.length];
		public int distinctCategories;
	}

	public GaugeRR(DataStore ds, List<Test> t) {
		super(ds, t);
	}

	static double parseSigma(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException | NullPointerException e) {
			return 6;
		}
	}

	public boolean isUseAnova() {
		return useAnova;
	}

	public void setUseAnova(boolean value) {
		useAnova = value;
	}

	public double getSigmaChoice() {
		return sigmaChoice;
	}

	public void setSigmaChoice(double value) {
		sigmaChoice = value;
	}

	@Override
	public void setValuesFromDialog(ChartDefinitionDialog dialog) {
		super.setValuesFromDialog(dialog);
		useAnova = dialog.isUseAnova();
		sigmaChoice = dialog.getSigmaChoice();
	}

	/**
	 * @param measurements by appraiser, then by part, the trials of the part
	 * @return the study, or null if there are not two parts with two trials each
	 */
	Study makeStudy(Map<String, Map<String, List<Double>>> measurements) {
		List<String> appraisers = new ArrayList<>(measurements.keySet());
		List<String> parts = null;
		for (Map<String, List<Double>> byPart : measurements.values()) {
			if (parts == null) {
				parts = new ArrayList<>(byPart.keySet());
			} else {
				parts.retainAll(byPart.keySet());
			}
		}
		if (parts == null || parts.size() < 2) {
			return null;
		}
		int r = Integer.MAX_VALUE;
		for (Map<String, List<Double>> byPart : measurements.values()) {
			for (String part : parts) {
				r = Math.min(r, byPart.get(part).size());
			}
		}
		if (r < 2) {
			return null;
		}
		int n = parts.size();
		int k = appraisers.size();
		double[][][] x = new double[n][k][r];
		for (int a = 0; a < k; a++) {
			for (int p = 0; p < n; p++) {
				List<Double> trials = measurements.get(appraisers.get(a)).get(parts.get(p));
				for (int t = 0; t < r; t++) {
					x[p][a][t] = trials.get(t);
				}
			}
		}
		Study study = new Study();
		study.parts = n;
		study.appraisers = k;
		study.trials = r;
		double repeatability;
		double reproducibility;
		double part;
		if (useAnova) {
			double grand = 0;
			double[] partMean = new double[n];
			double[] appraiserMean = new double[k];
			double[][] cellMean = new double[n][k];
			for (int p = 0; p < n; p++) {
				for (int a = 0; a < k; a++) {
					for (int t = 0; t < r; t++) {
						cellMean[p][a] += x[p][a][t] / r;
					}
					partMean[p] += cellMean[p][a] / k;
					appraiserMean[a] += cellMean[p][a] / n;
					grand += cellMean[p][a] / (n * k);
				}
			}
			double ssPart = 0;
			double ssAppraiser = 0;
			double ssCells = 0;
			double ssTotal = 0;
			for (int p = 0; p < n; p++) {
				ssPart += k * r * Math.pow(partMean[p] - grand, 2);
				for (int a = 0; a < k; a++) {
					ssCells += r * Math.pow(cellMean[p][a] - grand, 2);
					for (int t = 0; t < r; t++) {
						ssTotal += Math.pow(x[p][a][t] - grand, 2);
					}
				}
			}
			for (int a = 0; a < k; a++) {
				ssAppraiser += n * r * Math.pow(appraiserMean[a] - grand, 2);
			}
			double ssInteraction = ssCells - ssPart - ssAppraiser;
			double msPart = ssPart / (n - 1);
			double msAppraiser = k > 1 ? ssAppraiser / (k - 1) : 0;
			double msInteraction = k > 1 ? ssInteraction / ((n - 1) * (k - 1)) : 0;
			double msError = (ssTotal - ssCells) / (n * k * (r - 1));
			repeatability = msError;
			double interaction = k > 1 ? Math.max(0, (msInteraction - msError) / r) : 0;
			double appraiser = k > 1 ? Math.max(0, (msAppraiser - msInteraction) / (n * r)) : 0;
			reproducibility = appraiser + interaction;
			part = Math.max(0, (msPart - (k > 1 ? msInteraction : msError)) / (k * r));
		} else {
			double rangeSum = 0;
			double[] appraiserMean = new double[k];
			double[] partMean = new double[n];
			for (int p = 0; p < n; p++) {
				for (int a = 0; a < k; a++) {
					double min = Double.MAX_VALUE;
					double max = -Double.MAX_VALUE;
					for (int t = 0; t < r; t++) {
						min = Math.min(min, x[p][a][t]);
						max = Math.max(max, x[p][a][t]);
						appraiserMean[a] += x[p][a][t] / (n * r);
						partMean[p] += x[p][a][t] / (k * r);
					}
					rangeSum += max - min;
				}
			}
			double ev = rangeSum / (n * k) / D2_TRIALS[Math.min(r, D2_TRIALS.length - 1)];
			double av = 0;
			if (k > 1) {
				double diff = range(appraiserMean) / D2[Math.min(k, D2.length - 1)];
				av = Math.sqrt(Math.max(0, diff * diff - ev * ev / (n * r)));
			}
			double pv = range(partMean) / D2[Math.min(n, D2.length - 1)];
			repeatability = ev * ev;
			reproducibility = av * av;
			part = pv * pv;
		}
		double grr = repeatability + reproducibility;
		study.variance[0] = grr;
		study.variance[1] = repeatability;
		study.variance[2] = reproducibility;
		study.variance[3] = part;
		study.variance[4] = grr + part;
		study.distinctCategories = grr > 0 ? (int) Math.floor(1.41 * Math.sqrt(part) / Math.sqrt(grr)) : 0;
		return study;
	}

	private static double range(double[] values) {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (double v : values) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		return max - min;
	}

	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
		if (test instanceof FunctionalTest || groupResults == null) {
			return null;
		}
		TestResultScaler scaler = getTestResultScaler();
		Map<String, Map<String, List<Double>>> measurements = Maps.newLinkedHashMap();
		List<String> appraisers = new ArrayList<>(groupResults.keySet());
		Collections.sort(appraisers, new NumberStringSorter());
		for (String appraiser : appraisers) {
			Map<String, List<Double>> byPart = Maps.newLinkedHashMap();
			for (NumericResult nr : groupResults.get(appraiser).getResults()) {
				Double value = nr == null || nr.getResultCount() == 0 ? null : scaler.apply(nr);
				if (value != null && !value.isNaN() && nr.getLabel() != null) {
					byPart.computeIfAbsent(nr.getLabel(), p -> Lists.newArrayList()).add(value);
				}
			}
			measurements.put(appraiser, byPart);
		}
		Study study = makeStudy(measurements);
		if (study == null) {
			logger.warning("Gauge R&R of " + test + " needs two or more parts measured at least twice by every group");
			return null;
		}
		Float[] limits = TestResultScaler.makeScaledLimits(test);
		Double tolerance = limits[0] != null && limits[1] != null && limits[1] > limits[0]
				? Double.valueOf(limits[1] - limits[0]) : null;

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		String[][] table = new String[tolerance == null ? 6 : 7][SOURCES.length + 1];
		table[0][0] = "Source";
		table[1][0] = "VarComp";
		table[2][0] = "% Contribution";
		table[3][0] = "StdDev";
		table[4][0] = String.format("Study Var (%s SD)", WaferMapRenderer.formatValue(sigmaChoice));
		table[5][0] = "% Study Var";
		if (tolerance != null) {
			table[6][0] = "% Tolerance";
		}
		double totalVariance = study.variance[4];
		for (int s = 0; s < SOURCES.length; s++) {
			double variance = study.variance[s];
			double sd = Math.sqrt(variance);
			double contribution = totalVariance > 0 ? 100 * variance / totalVariance : 0;
			double studyVar = totalVariance > 0 ? 100 * sd / Math.sqrt(totalVariance) : 0;
			table[0][s + 1] = SOURCES[s];
			table[1][s + 1] = String.format("%.4g", variance);
			table[2][s + 1] = String.format("%.2f", contribution);
			table[3][s + 1] = String.format("%.4g", sd);
			table[4][s + 1] = String.format("%.4g", sigmaChoice * sd);
			table[5][s + 1] = String.format("%.2f", studyVar);
			if (s == SOURCES.length - 1) {
				if (tolerance != null) {
					table[6][s + 1] = String.format("%.2f", 100 * sigmaChoice * sd / tolerance);
				}
				continue;
			}
			dataset.addValue(contribution, "% Contribution", SOURCES[s]);
			dataset.addValue(studyVar, "% Study Var", SOURCES[s]);
			if (tolerance != null) {
				double pct = 100 * sigmaChoice * sd / tolerance;
				dataset.addValue(pct, "% Tolerance", SOURCES[s]);
				table[6][s + 1] = String.format("%.2f", pct);
			}
		}

		String title = graphLabel != null ? graphLabel : ChartHelper.makeTitle(getTypeName(), test);
		JFreeChart chart = ChartFactory.createBarChart(title, xLabel == null ? "Components of Variation" : xLabel,
				yLabel == null ? "Percent" : yLabel, dataset, PlotOrientation.VERTICAL, true, true, false);
		chart.getTitle().addChangeListener(e -> ChartHelper.saveTitleConfig(e.getTitle()));
		ChartUtilities.applyCurrentTheme(chart);
		chart.addSubtitle(new TextTitle(String.format("%s: %d parts, %d appraisers, %d trials, %d distinct categories",
				useAnova ? "ANOVA method" : "Average and range method", study.parts, study.appraisers, study.trials,
				study.distinctCategories)));
		ChartHelper.addTable(chart, table);
		return ChartOutput.getJFreeOutput(chart);
	}

	@Override
	protected JPanel drawOnePanel(ChartOutput chart, Test test) {
		return ChartHelper.makePlainChartPanel(chart.getChart(), chartSize);
	}

	@Override
	public boolean allowSigmaChoices() {
		return true;
	}

	@Override
	public boolean allowSeparatePlotPerGroup() {
		return false;
	}

	@Override
	public boolean allowsGroupByTest() {
		return false;
	}

	@Override
	public boolean drawsLimits() {
		return false;
	}

	@Override
	public boolean allowsDrawStats() {
		return false;
	}

	@Override
	public boolean isRequireGroups() {
		return true;
	}

	@Override
	public String getTypeName() {
		return "Gauge R&R";
	}
}
