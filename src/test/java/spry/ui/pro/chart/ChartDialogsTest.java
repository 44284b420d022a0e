package spry.ui.pro.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.ui.QuickEditApp;
import spry.ui.util.TestSelectionTableModel;

/**
 * Under Xvfb: every chart type of the Charts menu shows in its window, charts save as PNG and PDF, and
 * the chart definition dialog sets up a chart.
 */
public class ChartDialogsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static DataStore ds;
	static DataStore twoFiles;
	static spry.model.Test vdd;
	static spry.model.Test leakage;

	@BeforeClass
	public static void load() throws Exception {
		ds = DataStoreFactory.getInstance().loadDataFile(ChartTestData.writeWafer(folder.newFile("wafer.stdf")));
		twoFiles = ChartTypesTest.load(StdfTestFiles.write(folder.newFile("first.stdf")),
				StdfTestFiles.write(folder.newFile("retest.stdf")));
		vdd = ChartTypesTest.test(ds, "VDD_CURRENT");
		leakage = ChartTypesTest.test(ds, "LEAKAGE");
	}

	private final List<Frame> framesBefore = Arrays.asList(Frame.getFrames());

	@After
	public void closeWindows() {
		for (Frame frame : Frame.getFrames()) {
			// not the application's frame, which a chart makes when it reads the view's part filter
			if (!framesBefore.contains(frame) && !QuickEditApp.APP_LONG_TITLE.equals(frame.getTitle())) {
				frame.dispose();
			}
		}
	}

	private static List<Component> all(Container c) {
		List<Component> list = new ArrayList<>();
		for (Component child : c.getComponents()) {
			list.add(child);
			if (child instanceof Container) {
				list.addAll(all((Container) child));
			}
		}
		return list;
	}

	private static JFrame shownFrame(String title) {
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && frame instanceof JFrame && title.equals(frame.getTitle())) {
				return (JFrame) frame;
			}
		}
		return null;
	}

	@Test
	public void everyChartTypeShowsInItsWindow() throws Exception {
		// the types that open a setup dialog first (Combine Plot Types, Wafer Map Custom, Yield Trend) are
		// drawn through the charts they set up in other tests
		List<String> names = Arrays.asList("Bin Pareto", "Bin Failure Pareto", "Box Plot ", "Drift Analysis ",
				"Gauge R&R", "Histogram ", "Limit Analysis", "Normal Probability Plot ", "Scatter Plot",
				"Stacked Bin Map", "Statistics ", "Test Fail Pareto", "Trend Chart ", "Wafer Bin Map",
				"Wafer Parametric Map", "Test Bar Chart", "Test Stats Table");
		for (String name : names) {
			DataStore data = ds;
			List<spry.model.Test> tests = name.startsWith("Scatter") ? ImmutableList.of(vdd, leakage)
					: ImmutableList.of(leakage);
			if (name.equals("Gauge R&R")) {
				data = ChartTypesTest.load(ChartTestData.writeGauge(folder.newFolder(), 4, 2, 0.01f, 0.005f)
						.toArray(new File[0]));
				tests = ImmutableList.of(ChartTypesTest.test(data, "VDD_CURRENT"));
			}
			DataStore chartData = data;
			List<spry.model.Test> chartTests = tests;
			DataStoreChart[] chart = new DataStoreChart[1];
			SwingUtilities.invokeAndWait(() -> {
				if (name.startsWith("Scatter")) {
					chart[0] = new ScatterPlot(chartData);
					((ScatterPlot) chart[0]).setTests(chartTests);
					CreateChartAction.displayCharts(chart[0].draw(chartData), false, chart[0]);
				} else {
					chart[0] = CreateChartAction.makeChart(chartData, name, chartTests);
				}
			});
			JFrame frame = shownFrame(chart[0].getTitle());
			assertNotNull(name + " window", frame);
			List<Component> parts = all(frame.getContentPane());
			assertTrue(name, parts.stream().anyMatch(c -> c instanceof org.jfree.chart.ChartPanel || c instanceof JTable));
			SwingUtilities.invokeAndWait(frame::dispose);
		}

		DataStoreChart kappa = CreateChartAction.makeChart(twoFiles, "Kappa Correlation", (List<spry.model.Test>) null);
		assertNotNull(shownFrame(kappa.getTitle()));
		YieldTrend trend = new YieldTrend(twoFiles);
		SwingUtilities.invokeAndWait(() -> CreateChartAction.displayCharts(trend.draw(twoFiles), false, trend));
		assertNotNull(shownFrame(trend.getTitle()));
	}

	@Test
	public void chartsSaveAsPngAndPdf() throws Exception {
		List<JComponent> panels = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			panels.addAll(new BoxPlot(ds, ImmutableList.of(vdd, leakage)).draw(ds));
			panels.addAll(new BinWaferMap(ds, false, null).draw(ds));
			JFrame frame = new JFrame("save");
			frame.setContentPane(ChartHelper.layoutPanels(panels, ChartHelper.ChartSize.Small, false, new javax.swing.JPanel()));
			frame.pack();
			frame.setVisible(true);
		});
		assertEquals(3, panels.size());

		File png = folder.newFile("charts.png");
		ChartSaver.doSaveAsPng(panels, png);
		byte[] bytes = Files.readAllBytes(png.toPath());
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(bytes, 4));
		BufferedImage image = ImageIO.read(png);
		assertTrue("two columns of charts", image.getWidth() >= 2 * panels.get(0).getWidth());

		File pdf = folder.newFile("charts.pdf");
		ChartSaver.doSaveAsPdf(panels, pdf, 2, false);
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals("3 charts, 2 a page", 2, doc.getNumberOfPages());
		}
	}

	@Test
	public void definitionDialogSetsTheChart() throws Exception {
		PartTestHistogram histogram = new PartTestHistogram(ds, null);
		TestSelectionTableModel model = new TestSelectionTableModel(ds, true);
		model.setPreviousSelections(ImmutableList.of(leakage));
		ChartDefinitionDialog[] accepted = new ChartDefinitionDialog[1];
		Timer clickOk = new Timer(300, e -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w.isVisible() && w instanceof javax.swing.JDialog) {
					List<Component> parts = all(((javax.swing.JDialog) w).getContentPane());
					for (Component c : parts) {
						if (c instanceof javax.swing.JCheckBox && ((javax.swing.JCheckBox) c).getText().equals("Draw Normal Curve")) {
							((javax.swing.JCheckBox) c).setSelected(true);
						}
						if (c instanceof javax.swing.JComboBox && ((javax.swing.JComboBox<?>) c).getItemCount() > 3
								&& ((javax.swing.JComboBox<?>) c).getItemAt(1).equals("10")) {
							((javax.swing.JComboBox<?>) c).setSelectedItem("10");
						}
					}
					for (Component c : parts) {
						if (c instanceof javax.swing.JButton && ((javax.swing.JButton) c).getText().equals("OK")) {
							((javax.swing.JButton) c).doClick();
						}
					}
				}
			}
		});
		clickOk.setRepeats(false);
		clickOk.start();
		SwingUtilities.invokeAndWait(() -> histogram.getTestsFromUser(model, null, null, ds.getPartResultHolder(),
				dialog -> accepted[0] = dialog));
		assertNotNull("OK was clicked", accepted[0]);
		histogram.setValuesFromDialog(accepted[0]);
		assertEquals(ImmutableList.of(leakage), histogram.getTests());
		assertTrue(histogram.drawNormalDist);
		assertEquals("10", histogram.binSpecChoice);
		assertEquals(10, histogram.getCharts().get(0).getChart().getXYPlot().getDataset(0).getItemCount(0));
		assertFalse(CreateChartAction.getSupportedChartNames().contains("Draw Normal Curve"));
	}
}
