/*
 * Combines several chart types into one composite chart that draws them all against one data store
 * and one set of option settings. makePlot turns a list of chart names into sub-charts, and the
 * constructor and setDataStore pass the data store down to each of them. draw sorts the sub-charts
 * by whether they need tests, copies this chart's display options onto the per-test charts, and
 * collects the panels they produce into one list, each tagged with its preferred size. The
 * capability queries answer true when any sub-chart supports the feature.
 */
package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;


import spry.model.DataStore;
import spry.model.Test;
import spry.model.util.GroupResults;
import spry.util.GroupingOptions;

public class MultiPlot extends PartTestChart {

    /**
     * Sub-charts in the order given; draw emits panels in a fixed type order (statistics table,
     * charts without tests, group-by-test charts, per-test charts, scatter plots) rather than in
     * this order.
     */
    Collection<DataStoreChart> subPlots;

    /**
     * Builds each named chart with no parent and no tests, dropping names for which makeChart
     * returns null; if none survive it returns null rather than an empty composite, so callers
     * must handle a null plot. For example, three names of which one cannot be built give a
     * two-chart MultiPlot.
     */
    public static MultiPlot makePlot(List<String> chartNames, DataStore ds) {
        List<DataStoreChart> charts = Lists.newArrayList();

        for (String chartName : chartNames) {
            DataStoreChart chart = CreateChartAction.makeChart(null, chartName, (List) null);
            if (chart != null) {
                charts.add(chart);
            }
        }

        if (charts.size() > 0) {
            MultiPlot plot = new MultiPlot(ds, charts);
            return plot;
        } else {
            return null;
        }
    }

    /**
     * subPlots is assigned before setDataStore runs so that the data store reaches every
     * sub-chart; the collection passed in is stored directly.
     */
    public MultiPlot(DataStore ds, Collection<DataStoreChart> plots) {
        super(null, null);
        subPlots = plots;
        setDataStore(ds);
    }

    @Override
    public void setDataStore(DataStore ds) {

        this.ds = ds;

        // The null check lets this run while subPlots is still unset, in which case only this
        // chart's own store is recorded.
        if (subPlots != null) {
            for (DataStoreChart chart : subPlots) {
                chart.setDataStore(ds);
            }
        }
    }

    /**
     * For the given test, adds one chart from each test-needing sub-chart per result set, in
     * sub-chart order; sub-charts that need no tests add nothing.
     */
    @Override
    public void getChartsForOneTest(List<ChartOutput> charts,
            List<Map<String, GroupResults>> allResultSets,
            BiFunction<Map<String, GroupResults>, Test, ChartOutput> chartMaker, Test test) {

        for (DataStoreChart dsc : subPlots) {
            if (dsc.needsTests()) {
                for (Map<String, GroupResults> groupResults : allResultSets) {
                    // Relies on each sub-chart that needs tests being a PartTestChart, since only
                    // that type offers makeOneChart.
                    PartTestChart ptc = (PartTestChart) dsc;
                    ChartOutput chart = ptc.makeOneChart(groupResults, test);
                    if (chart != null) {
                        charts.add(chart);
                    } else {
                        Logger.getLogger("spry.ui").info("No usable results were found for " + test);
                    }
                }
            }
        }
    }

    @Override
    protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
        return null;  //we never get called, the getChartsForOneTest is overridden to do our work for us
    }

    @Override
    public List<JComponent> draw(DataStore ds) {
        // With no sub-charts callers receive null rather than an empty list.
        if (subPlots == null) {
            return null;
        }

        List<JComponent> charts = Lists.newArrayList();

        List<DataStoreChart> remainingTypes = Lists.newArrayList();
        TestStatisticsTable tst = null;         //the TestStatisticsTable does not draw one plot per test so it needs special handling
        List<DataStoreChart> nonTestCharts = Lists.newArrayList();
        // First pass sorts sub-charts into three groups: charts needing no tests, one
        // TestStatisticsTable (a later one replaces an earlier one), and everything else that
        // needs tests.
        for (DataStoreChart chart : subPlots) {

            if (chart instanceof CustomWaferMapProxy) {         //wafermap charts are proxied until we have a data store to draw them with.
                //We now have the data store, so create the real wafermap
                chart = ChartHelper.defineCustomWaferMap(ds);
                if (chart == null) {
                    continue;
                }
            }

            if (!chart.needsTests()) {          //chart with no tests
                nonTestCharts.add(chart);
                continue;
            }

            if (chart instanceof TestStatisticsTable) {
                tst = (TestStatisticsTable) chart;
            } else {
                remainingTypes.add(chart);
            }
        }

        // The user is asked for tests only when some test-based chart will draw and none are set;
        // charts needing no tests never trigger the prompt.
        if (tst != null || remainingTypes.size() > 0) {
            if ((tests == null) || (tests.size() == 0)) {
                //need but don't have tests, get them from user
                getTestsFromUser();
            }
            if (tst != null) {
                tst.setTests(tests);
                addCharts(tst, charts, tst.draw(ds));
            }
        }

        for (DataStoreChart nonTestChart : nonTestCharts) {
            addCharts(nonTestChart, charts, nonTestChart.draw(ds));
        }

        // Copies this composite's option settings onto each per-test PartTestChart so they render
        // alike; other chart types only receive the grouping fields.
        for (DataStoreChart chart : remainingTypes) {
            if (chart.allowsGroups()) {
                chart.setGroups(groupingFields);
            }
            if (!(chart instanceof PartTestChart)) {
                continue;
            }

            PartTestChart ptc = (PartTestChart) chart;
            ptc.separateChartPerGroup = separateChartPerGroup;
            ptc.sequentialGroupsChoice = sequentialGroupsChoice;
            ptc.drawLimits = drawLimits;
            ptc.drawPatLimits = drawPatLimits;
            ptc.drawStatsOnChart = drawStatsOnChart;
            ptc.applySanityLimits = applySanityLimits;
            // Sanity limits are cleared when disabled so a sub-chart does not keep limits from an
            // earlier draw.
            if (applySanityLimits) {
                ptc.sanityLimits = sanityLimits;
            } else {
                ptc.sanityLimits = null;
            }
            if (ptc.allowsRangedBins()) {
                ptc.binSpecChoice = binSpecChoice;
            }
            ptc.lineFittingTechnique = lineFittingTechnique;
            ptc.drawNormalDist = drawNormalDist;
            ptc.labelGroups = labelGroups;
            ptc.xLabel = xLabel;
            ptc.yLabel = yLabel;
            ptc.onePlotAtATime = onePlotAtATime;
            ptc.groupFieldValues = groupFieldValues;
            ptc.transformFunction = transformFunction;
            ptc.setExcludedParts(getExcludedParts());
            ptc.drawPinsAsTests = drawPinsAsTests;

            ptc.graphLabel = graphLabel;   //TODO figure out how this should be handled by the sub-charts
        }

        // When grouping by test, each capable sub-chart draws one chart covering all tests, told
        // whether testPF grouping is also on, and is removed from remainingTypes so it is not
        // drawn again per test.
        if (groupingFields != null && groupingFields.contains(GroupingOptions.test)) {
            for (DataStoreChart chart : subPlots) {  //make the one chart with all tests first (group by test subclasses)
                if (!chart.needsTests() || !chart.allowsGroupByTest()) {
                    continue;
                }
                PartTestChart ptc = (PartTestChart) chart;
                ptc.setTests(tests);
                addCharts(ptc, charts, ptc.makeMultiTestChart(groupingFields.contains(GroupingOptions.testPF), ds));
                remainingTypes.remove(chart);
            }
        }

        // Per-test charts are emitted test by test: with tests T1, T2 and chart types A, B the
        // order is A(T1), B(T1), A(T2), B(T2).
        if (tests != null) {
            for (Test test : tests) {
                makeChartsForTest(test, remainingTypes, charts);
            }
        }

        // Scatter plots are skipped in the per-test loop and drawn once here with the full test
        // list, since each needs two tests.
        remainingTypes.stream()
                .filter(c -> (c instanceof ScatterPlot))
                .forEach(c -> {
                    ScatterPlot sp = (ScatterPlot) c;
                    sp.setTests(tests);
                    addCharts(sp, charts, sp.draw(ds));
                });

        return charts;
    }

    /**
     * Runs each remaining non-scatter PartTestChart on just this test, recording its panels in
     * insertion order. Only after all are drawn does each RelatedChartUser receive the full map,
     * so it can link to every chart made for the same test.
     */
    private void makeChartsForTest(Test test, List<DataStoreChart> remainingTypes, List<JComponent> charts) {
        List<Test> testList = ImmutableList.of(test);
        Map<DataStoreChart, List<JComponent>> chartChartLists = Maps.newLinkedHashMap();
        for (DataStoreChart chart : remainingTypes) {
            if (chart instanceof PartTestChart) {
                PartTestChart ptc = (PartTestChart) chart;
                if (chart instanceof ScatterPlot) {              //the scatter plot requires 2 tests, handle it separately
                    continue;
                }
                ptc.setTests(testList);
                List<JComponent> chartList = ptc.makeSingleTestChart();
                chartChartLists.put(ptc, chartList);
                addCharts(ptc, charts, chartList);
            }
        }

        remainingTypes.stream()
                .filter(ch -> ch instanceof RelatedChartUser)
                .forEach(ch -> ((RelatedChartUser) ch).setRelatedCharts(chartChartLists, test));
    }

    /**
     * Tags each new panel with its chart's preferred size under the SIZE client property before
     * appending it; a null list adds nothing.
     */
    private void addCharts(DataStoreChart chart, List<JComponent> allPanels, List<JComponent> newPanels) {
        if (newPanels == null) {
            return;
        }

        for (JComponent newPanel : newPanels) {
            newPanel.putClientProperty("SIZE", chart.getChartSize());
            allPanels.add(newPanel);
        }
    }

    /**
     * True as soon as one sub-chart needs tests; an empty composite gives false. The capability
     * checks below follow the same any-match rule.
     */
    @Override
    public boolean needsTests() {
        boolean needs = false;
        Iterator<DataStoreChart> it = subPlots.iterator();
        while (!needs && it.hasNext()) {
            DataStoreChart chart = it.next();
            needs = chart.needsTests();
        }
        return needs;
    }

    @Override
    public boolean allowsGroups() {
        boolean needs = false;
        Iterator<DataStoreChart> it = subPlots.iterator();
        while (!needs && it.hasNext()) {
            DataStoreChart chart = it.next();
            needs = chart.allowsGroups();
        }
        return needs;
    }

    /**
     * Shared any-match loop that stops at the first sub-chart for which the check returns true.
     */
    private boolean checkAttributeNeeds(Function<DataStoreChart, Boolean> needsCheck) {
        boolean needs = false;
        Iterator<DataStoreChart> it = subPlots.iterator();
        while (!needs && it.hasNext()) {
            DataStoreChart chart = it.next();
            needs = needsCheck.apply(chart);
        }
        return needs;
    }

    @Override
    public boolean drawsLimits() {
        boolean needs = false;
        Iterator<DataStoreChart> it = subPlots.iterator();
        while (!needs && it.hasNext()) {
            DataStoreChart chart = it.next();
            needs = chart.drawsLimits();
        }
        return needs;
    }

    @Override
    public boolean allowSequentialGroups() {
        return checkAttributeNeeds(c -> c.allowSequentialGroups());
    }

    @Override
    public boolean allowsDrawStats() {
        return checkAttributeNeeds(c -> c.allowsDrawStats());
    }

    @Override
    public boolean allowsLineFitting() {
        return checkAttributeNeeds(c -> c.allowsLineFitting());
    }

    @Override
    public boolean allowsGroupByTest() {
        return checkAttributeNeeds(c -> c.allowsGroupByTest());
    }

    @Override
    public boolean allowsRangedBins() {
        return checkAttributeNeeds(c -> c.allowsRangedBins());
    }

    @Override
    protected ChartPanel drawOnePanel(ChartOutput chart, Test test) {
        return null;  //the sub-charts draw their own panels
    }

    /**
     * Joins sub-chart type names with " + ", so sub-charts named A and B report "A + B".
     */
    @Override
    public String getTypeName() {
        return subPlots.stream().map(c -> c.getTypeName()).collect(Collectors.joining(" + "));
    }
}
