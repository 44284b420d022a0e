package spry.ui.pro.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;

/**
 * JFreeChart's WaferMapPlot drawing dies at their own X/Y coordinates (any range), turned by the
 * dataset's rotation in quarter turns, optionally mirrored, with the die width/height ratio, the
 * wafer edge with its flat, the surrounding grid and die values as the renderer asks. It also tells
 * which die lies under a point.
 */
public class WaferMapPlot extends org.jfree.chart.plot.WaferMapPlot {

	private static final long serialVersionUID = 1L;

	private org.jfree.chart.renderer.WaferMapRenderer waferRenderer = null;

	protected boolean reverseX = false;
	protected boolean reverseY = false;
	protected double dieWidth = 1;
	protected double dieHeight = 1;
	/** Side of the wafer flat before rotation: U, D, L or R. */
	protected String flat = "D";

	public WaferMapPlot(WaferMapDataset dataset) {
		super(dataset);
	}

	@Override
	public WaferMapDataset getDataset() {
		return (WaferMapDataset) super.getDataset();
	}

	@Override
	public void setRenderer(org.jfree.chart.renderer.WaferMapRenderer renderer) {
		waferRenderer = renderer;
		super.setRenderer(renderer);
	}

	public org.jfree.chart.renderer.WaferMapRenderer getRenderer() {
		return waferRenderer;
	}

	private boolean rendererFlag(int which) {
		if (!(waferRenderer instanceof WaferMapRenderer)) {
			return false;
		}
		WaferMapRenderer r = (WaferMapRenderer) waferRenderer;
		return which == 0 ? r.isShowWaferCircle() : which == 1 ? r.isShowSurroundingGrid() : r.isPrintChipValue();
	}

	/** Where the dies go in a plot area. */
	private class Layout {
		int minX, maxX, minY, maxY;
		int cols0, rows0; // grid before rotation
		int turns; // clockwise quarter turns
		int cols, rows; // grid as drawn
		double w, h; // die size in pixels
		double left, top;
		Ellipse2D wafer;

		Layout(Rectangle2D area) {
			WaferMapDataset ds = getDataset();
			minX = ds.getMinX();
			maxX = ds.getMaxX();
			minY = ds.getMinY();
			maxY = ds.getMaxY();
			cols0 = maxX - minX + 1;
			rows0 = maxY - minY + 1;
			turns = (int) Math.floorMod(Math.round(ds.getRotation() / (Math.PI / 2)), 4L);
			boolean swap = turns % 2 == 1;
			cols = swap ? rows0 : cols0;
			rows = swap ? cols0 : rows0;
			double dw = swap ? dieHeight : dieWidth;
			double dh = swap ? dieWidth : dieHeight;
			double gridW = cols * dw;
			double gridH = rows * dh;
			double extent = rendererFlag(0) ? Math.hypot(gridW, gridH) * 1.02 : Math.max(gridW, gridH);
			double scale = Math.min(area.getWidth(), area.getHeight()) / extent;
			w = dw * scale;
			h = dh * scale;
			left = area.getCenterX() - cols * w / 2;
			top = area.getCenterY() - rows * h / 2;
			double d = extent * scale;
			wafer = new Ellipse2D.Double(area.getCenterX() - d / 2, area.getCenterY() - d / 2, d, d);
		}

		/** @return column and row as drawn of the die at x, y */
		int[] cell(int x, int y) {
			int c = reverseX ? maxX - x : x - minX;
			int r = reverseY ? y - minY : maxY - y;
			switch (turns) {
			case 1:
				return new int[] { rows0 - 1 - r, c };
			case 2:
				return new int[] { cols0 - 1 - c, rows0 - 1 - r };
			case 3:
				return new int[] { r, cols0 - 1 - c };
			default:
				return new int[] { c, r };
			}
		}

		/** @return x and y of the die drawn at column and row */
		int[] die(int col, int row) {
			int c;
			int r;
			switch (turns) {
			case 1:
				c = row;
				r = rows0 - 1 - col;
				break;
			case 2:
				c = cols0 - 1 - col;
				r = rows0 - 1 - row;
				break;
			case 3:
				c = cols0 - 1 - row;
				r = col;
				break;
			default:
				c = col;
				r = row;
			}
			return new int[] { reverseX ? maxX - c : c + minX, reverseY ? r + minY : maxY - r };
		}

		Rectangle2D rect(int col, int row) {
			return new Rectangle2D.Double(left + col * w, top + row * h, w, h);
		}
	}

	@Override
	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState state, PlotRenderingInfo info) {
		if (area.getWidth() <= MINIMUM_WIDTH_TO_DRAW || area.getHeight() <= MINIMUM_HEIGHT_TO_DRAW) {
			return;
		}
		if (info != null) {
			info.setPlotArea(area);
		}
		getInsets().trim(area);
		drawBackground(g2, area);
		if (getDataset() == null || waferRenderer == null) {
			return;
		}
		if (rendererFlag(0)) {
			drawWaferEdge(g2, area);
		}
		drawChipGrid(g2, area);
	}

	@Override
	protected Ellipse2D getWaferEdge(Rectangle2D plotArea) {
		return new Layout(plotArea).wafer;
	}

	@Override
	protected void drawWaferEdge(Graphics2D g2, Rectangle2D plotArea) {
		Layout layout = new Layout(plotArea);
		Ellipse2D circle = layout.wafer;
		double cut = circle.getWidth() * 0.04;
		// the side of the flat after the rotation
		String sides = "URDL";
		int side = sides.indexOf(flat == null || flat.isEmpty() ? "D" : flat.substring(0, 1));
		if (side < 0) {
			side = 2;
		}
		side = (side + layout.turns) % 4;
		Rectangle2D keep;
		switch (side) {
		case 0:
			keep = new Rectangle2D.Double(circle.getX(), circle.getY() + cut, circle.getWidth(), circle.getHeight());
			break;
		case 1:
			keep = new Rectangle2D.Double(circle.getX(), circle.getY(), circle.getWidth() - cut, circle.getHeight());
			break;
		case 3:
			keep = new Rectangle2D.Double(circle.getX() + cut, circle.getY(), circle.getWidth(), circle.getHeight());
			break;
		default:
			keep = new Rectangle2D.Double(circle.getX(), circle.getY(), circle.getWidth(), circle.getHeight() - cut);
		}
		Area edge = new Area(circle);
		edge.intersect(new Area(keep));
		Paint savedPaint = g2.getPaint();
		Stroke savedStroke = g2.getStroke();
		g2.setPaint(Color.WHITE);
		g2.fill(edge);
		g2.setPaint(Color.DARK_GRAY);
		g2.setStroke(new BasicStroke(1.5f));
		g2.draw(edge);
		g2.setPaint(savedPaint);
		g2.setStroke(savedStroke);
	}

	@Override
	protected void drawChipGrid(Graphics2D g2, Rectangle2D plotArea) {
		Layout layout = new Layout(plotArea);
		WaferMapDataset ds = getDataset();
		boolean grid = rendererFlag(1);
		boolean printValues = rendererFlag(2) && layout.w >= 8 && layout.h >= 8;
		Font font = new Font("SansSerif", Font.PLAIN, (int) Math.max(6, Math.min(layout.h * 0.6, 14)));
		for (int x = layout.minX; x <= layout.maxX; x++) {
			for (int y = layout.minY; y <= layout.maxY; y++) {
				Number value = ds.getChipValue(x, y);
				if (value == null && !grid) {
					continue;
				}
				int[] cell = layout.cell(x, y);
				Shape chip = layout.rect(cell[0], cell[1]);
				if (value != null) {
					g2.setPaint(waferRenderer.getChipColor(value));
					g2.fill(chip);
				}
				g2.setPaint(Color.LIGHT_GRAY);
				g2.draw(chip);
				if (value != null && printValues) {
					String text = WaferMapRenderer.formatValue(value);
					g2.setFont(font);
					g2.setPaint(Color.BLACK);
					FontMetrics fm = g2.getFontMetrics();
					Rectangle2D r = chip.getBounds2D();
					g2.drawString(text, (float) (r.getCenterX() - fm.stringWidth(text) / 2.0),
							(float) (r.getCenterY() + fm.getAscent() / 2.0 - 1));
				}
			}
		}
	}

	/**
	 * @param x horizontal position in the panel
	 * @param y vertical position in the panel
	 * @param plotArea the plot area the map was last drawn in
	 * @return text telling the die at the point and its value, empty if there is none
	 */
	public String findChipAtPoint(double x, double y, Rectangle2D plotArea) {
		if (plotArea == null || getDataset() == null) {
			return "";
		}
		Layout layout = new Layout(plotArea);
		int col = (int) Math.floor((x - layout.left) / layout.w);
		int row = (int) Math.floor((y - layout.top) / layout.h);
		if (col < 0 || row < 0 || col >= layout.cols || row >= layout.rows) {
			return "";
		}
		int[] die = layout.die(col, row);
		Number value = getDataset().getChipValue(die[0], die[1]);
		if (value == null) {
			return "";
		}
		String desc = waferRenderer instanceof WaferMapRenderer ? ((WaferMapRenderer) waferRenderer).getDescription(value)
				: WaferMapRenderer.formatValue(value);
		return String.format("X %d Y %d: %s", die[0], die[1], desc);
	}
}
