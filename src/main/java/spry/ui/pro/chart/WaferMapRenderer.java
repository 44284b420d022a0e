package spry.ui.pro.chart;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;

/**
 * JFreeChart's WaferMapRenderer with two more paint index methods: {@link #BIN_INDEX} gives each bin
 * (or other whole value) its own colour and legend entry, {@link #PARAMETRIC_INDEX} colours a value on
 * a blue to red scale. Also holds the drawing options the {@link WaferMapPlot} reads.
 */
public class WaferMapRenderer extends org.jfree.chart.renderer.WaferMapRenderer {

	private static final long serialVersionUID = 1L;

	/** One colour per bin number; bin 1 is green. */
	public static final int BIN_INDEX = 2;
	/** Colour on a continuous scale from the lowest (blue) to the highest (red) value. */
	public static final int PARAMETRIC_INDEX = 3;

	private static final int PARAMETRIC_LEGEND_STEPS = 10;

	private static final Color[] BIN_COLORS = { Color.RED, new Color(0, 102, 204), Color.YELLOW, Color.MAGENTA,
			Color.CYAN, Color.ORANGE, Color.PINK, Color.GRAY, new Color(128, 0, 0), new Color(0, 0, 128),
			new Color(128, 128, 0), new Color(128, 0, 128), new Color(0, 128, 128), new Color(153, 102, 51),
			new Color(255, 153, 102), new Color(153, 153, 255) };

	private final int paintMethod;
	private boolean printChipValue = false;
	private boolean showWaferCircle = false;
	private boolean showSurroundingGrid = false;
	private Map<String, String> binDescriptions = null;
	private Map<Integer, Paint> colorOverrides = new TreeMap<>();

	public WaferMapRenderer(Integer paintLimit, Integer paintIndexMethod) {
		super(paintLimit, paintIndexMethod);
		paintMethod = paintIndexMethod == null ? VALUE_INDEX : paintIndexMethod;
	}

	public boolean isPrintChipValue() {
		return printChipValue;
	}

	/** @param value true to print each die's value on it */
	public void setPrintChipValue(boolean value) {
		printChipValue = value;
	}

	public boolean isShowWaferCircle() {
		return showWaferCircle;
	}

	/** @param value true to draw the wafer's edge around the dies */
	public void setShowWaferCircle(boolean value) {
		showWaferCircle = value;
	}

	public boolean isShowSurroundingGrid() {
		return showSurroundingGrid;
	}

	/** @param value true to outline every die position of the map, tested or not */
	public void setShowSurroundingGrid(boolean value) {
		showSurroundingGrid = value;
	}

	/**
	 * @param descriptions legend text by value, keyed by {@code Double.toString} of the value
	 */
	public void setBinDescriptions(Map<String, String> descriptions) {
		binDescriptions = descriptions;
	}

	/** @return the legend text of a value: its description if there is one, else the value */
	public String getDescription(Number value) {
		if (value == null) {
			return "";
		}
		if (binDescriptions != null) {
			String desc = binDescriptions.get(Double.toString(value.doubleValue()));
			if (desc != null) {
				return desc;
			}
		}
		return formatValue(value);
	}

	/** Gives the dies whose (whole) value is index the paint instead of the computed colour. */
	public void setColorForIndex(Integer index, Paint paint) {
		if (index != null && paint != null) {
			colorOverrides.put(index, paint);
		}
	}

	public static String formatValue(Number value) {
		double d = value.doubleValue();
		if (d == Math.rint(d) && Math.abs(d) < 1e9) {
			return Long.toString((long) d);
		}
		return String.format("%.4g", d);
	}

	@Override
	public Paint getChipColor(Number value) {
		if (value == null) {
			return Color.WHITE;
		}
		double d = value.doubleValue();
		if (paintMethod == BIN_INDEX || paintMethod == PARAMETRIC_INDEX) {
			if (d == Math.rint(d) && colorOverrides.containsKey((int) d)) {
				return colorOverrides.get((int) d);
			}
		}
		if (paintMethod == BIN_INDEX) {
			int bin = (int) Math.round(d);
			return bin == 1 ? Color.GREEN : BIN_COLORS[Math.floorMod(bin, BIN_COLORS.length)];
		}
		if (paintMethod == PARAMETRIC_INDEX) {
			double[] range = getValueRange();
			double fraction = range[1] > range[0] ? (d - range[0]) / (range[1] - range[0]) : 0.5;
			return scaleColor(fraction);
		}
		return super.getChipColor(value);
	}

	private static Color scaleColor(double fraction) {
		fraction = Math.max(0, Math.min(1, fraction));
		return Color.getHSBColor((float) (0.667 * (1 - fraction)), 0.85f, 0.95f);
	}

	/** @return the low and high ends of the colour scale of the plot's dataset */
	private double[] getValueRange() {
		double min = Double.NaN;
		double max = Double.NaN;
		org.jfree.data.general.WaferMapDataset dataset = getPlot() == null ? null : getPlot().getDataset();
		if (dataset instanceof WaferMapDataset) {
			WaferMapDataset wd = (WaferMapDataset) dataset;
			if (wd.getAllGroupsMinValue() != null && !wd.getAllGroupsMinValue().isNaN()) {
				min = wd.getAllGroupsMinValue();
			}
			if (wd.getAllGroupsMaxValue() != null && !wd.getAllGroupsMaxValue().isNaN()) {
				max = wd.getAllGroupsMaxValue();
			}
		}
		if (dataset != null) {
			if (Double.isNaN(min) && dataset.getMinValue() != null) {
				min = dataset.getMinValue().doubleValue();
			}
			if (Double.isNaN(max) && dataset.getMaxValue() != null) {
				max = dataset.getMaxValue().doubleValue();
			}
		}
		return new double[] { min, max };
	}

	@Override
	public LegendItemCollection getLegendCollection() {
		if (paintMethod != BIN_INDEX && paintMethod != PARAMETRIC_INDEX) {
			return super.getLegendCollection();
		}
		LegendItemCollection result = new LegendItemCollection();
		org.jfree.data.general.WaferMapDataset dataset = getPlot() == null ? null : getPlot().getDataset();
		if (dataset == null) {
			return result;
		}
		Shape shape = new Rectangle2D.Double(-5d, -5d, 10d, 10d);
		if (paintMethod == BIN_INDEX) {
			Set<Double> values = new TreeSet<>();
			for (Object value : dataset.getUniqueValues()) {
				if (value instanceof Number) {
					values.add(((Number) value).doubleValue());
				}
			}
			for (Double value : values) {
				String label = getDescription(value);
				result.add(new LegendItem(label, label, null, null, shape, getChipColor(value)));
			}
		} else {
			double[] range = getValueRange();
			if (Double.isNaN(range[0]) || Double.isInfinite(range[0]) || Double.isNaN(range[1])
					|| Double.isInfinite(range[1])) {
				return result;
			}
			int steps = range[1] > range[0] ? PARAMETRIC_LEGEND_STEPS : 1;
			double step = (range[1] - range[0]) / steps;
			for (int i = steps - 1; i >= 0; i--) {
				double low = range[0] + i * step;
				String label = steps == 1 ? String.format("%.4g", low)
						: String.format("%.4g - %.4g", low, low + step);
				result.add(new LegendItem(label, label, null, null, shape, scaleColor((i + 0.5) / steps)));
			}
		}
		return result;
	}
}
