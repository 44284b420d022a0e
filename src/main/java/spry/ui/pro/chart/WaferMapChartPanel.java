package spry.ui.pro.chart;

import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.JFreeChart;

public class WaferMapChartPanel extends ChartPanel {

	WaferMapPlot waferPlot = null;
	WaferMapDataset dataSet = null;

	public WaferMapChartPanel(JFreeChart chart) {
		super(chart);
		// get a reference of the WaferMapPlot and the WaferMapDataset
		waferPlot = (WaferMapPlot) chart.getPlot();
		if (waferPlot != null)
			dataSet = waferPlot.getDataset();
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		if (waferPlot != null) {
			// find the data point that corresponds to the point under the mouse hover on the panel
			Object source = e.getSource();
			if (source instanceof WaferMapChartPanel) {
				WaferMapChartPanel chartSource = (WaferMapChartPanel) e.getSource();
				Rectangle2D plotArea = chartSource.getChartRenderingInfo().getPlotInfo().getPlotArea();
				Insets insets = getInsets();
				// Add the scaleX and scaleY calculation to compensate for any scaling
				double x = (e.getX() - insets.left) / this.getScaleX();
				double y = (e.getY() - insets.top) / this.getScaleY();
				return waferPlot.findChipAtPoint(x, y, plotArea);
			}
		}
		return "";
	}

}
