/*
 * Builds charts from data files, either on screen through Swing or headlessly into a png, pdf or
 * csv file. main checks the license and passes control to processCommandLine, which parses
 * options, sets transient options, collects input file names and an optional test list, then calls
 * runChart. runChart turns names into DataFile objects, picks a save action from the format and
 * calls makeChart, on the Swing event thread when no format is given. makeChart dispatches on the
 * report name: bin and wafer charts load data with no test results, yield trend uses lot
 * insertions, test fail pareto prefers summary statistics, and every other report is test based
 * and needs tests either from the user through a dialog or chosen automatically.
 * saveOrDisplayCharts then either hands the chart to the save action or displays it; the cached
 * test selection and file list carry over between makeChart calls on one runner.
 */
package spry.stdf.converter;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import spry.input.DataFile;
import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.part.PartResultHolder;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.model.tables.TestConditionTableModel;
import spry.model.test.TestFilter;
import spry.model.test.TestList;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.stdf.PartFinder;
import spry.ui.pro.chart.ChartDefinitionDialog;
import spry.ui.pro.chart.ChartHelper;
import spry.ui.pro.chart.ChartOutput;
import spry.ui.pro.chart.ChartProgressTracker;
import spry.ui.pro.chart.ChartSaver;
import spry.ui.pro.chart.CreateChartAction;
import spry.ui.pro.chart.DataStoreChart;
import spry.ui.pro.chart.MultiPlot;
import spry.ui.pro.chart.PartTestChart;
import spry.ui.pro.chart.TestBasedChart;
import spry.ui.pro.chart.TestFailPareto;
import spry.ui.pro.chart.YieldTrend;
import spry.ui.pro.chart.YieldTrendDataStore;
import spry.ui.util.ImageCombiner;
import spry.ui.util.LogDialog;
import spry.ui.util.TestSelectionTableModel;
import spry.util.GroupingOptions;
import spry.util.NewOptionsManager;
import spry.util.PDFWriter;
import spry.util.Pair;

public class ChartRunner {

	private static Logger logger = Logger.getLogger("spry.ui");
	/**
	 * Cached test selection model; it is rebuilt whenever the file collection differs from
	 * lastFileList, which only the interactive path updates.
	 */
	private TestSelectionTableModel lastTestList = null;
	private Collection<DataFile> lastFileList = null;
	/**
	 * Null means charts are displayed and the user may be asked for input; non-null means headless
	 * output and no dialogs.
	 */
	private ChartSaveAction saveAction = null;
	/**
	 * Tests read from the -testfile option; when set, test choice is restricted to tests found in
	 * this list.
	 */
	private TestList tests;
	/**
	 * Rejects every test, so a load through this filter keeps no test results.
	 */
	private static TestFilter keepNoTestsFilter = new TestFilter() {

		@Override
		public boolean match(long num, String name) {
			return false;
		}
	};
	private static TestFilter keepAllTestsFilter = new TestFilter() {

		@Override
		public boolean match(long num, String name) {
			return true;
		}
	};

	/**
	 * Loads the lot insertion table from the database once, then maps each file to its insertion,
	 * giving one list entry per file in the collection's iteration order.
	 */
	private List<LotInsertion> getInsertionsForFiles(Collection<DataFile> files) {

		List<LotInsertion> lotInsertionList = Lists.newArrayList();
		LotInsertionTableModel fileTableModel = new LotInsertionTableModel();
		fileTableModel.loadFromDb();
		for (DataFile df : files) {
			lotInsertionList.add(fileTableModel.getLotInsertionForFile(df));
		}

		return lotInsertionList;
	}

	/**
	 * With several report names the name becomes "Combine Plot Types", which matches none of the
	 * special cases below and so falls through to MultiPlot. Test-based charts either open a test
	 * selection dialog, whose callback loads data later, or pick tests at once and load
	 * synchronously.
	 */
	public void makeChart(String[] reportNames, Collection<DataFile> files, List<GroupingOptions> groupOptions)
			throws IOException {

		List<String> multiReportNames = null;
		String reportName = reportNames[0];

		boolean multiPlot = false;
		if (reportNames.length > 1) {
			reportName = "Combine Plot Types";
			multiPlot = true;
			multiReportNames = Lists.newArrayList();
			for (String name : reportNames) {
				multiReportNames.add(name);
			}
		}
		logger.info("Chart: " + reportName);
		logger.info("Files " + files.toString());

		DataStoreChart chart = null;
		// Any save action disables dialogs, so the same report can run unattended.
		boolean allowUserInput = saveAction == null;
		// This branch loads the data store before the chart exists and without saving records; the
		// next branch builds the chart with a null store and lets runDataStoreChart load it with
		// records saved.
		if (reportName.equals("Wafer Map, Custom Stacked or Bin")) {
			DataStore sd = loadDataStore(files, keepNoTestsFilter, false);
			chart = CreateChartAction.makeChart(sd, reportName, (Test) null);
			saveOrDisplayCharts(chart, false, sd);
			return;
		} else if (reportName.equals("Wafer Bin Map") || reportName.equals("Bin Pareto")
				|| reportName.equals("Bin Failure Pareto") || reportName.equals("Stacked Bin Map")
				|| reportName.equals("Kappa Correlation")) {
			runDataStoreChart(keepNoTestsFilter, CreateChartAction.makeChart((DataStore) null, reportName, (Test) null),
					files, false);
			return;
		} else if (reportName.equals("Yield Trend")) {
			List<LotInsertion> lotInsertionList = getInsertionsForFiles(files);

			YieldTrendDataStore yieldDS = new YieldTrendDataStore(lotInsertionList);
			if (allowUserInput) {
				// Interactive runs let the user define the yield trend; headless runs use the
				// default YieldTrend.
				chart = ChartHelper.defineCustomYieldTrend(yieldDS);
			} else {
				chart = new YieldTrend(yieldDS);
			}

			saveOrDisplayCharts(chart, false, yieldDS);
			return;
		} else if (reportName.equals("Test Fail Pareto")) {
			StatSummaryTableModel statsModel = null;
			List<LotInsertion> insertions = getInsertionsForFiles(files);
			// The label is per file only when the option is on and there is more than one
			// insertion; a single file always gets the combined label.
			String label = ChartHelper.makeLabel(insertions,
					NewOptionsManager.getInstance().optionIsTrue("Generate Separate Pareto Per File")
							&& insertions.size() > 1);
			logger.info("Label is " + label);
			statsModel = getStatsModel(files);
			// When summary statistics exist the pareto is built from them without loading test
			// data; otherwise all tests are loaded from the files.
			if (statsModel != null) {

				chart = new TestFailPareto(statsModel, label);
				saveOrDisplayCharts(chart, false, null);

			} else {
				chart = new TestFailPareto(null);
				runDataStoreChart(keepAllTestsFilter, chart, files, false);
			}
			return;
		}

		BasicSummaryList bsl = null;
		TestBasedChart partTestChart = null;

		// For a multi plot partTestChart stays null unless the combined plot needs tests; a single
		// report is cast to TestBasedChart, so it must be one.
		if (multiPlot) {
			chart = MultiPlot.makePlot(multiReportNames, null);
			if (chart.needsTests()) {
				partTestChart = (TestBasedChart) chart;
			}
		} else {
			partTestChart = (TestBasedChart) CreateChartAction.makeChart((DataStore) null, reportName, (List) null);
		}

		if (!multiPlot)
			chart = partTestChart;
		// No chart could be made for this report name, so nothing is drawn or saved.
		if (chart == null)
			return;
		chart.setGroups(groupOptions);

		if (chart.needsTests()) {
			StatSummaryTableModel statsModel = getStatsModel(files);
			// The selection model is rebuilt only when there is none yet or the files differ by
			// equals; a test file seeds its previous selections with the matching tests.
			if (lastTestList == null || lastFileList == null || !lastFileList.equals(files)) {
				lastTestList = new TestSelectionTableModel(statsModel, true);
				if (tests != null) {
					lastTestList.setPreviousSelections(getTestsIncludedInClFile(statsModel.getTests()));
				}

			}
			bsl = new BasicSummaryList();
			bsl.addAll(statsModel.getSummaries());
			// Interactive path: the dialog receives the callback from getRunFromDialog, which
			// loads and draws after the user confirms.
			if (allowUserInput && lastTestList != null) {
				lastFileList = files;

				PartResultHolder prh = statsModel.getPartResultHolder();
				// Falls back to scanning the files for part results when the statistics model has
				// none.
				if (prh == null) {
					prh = new PartFinder(files);
				}

				List<DataStore> loadedDsList = Lists.newArrayList();
				Consumer<ChartDefinitionDialog> cRun = getRunFromDialog(loadedDsList, files, bsl);
				logger.info("About to getTestsFromUser");
				partTestChart.getTestsFromUser(lastTestList, bsl, getTestConditionsList(files), prh, cRun);
			} else {
				// Headless path: previous selections from the cached model win; otherwise tests
				// are chosen by determineTests.
				partTestChart.setTests((lastTestList == null || lastTestList.getPreviousSelections() == null)
						? determineTests(statsModel, partTestChart)
						: lastTestList.getPreviousSelections());
				runDataStoreChart(keepAllTestsFilter, chart, files, multiPlot);
			}
		} else if (multiPlot) {
			runDataStoreChart(keepNoTestsFilter, chart, files, multiPlot);
		}
	}

	/**
	 * Looks up each complete test by number, name and program in the test file list; the returned
	 * objects are the list's own tests, given the index of the matching complete test. Requires
	 * tests to be non-null.
	 */
	private List<Test> getTestsIncludedInClFile(Collection<Test> allCompleteTests) {
		List<Test> filteredList = Lists.newArrayList();
		for (Test test : allCompleteTests) {
			Test fromFilter = tests.getTest(test.getNumber(), test.getName(), null, test.getProgram());
			if (fromFilter != null) {
				filteredList.add(fromFilter);
				fromFilter.setIndex(test.getIndex());
			}
		}
		return filteredList;
	}

	/**
	 * A test file takes priority over everything else. Otherwise every test is kept when the chart
	 * allows non-parametric tests; if not, only parametric tests with a summary, N above zero and
	 * a finite mean survive, so a test whose mean is NaN or infinite is dropped.
	 */
	private List<Test> determineTests(StatSummaryTableModel tm, TestBasedChart chart) {

		if (tm == null || chart == null)
			return null;
		if (tests != null) {
			return getTestsIncludedInClFile(tm.getTests());
		}

		return tm.getTests().stream().filter(test -> {
			if (chart.allowNonParametricTests()) {
				return true; // keep if allowed
			}
			BasicSummary<?> bs = tm.getSummary(test);
			if (bs == null || (!test.isParametric()) || bs.getN() == 0
					|| bs.getMean() == null || bs.getMean().isNaN() || bs.getMean().isInfinite()) {
				return false;
			} else { // not infinite or NaN
				logger.fine(String.format("Keep test %d %s with mean %f", test.getNumber(), test.getName(), bs.getMean()));
				return true;
			}
		}).collect(Collectors.toList());
	}

	/**
	 * Returns a copy of useTests, or the allTests instance itself when a test result group value
	 * names one of the tests. For example, grouping by test result with value "VDD" and a test
	 * named "VDD" present returns allTests, and the caller detects this by identity to load
	 * without a filter.
	 */
	private Set<Test> makeNeededTestList(Collection<Test> useTests, DataStoreChart chart, Set<Test> allTests) {

		Set<Test> tests = new HashSet<>(useTests);
		// if the chart allows groups and a test is selected as a test result group,
		// it is not easy to load just some of the tests, so all tests are loaded

		if (chart != null && chart.allowsGroups() && chart instanceof PartTestChart) {
			PartTestChart ptc = (PartTestChart) chart;
			if (ptc.getGroups() == null) {
				// no chart groups 
			} else {
				for (GroupingOptions go : ptc.getGroups()) {
					if (go.equals(GroupingOptions.testResult)) {
						Collection<String> values = ptc.getGroupFieldValues().get(go);
						if (values.isEmpty()) {
							// no test result group
						} else {
							Set<String> testNames = new TreeSet<>(values);
							List<Test> matchedTests = allTests.stream()
									.filter(t -> testNames.contains(t.getName()))
									.collect(Collectors.toList());

							if (!matchedTests.isEmpty()) {
								return allTests;
							}
						}

					}
				}
			}
		}

		return tests;
	}

	/**
	 * Returns null for a null or empty set. More than one test gets a filter over sorted numbers
	 * and a name-to-numbers map; one test gets a direct comparison.
	 */
	private TestFilter makeTestFilter(Set<Test> tests) {

		TestFilter tf = null;
		if (tests != null && !tests.isEmpty()) {
			if (tests.size() > 1) {
				long[] nums = new long[tests.size()];
				Multimap<String, Long> testNames = HashMultimap.create();
				int index = 0;
				for (Test t : tests) {
					nums[index++] = t.getNumber();
					testNames.put(t.getName(), t.getNumber());
				}
				// Sorted so the filter can use binary search on the test number.
				Arrays.sort(nums);
				boolean testNumReuse = NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number");
				boolean testNameReuse = NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Name");

				// With name reuse allowed or no name given, the number must be present; if a name
				// is given and number reuse is also allowed, the number must also be one recorded
				// for that name. For tests (100,"A") and (200,"B") with both options on, (100,"B")
				// fails because "B" maps only to 200. With name reuse off and a name given, only
				// the name is checked.
				tf = (number, name) -> {
					if (testNameReuse || name == null) {
						int loc = Arrays.binarySearch(nums, number);
						if (loc < 0)
							return false;
						if (name == null || !testNumReuse) {
							return true;
						}
						Collection<Long> numsForName = testNames.get(name);
						for (Long l : numsForName) {
							if (l == number)
								return true;
						}
						return false;
					} else {
						return testNames.containsKey(name);
					}

				};

			} else {
				Test t1 = tests.iterator().next();
				System.out.println("in tf create size = 1");
				// The number must match, and the name too when one is supplied.
				tf = (number, name) -> (number == t1.getNumber() && (name == null || name.equals(t1.getName())));
			}
		}
		return tf;
	}

	/**
	 * Returns the callback the dialog runs on confirmation. loadedDsList and lastTests persist
	 * across runs of the callback, so a later run reuses the loaded data store when its tests are
	 * a subset of those last loaded and the file count is unchanged.
	 */
	private Consumer<ChartDefinitionDialog> getRunFromDialog(List<DataStore> loadedDsList,
			Collection<DataFile> files, BasicSummaryList<?> bsl) {

		Set<Test> lastTests = new TreeSet<>();
		Consumer<ChartDefinitionDialog> run = dialog -> {

			LogDialog log = new LogDialog(null, "Chart Generation Log");
			DataStoreChart useChart = dialog.getChart();
			// Invoked through ChartProgressTracker with the file list; it loads or reuses a data
			// store and attaches it to the chart.
			Function<Collection<DataFile>, DataStore> loadDs = fileList -> {
				logger.info("Load data from " + fileList.toString());
				try {
					TestBasedChart testBasedChart = null;
					if (useChart instanceof TestBasedChart) {
						testBasedChart = (TestBasedChart) useChart;
						// Dialog values are copied into the chart before the needed tests are
						// worked out, since grouping settings affect that list.
						testBasedChart.setValuesFromDialog(dialog);
					}

					Set<Test> wantedTests = makeNeededTestList(dialog.getSelectedValues(), useChart, bsl.getTests());
					// An identical instance means all tests are needed, so no filter is passed to
					// the load.
					TestFilter tf = wantedTests == bsl.getTests() ? null : makeTestFilter(wantedTests);
					DataStore myDs = null;

					// Tests outside the last loaded set invalidate the cached store.
					if (!lastTests.containsAll(wantedTests)) {
						loadedDsList.clear();
						logger.info("clear prior test list");
					} else {
						logger.info("reuse test list");
					}
					// Reloads when there is no cached store or the file count changed, and records
					// the tests now loaded.
					if (loadedDsList.isEmpty() || loadedDsList.get(0).getDataFileCount() != fileList.size()) {
						logger.info(String.format("Loading %d tests", wantedTests.size()));
						myDs = loadDataStore(fileList, tf, true);
						lastTests.clear();
						lastTests.addAll(wantedTests);
					} else {
						myDs = loadedDsList.get(0);
					}

					useChart.setDataStore(myDs);
					// Only the first store loaded is cached; later reuse always takes index zero.
					if (loadedDsList.isEmpty())
						loadedDsList.add(myDs);
					return myDs;
				} catch (IOException ioe) {
					logger.warning("IO exception reading " + fileList + " " + ioe.toString());
					ioe.printStackTrace();
					return null;
				}

			};

			// Headless runs and a dialog without a chart do no background work here.
			if (saveAction != null || useChart == null) {
				//nothing to do

			} else {
				// The tracker runs the load and draw and closes the log dialog through the
				// callback when finished.
				ChartProgressTracker sp = new ChartProgressTracker(useChart, loadDs, files, () -> log.dispose());

				if (useChart instanceof TestBasedChart) {
					((TestBasedChart) useChart).setPropertyListener(sp);
				}

				sp.execute();
			}
		};

		return run;
	}

	/**
	 * The shared database connection is closed after every load.
	 */
	private DataStore loadDataStore(Collection<DataFile> files, TestFilter tf, boolean saveRecords)
			throws IOException {

		DataStore sd;

		sd = DataStoreFactory.getInstance().loadFileList(files, tf, saveRecords);
		DatabaseConnectionManager.getInstance().close();

		return sd;
	}

	/**
	 * A null filter skips loading and draws the chart with a null data store.
	 */
	private void runDataStoreChart(TestFilter tf, DataStoreChart chart, Collection<DataFile> files, boolean multiPlot)
			throws IOException {

		DataStore sd = null;
		if (tf != null) {
			sd = loadDataStore(files, tf, true);
		}
		saveOrDisplayCharts(chart, multiPlot, sd);
	}

	/**
	 * Headless output saves drawn panels only when the action asks for them, which none of the
	 * actions here do; otherwise the data store is attached to the chart. Chart outputs are then
	 * saved in both cases. Without a save action panels are drawn and displayed if any were
	 * produced.
	 */
	private void saveOrDisplayCharts(DataStoreChart chart, boolean multiPlot, DataStore ds) {
		if (saveAction != null) {

			if (saveAction.needPanels()) {
				try {
					saveAction.save(drawChartPanels(chart, ds, multiPlot), false, chart.getChartSize());
				} catch (IOException io) {
					io.printStackTrace();
					logger.info(io.toString());
				}
			} else {
				chart.setDataStore(ds);
			}
			saveAction.save(chart.getCharts());
		} else {
			List<JComponent> chartPanels = drawChartPanels(chart, ds, multiPlot);
			if (chartPanels != null) {
				CreateChartAction.displayCharts(chartPanels, multiPlot, chart);
			}
		}
	}

	/**
	 * Single charts tag each panel with its chart size under the "SIZE" client property; multi
	 * plots are left untagged. A null chart gives null.
	 */
	static List<JComponent> drawChartPanels(DataStoreChart chart, DataStore ds, boolean multiPlot) {
		if (chart == null)
			return null;
		List<JComponent> chartPanels = chart.draw(ds);

		if (chartPanels != null && !multiPlot) {
			if (chartPanels != null) {
				for (JComponent jc : chartPanels) {
					jc.putClientProperty("SIZE", chart.getChartSize());
				}
			}
		}
		return chartPanels;
	}

	private StatSummaryTableModel getStatsModel(Collection<DataFile> files) throws IOException {

		return StatSummaryTableModel.loadForFiles(files, false, false);
	}

	private List<String> getTestConditionsList(Collection<DataFile> dfList) {

		TestConditionTableModel tm = new TestConditionTableModel();
		DatabaseOutput.loadModelForFiles(dfList, tm);

		return tm.getTestConditions();

	}

	public ChartSaveAction getSaveAction() {
		return saveAction;
	}

	public void setSaveAction(ChartSaveAction saveAction) {
		this.saveAction = saveAction;
	}

	/**
	 * Paths that do not exist are logged and skipped unless DataStoreFactory treats them as S3
	 * paths. Without -output the file goes next to the first input with the lower-cased format
	 * appended, so lot1.stdf with PDF gives lot1.stdf.pdf. A format other than png, pdf or csv
	 * sets no save action.
	 */
	private static void runChart(String[] reportNames, String format, List<String> fileNames, String output, TestList tests, List<GroupingOptions> groupValues) {

		ChartRunner runner = new ChartRunner();
		List<DataFile> files = Lists.newArrayList();
		for (String fName : fileNames) {
			File file = new File(fName);
			if (file.exists() || DataStoreFactory.isS3Path(file)) {
				files.add(new DataFile(file));
			} else {
				logger.info(file.getAbsolutePath() + " does not exist");
			}
		}
		if (format != null) {
			File outputFile = null;
			if (output == null) {
				DataFile firstFile = files.iterator().next();
				File firstSource = firstFile.getSourceFile();
				outputFile = new File(firstSource.getParent(), firstSource.getName() + "." + format.toLowerCase());
			} else {
				outputFile = new File(output);
			}
			if (format.equalsIgnoreCase("png")) {
				runner.setSaveAction(new PngSaveAction(outputFile));
			} else if (format.equalsIgnoreCase("pdf")) {
				runner.setSaveAction(new PdfSaveAction(outputFile));
			} else if (format.equalsIgnoreCase("csv")) {
				runner.setSaveAction(new CsvSaveAction(outputFile));
			}

		}

		runner.tests = tests;

		// Without a format the chart is built on the Swing event thread and this thread waits; any
		// failure there ends the process with code 6.
		if (format == null) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {

					@Override
					public void run() {
						try {
							runner.makeChart(reportNames, files, groupValues);
						} catch (IOException io) {
							io.printStackTrace();
						}
					}
				});
			} catch (
					Throwable t) {
				t.printStackTrace();
				System.exit(6);
			}
		} else {
			try {
				runner.makeChart(reportNames, files, groupValues);
			} catch (
					IOException io) {
				io.printStackTrace();
			}
		}
	}

	private static void printHelp(Options options) {
		HelpFormatter hf = new HelpFormatter();
		hf.printHelp("spry.stdf.converter.ChartRunner [Options] [STDF file names]", options);
	}

	/**
	 * The report option is not marked required to the parser, so processCommandLine can print its
	 * own message. setArgs(-2) is the commons-cli value for unlimited arguments, letting setoption
	 * and unsetoption take several names.
	 */
	private static Options makeOptions() {
		Options options = new Options();
		options.addOption("report", true, "Report name");
		Option report = options.getOption("report");
		report.setRequired(false);
		options.addOption("format", true,
				"output format.  Currently supports pdf, csv and png.  Not all formats make sense for all plot types");
		options.addOption("output", true, "output file name");
		options.addOption("version", false, "prints the current version number of DataFileConverter");
		options.addOption("help", false, "to get this information");
		options.addOption("chartoption", true, "set chart option");
		options.addOption("inputfiles", true, "name of file containing names of input files");
		options.addOption("testfile", true,
				"the name of a file containing a list of tests.  one per line in format number;;name");
		Option setOption = new Option("setoption", true, "sets the named options to true");
		setOption.setArgs(-2);
		options.addOption(setOption);
		Option unsetOption = new Option("unsetoption", true, "sets the named options to false");
		unsetOption.setArgs(-2);
		options.addOption(unsetOption);

		return options;
	}

	/**
	 * Exit codes: 2 for no arguments or no report, 3 for a parse failure or missing test file, 5
	 * for no input files, 6 for an unreadable test file. Help, version, setoption and unsetoption
	 * set finishing, which suppresses the missing input error and turns a missing report into exit
	 * 0.
	 */
	public static final void processCommandLine(String[] args, int auth) {

		// Returns at once unless auth equals the value main passes.
		if (auth != 0xffffff09) {
			return;
		}

		boolean finishing = false;

		CommandLine line = null;
		CommandLineParser parser = new DefaultParser();
		Options options = makeOptions();
		List<GroupingOptions> groupOptions = null;

		if (args.length == 0) {
			printHelp(options);
			System.exit(2);
		}

		try {
			line = parser.parse(options, args);
		} catch (ParseException exp) {
			System.err.println("Command line parsing failed.  Reason: " + exp.getMessage());
			System.exit(3);
		}

		if (line.hasOption("help")) {
			finishing = true;
			printHelp(options);
		}

		if (line.hasOption("version")) {
			finishing = true;
			DataFileConverter.showVersion(ChartRunner.class);
		}

		if (line.hasOption("setoption")) {
			finishing = true;
			for (String optionName : line.getOptionValues("setoption")) {
				NewOptionsManager.getInstance().setTransientOption(optionName);
			}
		}

		if (line.hasOption("unsetoption")) {
			finishing = true;
			for (String optionName : line.getOptionValues("unsetoption")) {
				NewOptionsManager.getInstance().unsetTransientOption(optionName);
			}

		}

		if (line.hasOption("chartoption")) {

			List<String> chartPairs = new ArrayList<>();
			String optionName = line.getOptionValue("chartoption");
			NewOptionsManager om = NewOptionsManager.getInstance();
			// The value is split on commas. Entries starting with "Group" and holding exactly one
			// "=" become grouping options, looked up first as an attribute name and then as an
			// enum constant name; unknown names are silently dropped. Every other entry is set as
			// a transient option.
			if (optionName.contains(",")) {
				String[] parts = optionName.split(",");
				for (String name : parts) {
					chartPairs.add(name);
				}
			} else {
				chartPairs.add(optionName);
			}
			for (String cp : chartPairs) {
				if (cp.startsWith("Group")) {
					String[] groupParts = cp.split("=");
					if (groupParts.length == 2) {
						GroupingOptions gOpt = null;
						try {
							gOpt = GroupingOptions.getGroupAttributeName(groupParts[1]);
							if (gOpt == null) {
								gOpt = GroupingOptions.valueOf(groupParts[1]);
							}
						} catch (IllegalArgumentException ill) {
						}
						if (gOpt != null) {
							if (groupOptions == null) {
								groupOptions = new ArrayList<>();
							}
							groupOptions.add(gOpt);
						}
					}
				} else {
					om.setTransientOption(cp);

				}
			}
		}

		List<String> inputFileNames = null;
		// The list file holds one input path per line; a missing list file gives an empty list and
		// the no-input error below.
		if (line.hasOption("inputfiles")) {
			String inputFileName = line.getOptionValue("inputfiles");
			File f = new File(inputFileName);
			if (f.exists()) {
				try {
					inputFileNames = Files.lines(f.toPath()).collect(Collectors.toList());
				} catch (IOException io) {
					io.printStackTrace();

				}
			} else {
				logger.info(f.getAbsolutePath() + " does not exist");
				inputFileNames = ImmutableList.of();
			}
		} else {
			// Without a list file, positional arguments are the inputs, skipping any that start
			// with a dash.
			String[] fileNames = line.getArgs();
			inputFileNames = new ArrayList<>();
			for (String name : fileNames) {
				if (!name.startsWith("-")) {
					inputFileNames.add(name);
				}
			}
		}

		if (inputFileNames.isEmpty()) {
			if (!finishing) {
				System.err.println("Error: No input files were provided");
				printHelp(options);
				System.exit(5);
			}
		}

		// the report option is required; show the error and help and exit without it
		if (!line.hasOption("report")) {
			if (finishing) {
				System.exit(0);
			}
			System.err.println("The -report option must be specified");
			printHelp(options);
			System.exit(2);
		}

		TestList tests = null;
		if (line.hasOption("testfile")) {
			File testFile = new File(line.getOptionValue("testfile"));
			if (!testFile.exists()) {
				System.err.println("Test file " + testFile.getAbsolutePath() + " does not exist, cancelling");
				System.exit(3);
			}
			try {
				tests = TestList.readFromFile(testFile);
			} catch (IOException io) {
				io.printStackTrace();
				System.exit(6);
			}
		}

		// A null format selects the interactive path in runChart.
		String format = line.getOptionValue("format", (String) null);
		String output = line.getOptionValue("output");

		runChart(line.getOptionValues("report"), format, inputFileNames, output, tests, groupOptions);
		// Runs only after runChart returns, so options set above apply for the whole chart run.
		NewOptionsManager.getInstance().restoreTransientOptions();

	}

	/**
	 * Exit codes: -1 when unlicensed, 4 when memory runs out, 6 for any other throwable, 0
	 * otherwise.
	 */
	public static void main(String[] args) {
		if (!ConverterSupport.isLicensed()) {
			System.err.println("You do not have a valid license so ChartRunner will not run.");
			System.exit(-1);
		}
		try {
			processCommandLine(args, 0xffffff09);
		} catch (OutOfMemoryError m) {
			m.printStackTrace();
			System.exit(4);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(6);
		}
		System.exit(0);
	}

	/**
	 * Headless output target: one save takes drawn Swing panels, the other takes chart outputs,
	 * and needPanels tells saveOrDisplayCharts which to use.
	 */
	private interface ChartSaveAction {

		void save(List<JComponent> chartPanels, boolean saveInBackground, ChartHelper.ChartSize size) throws IOException;

		boolean needPanels();

		void save(List<ChartOutput> chartOutput);
	}

	/**
	 * Writes every chart output that has a custom saver into one stream, in list order, after
	 * deleting any existing file; the panel form does nothing.
	 */
	private static class CsvSaveAction implements ChartSaveAction {

		File dest;

		public CsvSaveAction(File destFile) {
			dest = destFile;
		}

		@Override
		public void save(List<JComponent> chartPanels, boolean saveInBackground, ChartHelper.ChartSize size) throws IOException {
			//nothing to do
		}

		@Override
		public boolean needPanels() {
			return false;
		}

		@Override
		public void save(List<ChartOutput> chartOutput) {
			if (dest.exists()) {
				dest.delete();
			}
			try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
				for (ChartOutput chart : chartOutput) {
					if (chart.getOtherSaver() != null) {
						chart.getOtherSaver().accept(out);
					}
				}

			} catch (IOException io) {
				io.printStackTrace();
			}
		}

	}

	/**
	 * Renders each chart output marked for use at 600 by 400 and writes one combined image,
	 * passing ceil of the square root of the image count, so five images give 3. With no images
	 * the file is still created but left empty.
	 */
	private static class PngSaveAction implements ChartSaveAction {

		private File dest;

		int width = 600;
		int height = 400;

		public PngSaveAction(File destFile) {
			dest = destFile;
		}

		@Override
		public void save(List<JComponent> chartPanels, boolean saveInBackground, ChartHelper.ChartSize size) throws IOException {
			ChartSaver.doSaveAsPng(chartPanels, dest);
		}

		@Override
		public boolean needPanels() {
			return false;
		}

		@Override
		public void save(List<ChartOutput> chartOutput) {
			if (dest.exists()) {
				dest.delete();
			}
			try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
				List<BufferedImage> images = Lists.newArrayList();
				for (ChartOutput chart : chartOutput) {
					if (chart.useChart()) {
						images.add(chart.getChart().createBufferedImage(width, height));
					}
				}
				if (!images.isEmpty())
					ImageIO.write(ImageCombiner.combineImages(images, (int) Math.ceil(Math.sqrt(images.size()))), "png", out);

			} catch (IOException io) {
				io.printStackTrace();
			}
		}
	}

	/**
	 * The panel form lays the panels out in a visible frame before writing them to the PDF and
	 * disposes the frame afterward.
	 */
	public static class PdfSaveAction implements ChartSaveAction {

		private File dest;
		int width = 600;
		int height = 400;

		public PdfSaveAction(File destFile) {
			dest = destFile;
		}

		@Override
		public void save(List<JComponent> chartPanels, boolean saveInBackground, ChartHelper.ChartSize size) throws IOException {
			JFrame holder = new JFrame();
			JPanel topPanel = new JPanel();

			holder.setContentPane(ChartHelper.layoutPanels(chartPanels, size, false, topPanel));
			holder.pack();
			holder.setVisible(true);
			holder.setLocation(new Point(200, 100));

			ChartSaver.doSaveAsPdf(chartPanels, dest, 4, saveInBackground);

			holder.dispose();
		}

		@Override
		public boolean needPanels() {
			return false;
		}

		@Override
		public void save(List<ChartOutput> chartOutput) {
			// The writer asks for each page by index and size; a chart is rendered at that size,
			// else the stored state is rendered as a JComponent, else the page image is null.
			PDFWriter.write((index, wh) -> {
				ChartOutput output = chartOutput.get(index);
				if (output.getChart() != null) {
					return output.getChart().createBufferedImage(wh.first, wh.second);
				}
				if (output.getState() != null) {
					try {
						return PDFWriter.getBufferedImage((JComponent) output.getState(), wh.first, wh.second);
					} catch (IOException io) {
						logger.warning(io.toString() + " in PdfSaveAction.save");
						io.printStackTrace();
						return null;
					}
				}
				if (output.getOtherSaver() != null) {
				}
				return null;
			}, dest.getAbsolutePath(), 1, null, chartOutput.size(), new Pair<>(width, height));
		}
	}

}
