package spry.ui.util;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows numbers in table cells through a number format.
 */
public class NumberRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	private NumberFormat formatter;

	public NumberRenderer(NumberFormat formatter) {
		this.formatter = formatter;
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	public Format getFormatter() {
		return formatter;
	}

	@Override
	protected void setValue(Object value) {
		if (value instanceof Number && formatter != null && !isNotFinite((Number) value)) {
			setText(formatter.format(value));
		} else {
			setText(value == null ? "" : value.toString());
		}
	}

	private static boolean isNotFinite(Number n) {
		return (n instanceof Double || n instanceof Float) && !Double.isFinite(n.doubleValue());
	}

	/** For fractions, shown as percents. */
	public static NumberRenderer getPercentRenderer() {
		return new NumberRenderer(NumberFormat.getPercentInstance());
	}

	/** For process capability values, three decimals. */
	public static NumberRenderer getCpkRenderer() {
		return new NumberRenderer(new DecimalFormat("0.000"));
	}

	/** For measured values of any magnitude. */
	public static NumberRenderer getScientificRenderer() {
		return new NumberRenderer(new DecimalFormat("0.0000E0"));
	}
}
