package spry.stdf.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;

/**
 * ChartRunner's report options, run behind the licence check (main refuses with the stand-in), on the
 * 4-die file: 3 parametric tests (VDD_CURRENT, LEAKAGE, PIN_VOLTS) and one wafer.
 */
public class ChartRunnerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static File stdf;

	@BeforeClass
	public static void write() throws Exception {
		stdf = StdfTestFiles.write(folder.newFile("four.stdf"));
	}

	private static File run(String format, String... reports) throws Exception {
		File out = new File(folder.getRoot(), String.join("_", reports).replace(' ', '_') + "." + format);
		String[] args = new String[reports.length * 2 + 5];
		for (int i = 0; i < reports.length; i++) {
			args[2 * i] = "-report";
			args[2 * i + 1] = reports[i];
		}
		int n = reports.length * 2;
		args[n] = "-format";
		args[n + 1] = format;
		args[n + 2] = "-output";
		args[n + 3] = out.getPath();
		args[n + 4] = stdf.getPath();
		ChartRunner.processCommandLine(args, 0xffffff09);
		assertTrue(out + " written", out.length() > 0);
		return out;
	}

	@Test
	public void writesPngPdfAndCsvReports() throws Exception {
		File png = run("png", "Box Plot");
		assertArrayEquals("a PNG, not a JPEG", new byte[] { (byte) 0x89, 'P', 'N', 'G' },
				Arrays.copyOf(Files.readAllBytes(png.toPath()), 4));
		BufferedImage image = ImageIO.read(png);
		assertEquals("3 charts of 600 x 400 in 2 columns", 1200, image.getWidth());
		assertEquals(800, image.getHeight());

		try (PDDocument pdf = PDDocument.load(run("pdf", "Wafer Bin Map"))) {
			assertEquals("one wafer", 1, pdf.getNumberOfPages());
		}
		try (PDDocument pdf = PDDocument.load(run("pdf", "Histogram", "Trend Chart"))) {
			assertEquals("2 chart types x 3 tests", 6, pdf.getNumberOfPages());
		}

		String csv = new String(Files.readAllBytes(run("csv", "Statistics").toPath()), StandardCharsets.UTF_8);
		assertTrue(csv, csv.contains("101 LEAKAGE"));
		assertTrue(csv, csv.contains("Mean,5.25"));
	}

	@Test
	public void mainRefusesWithoutLicence() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), ChartRunner.class.getName(), "-report", "Box Plot", "-format",
				"png", stdf.getPath()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals("exit(-1)", 255, p.waitFor());
		assertTrue(out, out.contains("You do not have a valid license so ChartRunner will not run."));
		assertTrue("nothing written", !new File(stdf.getPath() + ".png").exists());
	}
}
