package spry.ui.pro.chart;

import spry.model.WaferMapConfiguration;

/**
 * A wafer map plot set up from the wafer configuration (WCR) of the data: rotation, die size,
 * positive X/Y directions and flat orientation. Without a configuration the plot draws the dataset
 * as it is.
 */
public class ConfiguredWaferMapPlot extends WaferMapPlot {

	private static final long serialVersionUID = 1L;

	private final WaferMapConfiguration config;

	public ConfiguredWaferMapPlot(WaferMapDataset dataset, WaferMapConfiguration config) {
		super(dataset);
		this.config = config;
		if (config == null) {
			return;
		}
		if (config.getRotation() != null && dataset != null) {
			dataset.setRotation(config.getRotation().getRotation());
		}
		if (config.getDieWidth() != null && config.getDieHeight() != null && config.getDieWidth() > 0
				&& config.getDieHeight() > 0) {
			dieWidth = config.getDieWidth();
			dieHeight = config.getDieHeight();
		}
		reverseX = config.reverseX();
		reverseY = config.reverseY();
		if (config.getFlatOrientation() != null) {
			flat = String.valueOf(config.getFlatOrientation());
		}
	}

	public WaferMapConfiguration getConfiguration() {
		return config;
	}
}
