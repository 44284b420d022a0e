package spry.ui.pro.chart;

import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import spry.model.Test;

/**
 * A chart that acts on the other charts drawn for the same test (as MultiPlot draws them), for
 * example to redraw their limits.
 */
public interface RelatedChartUser {

	/**
	 * @param charts the panels drawn for the test, by the chart that drew them
	 * @param test the test they show
	 */
	void setRelatedCharts(Map<DataStoreChart, List<JComponent>> charts, Test test);
}
