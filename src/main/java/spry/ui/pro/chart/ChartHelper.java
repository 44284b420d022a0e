/*
 * Static helpers that build JFreeChart charts and show them in Swing windows. The chart components
 * go either into a scrolling grid or into a card deck with Prev/Next buttons: layoutPanels picks
 * the layout, and showPanelsInDialog calls it before packing and showing a frame. Other helpers
 * compute wafer-map coordinate bounds, build titles and lot labels, and add a table subtitle. They
 * also fit regression or Gaussian curves onto an XYPlot as extra datasets and turn configuration
 * dialogs into charts. The preferred title font lives in user Preferences, and the static
 * initializer and saveTitleConfig push it into the current chart theme so charts made later use
 * it.
 */
package spry.ui.pro.chart;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartTheme;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.block.LabelBlock;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.Pannable;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.Range;
import org.jfree.data.function.Function2D;
import org.jfree.data.function.LineFunction2D;
import org.jfree.data.function.NormalDistributionFunction2D;
import org.jfree.data.function.PolynomialFunction2D;
import org.jfree.data.function.PowerFunction2D;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.statistics.Regression;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.part.PartInsertion;
import spry.util.NewOptionsManager;

public class ChartHelper {

	/**
	 * Layout presets: plotsPerRow sets how many grid columns showMultiplePanels uses, and width
	 * and height give the preferred size set in makePlainChartPanel.
	 */
	public enum ChartSize {
		Small(3, 500, 500, 1), Medium(2, 750, 600, 2), Large(1, 1000, 800, 3);
		private ChartSize(int plotsPerRow,
				int width, int height, int size) {
			this.plotsPerRow = plotsPerRow;
			this.width = width;
			this.height = height;
			this.size = size;
		}
		private int plotsPerRow;
		private int width;
		private int height;
		private int size;
		public int getPlotsPerRow() {
			return plotsPerRow;
		}
		public int getWidth() {
			return width;
		}
		public int getHeight() {
			return height;
		}
		public int getSize() {
			return size;
		}
	}
	
	/**
	 * Shared logger that receives the fitted equations from addLineToXYPlot.
	 */
	static Logger logger = Logger.getLogger("spry.ui.pro.chart");

	static {
		// Runs once at class load, so the stored title font is in the chart theme before any chart
		// is made through this class.
		setFonts();
	}

	/**
	 * Wraps the chart in this package's ChartPanel, sized from the preset, with zooming on both
	 * axes and by mouse wheel.
	 */
	public static ChartPanel makePlainChartPanel(JFreeChart chart, ChartSize size) {
		ChartPanel chartPanel = new ChartPanel(chart);
		
		chartPanel.setPreferredSize(new Dimension(size.width, size.height));
		chartPanel.setDomainZoomable(true);
		chartPanel.setRangeZoomable(true);
		chartPanel.setMouseWheelEnabled(true);
		chartPanel.setInitialDelay(1);
		if (chart instanceof Pannable) {
			Pannable pannable = (Pannable)chart;
				
		}
		return chartPanel;
	}
	
	
	public static void showPanelsWithProgressBar(final List<? extends JComponent> panels, final String title, final ChartSize size, final boolean showOnePlotAtATime) {
	}
	
	
	
	/**
	 * Turns the given panel into a CardLayout container that shows one component at a time and
	 * wraps it in a BorderLayout panel, which is what the caller gets back. Prev/Next buttons are
	 * added only when there is more than one panel, and Prev starts disabled because the first
	 * card added is the one shown first.
	 */
	public static JPanel showOneChartAtATime(JPanel panel, final List<? extends JComponent> panels) {
		final CardLayout cl = new CardLayout();
		panel.setLayout(cl);
		JPanel wholerPanel = new JPanel();
		wholerPanel.setLayout(new BorderLayout());
		final JPanel wholePanel = panel;
		wholerPanel.add(wholePanel, BorderLayout.CENTER);
		final List<? extends JComponent> panelList = panels;
		if (panels.size() > 1) {
			Box buttonBox = Box.createHorizontalBox();
			wholerPanel.add(buttonBox, BorderLayout.SOUTH);
			final JButton backButton = new JButton("Prev Chart");
			backButton.setEnabled(false);
			final JButton nextButton = new JButton("Next Chart");
			backButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					cl.previous(wholePanel);
					// CardLayout wraps around, so after stepping back, the first component being
					// visible means the deck is at its start and Prev must be disabled.
					if (panelList.get(0).isVisible()) {
						backButton.setEnabled(false);
					}
					nextButton.setEnabled(true);
				}
			
			});
			buttonBox.add(backButton);
			buttonBox.add(Box.createHorizontalGlue());
			buttonBox.add(nextButton);
			nextButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					cl.next(wholePanel);
					backButton.setEnabled(true);
					// The same check at the other end: once the last component is visible, Next is
					// turned off so it won't wrap to the first.
					if (panelList.get(panelList.size()-1).isVisible()) {
						nextButton.setEnabled(false);
					} else {
						nextButton.setEnabled(true);
					}
				}			
			});
		}
		// Cards are added in list order, which is the order previous/next walk through; null
		// entries are skipped.
		for (JComponent j : panels) {
			if (j != null) {
				panel.add(j);
			}
		}
		return wholerPanel;
	}
	
	/**
	 * A lone scroll pane is returned as is rather than nested in another scroll pane; otherwise
	 * the components are laid out on a GridBagLayout in topPanel inside a new scroll pane.
	 */
	public static JComponent showMultiplePanels(List<? extends JComponent> panels, ChartSize size, JPanel topPanel) {
		if (panels.size() == 1 && panels.get(0) instanceof JScrollPane) {
			return panels.get(0);
		} else {
			int cols = panels.size() >= size.plotsPerRow ? size.plotsPerRow : panels.size();
			// Ceiling division: 7 panels at Small (3 per row) give 2 + 1 = 3 rows.
			int rows = (panels.size() / size.plotsPerRow) + (panels.size() % size.plotsPerRow > 0 ? 1 : 0);
			final JScrollPane sp = new JScrollPane();		
			GridBagLayout gbl = new GridBagLayout();
			topPanel.setLayout(gbl);
			sp.setViewportView(topPanel);
			int x = 0;
			int y = 0;
			for (JComponent comp: panels) {
				GridBagConstraints c = new GridBagConstraints();
				// A component may carry its own ChartSize under the client property "SIZE";
				// otherwise it takes the overall size.
				ChartSize panelSize = (ChartSize) comp.getClientProperty("SIZE");
				if (panelSize == null) {
					panelSize = size;
				}
				// The span grows as the panel's preset fits fewer plots per row: in a Small grid
				// (3 per row), a Large panel (1) spans 3 columns, a Medium one 2 and a Small one
				// 1.
				c.gridwidth = (size.plotsPerRow - panelSize.plotsPerRow) + 1;
				c.weightx = 1.0;
				c.weighty = 1.0;
				int nextX = x + c.gridwidth;
				// Wraps to a new row when the span would pass the panel's own row width, but never
				// from column 0, so a wide panel does not leave an empty row. Example: Small grid,
				// x = 2, then a Medium panel: nextX = 4 > 2, so it starts at x = 0 on the next
				// row.
				if (nextX > panelSize.plotsPerRow && x > 0) {
					x = 0;
					y++;
					nextX = x + c.gridwidth;
				}
				c.gridx = x;
				c.gridy = y;
				c.fill = GridBagConstraints.BOTH;  //fill entire cell
				topPanel.add(comp, c);
				x = nextX;		
			}
			// Forces the vertical scrollbar when the rows outnumber plotsPerRow, e.g. 10 Small
			// panels make 4 rows, which is more than 3.
			if (rows > size.plotsPerRow) {
				sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			}
			return sp;
		}
	}

	/**
	 * The flag chooses the card deck or the grid; topPanel becomes the container in both cases.
	 */
	public static JComponent layoutPanels(final List<? extends JComponent> panels, 
			ChartSize size, final boolean showOnePlotAtATime, JPanel topPanel) {
		JComponent jc;
		if (!showOnePlotAtATime) {
			jc = showMultiplePanels(panels, size, topPanel);
		} else {
			jc = showOneChartAtATime(topPanel, panels);
		}
		return jc;
	}
	
	/**
	 * Does nothing for a null or empty list. The frame is disposed on close, and each non-null
	 * panel is handed to the save-as listener after layout.
	 */
	public static void showPanelsInDialog(final List<? extends JComponent> panels,  String title,
			ChartSize size, final boolean showOnePlotAtATime) {
		
		if (panels == null || panels.size() == 0) {
			return;
		}
		JFrame holder = new JFrame(title); 
		holder.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		JPanel wholePanel = new JPanel();
		CombinedChartSaveAsListener saver = new CombinedChartSaveAsListener();
		
		
		holder.setContentPane(layoutPanels(panels, size, showOnePlotAtATime, wholePanel));
		for (JComponent j : panels) {
			if (j != null) {
				saver.add(j);
			} 
		}
		holder.pack();
		// The maximize option is read from NewOptionsManager at the moment the frame is shown.
		if (NewOptionsManager.getInstance().optionIsTrue("Maximize Plot Window Size")) {
			holder.setExtendedState(holder.getExtendedState() | JFrame.MAXIMIZED_BOTH);
		}

		holder.setVisible(true);
		// The location is set after the frame becomes visible, to a fixed screen point.
		Point p = new Point(200,100);
		holder.setLocation(p);
		holder.addWindowListener(new WindowListener() {

			@Override
			public void windowOpened(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent e) {
			}

			@Override
			public void windowClosed(WindowEvent e) {
			}

			@Override
			public void windowIconified(WindowEvent e) {
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
			}

			@Override
			public void windowActivated(WindowEvent e) {
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
			}
			
		});
	}
	
	
	/**
	 * Returns {minX, minY, maxX, maxY} and consumes the stream. The starting values are the ends
	 * of the short range, so the first coordinate that counts replaces them, and they remain if
	 * none counts. Coordinates are sign-flipped before comparing when reversal is requested, so
	 * the bounds match the displayed orientation. Values at or beyond ±1000 are left out of the
	 * bounds, and null parts are skipped.
	 */
	public static int[] getWaferMapMinMax(Stream<PartInsertion> partIter, 
			boolean reverseY, boolean reverseX) {
		int[] values = new int[4];

		values[0] = 32767;
		values[1] = 32767;
		values[2] = -32768;
		values[3] = -32768;
		
		partIter.forEach((part)-> {
			
			if (part != null) {
				short x = part.getXLocation();
				if (reverseX) {
					x *= -1;
				}
				if (x < values[0] && x > -1000) values[0] = x;
				if (x > values[2] && x < 1000) values[2] = x;
				short y = part.getYLocation();
				if (reverseY) {
					y *= -1;
				}
				if (y < values[1] && y > -1000) values[1] = y;
				if (y > values[3] && y < 1000) values[3] = y;
			}
		});
		return values;
	}
	
	
	
	public static String makeTitle(String chartName, Test singleTest) {
		return chartName + " " + singleTest.toString();
	} 
	
	/**
	 * Null or empty: the name alone. One test: "name test". Several: each test followed by a
	 * space, then " " and the name, e.g. A and B give "A B  name". If the test part is over 60
	 * characters, it becomes "Multiple Tests".
	 */
	public static String makeTitle(String chartName, Collection<Test> tests) {
		if (tests == null || tests.isEmpty()) {
			return chartName;
		} else if (tests.size() > 1) {
			StringBuilder titleBuilder = new StringBuilder();
			for (Test test : tests) {
				titleBuilder.append(test.toString());
				titleBuilder.append(" ");
			}
			if (titleBuilder.toString().length() > 60) {
				titleBuilder = new StringBuilder("Multiple Tests");
			}
			titleBuilder.append(" ").append(chartName);			
			return titleBuilder.toString();
		} else {
			return makeTitle(chartName, tests.iterator().next());
		}
	}
	
	/**
	 * Only a TextTitle is stored: its font name and size, not its style, since
	 * getPreferredTitleFont always builds a bold font. The theme is updated at once, and a failed
	 * flush is printed, not thrown.
	 */
	public static void saveTitleConfig(Title title) {
		if (title != null && title instanceof TextTitle) {
			TextTitle tt = (TextTitle)title;
			Preferences prefs = Preferences.userNodeForPackage(ChartHelper.class);
			prefs.put("TitleFont", tt.getFont().getFontName());
			prefs.putInt("TitleFontSize", tt.getFont().getSize());
			setFonts();
			try {
				prefs.flush();
			} catch (BackingStoreException bse) {
				bse.printStackTrace();
			}
		}
	}
	private static void setFonts()  {
		
		ChartTheme theme = ChartFactory.getChartTheme();
		if (theme instanceof StandardChartTheme) {
			StandardChartTheme sct = (StandardChartTheme)theme;
			sct.setExtraLargeFont(getPreferredTitleFont());			
		}
	}
	
	/**
	 * Uses the stored size, 20 if unset, and falls back to TextTitle.DEFAULT_FONT when no font
	 * name has been stored.
	 */
	public static Font getPreferredTitleFont() {
		Preferences prefs = Preferences.userNodeForPackage(ChartHelper.class);
		
		String fontName = prefs.get("TitleFont", null);
		
		int titleFontSize = prefs.getInt("TitleFontSize", 20);
		
		Font font = null;
		if (fontName != null) {
			font = new Font(fontName, Font.BOLD, titleFontSize);
		}
		if (font == null) {
			font = TextTitle.DEFAULT_FONT;
		}
	
		return font;
	}
	
	/**
	 * Each row of tableData becomes a vertical block of labels, and the flow arrangement sets
	 * these blocks side by side, so the outer index ends up as a displayed column. Every row is
	 * read to the length of tableData[0]. Odd-indexed blocks get a border, and the whole table is
	 * added as a subtitle at the bottom.
	 */
	public static void addTable(JFreeChart chart, String[][] tableData) {
		BlockContainer mainBlock = new BlockContainer(new FlowArrangement());
				
		BlockContainer[] values = new BlockContainer[tableData.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = new BlockContainer(new ColumnArrangement());
			LineBorder lbo = new LineBorder();
			for (int j = 0; j < tableData[0].length; j++) {
				LabelBlock lb = new LabelBlock(tableData[i][j]);
				values[i].add(lb);
			}
			if (i % 2 == 1) {
				values[i].setFrame(lbo);
			}
			mainBlock.add(values[i]);
		}

		mainBlock.setFrame(new LineBorder());
		CompositeTitle cTitle = new CompositeTitle(mainBlock);
		cTitle.setPosition(RectangleEdge.BOTTOM);
		chart.addSubtitle(cTitle);
	}
	
		
	
	/**
	 * Returns a map from series key to equation text. It is null when the technique is null,
	 * "Connect Points" or "No Line", when no series has two points, or when the technique is
	 * unknown. "Connect Points" expects renderer 0 to be an XYLineAndShapeRenderer and turns on
	 * lines for every series.
	 */
	public static Map<String, String> addLineToXYPlot(String lineFittingTechnique, 
			final XYDataset dataset, XYPlot plot) {
		Map<String, String> equations = null;
		if (lineFittingTechnique != null) {
			if (lineFittingTechnique.equals("Connect Points")) {
				for (int i = 0; i < dataset.getSeriesCount(); i++) {
					((XYLineAndShapeRenderer)plot.getRenderer(0)).setSeriesLinesVisible(i, true);
				}
			} else if (!(lineFittingTechnique.equals("No Line")) && lineFittingTechnique != null) {
				// Curves are sampled at 100 points over the domain axis range at call time, so
				// they span what is visible then.
				Range range = plot.getDomainAxis().getRange();		
				int seriesCount = dataset.getSeriesCount();
				for (int i = 0; i < seriesCount; i++) {
					// A line needs at least two points, so such a series is logged and skipped.
					if (dataset.getItemCount(i) < 2) {
						Logger.getLogger("spry.ui").info("Not enough data to fit line to " + dataset.getSeriesKey(i));
					} else {
						double[] coefficients = null;
						Function2D curve = null;
						String eq = null;
						if (lineFittingTechnique.equals("Ordinary Least Squares Regression")) {
							coefficients = Regression.getOLSRegression(dataset, i);
							eq = String.format("y = %f + %fx", coefficients[0], coefficients[1]);
							curve = new LineFunction2D(coefficients[0], coefficients[1]);
						} else if (lineFittingTechnique.equals("Power Regression")) {
							coefficients = Regression.getPowerRegression(dataset, i);
							eq = String.format("y = %f(x^%f)", coefficients[0], coefficients[1]);
							curve = new PowerFunction2D(coefficients[0], coefficients[1]);
						} else if (lineFittingTechnique.equals("Polynomial Regression")) {
							int order = 2;
							// Arrays.copyOf keeps the first order + 1 entries, the three
							// coefficients printed above, for the polynomial curve.
							coefficients = Regression.getPolynomialRegression(dataset, i, order);
							eq = String.format("%f %f %f ", coefficients[0], coefficients[1], coefficients[2]);
							curve = new PolynomialFunction2D(Arrays.copyOf(coefficients, order + 1));					
						} else {
							// An unrecognised technique is found at the first series with enough
							// points, so nothing is drawn and null is returned.
							return null; 
						}
						if (eq != null) {
							logger.info((seriesCount > 1 ? dataset.getSeriesKey(i) +": " : "") + eq);
							if (equations == null) {
								equations = new LinkedHashMap<String, String>();
							}
							// A series with a null key still gets its curve drawn but has no entry
							// in the map.
							if (dataset.getSeriesKey(i) != null) {
								equations.put(dataset.getSeriesKey(i).toString(), eq);
							}
						}
						XYDataset regressionData = null;
						regressionData = DatasetUtilities.sampleFunction2D(
								curve,
								range.getLowerBound(),
								range.getUpperBound(), 
								(int)(100),
								dataset.getSeriesKey(i) + " " + lineFittingTechnique + " Line");
						// Offsetting by seriesCount gives each fitted curve its own dataset slot:
						// with 3 series, the curves go to slots 3, 4 and 5.
						addCurve(plot, regressionData, i + (seriesCount));
						
					}
				}		
			}
		}
		return equations;
	}
	
	/** Add a non-data curve to a chart
	 */
	private static void addCurve(XYPlot plot, XYDataset curveData, int indexToUse) {
		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(11);
		
		// Any dataset already at this index is replaced.
		plot.setDataset(indexToUse, curveData);
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
		plot.setRenderer(indexToUse, renderer);
		// FORWARD renders datasets in ascending index order, so curves at higher indices are
		// painted over the data.
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		
		// The curve's series is hidden from the legend.
		renderer.setSeriesVisibleInLegend(0, Boolean.FALSE);
		
	}
	
	
	/** Add a gaussian curve to a histogram.
	 */
	public static void addGaussianCurve(XYPlot plot, double mean, double stdDev, 
			int dsSize, int seriesCount, 
			double min, double max, double binSize, String seriesName) {
		
		// Zero spread returns early and draws nothing.
		if (stdDev == 0) return;		
		Function2D normal = new NormalDistributionFunction2D(mean, stdDev);
		XYSeriesCollection regressionData = (XYSeriesCollection)DatasetUtilities.sampleFunction2D(normal, min, max, dsSize, "Normal" );		
		XYSeries m = new XYSeries(seriesName + " Gaussian");
		for (int i = 0; i < regressionData.getItemCount(0); i++) {
			// The density is scaled to histogram counts: expected count = n × bin width × density,
			// e.g. 200 × 0.5 × 0.4 = 40. dsSize also sets how many points are sampled.
			m.add(regressionData.getX(0, i), regressionData.getY(0, i).doubleValue()*dsSize*binSize);
		}
		XYSeriesCollection fixed = new XYSeriesCollection(m);
		// seriesCount is used directly as the dataset index for the curve.
		addCurve(plot, fixed, seriesCount);

	}
	
	
	/**
	 * Returns an empty label when the store holds no data files.
	 */
	public static String makeLabel(DataStore ds, boolean includeSubLot) {
		String label = "";
		if (ds.getDataFileCount() > 0) {
			label = makeLabel(ds.getLotInsertions(), includeSubLot);
		}
		return label;
	}
	
	/**
	 * Entries are deduplicated and sorted by the TreeSet. The label is produced only for 1 to 3
	 * distinct entries and is empty otherwise. With includeSubLot, wafer ids are appended, or the
	 * sublot label when the lot has no wafers.
	 */
	public static String makeLabel(List<LotInsertion> lotInsertions, boolean includeSubLot) {
		String label = "";
		if (lotInsertions  != null) {
			Set<String> lots = Sets.newTreeSet();
			for (LotInsertion li : lotInsertions) {
				if (li != null && li.getLot() != null) {
					StringBuilder lotTitle = new StringBuilder();
					if (li.getLot().getLotid() != null) {
						lotTitle.append(li.getLot().getLotid());
					}
					if (includeSubLot) {
						if (li.getWafers().isEmpty()) {
							lotTitle.append(" ").append(li.getSubLotLabel());
						} else {
							for (Wafer wafer : li.getWafers()) {
								if (wafer != null && wafer.getId() != null) {
									lotTitle.append(" ").append(wafer.getId());
								}
							}
						}
					}
					lots.add(lotTitle.toString());
				}
			}
			if (lots.size() > 0 && lots.size() < 4) {
				Joiner joiner = Joiner.on(", ");
				label = joiner.join(lots);
			}
		}
		return label;
	}

	
	/**
	 * Reads the dialog's state after constructing it; the result is null unless OK was clicked and
	 * one of the three chart kinds was selected.
	 */
	public static DataStoreChart defineCustomWaferMap(DataStore ds) {
		DataStoreChart chart = null;
		WaferMapConfigurationDialog wd = new WaferMapConfigurationDialog(ds);
		if (wd.isClickedOk()) {
			if (wd.isChartButtonSelected()) {
				chart = new StackedBinWaferMap(ds, wd.isPassFail(), wd.getSelectedBins(), wd.getRotation());
			} else if (wd.isTableButtonSelected()) {
				chart = new StackedWaferMapTable(ds, true, wd.getSelectedBins());
			} else if (wd.isBinMapButtonSelected()) {
				chart = new BinWaferMap(ds, wd.isPassFail(), wd.getRotation(), wd.getGroupingLevels());
			}
		}
		return chart;
	}
	
	
	/**
	 * Returns null unless the dialog was closed with OK.
	 */
	public static DataStoreChart defineCustomYieldTrend(DataStore ds) {
		DataStoreChart chart = null;
		YieldTrendConfigurationDialog td = new YieldTrendConfigurationDialog(ds);
		if (td.isClickedOk()) {
			YieldTrend tc = new YieldTrend(ds, td.getGroupingOptions(), td.isOnePointPerLot(), 
				td.isDrawGroupsSeparate(), td.isUseFullScale());
			chart = tc;
		}
		return chart;
	}
	
	/**
	 * Runs r immediately on the event dispatch thread, because invokeAndWait may not be called
	 * from it. Elsewhere it blocks until r has run there, and exceptions from the wait or from r
	 * are printed, not passed on.
	 */
	public static void invokeOnEventQueue(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
