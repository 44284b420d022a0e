/*
 * Adds a default method that tags a component with client properties: WHOLEPAGE set true, SIZE set
 * to the Large chart size, and ANALYSIS set to this analysis.
 */
package spry.ui.util;

import javax.swing.JComponent;

import spry.ui.pro.chart.ChartHelper;
import spry.ui.view.BaseModelView;

public interface TableBasedAnalysis extends BaseModelView {
	
	/**
	 * Set default table properties
	 */
	default public void setClientProperties(JComponent c) {
		c.putClientProperty("WHOLEPAGE", Boolean.TRUE);
		c.putClientProperty("SIZE", ChartHelper.ChartSize.Large);
		c.putClientProperty("ANALYSIS", this);
	}

}
