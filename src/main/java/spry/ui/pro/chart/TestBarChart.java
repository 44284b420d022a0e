package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.event.TitleChangeEvent;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.ui.TextAnchor;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.util.GroupResults;
import spry.util.NewOptionsManager;

/**
 * Draw a bar chart based on test results. Each test selected will be a bar in the chart.
 * 
 * In order for this to work right we store data not in Results but in BasicSummary objects.
 *
 */
public class TestBarChart extends PartTestChart {
	List<Collection<BasicSummary<?>>> summaries = null;
	
	/**
	 * Constructor for Test Bar Chart
	 * @param ds DataStore to use
	 * @param t List of tests to draw
	 */
	public TestBarChart(DataStore ds, List<Test> t) {
		super(ds, t);
		setSummaries(ds);
	}
	
	/**
	 * Multi test charts are drawn differently than single test.
	 * @see spry.ui.pro.chart.PartTestChart#drawOnePanel(spry.ui.pro.chart.ChartOutput, spry.model.Test)
	 */
	@Override
	protected JPanel drawOnePanel(ChartOutput chart, Test test) {
		return null;
	}
	
	/**
	 * Multi test charts are drawn differently than single test.
	 * @see spry.ui.pro.chart.PartTestChart#makeOneChart(java.util.Map, spry.model.Test)
	 */
	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
		return null;
	}
	
	@Override
	public List<ChartOutput> getCharts() {
		CategoryDataset cds = makeDataset(tests);
		if (cds == null) return null;
		List<ChartOutput> charts = Lists.newArrayList();
		JFreeChart chart = makeChart(cds, "Tests");
		if (chart!=null) 
			charts.add(ChartOutput.getJFreeOutput(chart));
		return charts;
	}
	
	@Override
	protected List<JComponent> makeMultiTestChart(boolean usePF, DataStore dataStore) {
		String title = graphLabel;
		if (title == null) {
			StringBuilder titleBuilder = new StringBuilder();
			for (Test test : tests) {
				titleBuilder.append(test.toString());
				titleBuilder.append(" ");
			}
			titleBuilder.append(" ");
			title = titleBuilder.toString();
		}
		
		CategoryDataset cds = makeDataset(tests);
		if (cds == null) return null;
		List<ChartOutput> charts = Lists.newArrayList();
		JFreeChart chart = makeChart(cds, "Tests");
		if (chart!=null) charts.add(ChartOutput.getJFreeOutput(chart));
		
		List<JComponent> list = Lists.newArrayList();
		list.add(makeOnePanel(ChartOutput.getJFreeOutput(chart)));
		return list;
		
	}
	
	private JPanel makeOnePanel(ChartOutput chart) {

		ChartPanel chartPanel = new ChartPanel(chart.getChart());
		chartPanel.setPreferredSize(new Dimension(850, 670));
		chartPanel.setMouseWheelEnabled(true);
		return chartPanel;

	}
	
	/**
	 * Make a dataset from our test list.
	 * 
	 * We assume the tests are all different.
	 * 
	 * A bar consists of two parts. The height of the lower part is
	 * the passes. The upper part is the fails..
	 * So the overall height is # units, = #passes+#failures.
	 * Each bar is a different test.
	 * 
	 * The series is a value of {pass, fail}, which will be stacked.
	 */
	private CategoryDataset makeDataset(List<Test> testList) {
		
		String cats[] = new String[] {"Pass","Fail"};
		
		// make the set to hold summaries, and the order.
		//
		
		Set<Test> testSet = new HashSet<Test>(testList);
		
		Map<Test,BasicSummary<?>> usedSummaryMap =
				summaries.stream().flatMap(su -> su.stream())
					.filter(s -> testSet.contains(s.getTest()))
					.collect(Collectors.toMap(s -> s.getTest(), s -> s));
		
		List<BasicSummary<?>> orderedSummaries = new ArrayList<>(usedSummaryMap.size());
		for (Test t : testList) {
			orderedSummaries.add(usedSummaryMap.get(t));
		}

		 
		String tests[] = new String[orderedSummaries.size()];
		
		double [][] counts = new double[2][orderedSummaries.size()];
		
		int i = 0;
		
		Set<String> names = new HashSet<String>();
		
		boolean setUseNumber = false;
		
		// set option so we use show number if needed
		if (!NewOptionsManager.getInstance().optionIsTrue(
					"Include Test Number in Displayed Test Name")) {
			for (BasicSummary<?> s : orderedSummaries) {
				String name = s.getTest().toString();
				if (names.contains(name)) {
					setUseNumber = true;
					NewOptionsManager.getInstance()
						.setTransientOption("Include Test Number in Displayed Test Name");
					break;
				}
				names.add(name);
			}
		}

		// make tests, counts
		for (BasicSummary<?> s : orderedSummaries ) {
			tests[i] = s.getTest().toString();
			counts[0][i] = (s.getExecutions() - s.getFailures());
			counts[1][i] = s.getFailures();
			i++;
		}
		
		if (setUseNumber)
			NewOptionsManager.getInstance()
			.unsetTransientOption("Include Test Number in Displayed Test Name");
		
		return DatasetUtilities.createCategoryDataset(cats, tests, counts);
	}
	
	/**
	 * Draw a stacked bar chart.
	 * 
	 * Each bar stacks the pass and fail counts, so we have the row
	 * dimension be {pass,fail} and the column (category) dimension be the test.
	 */
	private JFreeChart makeChart(CategoryDataset dataset, String label) {
			 
		JFreeChart chart = ChartFactory.createStackedBarChart(
				label.substring(0, (label.length() > 50 ? 50 : label.length())),
				getCategoryAxisLabel(), getValueAxisLabel(), 
				dataset, PlotOrientation.VERTICAL, true, true, false);
		
		chart.getTitle().addChangeListener((TitleChangeEvent tce)
				-> ChartHelper.saveTitleConfig(tce.getTitle()));
		
		CategoryPlot plot = (CategoryPlot)chart.getPlot();

	    CategoryAxis domainAxis = plot.getDomainAxis();
		
		CategoryDataset ds = dataset;
		List<Comparable> rowKeys = ds.getRowKeys();
		
		for (Comparable c : rowKeys) {
			domainAxis.addCategoryLabelToolTip(c, c.toString());
		}
		
		domainAxis.setLowerMargin(0.02); // margin at chart edge, category
		domainAxis.setUpperMargin(0.02);
		domainAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_90);
		domainAxis.setCategoryMargin(0.1); // margin at category
		
		NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setUpperMargin(0.12); // room for labels
		
		CategoryItemRenderer renderer = plot.getRenderer(0);
		
        boolean showPct = NewOptionsManager.getInstance().
                optionIsTrue("Show Pct on Pareto");
        boolean showCount = 
        		NewOptionsManager.getInstance().
                    optionIsTrue("Show Count on Pareto");
        
        String format = "";
        
        int fontSize = 10;
        
		if (showCount)
			if (showPct) {   // count and percent
				fontSize = 8;
				format = "{2} {3}"; 
			}
			else             // just count
				format = "{2}"; // {3} is pct
		else if (showPct)   // just percent
			format = "{3}";
		else 				// no labels
			format = "";
		
        renderer.setSeriesItemLabelGenerator(0, 
        		new StandardCategoryItemLabelGenerator(format,new ZeroHider()));
		renderer.setSeriesItemLabelsVisible(0, true);
		renderer.setSeriesPaint(0, Color.GREEN);
		
		renderer.setSeriesItemLabelGenerator(1, 
				new StandardCategoryItemLabelGenerator(format,new ZeroHider()));
		renderer.setSeriesItemLabelsVisible(1, true);
		renderer.setSeriesPositiveItemLabelPosition(1, 
				new ItemLabelPosition(
						ItemLabelAnchor.OUTSIDE1, 
						TextAnchor.BOTTOM_RIGHT,
						TextAnchor.BOTTOM_RIGHT, 0.0));
		
		renderer.setSeriesPaint(1, Color.RED);
		
		renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
		renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
		renderer.setBaseItemLabelFont(new Font("SansSerif",Font.BOLD,fontSize));
		
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		
		return chart;
	}
	
	/////////////////////
	//
	// Number format for the item labels
	//
	private static class ZeroHider extends NumberFormat {
		NumberFormat instance = NumberFormat.getInstance();
			
		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			return instance.format(number, toAppendTo, pos);
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			return instance.format(number, toAppendTo, pos);
		}
		
		@Override
		public Number parse(String source,ParsePosition parsePosition) {
			return instance.parse(source,parsePosition);
		}

	};
	
	///////////////////////////////////////////////////////////
	//
	// Implementation of PartTestChart methods.
	//
	//////////////////////////////////////////////////////////
	
	@Override
	public boolean needsTests() {
		return true;
	}
	
	@Override
	public boolean allowNonParametricTests() {
		return true;
	}

	@Override
	public boolean allowsGroups() {
		return true;
	}
	@Override
	public boolean allowsGroupSortParam() {
		return false;
	}
	
	@Override
	public boolean drawsLimits() {
		return false;
	}
	
	@Override
	public boolean allowsLineFitting() {
		return false;
	}
	
	@Override
	public boolean allowsDrawStats() {
		return false;
	}
	
	@Override
	public boolean allowsGroupByTest() {
		return true;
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
	public boolean allowSequentialGroups() {
		return false;
	}
	
	@Override
	public void setDataStore(DataStore ds)
	{
		setSummaries(ds);
		super.setDataStore(ds);
		
	}
	
	private void setSummaries(DataStore ds)
	{
		if (ds == null)
			return;
		 Collection dsSummaries =  ds.getPartResultHolder().getBasicSummaryList()
				 .getCombinedSummaries().values();
	
		 summaries = ImmutableList.of(dsSummaries);	
	}
	
	@Override
	public ChartHelper.ChartSize getChartSize() {
		return ChartHelper.ChartSize.Large;
	}
	
	@Override
	public boolean isShowOnePlotAtATime() {
		return false;
	}
	
	@Override
	public boolean isLabelGroups()
    {
       return false;
    };
    
    @Override
    public boolean isRequireGroups()
    {
    	return true;
    }
	
	private static String[] defaultGroups = new String[] {
		"Test"
	};
	@Override
	public String[] getDefaultGroups() {
		return defaultGroups;
	}
	
	@Override
	public String getTypeName() { return "Test Bar Chart"; }

	protected String getCategoryAxisLabel() {
		return "Test";
	}
	
	protected String getValueAxisLabel() {
		return "Number of Units";
	}
	

	@Override
	public boolean isDrawPinsAsTests() {
		return false;
	}

	@Override
	public boolean allowsLimits() {
		return false;
	}
	
}
