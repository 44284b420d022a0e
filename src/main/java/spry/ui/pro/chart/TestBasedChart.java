/*
 * Builds Swing chart panels, one or more for each selected test, from results grouped by
 * partition. drawTests handles the tests in order: a caller-supplied getter returns a list of
 * group maps for each test, a chart maker turns each map into a ChartOutput, and a panel drawer
 * turns each output into a component appended to the caller's result list. After each test,
 * finishTest receives a progress report. When isDrawPinsAsTests is overridden to return true,
 * multi-pin parametric tests are split so that each pin gets its own charts.
 */
package spry.ui.pro.chart;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jfree.chart.JFreeChart;

import spry.model.BasicSummaryList;
import spry.model.Pin;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.FlyweightResult;
import spry.model.test.MprSinglePinTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.MultiplePartParametricTestResult;
import spry.model.test.NumericResult;
import spry.model.test.TestResult;
import spry.model.util.GroupResults;
import spry.ui.util.TestSelectionTableModel;
import spry.util.Counter;

public interface TestBasedChart extends DataStoreChart
	{
	/**
	 * Charts of this kind always need a test selection, so implementors do not override this.
	 */
	@Override
	default boolean needsTests()
		{
		return true;
		}

	void getTestsFromUser(final TestSelectionTableModel model, BasicSummaryList<?> basicSummaryList,
	                      Collection<String> groupPartitionFiles, PartResultHolder partResultHolder,
	                      Consumer<ChartDefinitionDialog> dialogConsumer);

	void setTests(List<Test> testList);

	Collection<Test> getTests();

	void finishTest(Test test, long finishedTestCount, long expectedTestCount);

	default List<JComponent> drawTests(final Map<PartInsertion, String> partPartition, List<Test> tests,
	                                   List<JComponent> result,
	                                   final BiFunction<Map<PartInsertion, String>, Test, List<Map<String, GroupResults>>> groupResultsGetter,
	                                   final BiFunction<Map<String, GroupResults>, Test, ChartOutput> chartMaker,
	                                   final BiFunction<ChartOutput, Test, JComponent> panelDrawer)
		{
		// finishedCount counts tests, while expectedCount starts at the test count and grows by
		// each test's chart count; with 3 tests whose first yields 2 charts, the first report is
		// finished 1, expected 5.
		Counter finishedCount = new Counter();
		Counter expectedCount = new Counter(tests.size());
		tests.forEach(test ->
			{
			List<ChartOutput> charts = makeChartsForTestIncludingPin(partPartition, test, groupResultsGetter, chartMaker);
			expectedCount.increase(charts.size());
			drawResultsForOneTest(result, charts, test, panelDrawer);
			finishedCount.increment();
			// This is called only after the test's panels are appended, so a listener already sees
			// that test's components in result.
			finishTest(test, finishedCount.getCount(), expectedCount.getCount());
			});

		return result;
		}

	/**
	 * Gets whether to draw report different sets of charts for different parts of the dut -- thus more charts.
	 * @return Whether to draw separate charts for each dut pin.
	 */
	default boolean isDrawPinsAsTests()
		{
		return false;
		}

	/**
	 * constructs the data for each chart for this test object
	 *
	 * @param partPartition
	 * @param test
	 * @return a List with each entry being a chart output
	 */
	@SuppressWarnings("boxing")
	default List<ChartOutput> makeChartsForTestIncludingPin(Map<PartInsertion, String> partPartition, Test test,
	                                       final BiFunction<Map<PartInsertion, String>, Test, List<Map<String, GroupResults>>> groupResultsGetter,
	                                       final BiFunction<Map<String, GroupResults>, Test, ChartOutput> chartMaker)
		{
		List<ChartOutput> charts = Lists.newArrayList();
		// The getter runs once per test; each map in its list becomes at most one chart.
		List<Map<String, GroupResults>> allResultSets = groupResultsGetter.apply(partPartition, test);
		if (isDrawPinsAsTests()
			  && test instanceof MultipleParametricTest)
			{
			MultipleParametricTest multiple = (MultipleParametricTest) test;
			// index advances once per pin, in step with pinIndex, so the nth entry of the default
			// return indexes reads value n of each multi-result; with indexes {7, 3}, pin 7 uses
			// getResultN(0) and pin 3 uses getResultN(1).
			int index = 0;
			int[] pinIndexes = multiple.getDefaultRtn_indx();
			// With no pin indexes, the whole test is charted once as if pin splitting were off.
			if ((pinIndexes == null) || (pinIndexes.length == 0))
				{
				getChartsForOneTest(charts, allResultSets, chartMaker, test);
				return charts;
				}
			Map<Integer, Pin> pinMap = test.getPinMap();
			for (int pinIndex = 0; pinIndex < pinIndexes.length; pinIndex++)
				{
				int pinTableIndex = pinIndexes[pinIndex];
				MprSinglePinTest pinTest = multiple.getPinSpecificTest(pinMap.get(pinTableIndex), pinTableIndex);
				List<Map<String, GroupResults>> pinResults = Lists.newArrayList();
				for (Map<String, GroupResults> group : allResultSets)
					{
					Map<String, GroupResults> groupsForChart = Maps.newLinkedHashMap();
					for (Map.Entry<String, GroupResults> results : group.entrySet())
						{
						for (NumericResult tr : results.getValue().getResults())
							{
							// Every result of a MultipleParametricTest must be a
							// MultiplePartParametricTestResult here, or this cast throws
							// ClassCastException.
							MultiplePartParametricTestResult mtr = (MultiplePartParametricTestResult) tr;
							// Parts holding fewer values than the current index add nothing for
							// this pin, so a group can be missing from that pin's chart.
							if (mtr.getResultCount() > index)
								{
								// Groups are created lazily under the original group key; the
								// linked map keeps their first-seen order.
								GroupResults gr = groupsForChart.get(results.getKey());
								if (gr == null)
									{
									gr = new GroupResults(results.getKey(), pinTest);
									groupsForChart.put(results.getKey(), gr);
									}
								gr.addResult(new FlyweightResult((TestResult) tr, mtr.getResultN(index), pinTest));
								}
							}
						}
					// Group maps left empty are dropped, and a pin with no data at all gets no
					// chart.
					if (!groupsForChart.isEmpty())
						{
						pinResults.add(groupsForChart);
						}
					}
				++index;
				if (!pinResults.isEmpty())
					{
					// The pin-specific test, not the parent, is handed to the chart maker.
					getChartsForOneTest(charts, pinResults, chartMaker, pinTest);
					}
				}
			}
		else
			{
			getChartsForOneTest(charts, allResultSets, chartMaker, test);
			}

		return charts;
		}

	default void drawResultsForOneTest(List<JComponent> result, List<ChartOutput> charts, Test test,
	                                 BiFunction<ChartOutput, Test, JComponent> panelDrawer)
		{
		// Both branches draw on the calling thread. Only off the event dispatch thread are
		// exceptions caught and printed, so drawTests still counts and reports that test and moves
		// on.
		if (SwingUtilities.isEventDispatchThread())
			{
			drawPanels(result, charts, panelDrawer, test);
			}
		else
			{
			try
				{
				drawPanels(result, charts, panelDrawer, test);
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		}

	/**
	 * Draws panels from the charts
	 *
	 * @param result  List of JComponents from results made
	 * @param charts
	 * @param test
	 */
	static void drawPanels(List<JComponent> result, List<ChartOutput> charts,
	                       BiFunction<ChartOutput, Test, JComponent> panelDrawer, Test test)
		{
		// A null chart and a null panel are each logged and skipped, so result can gain fewer
		// panels than there are charts.
		for (ChartOutput chart : charts)
			{
			if (chart != null)
				{
				JComponent panel = panelDrawer.apply(chart, test);
				if (panel != null)
					{
					result.add(panel);
					continue;
					}
				}
			Logger.getLogger("spry.ui")
				.info(new StringBuilder("No usable results were found for ").append(test)
					                .toString());
			}
		}

	/**
	 * Appends to charts in place; a null output from chartMaker is logged rather than added.
	 */
	default void getChartsForOneTest(List<ChartOutput> charts,
	                                 List<Map<String, GroupResults>> allResultSets,
	                                 BiFunction<Map<String, GroupResults>, Test, ChartOutput> chartMaker, Test test)
		{
		for (Map<String, GroupResults> results : allResultSets)
			{
			ChartOutput chart = chartMaker.apply(results, test);
			if (chart != null)
				{
				charts.add(chart);
				}
			else
				{
				Logger.getLogger("spry.ui")
					.info(new StringBuilder("No usable results were found for ").append(test)
						                .toString());
				}
			}
		}

	/**
	 * Returns null for a null map. Otherwise the map is cleared once chartMaker has run, so the
	 * caller cannot reuse its contents afterwards.
	 */
	static JFreeChart makeOneChart(Map<String, GroupResults> results,
	                               BiFunction<Map<String, GroupResults>, Test, JFreeChart> chartMaker,
	                               Test test)
		{
		boolean resultsFound = false;
		if (results != null)
			{
			Iterator<GroupResults> valuesIter = results.values().iterator();
			while (!resultsFound
				         && valuesIter.hasNext())
				{
				resultsFound = true;
				}
			JFreeChart chart = chartMaker.apply(results, test);
			results.clear();
			if (chart != null)
				{
				return chart;
				}
			return null;
			}
		return null;
		}

	void setValuesFromDialog(ChartDefinitionDialog dialog);

	void setPropertyListener(PropertyChangeListener propertyListener);

	/**
	 * Gets whether the Chart supports non-parametric tests
	 * @return Whether it does.
	 */
	boolean allowNonParametricTests();

}
