/*
 * Builds Pareto bar charts from result summaries, with a cumulative-percentage line on a second
 * axis. getCharts expects makeDatasets to fill datasets and labels, paired by index. Subclasses
 * typically build each pair with makeDs, which filters the summaries, keeps the top entries by a
 * given order, optionally adds an Others bar, and sorts bars by descending value. makeChart turns
 * each pair into a bar chart, and draw wraps the charts in Swing panels after setting the data
 * store. Options read from NewOptionsManager decide whether the Others bar appears and what text
 * labels the bars.
 */
package spry.ui.pro.chart;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.DataUtilities;
import org.jfree.data.DefaultKeyedValues;
import org.jfree.data.KeyedValues;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.util.SortOrder;

import spry.model.DataStore;
import spry.model.part.PartInsertion;
import spry.model.util.ResultsSummary;
import spry.util.NewOptionsManager;

public abstract class Pareto<T extends ResultsSummary<?, ?>> implements DataStoreChart {
	/**
	 * Caps the number of bars per chart; getChartSize also divides it by the chart count.
	 */
	protected static final int MAX_ENTRIES_IN_PARETO = 20;
	/**
	 * Each element holds bar values at index 0 and cumulative fractions at index 1; element i is
	 * titled by labels entry i.
	 */
	protected List<CategoryDataset[]> datasets = Lists.newArrayList();
	protected List<String> labels = Lists.newArrayList();
	protected ChartHelper.ChartSize chartSize = ChartHelper.ChartSize.Large;
	/**
	 * Read once in the constructor, so a later change to the option does not affect an existing
	 * instance.
	 */
	protected boolean includeOthers = false;
	private Set<PartInsertion> excludedParts = null;

	protected Pareto() {
        includeOthers = NewOptionsManager.getInstance().optionIsTrue("Include Others Category in Paretos");
    }
	
	protected abstract void makeDatasets();

	/**
	 * The store is set first because getCharts rebuilds the datasets straight away.
	 */
	public List<JComponent> draw(DataStore ds) {
		setDataStore(ds);
		List<ChartOutput> charts = getCharts();
		List<JComponent> panels = Lists.newArrayList();
		
		if (charts != null) {
			for (ChartOutput chart: charts) {
				JPanel panel = makeOnePanel(chart);
				if (panel != null) {
					panels.add(panel);
				}
			}
		}
		
		return panels;
	}
	
	public List<ChartOutput> getCharts() {
		makeDatasets();
		// A null list makes getCharts return null, which draw treats as no charts.
		if (datasets == null)
			return null;
		List<ChartOutput> charts = Lists.newArrayList();
		int index = 0;
		for (CategoryDataset[] cds: datasets) {
			// A dataset pair with no matching label is skipped, so extra datasets beyond the label
			// count produce no chart.
			if (labels.size() > index) {
				JFreeChart chart = makeChart(cds, labels.get(index++));
				if (chart != null) {
					charts.add(ChartOutput.getJFreeOutput(chart));
				}
			}
		}
		
		return charts;
	}
	
	private JFreeChart makeChart(CategoryDataset[] datasets, String label) {
		// The title is cut to its first 50 characters, so an 80-character label shows only 50.
		JFreeChart chart = ChartFactory.createBarChart(
							label.substring(0, label.length() > 50 ? 50 : label.length()),
							getCategoryAxisLabel(), getValueAxisLabel(), datasets[0]);
		// Edits made to the title later are handed to ChartHelper to be saved.
		chart.getTitle().addChangeListener(tce ->
			ChartHelper.saveTitleConfig(tce.getTitle())
		);
		chart.addSubtitle(new TextTitle(getSubtitle()));

		chart.removeLegend();
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		CategoryAxis domainAxis = plot.getDomainAxis();
		CategoryDataset ds = datasets[0];
		// Tooltips show the full category names
		List<Comparable> rowKeys = ds.getRowKeys();
		for (Comparable c : rowKeys) {
			domainAxis.addCategoryLabelToolTip(c, c.toString());
		}
		domainAxis.setLowerMargin(0.02);
		domainAxis.setUpperMargin(0.02);
		domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		domainAxis.setCategoryMargin(0.05);
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// Bar values are whole counts, so the axis shows integer ticks only.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setUpperMargin(0.12);
		
		CategoryItemRenderer renderer = plot.getRenderer(0);
		// Item labels: {2} is the count, {4} the percentage
		boolean showPct = NewOptionsManager.getInstance().optionIsTrue("Show Pct on Pareto");
		boolean showCount = NewOptionsManager.getInstance().optionIsTrue("Show Count on Pareto");
		// With both options on, a bar of 30 out of 120 is labelled "30 (25%)". With both off,
		// labels stay enabled but show empty text.
		String format = "";
		if (showCount) {
			format = showPct ? "{2} ({4})" : "{2}";
		}
		else {
			format = showPct ? "{4}" : "";
		}
	    renderer.setSeriesItemLabelGenerator(0,
	      new StandardCategoryItemLabelGenerator(format, NumberFormat.getInstance()));
	    renderer.setSeriesItemLabelsVisible(0, true);
		renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());

	    LineAndShapeRenderer renderer2 = new LineAndShapeRenderer();
	    renderer2.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
	    
		NumberAxis axis2 = new NumberAxis(getSecondAxisLabel());
		// Cumulative values are fractions from 0 to 1, so the percent format shows them as 0% to
		// 100%.
		axis2.setNumberFormatOverride(NumberFormat.getPercentInstance());
	    plot.setRangeAxis(1, axis2);
	    plot.setDataset(1, datasets[1]);
	    plot.setRenderer(1, renderer2);
	    // Maps the line dataset to the percent axis; otherwise it would be scaled against the
	    // count axis.
	    plot.mapDatasetToRangeAxis(1, 1);
	    // FORWARD draws the bars first and the cumulative line over them.
	    plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		
		ChartUtilities.applyCurrentTheme(chart);
		return chart;
	}

	private JPanel makeOnePanel(ChartOutput chart) {
		ChartPanel chartPanel = new ChartPanel(chart.getChart());
		chartPanel.setPreferredSize(new java.awt.Dimension(550, 270));
		chartPanel.setMouseWheelEnabled(true);
		return chartPanel;
	}

	protected String getSecondAxisLabel() {
		return "Cumulative Percent Failed";
	}

	public ChartHelper.ChartSize getChartSize() {
		if (labels.size() == 0)
			return ChartHelper.ChartSize.Small;
		// Integer division picks the size. For example, 5 charts give ratio 4 (Small), 8 give 2
		// (Medium), and 15 give 1 (Large). Above 20 the ratio is 0, which is also Large.
		int ratio = MAX_ENTRIES_IN_PARETO / labels.size();
		if (ratio >= 3) {
			chartSize = ChartHelper.ChartSize.Small;
		} else {
			if (ratio >= 2) {
				chartSize = ChartHelper.ChartSize.Medium;
			} else {
				chartSize = ChartHelper.ChartSize.Large;
			}
		}
		
		return chartSize;
	}

	public String getTitle() {
		if (!labels.isEmpty()) {
			return labels.get(0);
		}
		return "";
	}

	public boolean allowsGroups() {
		return false;
	}

	public boolean drawsLimits() {
		return false;
	}
	
	protected abstract String getCategoryAxisLabel();
	protected abstract String getValueAxisLabel();
	protected abstract String getSubtitle();

	public boolean allowsLineFitting() {
		return false;
	}

	public boolean allowsRangedBins() {
		return false;
	}
	
	public boolean allowsGroupSortParam() {
		return false;
	}

	public boolean allowSequentialGroups() {
		return false;
	}

	public boolean isShowOnePlotAtATime() {
		return false;
	}

	/**
	 * The returned value is both a bar's height and what gets summed into Others.
	 */
	protected abstract long getValue(T summary);
	protected abstract String getSummaryName(Object key);

	/**
	 * Make the datasets for the Pareto
	 * @param summaries - all available summaries to choose from
	 * @param includeInSet - filter to select summaries in the set of interest
	 * @param comparer - to order the summaries for top N
	 * @param dsOneName - name for the first dataset 
	 * @param dsTwoName - name for the second dataset
	 * @return two datasets - first is the actual data, second is the cumulative percentage
	 */
	protected CategoryDataset[] makeDs(Collection<T> summaries, Predicate<T> includeInSet, Comparator<T> comparer, String dsOneName, String dsTwoName) {
		// The filtered view is copied into a list so it can be sorted and sliced.
		List<T> toUse = Lists.newArrayList(Collections2.filter(summaries, includeInSet));
		long otherCount = 0;
		// The comparator is used only when more than the cap pass the filter; otherwise bars are
		// ordered by value alone further down.
		if (toUse.size() > MAX_ENTRIES_IN_PARETO) {
			Collections.sort(toUse, comparer);
			List<T> all = toUse;
			// For example, 25 passing summaries give 20 bars, and the values of the remaining 5
			// are summed into otherCount.
			toUse = all.subList(0, MAX_ENTRIES_IN_PARETO);
			for (T other: all.subList(MAX_ENTRIES_IN_PARETO, all.size())) {
				otherCount += getValue(other);
			}
		}
		DefaultKeyedValues data = new DefaultKeyedValues();
		for (T summary: toUse) {
			// A name returned twice replaces the earlier value rather than adding to it.
			data.addValue(getSummaryName(summary.getSummaryKey()), getValue(summary));
		}
		// Others appears only when the option is on and the leftover total is positive.
		if (otherCount > 0 && includeOthers) {
			data.addValue("Others", otherCount);
		}
		// An empty result is only logged, and empty datasets are still built and returned.
		if (data.getItemCount() == 0) {
			Logger.getLogger("spry.ui").warning("No summaries in the selected data set had useful values.");
		}
		// Sorting after Others is added places Others by its value, not necessarily last.
		data.sortByValues(SortOrder.DESCENDING);
		// Values 50, 30 and 20 give cumulative fractions 0.5, 0.8 and 1.0.
		KeyedValues cumulative = DataUtilities.getCumulativePercentages(data);
		
		CategoryDataset dataset = DatasetUtilities.createCategoryDataset(dsOneName, data);
		CategoryDataset dataset2 = DatasetUtilities.createCategoryDataset(dsTwoName, cumulative);
		
		CategoryDataset[] ds = new CategoryDataset[2];
		ds[0] = dataset;
		ds[1] = dataset2;
		
		return ds;
	}

	public boolean isLabelGroups() {
		return false;
	}
	
	public boolean allowsGroupByTestPF() {
		return false;
	}

	public boolean isRequireGroups() {
		return false;
	}

	public String[] getDefaultGroups() {
		return null;
	}

	public void setExcludedParts(Set<PartInsertion> value) {
		// Keeps the caller's set reference as given.
		excludedParts = value;
	}

	public Set<PartInsertion> getExcludedParts() {
		return excludedParts;
	}

}
