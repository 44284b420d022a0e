/*
 * Builds a statistics panel for each parametric test with editable low and high limit fields and a
 * goal Cpk field, so the user can see distribution and yield under limits other than the test's
 * own. Both buttons end in redrawWithNewLimits, which recomputes the summaries, refills the table
 * stored on the panel under "TABLE", and redraws limit lines on related part-test charts. Those
 * charts come from relatedCharts, which stays empty until setRelatedCharts registers charts for a
 * test. Limits are typed in display scale, then descaled before the statistics are recomputed.
 */
package spry.ui.pro.chart;

import com.google.common.collect.Maps;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.XYPlot;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.ParametricTest;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;
import spry.util.ApplicationSettings;

/**
 * Lets the user enter limits and see the distribution and yield based on those
 * limits.
 */
public class LimitAnalysisPanel extends StatsPanel implements RelatedChartUser {
	private Logger logger = Logger.getLogger("spry.ui.pro.chart");

	/**
	 * Keyed by test; stays null until setRelatedCharts first runs, so any redraw before that
	 * updates only the table.
	 */
	private Map<Test, Map<DataStoreChart, List<JComponent>>> relatedCharts = null;

	public LimitAnalysisPanel(DataStore ds, List<Test> tests) {
		super(ds, tests);
	}

	/**
	 * Either limit may be null. Both arrive unscaled, so the statistics are computed in raw test
	 * units.
	 */
	private void redrawWithNewLimits(Map<String, GroupResults> groupResults,
			Test test, Float lowSpec, Float highSpec, JTable table) {
		// showExtraQuantiles is inherited!
		Map<String, BasicSummary<String>> groupBs = makeAllStats(groupResults,
				test, true, lowSpec, highSpec, showExtraQuantiles);
		List<Map<String, Object>> statsMapList = getStatsTables(groupBs, test,
				true, showExtraQuantiles, lowSpec, highSpec);
		drawStats(table, statsMapList, groupResults.keySet(), test);

		if (relatedCharts != null && relatedCharts.get(test) != null) {
			final Map<DataStoreChart, List<JComponent>> chartsForTest = relatedCharts
					.get(test);
			chartsForTest.entrySet().forEach((entry) -> {
				final DataStoreChart chart = entry.getKey();
				// The related map can contain this panel, which draws no plot limits, so it is
				// skipped.
				if (chart == this) {
					return;
				}
				if (chart instanceof PartTestChart) {
					final PartTestChart ptc = (PartTestChart) chart;
					// Only part-test charts whose drawLimits flag is set get new limit lines.
					if (ptc.drawLimits) {
						entry.getValue().forEach(jc -> {
							if (jc instanceof ChartPanel) {
								final JFreeChart jfcChart = ((ChartPanel) jc)
										.getChart();
								// XY plots take the raw limits along with the chart's own
								// orientation. Category plots take scaled values, so the limits
								// are rescaled here and drawn as separate "Low" and "High" lines.
								if (jfcChart.getPlot() instanceof XYPlot) {
									ptc.drawLimits(test,
											(XYPlot) ((ChartPanel) jc)
													.getChart().getPlot(),
											ptc.getLimitsAreHorizontal(),
											false, lowSpec, highSpec);
								} else if (jfcChart.getPlot() instanceof CategoryPlot) {
									final Float[] scaledAgain = TestResultScaler
											.makeScaledLimits(lowSpec, highSpec,
													test);
									ptc.drawLimit(scaledAgain[0],
											(CategoryPlot) jfcChart.getPlot(),
											"Low");
									ptc.drawLimit(scaledAgain[1],
											(CategoryPlot) jfcChart.getPlot(),
											"High");
								}
							}
						});
					}
				}
			});
		}
	}

	@Override
	protected JPanel drawOnePanel(Map<String, GroupResults> groupResults,
			final Test test) {
		// Returns null for non-parametric tests, because the unit labels below need scaleUnit from
		// ParametricTest.
		if (!(test instanceof ParametricTest)) {
			return null;
		}

		final ParametricTest pt = (ParametricTest) test;

		final JPanel panel = super.drawOnePanel(groupResults, test);

		final Box fieldsRow = Box.createHorizontalBox();
		fieldsRow.add(new JLabel("Low Limit"));
		final JTextField lowLimBox = new JTextField(10);
		// Prefills the boxes with the test's own limits in display scale; a null element leaves
		// that box empty.
		final Float[] scaledLimits = TestResultScaler
				.makeScaledLimits(test);
		if (scaledLimits[0] != null) {
			lowLimBox.setText(scaledLimits[0].toString());
		}
		fieldsRow.add(lowLimBox);
		fieldsRow.add(new JLabel(pt.scaleUnit()));
		fieldsRow.add(Box.createHorizontalStrut(20));

		fieldsRow.add(new JLabel("High Limit"));
		final JTextField highLimBox = new JTextField(10);
		if (scaledLimits[1] != null) {
			highLimBox.setText(scaledLimits[1].toString());
		}
		fieldsRow.add(highLimBox);
		fieldsRow.add(new JLabel(pt.scaleUnit()));

		final Box buttonRows = Box.createVerticalBox();
		buttonRows.add(fieldsRow);

		final JButton recalcWithNewLimits = new JButton(new AbstractAction(
				"Recalc With New Limits") {
			@Override
			public void actionPerformed(ActionEvent e) {
				logger.info(String.format("Recalc with %s %s", lowLimBox
						.getText(), highLimBox.getText()));
				Float lowSpec = null;
				Float highSpec = null;
				// A blank box leaves that limit null. One parse failure ends the block: bad low
				// text leaves both limits null, while bad high text keeps the parsed low. The
				// redraw still runs with whatever was parsed.
				try {
					if (lowLimBox.getText() != null
							&& !lowLimBox.getText().trim().isEmpty()) {
						lowSpec = TestResultScaler.descaleLowLimit(
								Float.parseFloat(lowLimBox.getText().trim()),
								test);
					}
					if (highLimBox.getText() != null
							&& !highLimBox.getText().trim().isEmpty()) {
						highSpec = TestResultScaler
								.descaleHighLimit(Float
										.parseFloat(highLimBox.getText().trim()),
										test);
					}
				} catch (NumberFormatException nfe) {
					logger.warning(nfe.toString());
				}

				redrawWithNewLimits(groupResults, test, lowSpec, highSpec,
						(JTable) panel.getClientProperty("TABLE"));
			}
		});
		fieldsRow.add(recalcWithNewLimits);

		final Box goalCpkRow = Box.createHorizontalBox();
		goalCpkRow.add(new JLabel("Goal Cpk"));
		final JTextField goalCpkBox = new JTextField(8);
		double cpkGoal = ApplicationSettings.getInstance().getCpkGoal();
		goalCpkBox.setText(Double.toString(cpkGoal));
		goalCpkRow.add(goalCpkBox);
		final JButton recalcWithGoalCpk = new JButton(new AbstractAction(
				"Recalc with Goal Cpk") {
			@Override
			public void actionPerformed(ActionEvent e) {
				Double cpkGoal = null;
				try {
					// Text that is not a number leaves cpkGoal null, so the click does nothing.
					cpkGoal = Double.parseDouble(goalCpkBox.getText());
				} catch (NumberFormatException e1) {
				}
				if (cpkGoal != null) {
					final Map<String, BasicSummary<String>> stats = (Map<String, BasicSummary<String>>) panel
							.getClientProperty("SUMMARY");
					if (stats != null) {
						Float lowGoal = null, highGoal = null;
						// Each group's summary recomputes its capabilities for the goal Cpk. The
						// goal limits are overwritten on every pass, so with several groups only
						// the last entry the map yields is used. Its doubles are narrowed to
						// float.
						for (Map.Entry<String, BasicSummary<String>> entry : stats
								.entrySet()) {
							entry.getValue().makeCapabilities(null,
									cpkGoal.doubleValue());
							lowGoal = (float) entry.getValue()
									.getLowGoalLimit();
							highGoal = (float) entry.getValue()
									.getHighGoalLimit();
						}
						redrawWithNewLimits(groupResults, test, lowGoal,
								highGoal, (JTable) panel
										.getClientProperty("TABLE"));
					}
				}
			}
		});
		goalCpkRow.add(recalcWithGoalCpk);
		buttonRows.add(goalCpkRow);
		// The limit and Cpk controls sit south of whatever layout the superclass built.
		panel.add(buttonRows, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * This chart type turns off grouping by test pass or fail, grouping by test, groups in
	 * general, and non-parametric tests.
	 */
	@Override
	public boolean allowsGroupByTestPF() {
		return false;
	}

	@Override
	public String getTypeName() {
		return "Limit Analysis";
	}

	@Override
	public boolean allowsGroupByTest() {
		return false;
	}

	@Override
	public boolean allowNonParametricTests() {
		return false;
	}

	@Override
	public boolean allowsGroups() {
		return false;
	}

	@Override
	public void setRelatedCharts(Map<DataStoreChart, List<JComponent>> charts,
			Test test) {
		// The map is created on first use; a later call for the same test replaces its earlier
		// charts.
		if (relatedCharts == null) {
			relatedCharts = Maps.newHashMap();
		}
		relatedCharts.put(test, charts);
	}
}
