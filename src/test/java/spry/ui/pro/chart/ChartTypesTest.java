package spry.ui.pro.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.model.WaferMapRotation;
import spry.model.util.GroupResults;
import spry.util.GroupingOptions;
import spry.util.NewOptionsManager;

/**
 * Each chart type builds its JFreeChart (or table) from the data of the STDF files: 4 dies on 2 sites
 * (StdfTestFiles) and the files of ChartTestData.
 */
public class ChartTypesTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static RecordBasedDataStore ds;
	static spry.model.Test vdd;
	static spry.model.Test leakage;

	@BeforeClass
	public static void load() throws Exception {
		ds = DataStoreFactory.getInstance().loadDataFile(StdfTestFiles.write(folder.newFile("four.stdf")));
		vdd = test(ds, "VDD_CURRENT");
		leakage = test(ds, "LEAKAGE");
	}

	static spry.model.Test test(DataStore store, String name) {
		return store.getTestHolder().getTestList().getTests().stream().filter(t -> t.getName().equals(name)).findFirst()
				.get();
	}

	static RecordBasedDataStore load(File... files) throws Exception {
		List<DataFile> list = new ArrayList<>();
		for (File f : files) {
			list.add(new DataFile(f));
		}
		return DataStoreFactory.getInstance().loadFileList(list);
	}

	private static List<Double> yValues(XYDataset data, int series) {
		List<Double> values = new ArrayList<>();
		for (int i = 0; i < data.getItemCount(series); i++) {
			values.add(data.getYValue(series, i));
		}
		return values;
	}

	private static Set<String> markerLabels(Collection<?> markers) {
		Set<String> labels = new TreeSet<>();
		if (markers != null) {
			markers.forEach(m -> labels.add(((Marker) m).getLabel()));
		}
		return labels;
	}

	@Test
	public void boxPlotGroupsBySiteSeparatesGroupsAndTests() {
		BoxPlot box = new BoxPlot(ds, ImmutableList.of(leakage));
		box.setGroups(ImmutableList.of(GroupingOptions.siteNum));
		List<ChartOutput> charts = box.getCharts();
		assertEquals(1, charts.size());
		CategoryPlot plot = charts.get(0).getChart().getCategoryPlot();
		BoxAndWhiskerCategoryDataset data = (BoxAndWhiskerCategoryDataset) plot.getDataset();
		assertEquals(ImmutableList.of("01", "02"), data.getColumnKeys());
		assertEquals(3.0, data.getMeanValue("series", "01").doubleValue(), 1e-6); // parts 1 and 3
		assertEquals(7.5, data.getMeanValue("series", "02").doubleValue(), 1e-6); // parts 2 (12) and 4 (3)
		assertEquals(new TreeSet<>(ImmutableList.of("High", "Low")), markerLabels(plot.getRangeMarkers(Layer.FOREGROUND)));

		box.setSeparateChartPerGroup(true);
		assertEquals("one chart per site", 2, box.getCharts().size());

		BoxPlot byTest = new BoxPlot(ds, ImmutableList.of(vdd, leakage));
		byTest.setGroups(ImmutableList.of(GroupingOptions.test));
		List<ChartOutput> testCharts = byTest.getCharts();
		assertEquals(1, testCharts.size());
		assertEquals(2, testCharts.get(0).getChart().getCategoryPlot().getDataset().getColumnCount());
	}

	@Test
	public void separatePinsDrawsAChartPerPinOfAMultiPinTest() {
		BoxPlot box = new BoxPlot(ds, ImmutableList.of(test(ds, "PIN_VOLTS")));
		box.drawPinsAsTests = true;
		assertEquals("one chart per pin", 3, box.getCharts().size());
	}

	@Test
	public void histogramCountsEveryResultAndDrawsNormalCurves() {
		PartTestHistogram histogram = new PartTestHistogram(ds, ImmutableList.of(leakage));
		histogram.setGroups(ImmutableList.of(GroupingOptions.siteNum));
		histogram.drawNormalDist = true;
		XYPlot plot = histogram.getCharts().get(0).getChart().getXYPlot();
		XYDataset data = plot.getDataset(0);
		assertEquals(2, data.getSeriesCount());
		double total = 0;
		for (int s = 0; s < data.getSeriesCount(); s++) {
			total += yValues(data, s).stream().mapToDouble(Double::doubleValue).sum();
		}
		assertEquals(4, total, 1e-9);
		// site 01 has two equal values (no spread): only site 02 gets a curve
		assertEquals(2, plot.getDatasetCount());
		assertEquals(new TreeSet<>(ImmutableList.of("High", "Low")), markerLabels(plot.getDomainMarkers(Layer.FOREGROUND)));
	}

	@Test
	public void trendAndNormalPlotsUseTheResults() {
		PartTestXYChart trend = new PartTestXYChart(ds, ImmutableList.of(leakage));
		XYDataset data = trend.getCharts().get(0).getChart().getXYPlot().getDataset();
		Map<Double, Double> byIndex = new java.util.TreeMap<>();
		for (int i = 0; i < data.getItemCount(0); i++) {
			byIndex.put(data.getXValue(0, i), data.getYValue(0, i));
		}
		assertEquals("by part index", ImmutableList.of(3.0, 12.0, 3.0, 3.0), new ArrayList<>(byIndex.values()));

		trend.sequentialGroupsChoice = true;
		trend.setGroups(ImmutableList.of(GroupingOptions.siteNum));
		XYDataset sequential = trend.getCharts().get(0).getChart().getXYPlot().getDataset();
		assertEquals("site 02 follows site 01", 3.0, sequential.getXValue(1, 0), 0);

		NormalPlot normal = new NormalPlot(ds, ImmutableList.of(leakage));
		XYDataset probabilities = normal.getCharts().get(0).getChart().getXYPlot().getDataset();
		assertEquals(12.0, probabilities.getXValue(0, 3), 1e-6);
		assertEquals(ImmutableList.of(0.25, 0.5, 0.75, 1.0), yValues(probabilities, 0));
	}

	@Test
	public void driftAnalysisComparesTestersPartByPart() throws Exception {
		DataStore gauge = load(ChartTestData.writeGauge(folder.newFolder(), 6, 1, 0.1f, 0f).toArray(new File[0]));
		DriftAnalysis drift = new DriftAnalysis(gauge, ImmutableList.of(test(gauge, "VDD_CURRENT")));
		drift.setGroups(ImmutableList.of(GroupingOptions.tester));
		JFreeChart chart = drift.getCharts().get(0).getChart();
		assertTrue(chart.getSubtitles().stream().anyMatch(t -> t instanceof CompositeTitle));

		Map<String, GroupResults> groups = drift.getPartitioner().apply(drift.getPartPartition(), drift.tests.get(0))
				.get(0);
		PartTestXYSeries.TestDrift[] drifts = new PartTestXYSeries(groups, false, null, true, true,
				drift.getTestResultScaler()).getAllDrifts();
		assertEquals(2, drifts.length);
		assertNull(drifts[0].max);
		assertEquals(0.1, drifts[1].max, 1e-5);
		assertEquals(0.0, drifts[1].stdDev, 1e-5);
		assertEquals("0.1 is over 10% of every first value (0.35 to 0.6)", 6, drifts[1].failedParts.size());
	}

	@Test
	public void scatterPlotPairsTheTwoTestsByPart() {
		ScatterPlot scatter = new ScatterPlot(ds);
		scatter.setTests(ImmutableList.of(vdd, leakage));
		XYDataset data = scatter.getCharts().get(0).getChart().getXYPlot().getDataset();
		List<String> points = new ArrayList<>();
		for (int i = 0; i < data.getItemCount(0); i++) {
			points.add(String.format("%.1f,%.0f", data.getXValue(0, i), data.getYValue(0, i)));
		}
		points.sort(null);
		assertEquals(ImmutableList.of("0.5,12", "0.5,3", "0.6,3", "0.6,3"), points);
	}

	@Test
	public void polynomialFitDrawsTheFittedParabola() {
		XYSeries points = new XYSeries("y = x^2 + 1");
		for (int x = 0; x <= 4; x++) {
			points.add(x, x * x + 1);
		}
		XYPlot plot = new XYPlot(new XYSeriesCollection(points), new NumberAxis(), new NumberAxis(),
				new XYLineAndShapeRenderer());
		ChartHelper.addLineToXYPlot("Polynomial Regression", plot.getDataset(), plot);
		XYDataset curve = plot.getDataset(1);
		int last = curve.getItemCount(0) - 1;
		double x = curve.getXValue(0, last);
		assertEquals(x * x + 1, curve.getYValue(0, last), 1e-6);
	}

	@Test
	public void statsLimitAnalysisAndTestStatsTables() throws Exception {
		StatsPanel stats = new StatsPanel(ds, ImmutableList.of(leakage));
		ChartOutput output = stats.getCharts().get(0);
		ByteArrayOutputStream csv = new ByteArrayOutputStream();
		output.getOtherSaver().accept(csv);
		assertTrue(csv.toString(), csv.toString().contains("Mean,5.25"));
		assertTrue(csv.toString(), csv.toString().contains("Failures,1"));

		LimitAnalysisPanel limits = new LimitAnalysisPanel(ds, ImmutableList.of(leakage));
		JComponent panel = (JComponent) limits.getCharts().get(0).getState();
		JTable table = (JTable) panel.getClientProperty("TABLE");
		assertEquals("1", valueOf(table.getModel(), "Failures"));

		TestStatisticsTable table2 = new TestStatisticsTable(ds, ImmutableList.of(leakage));
		ByteArrayOutputStream csv2 = new ByteArrayOutputStream();
		table2.getCharts().get(0).getOtherSaver().accept(csv2);
		String[] lines = csv2.toString().trim().split("\\R");
		assertEquals("header and the LEAKAGE row", 2, lines.length);
		assertTrue(lines[1], lines[1].contains("LEAKAGE"));
	}

	static Object valueOf(TableModel model, String rowName) {
		for (int r = 0; r < model.getRowCount(); r++) {
			if (rowName.equals(model.getValueAt(r, 0))) {
				return model.getValueAt(r, 1);
			}
		}
		return null;
	}

	@Test
	public void limitAnalysisRedrawsTheLimitsOfRelatedCharts() {
		LimitAnalysisPanel limits = new LimitAnalysisPanel(null, null);
		BoxPlot box = new BoxPlot(null, null);
		MultiPlot multi = new MultiPlot(ds, ImmutableList.of(limits, box));
		multi.setTests(ImmutableList.of(leakage));
		List<JComponent> panels = multi.draw(ds);
		assertEquals(2, panels.size());
		JComponent limitPanel = panels.stream().filter(p -> p.getClientProperty("TABLE") != null).findFirst().get();
		ChartPanel boxPanel = (ChartPanel) panels.stream().filter(p -> p instanceof ChartPanel).findFirst().get();

		javax.swing.JTextField high = findTextFields(limitPanel).get(1);
		high.setText("20");
		findButton(limitPanel, "Recalc With New Limits").doClick();

		JTable table = (JTable) limitPanel.getClientProperty("TABLE");
		assertEquals("12 passes a high limit of 20", "0", valueOf(table.getModel(), "Failures"));
		Collection<?> markers = boxPanel.getChart().getCategoryPlot().getRangeMarkers(Layer.FOREGROUND);
		assertTrue(markers.stream().anyMatch(m -> "High".equals(((Marker) m).getLabel())
				&& ((org.jfree.chart.plot.ValueMarker) m).getValue() == 20.0));
		assertEquals("the old high line is replaced", 2, markers.size());
	}

	static List<javax.swing.JTextField> findTextFields(java.awt.Container c) {
		List<javax.swing.JTextField> fields = new ArrayList<>();
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof javax.swing.JTextField) {
				fields.add((javax.swing.JTextField) child);
			} else if (child instanceof java.awt.Container) {
				fields.addAll(findTextFields((java.awt.Container) child));
			}
		}
		return fields;
	}

	static javax.swing.AbstractButton findButton(java.awt.Container c, String text) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) child).getText())) {
				return (javax.swing.AbstractButton) child;
			}
			if (child instanceof java.awt.Container) {
				javax.swing.AbstractButton b = findButton((java.awt.Container) child, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	@Test
	public void testBarChartCountsPassAndFail() {
		TestBarChart bars = new TestBarChart(ds, ImmutableList.of(vdd, leakage));
		CategoryDataset data = bars.getCharts().get(0).getChart().getCategoryPlot().getDataset();
		assertEquals(3.0, data.getValue("Pass", leakage.toString()).doubleValue(), 0);
		assertEquals(1.0, data.getValue("Fail", leakage.toString()).doubleValue(), 0);
		assertEquals(0.0, data.getValue("Fail", vdd.toString()).doubleValue(), 0);
	}

	@Test
	public void multiPlotDrawsEachTypeForEachTest() {
		MultiPlot multi = MultiPlot.makePlot(ImmutableList.of("Box Plot", "Histogram"), ds);
		multi.setTests(ImmutableList.of(vdd, leakage));
		assertEquals("2 types x 2 tests", 4, multi.draw(ds).size());
	}

	@Test
	public void parametricWaferMapPutsResultsOnTheirDies() {
		ParametricWaferMap map = new ParametricWaferMap(ds, ImmutableList.of(leakage));
		List<ChartOutput> charts = map.getCharts();
		assertEquals(1, charts.size());
		WaferMapDataset data = ((WaferMapPlot) charts.get(0).getChart().getPlot()).getDataset();
		assertEquals(12.0, data.getChipValue(1, 0).doubleValue(), 1e-6);
		assertEquals(3.0, data.getChipValue(0, 1).doubleValue(), 1e-6);

		map.setGroups(ImmutableList.of(GroupingOptions.siteNum));
		assertEquals("one map per site", 2, map.getCharts().size());
	}

	@Test
	public void binWaferMapsShowBinsOrPassFail() throws Exception {
		boolean hard = NewOptionsManager.getInstance().optionIsTrue("Use Hard Bin in Summary and Wafer Map");
		BinWaferMap bins = new BinWaferMap(ds, false, WaferMapRotation.zero);
		List<ChartOutput> charts = bins.getCharts();
		assertEquals("one wafer", 1, charts.size());
		JFreeChart chart = charts.get(0).getChart();
		assertEquals(StdfTestFiles.WAFER, chart.getTitle().getText());
		WaferMapDataset data = ((WaferMapPlot) chart.getPlot()).getDataset();
		assertEquals(hard ? 2 : 20, data.getChipValue(1, 0).intValue());
		assertEquals(1, data.getChipValue(1, 1).intValue());
		List<String> legend = new ArrayList<>();
		LegendItemCollection items = chart.getPlot().getLegendItems();
		for (int i = 0; i < items.getItemCount(); i++) {
			legend.add(items.get(i).getLabel());
		}
		assertEquals(2, legend.size());
		assertTrue(legend.toString(), legend.get(0).startsWith("Bin 1"));

		BinWaferMap passFail = new BinWaferMap(ds, true, WaferMapRotation.zero, ImmutableList.of(GroupingOptions.siteNum));
		List<ChartOutput> perSite = passFail.getCharts();
		assertEquals(2, perSite.size());
		WaferMapDataset site2 = ((WaferMapPlot) perSite.get(1).getChart().getPlot()).getDataset();
		assertEquals(0, site2.getChipValue(1, 0).intValue());
		assertEquals(1, site2.getChipValue(1, 1).intValue());
		assertNull("site 1 die", site2.getChipValue(0, 0));

		StackedBinWaferMap stacked = new StackedBinWaferMap(load(StdfTestFiles.write(folder.newFile("a.stdf")),
				ChartTestData.writeWafer(folder.newFile("b.stdf"))), false);
		WaferMapDataset counts = ((WaferMapPlot) stacked.getCharts().get(0).getChart().getPlot()).getDataset();
		assertEquals("bin 1 on both wafers", 2, counts.getChipValue(0, 0).intValue());
		assertEquals("bin 1 on the second wafer only", 1, counts.getChipValue(1, 0).intValue());
		assertNull("a failing edge die of the second wafer", counts.getChipValue(-3, -2));
	}

	@Test
	public void stackedBinMapWithReversedXFillsOnlyItsOwnDies() {
		NewOptionsManager.getInstance().setTransientOption("Reverse X Axis of Wafer Map");
		try {
			StackedBinWaferMap stacked = new StackedBinWaferMap(ds, false);
			WaferMapDataset counts = ((WaferMapPlot) stacked.getCharts().get(0).getChart().getPlot()).getDataset();
			assertEquals("bin 1 die X 1 Y 1 drawn at X -1", 1, counts.getChipValue(-1, 1).intValue());
			assertNull("no die at X 1 once X is reversed", counts.getChipValue(1, 1));
		} finally {
			NewOptionsManager.getInstance().restoreTransientOptions();
		}
	}

	@Test
	public void waferMapPlotFindsTheDieUnderAPointWhenRotated() {
		WaferMapDataset data = new WaferMapDataset(2, 1, -1, 0);
		data.addValue(5.0, -1, 0);
		data.addValue(7.0, 2, 1);
		WaferMapPlot plot = new ConfiguredWaferMapPlot(data, null);
		plot.setRenderer(new WaferMapRenderer(null, WaferMapRenderer.BIN_INDEX));
		java.awt.geom.Rectangle2D area = new java.awt.geom.Rectangle2D.Double(0, 0, 400, 400);
		// 4 x 2 dies in a 400 square: 100 pixels each, rows from y 100; x -1 is the left column, y 1 the top row
		assertEquals("X -1 Y 0: 5", plot.findChipAtPoint(50, 250, area));
		assertEquals("X 2 Y 1: 7", plot.findChipAtPoint(350, 150, area));
		data.setRotation(Math.PI); // half a turn: the top right die goes to the bottom left
		assertEquals("X 2 Y 1: 7", plot.findChipAtPoint(50, 250, area));
		assertEquals("", plot.findChipAtPoint(50, 50, area));
	}

	@Test
	public void gaugeRRComponentsOfVariation() throws Exception {
		GaugeRR gauge = new GaugeRR(null, null);
		Map<String, Map<String, List<Double>>> m = new java.util.LinkedHashMap<>();
		m.put("op1", new java.util.LinkedHashMap<>());
		m.put("op2", new java.util.LinkedHashMap<>());
		m.get("op1").put("A", Lists.newArrayList(10.0, 12.0));
		m.get("op1").put("B", Lists.newArrayList(20.0, 22.0));
		m.get("op2").put("A", Lists.newArrayList(11.0, 13.0));
		m.get("op2").put("B", Lists.newArrayList(21.0, 23.0));
		gauge.setUseAnova(true);
		GaugeRR.Study anova = gauge.makeStudy(m);
		assertEquals(2.0, anova.variance[1], 1e-9); // repeatability: MS error
		assertEquals(0.5, anova.variance[2], 1e-9); // appraiser (MS_A - MS_PA) / (n r)
		assertEquals(50.0, anova.variance[3], 1e-9); // part (MS_P - MS_PA) / (k r)
		gauge.setUseAnova(false);
		GaugeRR.Study ranges = gauge.makeStudy(m);
		assertEquals(Math.pow(2 / 1.128, 2), ranges.variance[1], 1e-9);
		assertEquals(0.0, ranges.variance[2], 1e-9);
		m.get("op2").get("B").remove(1);
		assertNull("a part measured once by an appraiser leaves one part", gauge.makeStudy(m));

		DataStore gaugeDs = load(ChartTestData.writeGauge(folder.newFolder(), 5, 2, 0.02f, 0.01f).toArray(new File[0]));
		GaugeRR chart = new GaugeRR(gaugeDs, ImmutableList.of(test(gaugeDs, "VDD_CURRENT")));
		chart.setGroups(ImmutableList.of(GroupingOptions.tester));
		CategoryDataset data = chart.getCharts().get(0).getChart().getCategoryPlot().getDataset();
		assertEquals(ImmutableList.of("Gage R&R", "Repeatability", "Reproducibility", "Part-to-Part"),
				data.getColumnKeys());
		assertEquals(3, data.getRowCount()); // % contribution, % study var, % tolerance
		double grr = data.getValue("% Contribution", "Gage R&R").doubleValue();
		double part = data.getValue("% Contribution", "Part-to-Part").doubleValue();
		assertEquals(100, grr + part, 1e-6);
	}

	@Test
	public void kappaCorrelationCountsOnceOnEveryRedraw() throws Exception {
		DataStore two = load(StdfTestFiles.write(folder.newFile("first.stdf")),
				StdfTestFiles.write(folder.newFile("retest.stdf")));
		KappaCorrelation kappa = new KappaCorrelation(two);
		kappa.recreateModel(two);
		TableModel first = kappa.mainModel;
		int total = first.getColumnCount() - 1;
		Object bin1 = first.getValueAt(0, total);
		kappa.recreateModel(two);
		assertEquals(bin1, kappa.mainModel.getValueAt(0, total));
		assertEquals(3L, bin1);
	}

	@Test
	public void kappaCorrelationLeavesOutRetestedParts() throws Exception {
		List<DataRecord> retest = StdfTestFiles.records((short) 2);
		StdfTestFiles.addPart(retest, 1, (short) 0, (short) 0); // part 1 tested again
		DataStore two = load(StdfTestFiles.write(folder.newFile("test.stdf")),
				StdfTestFiles.write(folder.newFile("retested.stdf"), retest));
		KappaCorrelation kappa = new KappaCorrelation(two);
		kappa.recreateModel(two);
		TableModel table = kappa.mainModel;
		assertEquals("4", table.getValueAt(table.getRowCount() - 1, table.getColumnCount() - 1));
	}
}
