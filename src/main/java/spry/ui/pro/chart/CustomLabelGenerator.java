/*
 * Extends JFreeChart's standard XY item label generator with no overrides, so it labels items
 * exactly as its parent does.
 */
package spry.ui.pro.chart;

import org.jfree.chart.labels.StandardXYItemLabelGenerator;

public class CustomLabelGenerator extends StandardXYItemLabelGenerator
{
}
