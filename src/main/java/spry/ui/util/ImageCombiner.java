package spry.ui.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Lays images out in a grid, row by row, in one image.
 */
public class ImageCombiner {
	/**
	 * @param images the images, placed left to right and top to bottom; null entries leave their cell empty
	 * @param cols the number of images per row
	 * @return the combined image (white where no image is), each cell as large as the largest image; null if there
	 *         are no images
	 */
	public static BufferedImage combineImages(List<BufferedImage> images, int cols) {
		if (images == null || images.isEmpty()) {
			return null;
		}
		if (cols < 1) {
			cols = 1;
		}
		int cellWidth = 1;
		int cellHeight = 1;
		for (BufferedImage image : images) {
			if (image != null) {
				cellWidth = Math.max(cellWidth, image.getWidth());
				cellHeight = Math.max(cellHeight, image.getHeight());
			}
		}
		cols = Math.min(cols, images.size());
		int rows = (images.size() + cols - 1) / cols;
		BufferedImage combined = new BufferedImage(cols * cellWidth, rows * cellHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = combined.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, combined.getWidth(), combined.getHeight());
		for (int i = 0; i < images.size(); i++) {
			BufferedImage image = images.get(i);
			if (image != null) {
				g.drawImage(image, (i % cols) * cellWidth, (i / cols) * cellHeight, null);
			}
		}
		g.dispose();
		return combined;
	}
}
