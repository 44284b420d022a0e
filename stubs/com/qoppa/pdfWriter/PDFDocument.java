/*
 * Stand-in for com.qoppa.pdfWriter.PDFDocument of Qoppa jPDFWriter, a commercial library that cannot be had.
 * Only the members spry.util.PDFWriter calls; pages are built and saved with Apache PDFBox 1.8.
 */
package com.qoppa.pdfWriter;

import java.awt.print.PageFormat;
import java.io.IOException;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PDFDocument {

	private final PDDocument document;

	public PDFDocument() throws IOException {
		document = new PDDocument();
	}

	/**
	 * Creates a page of the size of the page format; it is part of the document once added.
	 */
	public PDFPage createPage(PageFormat pageFormat) {
		return new PDFPage(document, pageFormat);
	}

	public void addPage(PDFPage page) {
		document.addPage(page.getPDPage());
	}

	public void saveDocument(String fileName) throws IOException {
		try {
			document.save(fileName);
		} catch (COSVisitorException e) {
			throw new IOException(e);
		}
	}
}
