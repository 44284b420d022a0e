package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.util.GroupResults;

public class NormalPlot extends PartTestXYChart {

	public NormalPlot(DataStore ds, List<Test> t) {
        super(ds,t);
    }
    
    protected JPanel drawOnePanel(final ChartOutput chart,Test test)
    {
    	JPanel panel = super.drawOnePanel(chart, test);
    	if(panel instanceof ChartPanel)
    	{
    		setLimitsOnChartPanel((ChartPanel) panel, ImmutableList.of(test));
    	}
    	return panel;
    	
    	
    }

	/**
	 * Draw a single chart. Draws limits, stats and other requested
	 * options.
	 * 
	 * @param groupResults
	 *            Map of String name to GroupResults. If data is not grouped,
	 *            result is a singleton map with the name of the wafer, lot,
	 *            device, parentData or project as the key
	 * @param title
	 *            String title of chart
	 * @param tests
	 *            Tests that the chart is to draw.
	 * @param sequentialGroups
	 *            whether groups are drawn sequentially
	 * 
	 * @return chart output wrapping the normal probability scatter plot
	 */ 
	@Override
	protected ChartOutput drawOneChart(Map<String, GroupResults> groupResults, String title, List<Test> tests,
			boolean sequentialGroups) {

		PartTestXYSeries dataset = new PartTestXYSeries(groupResults, sequentialGroups, null, false, false,
				getTestResultScaler());
		XYSeriesCollection coll = new XYSeriesCollection();

		// Create series and add points from each of the series in the group
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = new XYSeries(dataset.getSeriesKey(i));
			double[] seriesResults = new double[dataset.getItemCount(i)];

			for (int j = 0; j < seriesResults.length; j++)
				seriesResults[j] = dataset.getYValue(i, j);

			Arrays.sort(seriesResults);

			for (int j = 1; j <= seriesResults.length; j++)
				series.add(seriesResults[j - 1], (double) j / seriesResults.length);
			coll.addSeries(series);
		}

		JFreeChart chart = ChartFactory
				.createScatterPlot(title, xLabel == null ? "Part" : xLabel,
						yLabel == null ? (tests != null && tests.size() == 1 ? tests.get(0).toString() : "Test results")
								: yLabel,
						coll);

		chart.getTitle().addChangeListener(tce -> ChartHelper.saveTitleConfig(tce.getTitle()));

		NumberAxis rangeAxis = new NormalPlotAxis("Normal result", 0, 1);
		rangeAxis.setAutoRange(false);
		rangeAxis.setRange(0, 1);// Matches the range of the plot's normal distribution

		XYPlot plot = chart.getXYPlot();
		plot.setRangeAxis(rangeAxis);

		drawAllTestLimits(tests, plot, false);
		ChartHelper.addLineToXYPlot(lineFittingTechnique, dataset, plot);

		ChartUtilities.applyCurrentTheme(chart);

		if (drawStatsOnChart) {
			drawStatsOnChart(groupResults, tests.get(0), chart);
		}

		return ChartOutput.getJFreeOutput(chart);
	}

	@Override
	protected void setChartLimits(Float[] scaledLimits, ChartPanel chartPanel) {
		// limits are not applied to the chart panel here
	}

	@Override
	public boolean allowsLineFitting() {
		return true;
	}

	@Override
	public boolean allowSequentialGroups() {
		return false;
	}

    /*
     * Limits are drawn in the vertical direction, not horizontal.
     * */ 
	@Override
	protected boolean getLimitsAreHorizontal() {
		return false;
	}
	
	@Override
	public String getTypeName() {
		return "Normal Probability Plot";
	}

}
