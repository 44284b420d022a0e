package spry.ui.pro.chart;

/**
 * JFreeChart's WaferMapDataset with die coordinates that may start anywhere (JFreeChart's start at 0),
 * a rotation, and a value scale that several maps can share.
 */
public class WaferMapDataset extends org.jfree.data.general.WaferMapDataset {

	private static final long serialVersionUID = 1L;

	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	private double rotation = 0;
	private Double allGroupsMaxValue = null;
	private Double allGroupsMinValue = null;

	public WaferMapDataset(int maxX, int maxY, int minX, int minY) {
		this(maxX, maxY, null, minX, minY);
	}

	public WaferMapDataset(int maxX, int maxY, Number chipSpace, int minX, int minY) {
		super(Math.max(maxX - minX + 1, 1), Math.max(maxY - minY + 1, 1), chipSpace);
		this.minX = Math.min(minX, maxX);
		this.minY = Math.min(minY, maxY);
		this.maxX = Math.max(minX, maxX);
		this.maxY = Math.max(minY, maxY);
	}

	/** Stores the value; a die outside the bounds given to the constructor widens them. */
	@Override
	public void setValue(Number value, Comparable chipx, Comparable chipy) {
		super.setValue(value, chipx, chipy);
		if (chipx instanceof Number && chipy instanceof Number) {
			int x = ((Number) chipx).intValue();
			int y = ((Number) chipy).intValue();
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
			setMaxChipX(maxX - minX + 1);
			setMaxChipY(maxY - minY + 1);
		}
	}

	public int getMinX() {
		return minX;
	}

	public int getMinY() {
		return minY;
	}

	public int getMaxX() {
		return maxX;
	}

	public int getMaxY() {
		return maxY;
	}

	/** @return the rotation of the map in radians */
	public double getRotation() {
		return rotation;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	public Double getAllGroupsMaxValue() {
		return allGroupsMaxValue;
	}

	/** @param value the top of the colour scale when several maps share one scale */
	public void setAllGroupsMaxValue(Double value) {
		allGroupsMaxValue = value;
	}

	public Double getAllGroupsMinValue() {
		return allGroupsMinValue;
	}

	/** @param value the bottom of the colour scale when several maps share one scale */
	public void setAllGroupsMinValue(Double value) {
		allGroupsMinValue = value;
	}
}
