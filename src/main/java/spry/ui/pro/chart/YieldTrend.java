/*
 * Builds JFreeChart time-series line charts of yield, one minus failed over tested, from a
 * DataStore's lot insertions, with one point per lot or one per file. getCharts turns each yield
 * record into a point keyed by its finish time and partitions the records by the string value of
 * the first grouping option. It then builds either one chart holding a series per group or a
 * separate chart per group. While it adds points, it fills a tooltip map that generateToolTip
 * reads when the renderer asks, so tooltips exist only for points from a getCharts run.
 */
package spry.ui.pro.chart;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

import spry.model.DataStore;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.part.PartInsertion;
import spry.model.tables.StatSummaryTableModel;
import spry.util.Counter;
import spry.util.GroupingOptions;
import spry.util.NewOptionsManager;

public class YieldTrend implements DataStoreChart, XYToolTipGenerator {

    private String graphLabel = null;

    /**
     * Keyed by finish time in milliseconds, the same number the dataset reports as a point's x
     * value. It is never cleared, so entries from earlier getCharts runs remain.
     */
    private Map<Long, String> toolTips = Maps.newHashMap();
    private ChartHelper.ChartSize chartSize;
    
    private List<GroupingOptions> groupOptions = null;
    private boolean separateChartPerGroup = false;

	private boolean useLotPoints = true;
	private boolean useFullScale = true;
	private DataStore ds;

    public YieldTrend(DataStore ds) {
        // Lot points are used unless the per-file option is set. There is no grouping, one
        // combined chart is drawn, and the 0–100% scale is used.
        this(ds, null, !NewOptionsManager.getInstance().optionIsTrue("One Point Per File on Yield Trend"),false,true);
    }
    
    public YieldTrend(DataStore ds, List<GroupingOptions> go, boolean useLotPoints, boolean separateGroups, boolean fullScale) {
        // Size is chosen once at construction from the one-plot-per-page option.
        chartSize = NewOptionsManager.getInstance().optionIsTrue("Show One Plot Per Page") ? ChartHelper.ChartSize.Large : ChartHelper.ChartSize.Small;
        setDataStore(ds);
        groupOptions = go;
        this.useLotPoints = useLotPoints;
        this.separateChartPerGroup = separateGroups;
        this.useFullScale = fullScale;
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
    public void setExcludedParts(Set<PartInsertion> value) {
        // NOP
    }

    @Override
    public Set<PartInsertion> getExcludedParts() {
        // NOP
        return null;
    }


    @Override
    public List<ChartOutput> getCharts() {
    	System.out.println("Enter draw");
        Multimap<String,String> partition = LinkedHashMultimap.create();
        if(ds != null && ds.getLotInsertions() != null) {
        	Map<String,Map<String,Object>> lotYields = null;
        	// Per-file mode uses the keys returned by getFileYields as they stand.
        	if(!useLotPoints) {
        		lotYields = YieldTrendDataStore.getFileYields(ds.getLotInsertions());
        	} else {
        		Map<Lot,Map<String,Object>> rawLotYields = YieldTrendDataStore.getLotYields(ds.getLotInsertions());
        		// Re-keys the per-lot map by lot id into an insertion-ordered map. Lots sharing a
        		// lot id collapse, and the later one overwrites the earlier.
        		lotYields = Maps.newLinkedHashMap();
        		Map<String,Map<String,Object>> finalLotYields = lotYields;
        		rawLotYields.entrySet().forEach((e) -> {
        			Map map = finalLotYields.put(e.getKey().getLotid(), e.getValue());
        		});
        	}
            
            // Only the first grouping option is used. With no option, every id lands in the single
            // "" bucket.
            GroupingOptions groupField = (groupOptions != null && !groupOptions.isEmpty() ? groupOptions.get(0) : null);
            for (String id : lotYields.keySet()) {
                if (groupField != null) {
                    Map<String,Object> data = lotYields.get(id);
                    // Grouping requires a "lotInsertion" entry in every yield record.
                    LotInsertion li = (LotInsertion)data.get("lotInsertion");

                    Object groupValue = groupField.getValue(li);
                    // A null group value maps to "", the same bucket as ungrouped data.
                    String groupStr = groupValue == null ? "" : groupValue.toString();
                    partition.put(groupStr, id);
                }
                else {
                    partition.put("", id);
                }
            }

            TimeSeriesCollection tsc = null;
            if(!separateChartPerGroup) {
                tsc = new TimeSeriesCollection();
            }
            // Shared across all groups and charts, so a point whose timestamp another group
            // already used is dropped too, keeping tooltip keys unique.
            Set<FixedMillisecond> timesUsed = Sets.newTreeSet();

            System.out.println("partition has size " + partition.keySet().size() + ", lotYields has size " + lotYields.keySet().size());
            String title;
            List<ChartOutput> charts = Lists.newArrayList();
            for(String group : partition.keySet()) {
            	if(separateChartPerGroup) {
                    tsc = new TimeSeriesCollection();
            	}
                Collection<String> values = partition.get(group);
                if (values != null && values.size() > 0) {
                    // The group string becomes the series name, which appears in the legend.
                    TimeSeries ts = new TimeSeries(group);
                    System.out.format("Found %d values for %s\n", values.size(), group);
                    for(String li : values) {
                    	if(li == null) {
                    		continue;
                    	}
                        Map<String,Object> lotData = lotYields.get(li);
                        if(lotData == null) {
                            continue;
                        }
                        Counter tested = (Counter) lotData.get("tested");
                        Counter failed = (Counter) lotData.get("failed");

                        // Records without counters or with zero tested are skipped, which also
                        // avoids dividing by zero.
                        if (tested != null && failed != null && tested.getCount() > 0) {
                            // Example: failed 3 of tested 40 gives 1 - 0.075 = 0.925, shown as
                            // 92.5%.
                            double yield = 1 - ((float) failed.getCount() / tested.getCount());
                            Date finished = (Date) lotData.get("finished");
                            // Records without a finish date produce no point.
                            if (finished != null) {
                                FixedMillisecond time = new FixedMillisecond(finished);
                                // points sharing an already used timestamp are skipped
                                if (!timesUsed.contains(time)) {
                                    ts.add(time, yield, true);
                                    StringBuilder sb = new StringBuilder(li);
                                    sb.append(" ");
                                    sb.append(StatSummaryTableModel.percentFormat.format(yield));
                                    // Tooltip text is the id followed by the formatted yield.
                                    toolTips.put(finished.getTime(), sb.toString());
                                    timesUsed.add(time);
                                }

                            }
                        }
                    }

                    // In combined mode all series go into the one collection created before the
                    // loop.
                    tsc.addSeries(ts);
                }
                // A set graphLabel titles every per-group chart. Otherwise the group name is used,
                // and the ungrouped "" bucket gets the default title.
                if(separateChartPerGroup) {
                	// Title for this group's chart
                	if(graphLabel == null) {
                		if(!group.isEmpty()) {
                			title = group;
                		}
                		else {
                			title = "Yield Trend Chart";
                		}
                	} else {
               			title = graphLabel;
                	}
                    charts.add(ChartOutput.getJFreeOutput(drawOneChart(tsc,title)));
                }
            }
            // The combined chart shows a legend only when it holds more than one series.
            if(!separateChartPerGroup) {
            	String outputGraphTitle = graphLabel == null ? "Yield Trend Chart" : graphLabel; 
                charts.add(ChartOutput.getJFreeOutput(drawOneChart(tsc, outputGraphTitle)));
            }
    		return charts;
        }
		// Null here when there is no store or no lot insertions; drawCharts turns that into an
		// empty list.
		return null;
    }
    
    @Override
	public List<JComponent> draw(DataStore ds) {
    	// Replaces the stored DataStore before charts are built, so getDataStore reflects the last
    	// draw.
    	this.ds = ds;
    	return drawCharts(getCharts());
    }
    
    private List<JComponent> drawCharts(List<ChartOutput> charts) {
        List<JComponent> panels = Lists.newArrayList();
        if (charts == null) {
            return panels;
        }
        ChartPanel chartPanel;
    	for (ChartOutput chart : charts) {
    		// Tooltips are switched on per panel so the generator below is actually consulted.
    		chartPanel = ChartHelper.makePlainChartPanel(chart.getChart(), chartSize);
            chartPanel.setDisplayToolTips(true);
    	    panels.add(chartPanel);
    	}
    	return panels;
    }

    private JFreeChart drawOneChart(XYDataset dataset, String title) {
        ValueAxis timeAxis = new DateAxis("Lot Finish Date");
        // Trims the default axis margins so points sit near the plot edges.
        timeAxis.setLowerMargin(0.02); // reduce the default margins
        timeAxis.setUpperMargin(0.02);
        NumberAxis valueAxis = new NumberAxis("Yield (%)");
        valueAxis.setNumberFormatOverride(StatSummaryTableModel.percentFormat);
        // Without full scale the axis fits the data instead of stretching down to zero. With full
        // scale it is pinned to 0.0–1.0, which the percent format shows as 0%–100%.
        valueAxis.setAutoRangeIncludesZero(false);
        if(useFullScale) {
            valueAxis.setRange(0.0, 1.0);
        }
        XYPlot plot = new XYPlot(dataset, timeAxis, valueAxis, null);
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
        // Lines and shapes are both drawn, and this object supplies every point's tooltip.
        renderer.setBaseToolTipGenerator(this);

        plot.setRenderer(renderer);
        JFreeChart chart = new JFreeChart(title, ChartHelper.getPreferredTitleFont(), plot, dataset.getSeriesCount() > 1);
        // Any later change to the title, such as font edits, is saved through ChartHelper.
        chart.getTitle().addChangeListener((tce) -> {
            ChartHelper.saveTitleConfig(tce.getTitle());
        });
        // Panning is allowed along the time axis only.
        plot.setDomainPannable(true);
        plot.setRangePannable(false);    	
        ChartUtilities.applyCurrentTheme(chart);

        return chart;
    }


	/**
	 * The capability flags below report what the chart host may offer. Yield trends need no tests,
	 * accept groups and line fitting, and reject per-test grouping, binning and sequential groups.
	 */
	@Override
	public boolean needsTests() {
		return false;
	}


	@Override
	public boolean allowsGroups() {
		return true;
	}


	@Override
	public boolean drawsLimits() {
		return false;
	}


	@Override
	public boolean allowsLineFitting() {
		return true;
	}


	@Override
	public boolean allowsGroupByTest() {
		return false;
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
	public boolean allowsGroupSortParam() {
		return false;
	}


	@Override
	public boolean allowSequentialGroups() {
		return false;
	}


	@Override
	public boolean isShowOnePlotAtATime() {
		return false;
	}


	@Override
	public ChartHelper.ChartSize getChartSize() {
		// Returns the size fixed at construction.
		return chartSize;
	}


	@Override
	public String getTitle() {
		return "Yield Trend";
	}


	@Override
    public String generateToolTip(XYDataset dataset, int series, int item) {
        // The x value is the point's millisecond timestamp, matching the key written in getCharts.
        // An unknown time yields null and no tooltip.
        long dt = (long) dataset.getXValue(series, item);
        return toolTips.get(dt);
    }


	@Override
	public boolean isLabelGroups() {
		return false;
	}


	@Override
	public boolean isRequireGroups() {
		return false;
	}


	@Override
	public String[] getDefaultGroups() {
		// No default grouping is suggested.
		return null;
	}


	@Override
	public String getTypeName() {
		return "Yield Trend";
	}

}
