/*
 * Stand-in for com.qoppa.pdfWriter.PDFGraphics of Qoppa jPDFWriter, a commercial library that cannot be had.
 * Only the members spry.util.PDFWriter calls (drawImage, dispose); drawing goes to an Apache PDFBox 1.8
 * content stream of the page.
 */
package com.qoppa.pdfWriter;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;

public class PDFGraphics {

	private final PDDocument document;
	private final float pageHeight;
	private final PDPageContentStream content;

	PDFGraphics(PDDocument document, PDPage page) throws IOException {
		this.document = document;
		this.pageHeight = page.getMediaBox().getHeight();
		this.content = new PDPageContentStream(document, page, true, true);
	}

	/**
	 * Draws the image at its size with its top left corner at x, y.
	 */
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		int width = img.getWidth(observer);
		int height = img.getHeight(observer);
		BufferedImage image;
		if (img instanceof BufferedImage) {
			image = (BufferedImage) img;
		} else {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.drawImage(img, 0, 0, observer);
			g.dispose();
		}
		try {
			content.drawXObject(new PDPixelMap(document, image), x, pageHeight - y - height, width, height);
			return true;
		} catch (IOException io) {
			throw new RuntimeException(io);
		}
	}

	public void dispose() {
		try {
			content.close();
		} catch (IOException io) {
			throw new RuntimeException(io);
		}
	}
}
