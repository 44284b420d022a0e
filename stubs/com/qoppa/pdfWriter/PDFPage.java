/*
 * Stand-in for com.qoppa.pdfWriter.PDFPage of Qoppa jPDFWriter, a commercial library that cannot be had.
 * Only the members spry.util.PDFWriter calls; the page is an Apache PDFBox 1.8 page.
 */
package com.qoppa.pdfWriter;

import java.awt.print.PageFormat;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PDFPage {

	private final PDDocument document;
	private final PDPage page;

	PDFPage(PDDocument document, PageFormat pageFormat) {
		this.document = document;
		this.page = new PDPage(new PDRectangle((float) pageFormat.getWidth(), (float) pageFormat.getHeight()));
	}

	/**
	 * Graphics for drawing on the page, in Java 2D coordinates (origin top left, units of 1/72 inch).
	 */
	public PDFGraphics createGraphics() throws IOException {
		return new PDFGraphics(document, page);
	}

	PDPage getPDPage() {
		return page;
	}
}
