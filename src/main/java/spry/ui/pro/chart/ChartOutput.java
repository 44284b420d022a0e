/*
 * Wraps a chart view's result as either a JFreeChart or a plain Swing component with its own
 * stream saver, so callers check useChart to know which getters carry the content.
 */
package spry.ui.pro.chart;

import java.io.OutputStream;
import java.util.function.Consumer;

import javax.swing.JComponent;

import org.jfree.chart.JFreeChart;

public interface ChartOutput {
	JFreeChart getChart();
	Object getState();
	/**
	 * True means getChart holds the result; false means getState and getOtherSaver do instead.
	 */
	boolean useChart();
	Consumer<OutputStream> getOtherSaver();
	static ChartOutput getJFreeOutput(JFreeChart chart) {
		return new ChartOutput() {

			@Override
			public JFreeChart getChart() {
				return chart;
			}

			@Override
			public Object getState() {
				return null;
			}

			@Override
			public boolean useChart() {
				return true;
			}

			@Override
			public Consumer<OutputStream> getOtherSaver() {
				return null;
			}
			
		};
	}
	
	/**
	 * The component comes back from getState, since getChart returns null for this variant.
	 */
	static ChartOutput getNonChartOutput(JComponent chart, Consumer<OutputStream> saver ) {
		return new ChartOutput() {

			@Override
			public JFreeChart getChart() {
				return null;
			}

			@Override
			public Object getState() {
				return chart;
			}

			@Override
			public Consumer<OutputStream> getOtherSaver() {
				return saver;
			}
			@Override
			public boolean useChart() {
				return false;
			}
			
		};
	}
}
