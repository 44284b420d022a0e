package spry.ui.pro.chart;

import java.util.ResourceBundle;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.util.ResourceBundleWrapper;
import org.jfree.data.Range;

/**
 * JFreeChart's ChartPanel with test limits on the range (Y) axis: the panel can zoom to the limits,
 * and restoring the auto range can include them. Also makes the localization bundle public.
 */
public class ChartPanel extends org.jfree.chart.ChartPanel {

	private static final long serialVersionUID = 1L;

	public static ResourceBundle localizationResources = ResourceBundleWrapper.getBundle("org.jfree.chart.LocalizationBundle");

	private Float lowYLimit = null;
	private Float highYLimit = null;
	private boolean includeScaleToLimits = false;

	public ChartPanel(JFreeChart chart) {
		super(chart);
	}

	public Float getLowYLimit() {
		return lowYLimit;
	}

	public void setLowYLimit(Float lowYLimit) {
		this.lowYLimit = lowYLimit;
	}

	public Float getHighYLimit() {
		return highYLimit;
	}

	public void setHighYLimit(Float highYLimit) {
		this.highYLimit = highYLimit;
	}

	public boolean isIncludeScaleToLimits() {
		return includeScaleToLimits;
	}

	/**
	 * @param value if true, restoring the auto range of the Y axis widens it to show the limits
	 */
	public void setIncludeScaleToLimits(boolean value) {
		includeScaleToLimits = value;
	}

	/** Zooms the Y axis to the span from the low to the high limit, with a margin of a tenth of it. */
	public void zoomToLimits() {
		ValueAxis axis = getRangeAxis();
		if (axis == null || lowYLimit == null || highYLimit == null || lowYLimit > highYLimit) {
			return;
		}
		double margin = (highYLimit - lowYLimit) * 0.1;
		if (margin == 0) {
			margin = lowYLimit == 0 ? 1 : Math.abs(lowYLimit) * 0.1;
		}
		axis.setRange(lowYLimit - margin, highYLimit + margin);
	}

	@Override
	public void restoreAutoRangeBounds() {
		super.restoreAutoRangeBounds();
		ValueAxis axis = getRangeAxis();
		if (!includeScaleToLimits || axis == null) {
			return;
		}
		Range range = axis.getRange();
		if (lowYLimit != null) {
			range = Range.expandToInclude(range, lowYLimit);
		}
		if (highYLimit != null) {
			range = Range.expandToInclude(range, highYLimit);
		}
		if (!range.equals(axis.getRange())) {
			axis.setRange(range);
		}
	}

	private ValueAxis getRangeAxis() {
		Plot plot = getChart() == null ? null : getChart().getPlot();
		if (plot instanceof XYPlot) {
			return ((XYPlot) plot).getRangeAxis();
		}
		if (plot instanceof CategoryPlot) {
			return ((CategoryPlot) plot).getRangeAxis();
		}
		return null;
	}
}
