/*
 * Renders Swing components, or any other index-based image source, into a multi-page PDF with one,
 * two or four images per page. write asks getPaperSize for a page size, starting from the A4
 * constants and growing until the largest component fits one image slot. For each page, printPage
 * pulls images through the supplied BiFunction and drawImages lays them out. Pages are saved in
 * chunks into temporary files beside the target, and PDFBox merges them into the final file when
 * there is more than one chunk. Progress goes per page to an optional PropertyChangeListener.
 */
package spry.util;

import com.qoppa.pdfWriter.PDFDocument;
import com.qoppa.pdfWriter.PDFGraphics;
import com.qoppa.pdfWriter.PDFPage;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.swing.JComponent;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.pdfbox.util.PDFMergerUtility;

public class PDFWriter {

	/**
	 * Starting page size in the 1/72-inch units Paper uses; getPaperSize grows it from here.
	 */
	private static final int A4_Paper_Width = 585;
	private static final int A4_Paper_Height = 832;
	
	/**
	 * Resamples with bilinear filtering into a new ARGB image whose sides are truncated to int,
	 * e.g. 301x200 at 0.5 gives 150x100.
	 */
	private static BufferedImage scaleImage(BufferedImage before, double scale) {
        int w = before.getWidth();
        int h = before.getHeight();
        
        int w2 = (int) (w * scale);
        int h2 = (int) (h * scale);
        BufferedImage after = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_ARGB);
        AffineTransform scaleInstance = AffineTransform.getScaleInstance(scale, scale);
        AffineTransformOp scaleOp = new AffineTransformOp(scaleInstance, AffineTransformOp.TYPE_BILINEAR);
        scaleOp.filter(before, after);
        return after;
	}
	
	/**
	 * The returned function renders components.get(index) to fit the given (width, height) box; an
	 * IOException is printed and turned into null, which printPage then skips.
	 */
	public static  BiFunction<Integer, Pair<Integer, Integer>, BufferedImage> getImageFromJComponentFunction(
		final List<JComponent> components){
		return (index, maxWidthHeight)-> {
			try {
				return getBufferedImage(components.get(index),
						maxWidthHeight.first,
						maxWidthHeight.second);
			}catch (java.io.IOException io) {
				System.err.println(io);
				return null;
			}
		};
	}
	
	public static BufferedImage getBufferedImage(JComponent panel, int max_width, int max_height) throws java.io.IOException{
		int width = panel.getWidth();
		int height = panel.getHeight();

		float ratio_width = (float) max_width / width;
		float ratio_height = (float) max_height / height;

		// Takes the tighter ratio so that both sides fit, and the cap below shrinks panels but
		// never enlarges them; e.g. 800x600 into 526x748 gives min(0.6575, 1.2467) = 0.6575.
		double ratio = ratio_width < ratio_height ? ratio_width : ratio_height;

		if (ratio > 1.0){
			ratio = 1.0;
		}
        
		BufferedImage image_origin = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		BufferedImage image = null;

		// Thumbnailator only supplies a blank canvas of the scaled size; the panel is then painted
		// into it through a Graphics2D scaled by the same ratio.
		image = Thumbnails.of(image_origin).scale(ratio).asBufferedImage();
		Graphics2D g = image.createGraphics();
		g.scale(ratio, ratio);
		panel.paint(g);

		return image;
	}

	/**
	 * Width and height are maxima taken independently, so they may come from different panels; an
	 * empty list yields (0, 0).
	 */
	public static Pair<Integer, Integer> getMaxJPanelSize(List<JComponent> panels){
		int count = panels.size();
		JComponent panel;
		int max_width = 0 , max_height = 0;

		int width, height;
		for (int i = 0; i < count ; i++) {
			panel = panels.get(i);
			width = panel.getWidth();
			height = panel.getHeight();

			if (width > max_width)
				max_width = width;

			if (height > max_height)
				max_height = height;
		}

		return new Pair<>(max_width, max_height);
	}

	/**
	 * Returns [width, height]. Each failed try swaps the sides and doubles the old width, e.g.
	 * 585x832, then 832x1170, then 1170x1664; with one image per page, a 900x700 panel first fits
	 * at 1170x1664, whose 90% area is 1053x1497.
	 */
	private static ArrayList<Integer> getPaperSize(int max_panel_width, int max_panel_height, int unitCount){
		int current_width = A4_Paper_Width;
		int current_height = A4_Paper_Height;

		int possible_max_width;
		int possible_max_height;

		int temp;
		while (true) {
			possible_max_width = getMaxWidth(current_width, unitCount);
			possible_max_height = getMaxHeight(current_height, unitCount);

			if (possible_max_width >= max_panel_width && possible_max_height >= max_panel_height) {
				ArrayList<Integer> size = new ArrayList<>();
				size.add(current_width);
				size.add(current_height);

				return size;
			}

			temp = current_width;
			current_width = current_height;
			current_height = temp * 2;
		}
	}

	/**
	 * Usable width per image is 90% of the page, halved to 45% when four images share it in two
	 * columns.
	 */
	private static int getMaxWidth(int paper_width, int unitCount){
		int max_width = (int) (paper_width * 0.9);

		if(unitCount == 4){
			max_width = (int) (paper_width * 0.45);
		}

		return max_width;
	}

	/**
	 * Usable height per image is 90%, or 45% for the two-row layouts of two or four per page; e.g.
	 * 832 gives 748 or 374.
	 */
	private static int getMaxHeight(int paper_height, int unitCount){
		int max_height = (int) (paper_height * 0.9);

		if(unitCount == 2){
			max_height = (int) (paper_height * 0.45);
		}

		if(unitCount == 4){
			max_height = (int) (paper_height * 0.45);
		}

		return max_height;
	}

	private static void printPage(PDFPage page,
			BiFunction<Integer, Pair<Integer, Integer>, BufferedImage> imageGetter, 
			int unitCount, int currentIdx, int panelCount, ArrayList<Integer> size){

		try {

			BufferedImage image;

			int paper_width = size.get(0);
			int paper_height = size.get(1);

			// Only the remaining images are requested on the last page, e.g. 10 images at 4 per
			// page leaves 2 starting at index 8.
			int available_count = panelCount - currentIdx;
			int count = available_count > unitCount ? unitCount : available_count;

			ArrayList<BufferedImage> images = new ArrayList<>();

			int max_width = getMaxWidth(paper_width, unitCount);
			int max_height = getMaxHeight(paper_height, unitCount);
			
			Pair<Integer, Integer> maxWidthHeight = 
					new Pair<>(max_width, max_height);
				
			for (int i = 0; i < count ; i++) {
				image = imageGetter.apply(currentIdx + i, maxWidthHeight);

				if (image != null)
					images.add(image);
			}

			// With no usable image the page stays blank and no graphics are created on it.
			if (images.isEmpty())
				return;

			PDFGraphics g2d = (PDFGraphics)page.createGraphics();

			drawImages(g2d, images, unitCount, paper_width, paper_height);

			g2d.dispose();

		} catch (Throwable t) {
			// Any failure is printed and swallowed so that later pages are still written.
			t.printStackTrace();
		}
	}

	private static void drawImages(PDFGraphics g2d, ArrayList<BufferedImage> images, 
									int unitCount, int paperWidth, int paperHeight){
		int count = images.size();
		int margin_width = 0; 
		int margin_height = 0;

		// Every slot is sized from the first image, so the layouts assume images of equal size;
		// unitCount values other than 1, 2 or 4 draw nothing.
		switch (unitCount) {
		case 1:
			margin_width = paperWidth / 2 - images.get(0).getWidth() / 2;
			margin_height = paperHeight / 2 - images.get(0).getHeight() / 2;

			g2d.drawImage(images.get(0), margin_width, margin_height, null);

			break;
		case 2:
			margin_width = paperWidth / 2 - images.get(0).getWidth() / 2;
			// Splits the leftover height into three equal gaps above, between and below two
			// stacked images; e.g. 832 high with 374-high images gives gaps of 28, so the tops sit
			// at 28 and 430.
			margin_height = (paperHeight - images.get(0).getHeight() * 2) / 3;

			for (int i = 0; i < count; i++) {
				g2d.drawImage(images.get(i), margin_width, margin_height * (i + 1) + i * images.get(0).getHeight(), null);
			}

			break;
		case 4:
			margin_width = (paperWidth - images.get(0).getWidth() * 2) / 3;
			margin_height = (paperHeight - images.get(0).getHeight() * 2) / 3;

			for (int i = 0; i < count; i++) {
				// x is the row and y the column, filling left to right, then top to bottom.
				int x = i / 2;
				int y = i % 2;
				g2d.drawImage(images.get(i), margin_width * (y + 1) + y * images.get(0).getWidth(), 
									margin_height * (x + 1)+ x * images.get(0).getHeight(), null);
			}

			break;
		}
	}

	public static File write(BiFunction<Integer, Pair<Integer, Integer>, BufferedImage> imageGetter,
			String fileName, int plotsPerPage, 
			PropertyChangeListener listener, 
			int plotCount, Pair<Integer, Integer> maxSize) {
		try {

			List<File> pdfFiles = new ArrayList<>();

			PDFDocument pdfDoc = new PDFDocument();
			Paper paper = new Paper();

			ArrayList<Integer> size = getPaperSize(maxSize.first, maxSize.second, plotsPerPage);

			int paper_width = size.get(0);
			int paper_height = size.get(1);

			paper.setSize(paper_width, paper_height);
			paper.setImageableArea(0, 0, paper_width, paper_height);

			PageFormat pageFormat = new PageFormat();
			pageFormat.setPaper(paper);


			// Ceiling division, e.g. 10 plots at 4 per page gives 3 pages.
			int page_count = plotCount / plotsPerPage;

			if ((plotCount % plotsPerPage) > 0)
				page_count++;

			File file = new File(fileName);

			for (int i = 0; i < page_count; i++) {

				PDFPage page = pdfDoc.createPage(pageFormat);
				pdfDoc.addPage(page);
				printPage(page, imageGetter, plotsPerPage, i * plotsPerPage, plotCount, size);

				// Reports progress as old value i and new value i + 1, the number of pages done.
				if (listener != null)
					listener.propertyChange(new PropertyChangeEvent(PDFWriter.class, "chartsWritten", i, i + 1){});

				// Saves the document at pages 200, 400 and so on and at the last page, so each
				// in-memory document holds a bounded number of pages.
				if ((i % 200 == 0 && (i / 200 > 0)) 
						|| i == page_count - 1) {

					File tempF = file;
					PDFDocument newDoc = null;
					// A single chunk is saved straight to fileName; otherwise each chunk goes to a
					// file in the same directory named with its page index as a prefix, and a
					// fresh document takes over.
					if (!pdfFiles.isEmpty() || i < page_count - 1) {
						tempF = new File(file.getParentFile(),
								Integer.toString(i) + file.getName());
						if (tempF.exists())
							tempF.delete();
						//not final document;
						newDoc = new PDFDocument();
					}
					pdfDoc.saveDocument(tempF.getAbsolutePath());

					pdfFiles.add(tempF);

					if (newDoc != null) {
						pdfDoc = newDoc;
					}
				}
			}
			
			if (plotCount != plotsPerPage * page_count) {

				PDFPage page = pdfDoc.createPage(pageFormat);
				pdfDoc.addPage(page);

				printPage(page, imageGetter, plotsPerPage, page_count * plotsPerPage ,
						plotCount, size);
			}
			
			// Chunks are merged in save order into fileName, and their temporary files are then
			// removed.
			if (pdfFiles.size() > 1) {
				
				PDFMergerUtility merger = new PDFMergerUtility();

				for (File nf : pdfFiles)
					merger.addSource(nf);

				merger.setDestinationFileName(fileName);
				
				merger.mergeDocuments();
				
				System.out.println("Merged " + pdfFiles.size() + " files into " + fileName);

				for (File nf : pdfFiles)
					nf.delete();
			}
			
			System.out.println("successfuly saved " + fileName);

		} catch (Throwable t) {
			// Errors are only printed; the returned File names the target whether or not it was
			// written.
			t.printStackTrace();
		}
		
		return new File(fileName);
	}
}
