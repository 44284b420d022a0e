package spry.util;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BiFunction;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDFWriterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final BiFunction<Integer, Pair<Integer, Integer>, BufferedImage> PLOTS = (index, maxSize) -> {
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 60, 40);
		g.setColor(Color.BLUE);
		g.fillRect(5, 5, 5 + index % 50, 30);
		g.dispose();
		return image;
	};

	private int pageCount(File pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return doc.getNumberOfPages();
		}
	}

	@Test
	public void pagesHoldPlotsPerPage() throws Exception {
		File pdf = new File(folder.getRoot(), "plots.pdf");
		PDFWriter.write(PLOTS, pdf.getAbsolutePath(), 2, null, 5, new Pair<>(60, 40));
		assertEquals(3, pageCount(pdf));
	}

	@Test
	public void moreThan200PagesAreWrittenInPartsAndMerged() throws Exception {
		File pdf = new File(folder.getRoot(), "many.pdf");
		PDFWriter.write(PLOTS, pdf.getAbsolutePath(), 1, null, 202, new Pair<>(60, 40));
		assertEquals(202, pageCount(pdf));
		assertEquals(1, folder.getRoot().list().length);
	}
}
