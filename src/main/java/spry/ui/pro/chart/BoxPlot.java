/*
 * Draws box-and-whisker charts of grouped numeric test results with JFreeChart and leaves
 * functional tests out. Both makeMultiTestChart and makeOneChart go through drawOneChart.
 * drawOneChart builds the dataset with makeDataset, sets up the axes, renderer and limit lines,
 * and drawOnePanel wraps the chart in a panel that scales or zooms to a test's limits. makeDataset
 * finds quartiles, whisker ends and outliers for each group key. It also adds to the key-length
 * fields that drawOneChart then reads to decide whether to slant category labels. These fields are
 * never reset in this class, so they keep growing across every dataset the same instance builds.
 */
package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.BoxAndWhiskerToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;
import spry.model.test.NumericResult;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;
import spry.util.GroupingOptions;
import spry.util.NewOptionsManager;

public class BoxPlot extends PartTestChart {
        
    /**
     * Sum of the lengths of every category key that makeDataset has added so far; a total above 50
     * slants the category labels.
     */
    private int totalKeyLength = 0;
    /**
     * Length of the longest category key seen so far by makeDataset; a value above 22 slants the
     * category labels.
     */
    private int maxKeyLength = 0;
    /**
     * Most lines a category label may wrap onto; it stays at 2 in this class.
     */
    private int groupingLevels = 2;

    
    public BoxPlot(DataStore ds, List<Test> t) {
        super(ds, t);
    }
    
    @Override
    protected JPanel drawOnePanel(ChartOutput chart, Test test) {
        logger.fine("Draw boxplot for " + test);
        ChartPanel panel = ChartHelper.makePlainChartPanel(chart.getChart(), chartSize);
        
        if(test != null) {
            Float[] scaledLimits = TestResultScaler.makeScaledLimits(test);
                        
            panel.setIncludeScaleToLimits(true);

            if(scaledLimits[0] != null) {
                panel.setLowYLimit(scaledLimits[0]);
            }

            if(scaledLimits[1] != null) {
                panel.setHighYLimit(scaledLimits[1]);
            }
                
            // Zooming needs the option, no other scaling function, and a real range. For example,
            // limits 1.0 and 5.0 zoom, but equal or reversed limits, or a missing one, do not.
            if(NewOptionsManager.getInstance().optionIsTrue("Default Zoom to Limits") && 
                    getTestResultScaler().getOtherFunction() == null && 
                    scaledLimits[0] != null && scaledLimits[1] != null &&
                    scaledLimits[0] < scaledLimits[1]) {
                panel.zoomToLimits();
            }
        }
        
        return panel;
    }

    @Override
    protected List<JComponent> makeMultiTestChart(boolean usePF, DataStore dataStore) {
        if (graphLabel == null) {
            StringBuilder titleBuilder = new StringBuilder();

            for (Test test : tests) {
                titleBuilder.append(test.toString());
                titleBuilder.append(" ");
            }
            
            titleBuilder.append(" ");
            String title = titleBuilder.toString();
            
            if (title.length() > 80) {
                title = "Multiple Tests";
            }
            
            graphLabel = title;
        }
        Map<String, GroupResults> data = partitionByTest(usePF, dataStore);
     
        // drawOneChart hands yLabel to the NumberAxis, so a missing label becomes a blank axis
        // title.
        if (null == yLabel) {
            yLabel = "";
        }
        ChartOutput chartOutput = drawOneChart(data, tests);
        List<JComponent> list = Lists.newArrayList();
        // drawOneChart returns null when every test is functional, and the list then comes back
        // empty; otherwise the panel's limits come from the first test in the list.
        if (chartOutput != null) {
            JPanel panel = drawOnePanel(chartOutput, tests.get(0));
            list.add(panel);
        }
        return list;
    }
    
    @Override
    protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
        return drawOneChart(groupResults, ImmutableList.of(test));
    }
    
    /**
     * Builds a box plot of the grouped results. Functional tests are ignored;
     * returns null when no other tests remain.
     */
    protected ChartOutput drawOneChart(Map<String, GroupResults> groupResults, List<Test> tests) {
        // The parameter is reassigned, so the limit drawing and the stats call below see only
        // non-functional tests.
        tests = tests.stream().filter(t->!(t instanceof FunctionalTest)).collect(Collectors.toList());
        
        if(tests.isEmpty()) {
            return null;
        }

        // Building the dataset first updates the key-length fields that the label-slant check
        // below reads.
        BoxAndWhiskerCategoryDataset dataset = makeDataset(groupResults);
        String title;
        
        if (graphLabel == null) {
            title = ChartHelper.makeTitle(getTypeName(), tests);                  
        } else {
            title = graphLabel;
        }
        // With no x label set, one is derived from the grouping fields. Indirect-value options
        // give their collected values joined by "-", and other options give their string form, all
        // joined by ",". For example, options shown as "Lot" and "Wafer" give "Lot,Wafer". The
        // result is stored in xLabel.
        if((xLabel == null || xLabel.isEmpty()) && groupingFields != null &&!groupingFields.isEmpty()) {
            List<String> labels = Lists.newArrayList();
            
            for(GroupingOptions go : groupingFields) {
                if(go.isGroupByIndirectValue()) {
                    labels.add(groupFieldValues.get(go).stream().collect(Collectors.joining("-")));
                } else {
                    labels.add(go.toString());
                } 
            }
            
            xLabel = labels.stream().collect(Collectors.joining(","));
        }
        
        CategoryAxis categoryAxis = new CategoryAxis(xLabel == null ? "" : xLabel);
        categoryAxis.setMaximumCategoryLabelLines(groupingLevels);
        
        //If any group name is longer than 22 characters, or the names
        //together are very long, we need to slant the labels.
        if(maxKeyLength > 22 || totalKeyLength > 50) {
            categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
        }
        
        NumberAxis valueAxis = new NumberAxis(yLabel);
        // The range is not forced to include zero, so boxes far from zero keep a usable scale.
        valueAxis.setAutoRangeIncludesZero(false);

        
        BoxAndWhiskerRenderer renderer = new BoxAndWhiskerRenderer();
        renderer.setBaseToolTipGenerator(new BoxAndWhiskerToolTipGenerator());
        
        // The mean marker is hidden, although each item still carries the mean.
        renderer.setMeanVisible(false);
        renderer.setUseOutlinePaintForWhiskers(false);
        
        CategoryPlot plot = new CategoryPlot(dataset, categoryAxis, valueAxis, renderer);
        JFreeChart chart = new JFreeChart(title, ChartHelper.getPreferredTitleFont(), plot, false);
        ChartUtilities.applyCurrentTheme(chart);

        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinesVisible(true);
        plot.setRangePannable(true);
        
        // With several tests, each limit label gets a program/test prefix such as "Low " plus the
        // prefix, so the lines can be told apart; a single test just gets "Low" and "High".
        if(tests != null && drawLimits) {
            for(Test test : tests) {
                String prefix = tests.size() == 1 ? "" : makeProgramTestLabel(test);
                Float[] scaledLimits = TestResultScaler.makeScaledLimits(test);

                if(scaledLimits[0] != null) {
                    drawLimit(scaledLimits[0], plot, prefix.isEmpty() ? "Low" : "Low " + prefix);
                }
                if(scaledLimits[1] != null) {
                    drawLimit(scaledLimits[1], plot, prefix.isEmpty() ? "High" : "High " + prefix);
                }
            }
        }
        
        plot.setRangeGridlinePaint(Color.white);
        // Any later change to the title is passed to ChartHelper.saveTitleConfig.
        chart.getTitle().addChangeListener(tce->ChartHelper.saveTitleConfig(tce.getTitle()));    
        
        if(drawStatsOnChart) {
            // Stats are drawn for the first remaining test only; the list can't be empty here
            // because an empty list returned null earlier.
            drawStatsOnChart(groupResults, tests.get(0), chart);
        }
        
        return ChartOutput.getJFreeOutput(chart);
    }
    
    /**
     * Keys are sorted, so categories appear in ascending string order within the single series
     * "series". Keys whose result list is null or empty are skipped and add nothing to the
     * key-length fields.
     */
    private BoxAndWhiskerCategoryDataset makeDataset(Map<String, GroupResults> results) {   
        DefaultBoxAndWhiskerCategoryDataset result = new DefaultBoxAndWhiskerCategoryDataset();
        List<String> sortedKeys = new ArrayList<>(results.keySet());
        Collections.sort(sortedKeys);

        TestResultScaler trs = getTestResultScaler();

        for(String key : sortedKeys) {
            //Blank keys are shown as a single space.
            String newKey = key == null || key.equals("") ? " " : key;
            List<? extends NumericResult> trList = results.get(key).getResults();
            if(trList != null && !trList.isEmpty()) {
                DescriptiveStatistics groupStats = new DescriptiveStatistics();
                // Only the values the scaler passes on as non-null reach the statistics, so the
                // quartiles and counts ignore null results.
                trs.useNonNullValues(trList, v->groupStats.addValue(v));
                double q1 = groupStats.getPercentile(25);
                double q3 = groupStats.getPercentile(75);
                double interQuartileRange = q3 - q1;
                // Values beyond 1.5 times the interquartile range are outliers, and values beyond
                // 2.0 times are far out. For example, q1=10 and q3=20 give IQR 10, outlier fences
                // 5 and 35, and far-out fences -10 and 40.
                double upperOutlierThreshold = q3 + (interQuartileRange * 1.5);
                double lowerOutlierThreshold = q1 - (interQuartileRange * 1.5);
                double upperFaroutThreshold = q3 + (interQuartileRange * 2.0);
                double lowerFaroutThreshold = q1 - (interQuartileRange * 2.0);
                List<Double> outliers = Lists.newArrayList();
                // The slots hold the lowest whisker end among outliers, the minimum inside the
                // fences, the maximum inside the fences, and the highest whisker end. They start
                // at infinities so the first real value replaces them.
                double[] values = new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                    Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
                
                for(int i = 0; i < groupStats.getN(); i++) {
                    double value = groupStats.getElement(i);
                   
                    // Every value above the fence is listed as an outlier, but it can move the
                    // upper end only if it is within the far-out fence. With the numbers above, 38
                    // can set it and 45 is only listed.
                    if(value > upperOutlierThreshold) {
                        outliers.add(value);
                        if(value > values[3] && value <= upperFaroutThreshold) {
                            values[3] = value;
                        }  
                    } else if(value < lowerOutlierThreshold) {
                        outliers.add(value);
                        if(value < values[0] && value >= lowerFaroutThreshold) {
                            values[0] = value;
                        }                     
                    } else {
                        values[1] = Math.min(values[1], value);
                        values[2] = Math.max(values[2], value);
                    }
                    
                    //We list minimum... but if we haven't found a minimum
                    //within inner fences, then we have to go beyond: can be
                    //widest outlier.
                    values[0] = Math.min(values[0], values[1]);
                    //Likewise with max.
                    values[3] = Math.max(values[3], values[2]);
                }
                // The inner min and max are passed as the regular value range, and the two outer
                // slots are passed as the minimum and maximum outlier values.
                BoxAndWhiskerItem bwItem = new BoxAndWhiskerItem(groupStats.getMean(),
                        groupStats.getPercentile(50), q1, q3,
                        values[1], values[2],
                        values[0], values[3], outliers);
                        
                result.add(bwItem, "series", newKey);
                
                // These counts add up across calls, which is why a second dataset built by the
                // same instance can trigger slanting sooner.
                totalKeyLength += newKey.length();
                if(newKey.length() > maxKeyLength) {
                    maxKeyLength = newKey.length();
                }
            }
        }
        
        return result;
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
    public String getTypeName() {
        return "Box Plot";
    }

    /**
     * Limits are drawn as horizontal lines across the vertical value axis.
     */
    @Override
    protected boolean getLimitsAreHorizontal() {
        return true;
    }
}
