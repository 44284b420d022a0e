package spry.util;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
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

	/** Per page of the saved PDF, the blue bar widths (5 + plot index % 50) of the images it holds, sorted. */
	private List<List<Integer>> barsPerPage(File pdf) throws Exception {
		List<List<Integer>> pages = new ArrayList<>();
		try (PDDocument doc = PDDocument.load(pdf)) {
			for (Object page : doc.getDocumentCatalog().getAllPages()) {
				List<Integer> bars = new ArrayList<>();
				for (PDXObjectImage image : ((PDPage) page).getResources().getImages().values()) {
					BufferedImage drawn = image.getRGBImage();
					int bar = 0;
					for (int x = 0; x < drawn.getWidth(); x++) {
						bar += drawn.getRGB(x, 20) == Color.BLUE.getRGB() ? 1 : 0;
					}
					bars.add(bar);
				}
				Collections.sort(bars);
				pages.add(bars);
			}
		}
		return pages;
	}

	@Test
	public void pagesHoldPlotsPerPage() throws Exception {
		File pdf = new File(folder.getRoot(), "plots.pdf");
		PDFWriter.write(PLOTS, pdf.getAbsolutePath(), 2, null, 5, new Pair<>(60, 40));
		assertEquals(List.of(List.of(5, 6), List.of(7, 8), List.of(9)), barsPerPage(pdf));
	}

	@Test
	public void moreThan200PagesAreWrittenInPartsAndMerged() throws Exception {
		File pdf = new File(folder.getRoot(), "many.pdf");
		PDFWriter.write(PLOTS, pdf.getAbsolutePath(), 1, null, 202, new Pair<>(60, 40));
		List<List<Integer>> expected = new ArrayList<>();
		for (int i = 0; i < 202; i++) {
			expected.add(List.of(5 + i % 50));
		}
		assertEquals(expected, barsPerPage(pdf));
		assertEquals(1, folder.getRoot().list().length);
	}
}
