/*
 * Turns a chart name chosen in the menus into a DataStoreChart, builds it against a DataStore and
 * shows its drawn components in a dialog. Built-in names are merged with user-saved combined
 * charts kept in Java Preferences, where each saved value is a "|"-separated list of chart names.
 * saveCustomChart and deleteCustomChart keep the preferences node, supportedChartNameSet and
 * customChartActions in step. actionPerformed runs makeChart on a new thread, and makeChart picks
 * a chart type by matching the trimmed name, recursing through a saved combination and wrapping
 * its parts in a MultiPlot.
 */
package spry.ui.pro.chart;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import spry.model.DataStore;
import spry.model.Test;
import spry.ui.DataFileView;
import spry.ui.QuickEditApp;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

public class CreateChartAction extends AbstractAction
{
    /**
     * Some names end in a space; makeChart trims the action and compares it with trimmed literals,
     * so "Box Plot " still matches, but the untrimmed names are what go into
     * supportedChartNameSet.
     */
    public static String [] supportedChartNames = { "Combine Plot Types", "Bin Pareto", "Bin Failure Pareto",  "Box Plot ", "Drift Analysis ", "Gauge R&R", "Histogram ",
    								"Kappa Correlation",
								"Limit Analysis",   "Normal Probability Plot ", "Scatter Plot", "Stacked Bin Map", "Statistics ", "Test Fail Pareto",
    							"Trend Chart ", "Wafer Bin Map", "Wafer Map, Custom Stacked or Bin", "Wafer Parametric Map", "Yield Trend",
    								"Test Bar Chart" };
    
    private static final long serialVersionUID = 1L;
    private Object chartParam=null;
    private String commandName = null;

    static Logger logger = Logger.getLogger("spry.ui");
    
    /**
     * Set of all strings which represent to supported chart types (the user has
     * selected from the Analyze menu or Query panel). Initialized to
     * supportedChartNames, but outside clients may add to this set if the users
     * creates new grouped charts.
     */
    private static Set<String> supportedChartNameSet;

    /* Static init fills in a map mapping user bookmarks of multiple charts (multiplots and yield trends)
     * actions to the individual actions taken to make those charts. (See customChartActions in makeChart)
     */
    private static Map<String, String[]> customChartActions = Maps.newTreeMap();
    
    /**
     * Keys in the same preferences node that hold plot options rather than saved charts; the
     * static initializer skips them. The repeated "Show One Plot" is absorbed by the set.
     */
    private static Set<String> nonChartOptions = ImmutableSet.<String>builder()
    		.add( "SaveDirectory" )
    		.add( "Draw Normal Curve" )
    		.add( "Draw Separate Plot" )
    		.add( "Label Group Values" )
    		.add( "Show One Plot" )
    		.add( "Draw PAT limits" )
    		.add( "Draw limits" )
    		.add( "Filter outliers" )
    		.add( "Fit Line Using Method" )
    		.add( "Separate pins" )
    		.add( "Sequential Groups" )
    		.add( "Show One Plot" )
    		.add( "TitleFont" )
    		.add( "TitleFontSize" )
    		.add( "Use Anova" )
    		.add( "Sigma Choice" )
    		.build();

    // This initializes both supportedChartNameSet and customChartActions
    static {
    	// A TreeSet keeps the names in sorted order for whoever lists them.
    	supportedChartNameSet = Sets.newTreeSet();
    	for (String name : supportedChartNames )
    	{
    		supportedChartNameSet.add(name);
    	}
    	
    	Preferences prefs = Preferences.userNodeForPackage(MultiPlot.class);
    	try {
			for (String name : prefs.keys())
			{
				if (nonChartOptions.contains(name)) continue;
				
				// The key is added as a chart name before its value is read, so a key with no
				// value is listed but has no actions.
				supportedChartNameSet.add(name);
				String actionStr = prefs.get(name, null);
				if (actionStr != null)
				{
					// For example "Histogram |Box Plot " splits into ["Histogram ", "Box Plot "],
					// and each part is later handled as a separate makeChart action.
					String [] actions = actionStr.split("\\|"); // | is special so must escape it
					customChartActions.put(name, actions);
					logger.fine("Add custom action " + name);
				}
			}
		} catch (BackingStoreException bs) {
			// If the backing store cannot be read, only the built-in names and no custom charts
			// are available.
			bs.printStackTrace();
		}
    }
    
    /**
     * Writes to preferences and updates both in-memory collections; saving under an existing name
     * replaces its action list.
     */
    public static void saveCustomChart(String name, String value)
    {
    	Preferences prefs = Preferences.userNodeForPackage(MultiPlot.class);
    	prefs.put(name, value);
    	supportedChartNameSet.add(name);
    	customChartActions.put(name, value.split("\\|")); // | is special so must escape it
    }
    public static Collection<String> getCustomChartNames()
    {
    	// Returns the live, sorted key view, so later saves and deletes show through it.
    	return customChartActions.keySet();
    }
    public static void deleteCustomChart(String name)
    {
    	if (name == null) return;
    	Preferences prefs = Preferences.userNodeForPackage(MultiPlot.class);
    	prefs.remove(name);
    	
    	supportedChartNameSet.remove(name);
    	customChartActions.remove(name);    	
    }

    
    /**
     * Returns the live mutable set, which callers may add to.
     */
    public static Set<String> getSupportedChartNames()
    {
    	return supportedChartNameSet;
    }
    
    public static CreateChartAction getChartAction(String typeName)
    {
        return new CreateChartAction(typeName, null);
    }
    
    public static CreateChartAction getParameterizedChartAction(String typeName, Object param)
    {
        return new CreateChartAction(typeName, param);        
    }
   
    
    /**
     * For example, name "Histogram " with a list of 5 tests gives the label "Histogram for 5
     * Selected Tests"; a list of 3 or fewer, or any other param, is shown with its toString.
     */
    private CreateChartAction(String name, Object param)
    {
        super(param == null ? name
                : name + "for "
                        + (param instanceof List
                                && ((List) param).size() > 3
                                        ? ((List) param).size()
                                                + " Selected Tests"
                                        : param.toString()));
        // actionPerformed later casts this to List<Test>, so a parameter used with a chart action
        // must be a list of tests or null.
        this.chartParam = param;
        this.commandName = name;
    }
    
    

    @Override
    public void actionPerformed(ActionEvent event)
    {
    	// A null event falls back to the stored name, so the action can be run directly without a
    	// Swing event.
    	final String actionCommand = (event == null ? commandName : event.getActionCommand());
    	
        // Chart building and drawing run on a separate thread, and any Throwable is logged as a
        // warning rather than propagated.
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
            	DataStore ds = getDataStore();
                    try
                    {
                    	if (ds == null) System.out.println("DS is null in run");
                    	
                        final String startQueries = actionCommand; 
                        makeChart(ds, startQueries, (List<Test>) chartParam);
                    }
                catch (Throwable t)
                {
                    logger.warning(StringUtils.getStackTraceString(t));
                }
            }
        };
        
        Thread t = new Thread(runnable);
        t.start();
    }

    
    /**
     * Wraps a single test in a one-element list for the list overload.
     */
    public static DataStoreChart makeChart(DataStore ds, String action, Test test)
    {
    	List<Test> testList = Lists.newArrayList();
    	testList.add(test);
    	
    	return makeChart(ds, action, testList);
    }
    
    
    
    public static DataStoreChart makeChart(DataStore ds, String action, List<Test> tests)
    {
    	DataStoreChart chart = null;
    
    	boolean isMultiPlot = false;
    	
    	action = action.trim();
    	// The first four names must match exactly; the rest use contains, so the first branch
    	// whose text appears in the action wins. For example, a saved custom name such as "My
    	// Histogram Set" takes the Histogram branch before customChartActions is checked.
    	if (action.equals("Wafer Bin Map".trim()))
    	{
    		chart = new BinWaferMap(ds, false, WaferMap.getDefaultRotation(ds));
    	} 
    	else if (action.equals("Stacked Bin Map".trim()))
    	{
    		chart = new StackedBinWaferMap(ds, false);
    	}
    	else if (action.equals("Bin Pareto".trim()))
    	{
            boolean useHardBin = NewOptionsManager.getInstance()
            		.optionIsTrue("Use Hard Bin in Summary and Wafer Map");    		
    		
            chart = new BinPareto(ds, useHardBin, true);
    	}
        else if (action.equals("Bin Failure Pareto".trim()))
        {
            boolean useHardBin = NewOptionsManager.getInstance()
            		.optionIsTrue("Use Hard Bin in Summary and Wafer Map");    		
    		
            chart = new BinPareto(ds, useHardBin, false);
        }
    	else if (action.contains("Statistics ".trim()))
    	{                 
            chart = new StatsPanel(ds, tests);
    	} 
    	else if (action.contains("Limit Analysis")) { 
    		chart = new LimitAnalysisPanel(ds, tests);
    	} else if (action.contains("Trend Chart ".trim()))
    	{
            chart = new PartTestXYChart(ds, tests);
    	}
    	else if (action.contains("Drift Analysis ".trim()))
    	{
    		chart = new DriftAnalysis(ds, tests);
    	}
    	else if (action.contains("Histogram ".trim()))
    	{
            chart = new PartTestHistogram(ds, tests);
    	}
    	else if (action.contains("Normal Probability Plot ".trim()))
    	{
    		chart = new NormalPlot(ds, tests);
    	} 
        else if (action.contains("Test Fail Pareto".trim()))
        {
            chart = new TestFailPareto(ds);
            System.out.println("made " +chart);
        } 
        else if (action.contains("Test Bar Chart".trim()))
        {
            chart = new TestBarChart(ds, tests);
        }
    	else if (action.contains("Box Plot ".trim()))
    	{
            chart = new BoxPlot(ds, tests);
    	}
    	else if (action.contains("Scatter Plot".trim()))
    	{
    		chart = new ScatterPlot(ds);
    	}
    	else if (action.contains("Yield Trend".trim()))
		{
			// Yield trend setup is delegated to ChartHelper, which returns the chart.
			chart = ChartHelper.defineCustomYieldTrend(ds);
		} else if (action.contains("Combine Plot Types".trim()))
		{
            // Combined plots are defined through a dialog, and the result is marked as a
            // multiplot.
            MultiPlotDialog mpd = new MultiPlotDialog(ds, true);
    		chart = mpd.getPlot();
    		isMultiPlot = true;
		}
    	else if (action.contains("Wafer Parametric Map".trim()))
		{
			chart = new ParametricWaferMap(ds, tests);
		}
        else if (action.contains("Test Stats Table".trim()))
        {
            chart = new TestStatisticsTable(ds, tests);
        }
        else if (action.contains("Kappa Correlation".trim()))
        {
            chart = new KappaCorrelation(ds);
        }
    	else if (action.contains("Wafer Map, Custom Stacked or Bin".trim()))
    	{
        	// A null store happens when this is a part of a saved combination; a proxy stands in
        	// until a store is available.
        	if (ds == null) {
        		chart = new CustomWaferMapProxy();
        	} else {
        		chart = ChartHelper.defineCustomWaferMap(ds);
        	}
    	}
    	else if (action.contains("Gauge R&R".trim())) {
    		chart = new GaugeRR(ds, tests);
    	} else if (customChartActions.containsKey(action))
    	{
    		List<DataStoreChart> charts = Lists.newArrayList();
    		
    		for (String nextChart : customChartActions.get(action))
    		{
    			// Parts are built with no store and no tests, so none is displayed on its own
    			// here; a part naming another saved combination recurses again.
    			DataStoreChart nestedChart = makeChart(null, nextChart, (List<Test>) null);
    			if (nestedChart != null) charts.add(nestedChart);
    		}
    		
    		// If no part could be built, chart stays null and nothing is displayed or returned.
    		if (charts.size() > 0)
    		{
    			chart = new MultiPlot(ds, charts);
    			isMultiPlot = true;
    		}
    	}
    	
    	// Drawing needs a store, so with a null ds the chart is returned undrawn for the caller to
    	// use.
    	if (chart != null && ds != null)
		{
    		displayCharts(chart.draw(ds), isMultiPlot, chart);
		}
		
    	return chart;
    }
    
    public static void displayCharts(List<JComponent> charts, boolean isMultiPlot, DataStoreChart chart)
    {
		// The dialog title, frame size and one-plot-at-a-time flag all come from the chart.
		ChartHelper.showPanelsInDialog(charts, chart.getTitle(), chart.getChartSize(), chart.isShowOnePlotAtATime());    	
    }
    
     private DataStore getDataStore()
    {    	
        // Returns null when no file view is open; run still calls makeChart then, which builds the
        // chart but does not display it.
        final DataFileView dfView = QuickEditApp.getInstance().getCurrentView();
        if (dfView == null) return null;
        return dfView.getDataStore();
    }

}
