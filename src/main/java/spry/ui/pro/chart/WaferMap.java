package spry.ui.pro.chart;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.util.ParamChecks;
import org.jfree.ui.RectangleEdge;

import spry.model.DataStore;
import spry.model.WaferMapConfiguration;
import spry.model.WaferMapRotation;
import spry.model.part.PartInsertion;
import spry.util.NewOptionsManager;

/**
 * Builds wafer map charts and chart panels from the given data
 *
 */
public abstract class WaferMap implements DataStoreChart {
	//TODO: ponder the abstract... can we have a default implementation for the abstract methods and move remaining features up?

	protected Logger logger = Logger.getLogger("spry.ui.pro.chart");
	private WaferMapRotation rotation = WaferMapRotation.zero;
	/**
	 * Decided once per instance when it is created, from the "Show One Plot Per Page" option;
	 * changing the option later does not resize existing charts.
	 */
	protected ChartHelper.ChartSize chartSize = (NewOptionsManager.getInstance().optionIsTrue("Show One Plot Per Page") ? ChartHelper.ChartSize.Large : ChartHelper.ChartSize.Small);
	protected DataStore ds = null;
	protected Set<PartInsertion> excludedParts;

	/* Implements DataStoreChart methods */

	@Override
	public boolean allowsGroups() {
		return false;
	}

	@Override
	public boolean drawsLimits() {
		return false;
	}

	protected abstract Table<String, String, String> getAllBinDescriptions();

	/**
	 * Return the Map<Wafer_Label,WaferMapDataset> of all wafer maps for an entity
	 *
	 * @return the wafer maps keyed by wafer label
	 */
	protected abstract Map<String, WaferMapDataset> getWafers();

	@Override
	public void setDataStore(DataStore ds) {
		this.ds = ds;
	}

	@Override
	public DataStore getDataStore() {
		return this.ds;
	}

	@Override
	public void setExcludedParts(Set<PartInsertion> value) {
		this.excludedParts = value;
	}

	@Override
	public Set<PartInsertion> getExcludedParts() {
		return this.excludedParts;
	}

	@Override
	public List<ChartOutput> getCharts() {

		// Charts here are always bin maps (not parametric) and carry no extra bin color overrides.
		return makeCharts(getWafers(), getAllBinDescriptions(), false, makeConfiguration(ds, getRotation()));

	}

	@Override
	public boolean needsTests() {
		return false;
	}

	/* End DataStoreChart methods */

	@Override
	public boolean allowsGroupSortParam() {
		return false;
	}

	@Override
	public boolean allowsLineFitting() {
		return false;
	}

	@Override
	public boolean allowsGroupByTest() {
		return false;
	}

	@Override
	public boolean allowsGroupByTestPF() {

		return false;
	}

	@Override
	public boolean allowsRangedBins() {

		return false;
	}

	@Override
	public boolean allowSequentialGroups() {

		return false;
	}

	@Override
	public boolean isShowOnePlotAtATime() {

		return false;
	}

	@Override
	public ChartHelper.ChartSize getChartSize() {
		return chartSize;
	}

	@Override
	public String getTitle() {
		return (ds == null ? "Wafer Map" : ds.toString());
	}

	@Override
	public boolean isLabelGroups() {

		return false;
	}

	@Override
	public boolean isRequireGroups() {
		return false;
	}

	private static String[] defaultGroups = { "SubLotid" };

	@Override
	public String[] getDefaultGroups() {
		return defaultGroups;
	}

	public WaferMapRotation getRotation() {
		return rotation;
	}

	public void setRotation(WaferMapRotation rotation) {
		this.rotation = rotation;
	}

	/**
	 * Builds one zoomable panel per wafer. A null map gives an empty list rather than null.
	 */
	public List<JComponent> drawWaferMap(Map<String, WaferMapDataset> maps, Table<String, String, String> labelDescMap, XYToolTipGenerator toolTips, ChartHelper.ChartSize chartSize,
			boolean isParametric, Set<Integer> extraPassingBins, Set<Integer> backgroundBins) {
		List<JComponent> panels;
		if (maps != null) {
			WaferMapConfiguration wmConfig = makeConfiguration(ds, getRotation());
			// Extra passing bins get light green, but only on bin maps. For parametric maps the
			// set is ignored.
			if (!isParametric && extraPassingBins != null)
				for (Integer bin : extraPassingBins)
					wmConfig.addBinColorOverride(bin, new Color(144, 238, 144));
			// Background bins are added after the passing-bin colors and are painted white.
			if (backgroundBins != null)
				backgroundBins.forEach(i -> wmConfig.addBinColorOverride(i, Color.WHITE));

			List<ChartOutput> charts = makeCharts(maps, labelDescMap, isParametric, wmConfig);
			panels = charts.stream().map(ch -> makeWaferChartPanel(ch, chartSize)).collect(Collectors.toList());
		} else
			panels = Lists.newArrayList();

		return panels;
	}

	/**
	 * Returns one chart per wafer, in the map's iteration order. The map must not be null. Wafers
	 * whose chart comes back null are left out.
	 */
	public static List<ChartOutput> makeCharts(Map<String, WaferMapDataset> maps, Table<String, String, String> labelDescMap, boolean isParametric, WaferMapConfiguration config) {
		List<ChartOutput> waferCharts = Lists.newArrayList();
		for (Map.Entry<String, WaferMapDataset> wafer : maps.entrySet()) {
			// The parametric flag picks the renderer's paint index and also puts the legend on the
			// right.
			JFreeChart chart = makeWaferMapChart(wafer.getKey(), wafer.getValue(), labelDescMap, (isParametric ? WaferMapRenderer.PARAMETRIC_INDEX : WaferMapRenderer.BIN_INDEX), isParametric, config);
			if (chart != null)
				waferCharts.add(ChartOutput.getJFreeOutput(chart));
		}
		return waferCharts;

	}

	public static ChartPanel makeWaferChartPanel(ChartOutput chart, ChartHelper.ChartSize size) {
		WaferMapChartPanel chartPanel = new WaferMapChartPanel(chart.getChart());
		chartPanel.setPreferredSize(new Dimension(size.getWidth(), size.getHeight()));
		chartPanel.setDomainZoomable(true);
		chartPanel.setRangeZoomable(true);
		chartPanel.setMouseWheelEnabled(true);
		// Stores the size on the panel so later code can read it back under the "SIZE" key.
		chartPanel.putClientProperty("SIZE", size);
		return chartPanel;

	}

	/**
	 * Creates a WaferMapPlot object with the supplied data and renderer, and applies it to a new JFreeChart.
	 *
	 * @param title
	 *            The desired title of the wafer map chart
	 * @param wafer
	 *            The wafer mapping data
	 * @param labelDescMap
	 *            The bin descriptions, one row per chart title
	 * @param paintIndexMethod
	 *            The color paint partition method
	 * @param legendOnRight
	 *            Whether to place the legend on the right side of the chart
	 * @param config
	 *            The wafer map configuration, including bin color overrides
	 * @return The generated, styled wafer chart
	 */
	static JFreeChart makeWaferMapChart(String title, WaferMapDataset wafer, Table<String, String, String> labelDescMap, Integer paintIndexMethod, boolean legendOnRight,
			WaferMapConfiguration config) {
		ParamChecks.nullNotPermitted(PlotOrientation.VERTICAL, "orientation");

		WaferMapPlot plot = new ConfiguredWaferMapPlot(wafer, config);

		WaferMapRenderer renderer = new WaferMapRenderer(null, paintIndexMethod);
		renderer.setPrintChipValue(NewOptionsManager.getInstance().optionIsTrue("Show Bin Number on Wafer Map"));
		renderer.setShowWaferCircle(NewOptionsManager.getInstance().optionIsTrue("Show Wafer Edge on Wafer Map"));
		renderer.setShowSurroundingGrid(NewOptionsManager.getInstance().optionIsTrue("Show Surrounding Grid on Wafer Map"));

		// Bin descriptions are looked up by the chart title, which is the wafer label when called
		// from makeCharts.
		if (labelDescMap != null && labelDescMap.row(title) != null)
			renderer.setBinDescriptions(labelDescMap.row(title));

		plot.setRenderer(renderer);
		// Override values are cast to Paint, so every value in the override map must be a Paint.
		if (config != null && config.getBinColorOverrides() != null)
			for (Map.Entry<Integer, Object> entry : config.getBinColorOverrides().entrySet())
				renderer.setColorForIndex(entry.getKey(), (Paint) entry.getValue());

		JFreeChart chart = new JFreeChart(title, ChartHelper.getPreferredTitleFont(), plot, true);
		// Any later edit to the title is saved through ChartHelper.
		chart.getTitle().addChangeListener(tce -> ChartHelper.saveTitleConfig(tce.getTitle()));
		if (legendOnRight)
			chart.getLegend().setPosition(RectangleEdge.RIGHT);

		// The theme is applied first, so the gradient set below replaces any background the theme
		// chose. The gradient runs from white at y=0 to blue at y=1000.
		ChartFactory.getChartTheme().apply(chart);
		GradientPaint gp = new GradientPaint(0f, 0f, Color.white, 0f, 1000f, Color.blue);
		chart.setBackgroundPaint(gp);

		return chart;
	}

	/** @return the wafer configuration of the data, or (without a WCR) a plain one with the rotation */
	private static WaferMapConfiguration makeConfiguration(DataStore ds, WaferMapRotation rotation) {
		// fromDataStore may return null. In that case a blank configuration is used that still
		// keeps the requested rotation.
		WaferMapConfiguration config = WaferMapConfiguration.fromDataStore(ds, rotation);
		if (config == null) {
			config = new WaferMapConfiguration();
			config.setRotation(rotation);
		}
		return config;
	}

	/**
	 * The data store is not consulted; the result is always zero.
	 */
	public static WaferMapRotation getDefaultRotation(DataStore ds) {
		return WaferMapRotation.zero;
	}

}
