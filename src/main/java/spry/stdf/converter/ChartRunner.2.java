/*
 * Builds charts for a set of test data files, either from a call by the UI or from the command
 * line. processCommandLine parses the options, collects the input names and an optional test list,
 * and hands them to runChart. runChart sets up a fresh ChartRunner whose save action depends on
 * the output format, then calls makeChart. makeChart picks a path by report name: bin and wafer
 * charts load no tests, the yield trend reads lot insertion records, the test fail pareto prefers
 * summary statistics, and test based charts get their tests from a dialog, the test file or the
 * summaries. The finished chart is either written through the ChartSaveAction or, when none is
 * set, shown on screen.
 */
package spry.stdf.converter;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.awt.Point;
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
import org.jfree.chart.ChartUtilities;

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
import spry.ui.util.LogDialog;
import spry.ui.util.TestSelectionTableModel;
import spry.util.GroupingOptions;
import spry.util.NewOptionsManager;
import spry.util.PDFWriter;
import spry.util.Pair;

public class ChartRunner {

	/**
	 * Static, so both the command line helpers and instance methods log to the same logger.
	 */
	private  static Logger logger = Logger.getLogger("spry.ui");

	/**
	 * Test selection model cached across makeChart calls on the same runner; it is rebuilt only
	 * when the file list differs by equals from lastFileList.
	 */
	private TestSelectionTableModel lastTestList = null;
	/**
	 * Assigned only on the interactive path, so in save mode the cached selection model is rebuilt
	 * on every call.
	 */
	private Collection<DataFile> lastFileList = null;
	
	/**
	 * Null means interactive: dialogs may be shown and charts are displayed. When set, charts are
	 * written through it and no user input is requested.
	 */
	private ChartSaveAction saveAction = null;
		
	/**
	 * Tests read from the -testfile option; when non-null they take priority over the tests chosen
	 * from summary statistics and seed the selection model.
	 */
	private TestList tests;
	
	/**
	 * Rejects every test, so a load with this filter keeps part and bin data but no test results.
	 */
	private static TestFilter keepNoTestsFilter = new TestFilter() {

		@Override
		public boolean match(long num, String name) {
			return false;
		}
	};
	
	/**
	 * Accepts every test number and name.
	 */
	private static TestFilter keepAllTestsFilter = new TestFilter() {

		@Override
		public boolean match(long num, String name) {
			return true;
		}
		
	};
	
	/**
	 * find the corresponding lot insertion data for the file list
	 * @param files
	 * @return the lot insertions, one per file
	 */
	private List<LotInsertion> getInsertionsForFiles(Collection<DataFile> files) {
		List<LotInsertion> lotInsertionList = Lists.newArrayList();
		LotInsertionTableModel fileTableModel = new LotInsertionTableModel();
		// The model must be loaded from the database before getLotInsertionForFile can be asked;
		// the list comes back in the iteration order of files.
		fileTableModel.loadFromDb();
		for (DataFile df : files){
				lotInsertionList.add(fileTableModel.getLotInsertionForFile(df));
		}
		return lotInsertionList;
	}
	
	/**
	 * main chart entry point for UI When converting files, this creates charts
	 * 
	 * @param reportNames
	 * @param files
	 * @throws IOException
	 */
	public void makeChart(String[] reportNames, Collection<DataFile> files, List<GroupingOptions> groupOptions) throws IOException {
		List<String> multiReportNames = null;
		String reportName = reportNames[0];
		boolean multiPlot = false;
		// With several names, every name, the first included, goes to the multi plot, and
		// reportName is replaced so none of the single report branches below match.
		if (reportNames.length > 1){
			reportName = "Combine Plot Types" ; // show the combo plot dialog
			multiPlot = true;
			multiReportNames = Lists.newArrayList();
			for (String name : reportNames){
				multiReportNames.add(name);
			}
		}
		logger.info("Chart: " + reportName);
		logger.info("Files " + files.toString());
		
		DataStoreChart chart = null;
		// Derived once here; every later branch uses it to choose between a dialog and a fixed
		// default.
		boolean allowUserInput = saveAction == null;
		
		// This report builds its DataStore first and passes it to makeChart, unlike the next
		// group, which makes the chart with a null store and loads data in runDataStoreChart.
		if (reportName.equals("Wafer Map, Custom Stacked or Bin")) {
			DataStore sd = loadDataStore(files, keepNoTestsFilter, false);
			chart = CreateChartAction.makeChart(sd, reportName, (Test) null);
			saveOrDisplayCharts(chart, false, sd);
			return;
		}

		if (reportName.equals("Wafer Bin Map") 
			|| reportName.equals("Bin Pareto") 
			|| reportName.equals("Bin Failure Pareto")
			|| reportName.equals("Stacked Bin Map") 
			|| reportName.equals("Kappa Correlation")) {
			runDataStoreChart(keepNoTestsFilter,
				CreateChartAction.makeChart((DataStore) null, reportName, (Test) null), files, false);
			return;
		}
		
		if (reportName.equals("Yield Trend"))
		{
			// The yield trend reads lot insertion records from the database instead of loading
			// test data from the files.
			List<LotInsertion> lotInsertionList = getInsertionsForFiles(files);
			YieldTrendDataStore yieldDS = new YieldTrendDataStore(lotInsertionList);
			// Interactive runs let the user define the trend; save runs use a plain YieldTrend
			// with default settings.
			if (allowUserInput) {
				chart = ChartHelper.defineCustomYieldTrend(yieldDS);
			}
			else {
				chart = new YieldTrend(yieldDS);
			}
			saveOrDisplayCharts(chart, false, yieldDS);
			return;
		}
		
		if (reportName.equals("Test Fail Pareto")) {
			chart = null;
			StatSummaryTableModel statsModel = null;
			
			List<LotInsertion> insertions = getInsertionsForFiles(files);
			// The label is split per file only when the option is on and there is more than one
			// insertion, e.g. two files with the option set give a per file label, one file does
			// not.
			String label = ChartHelper.makeLabel(insertions, NewOptionsManager.getInstance().optionIsTrue(
						    "Generate Separate Pareto Per File") && insertions.size() > 1);
			logger.info("Label is " + label);

			statsModel = getStatsModel(files);
			// When summaries exist the pareto is drawn from them with a null DataStore; otherwise
			// every test is loaded from the files.
			if (statsModel != null) {
				chart = new TestFailPareto(statsModel, label);
				// since we already did the hard work : ) 
				saveOrDisplayCharts(chart, false, null);

			} else {
				chart = new TestFailPareto(null);
				runDataStoreChart(keepAllTestsFilter, chart, files, false);
			}

			return;
		}
	
		TestBasedChart partTestChart = null;
		BasicSummaryList bsl = null;
		// For a multi plot, partTestChart is set only when the combined chart needs tests; for a
		// single report the created chart is cast to TestBasedChart.
		if (multiPlot){
			chart = MultiPlot.makePlot(multiReportNames, null);
			if (chart.needsTests()) {
				partTestChart = (TestBasedChart)chart;
			}
		}
		else {
			partTestChart = (TestBasedChart)CreateChartAction.makeChart((DataStore) null, reportName, (List<Test>) null);
		}
		if (!multiPlot)
			chart = partTestChart;
		// makeChart may produce no chart, in which case nothing is loaded or shown.
		if (chart == null) {
			return;
		}
		chart.setGroups(groupOptions);
		
		if (chart.needsTests()) {
			StatSummaryTableModel statsModel = getStatsModel(files);
			// A cached selection model is kept only when both caches exist and the file list is
			// equal to the last one.
			if (lastTestList == null || lastFileList == null
					|| !lastFileList.equals(files)) {
				lastTestList = new TestSelectionTableModel(statsModel, true);
				if (tests != null){
					// Tests from the test file are matched against the tests found in the files
					// and become the preselected ones.
					lastTestList.setPreviousSelections(getTestsIncludedInClFile(statsModel.getTests()));
				}
			}
			bsl = new BasicSummaryList<>();
			bsl.addAll(statsModel.getSummaries());
			
			// Interactive path: the dialog shows the tests and summaries, and cRun runs later when
			// the user accepts. loadedDsList is shared by every acceptance so a loaded DataStore
			// can be reused.
			if (allowUserInput && lastTestList != null) {
				lastFileList = files;
				PartResultHolder prh = statsModel.getPartResultHolder();
				// Without a part result holder from the summaries, a PartFinder over the files is
				// used instead.
				if (prh == null) {
					prh = new PartFinder(files);
				}
				List<DataStore> loadedDsList = Lists.newArrayList();
				Consumer<ChartDefinitionDialog> cRun = getRunFromDialog(loadedDsList, files, bsl);
				logger.info("About to getTestsFromUser");
				partTestChart.getTestsFromUser(lastTestList, bsl, getTestConditionsList(files), prh, cRun);
			}
			else {
				// Save path: previously selected tests win, otherwise determineTests chooses them;
				// then all tests are loaded.
				partTestChart.setTests(lastTestList != null && lastTestList.getPreviousSelections() != null
							? lastTestList.getPreviousSelections() : determineTests(statsModel, partTestChart));
				runDataStoreChart(keepAllTestsFilter, chart, files, multiPlot);
			}
		}
		else if (multiPlot) {
			// A multi plot that needs no tests loads only part and bin data.
			runDataStoreChart(keepNoTestsFilter, chart, files, multiPlot);
		}
	}

	/**
	 * get the tests that are included in the testfile option
	 * @param allCompleteTests all possible tests found in the files
	 * @return a list of tests that are included in the testfile option
	 */
	private List<Test> getTestsIncludedInClFile(Collection<Test> allCompleteTests){
		List<Test> filteredList = Lists.newArrayList();
		for (Test test : allCompleteTests){
			// Each test from the files is looked up in the test file list by number, name and
			// program; tests not listed are dropped.
			Test fromFilter = tests.getTest(test.getNumber(), test.getName(), null, test.getProgram());
			if (fromFilter != null) {
				filteredList.add(fromFilter);
				// The matched test takes the index of the test from the files, so the returned
				// list carries the positions used by the loaded summaries.
				fromFilter.setIndex(test.getIndex());
			}
		}
		return filteredList;
	}
	
	/**
	 * determine the tests that should be passed into the chart
	 * 
	 * @param tm
	 * @param chart
	 * @return the tests for the chart, or null if either argument is null
	 */
	private List<Test> determineTests(StatSummaryTableModel tm,
			TestBasedChart chart) {
		if (tm != null && chart != null) {
			// A test file list, when present, replaces the summary based choice.
			if (tests != null) {
				 return getTestsIncludedInClFile(tm.getTests());
			}
			return tm
					.getTests()
					.stream()
					.filter(test -> {
						// Charts that accept non parametric tests keep every test.
						if (chart.allowNonParametricTests()) return true;
						BasicSummary<?> bs = tm.getSummary(test);
						// Otherwise a test is kept only if it is parametric, has at least one
						// result and a finite mean; e.g. N=5 with mean 1.2 is kept, N=0 or a NaN
						// mean is dropped.
						if (bs != null && test.isParametric()
								&& bs.getN() != 0) {
							if (bs.getMean() != null
									&& !bs.getMean().isNaN()
									&& !bs.getMean()
											.isInfinite()) {
								logger.fine(String.format(
										"Keep test %d %s with mean %f",
										test.getNumber(), test.getName(),
										bs.getMean()));
								return true;
							}
						}
						return false;
					}).collect(Collectors.toList());
		}
		return null;
	}
	
	/**
	 * make the list of tests needed from the max of the chart needs and the ones in the table
	 * @param useTests
	 * @param chart
	 * @param allTests
	 * @return the selected tests, or all tests if a test result grouping needs them
	 */
	private Set<Test> makeNeededTestList(Collection<Test> useTests, DataStoreChart chart, Set<Test> allTests){
		// Copied into a new set so adding or returning it never changes the caller's collection.
		Set<Test> tests = new HashSet<>(useTests);
		// add extra tests for grouping if needed
		if (chart != null && chart.allowsGroups() && chart instanceof PartTestChart){
			PartTestChart ptc = (PartTestChart)chart;
			if (ptc.getGroups() != null) {
				for (GroupingOptions go : ptc.getGroups()) {
					// test name groupings require all tests
					if (go.equals(GroupingOptions.testResult)){
						// only bother if the filter section has group values
						Collection<String> values = ptc.getGroupFieldValues().get(go);
						if (!values.isEmpty()) {
							Set<String> testNames = new TreeSet<String>(values); 
							List<Test> matchedTests = allTests.stream()
								.filter(t -> testNames.contains(t.getName())).collect(Collectors.toList());
							if (!matchedTests.isEmpty()){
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
	 * make a test filter for the parameter tests
	 * @param tests tests to load
	 * @return a TestFilter for those tests
	 */
	private TestFilter makeTestFilter(Set<Test> tests){
		// Returns null when tests is null or empty.
		TestFilter tf = null;
		// speed up filter matching if there are a lot of tests
		if (tests != null && !tests.isEmpty()){
			if (tests.size() > 1) {
				// Test numbers are sorted so each filter call can use a binary search instead of
				// scanning the set.
				long[] nums = new long[tests.size()];
				Multimap<String, Long> testNames = HashMultimap.create();
				int index = 0;
				for (Test t : tests) {
					nums[index++] = t.getNumber();
					testNames.put(t.getName(), t.getNumber());
				}
				Arrays.sort(nums);
				final boolean testNumReuse = NewOptionsManager.getInstance()
				    .optionIsTrue("Allow Multiple Tests Per Number");
				final boolean testNameReuse = NewOptionsManager.getInstance()
				    .optionIsTrue("Allow Multiple Tests Per Name");
				// With name reuse off and a name given, only the name is checked. Otherwise the
				// number must be present, and with number reuse on and a name given, it must also
				// be one of the numbers stored under that name. Example with tests 10 "vdd" and 20
				// "idd": name reuse off, (99,"vdd") matches; both reuse options on, (20,"vdd")
				// fails because "vdd" maps only to 10.
				tf = (number, name) -> {
					if (!testNameReuse && name != null){
						return testNames.containsKey(name);
					}
					int loc = Arrays.binarySearch(nums, number);
					if (loc < 0) {
						return false;
					} else if (name != null && testNumReuse){
						Collection<Long> numsForName = testNames.get(name);
						for (Long l : numsForName){
							// The Long is unboxed here, so the comparison is by numeric value.
							if (l == number){
								return true;
							}
						}
						return false;
					} else {
						return true;
					}
				};
			}
			else { // just look for one test
			    Test t1 = tests.iterator().next();
			    System.out.println("in tf create size = 1");
			    // With a single test the number must match, and the name must either be null or
			    // equal to the test's name.
			    tf = (number, name) -> number == t1.getNumber()
			        && (name == null || name.equals(t1.getName()));
			}
		}
		return tf;
	}

	/**
	 * make the closure that is run when the chart definition is accepted
	 * @param loadedDsList
	 * @param files
	 * @param bsl
	 * @return the consumer that loads the data and runs the chart
	 */
	private Consumer<ChartDefinitionDialog> getRunFromDialog(List<DataStore> loadedDsList, Collection<DataFile> files, BasicSummaryList<?> bsl){
		
		// Tests held by the cached DataStore; kept inside the closure so every acceptance of the
		// same dialog can see what was loaded last.
		Set<Test> lastTests = new TreeSet<Test>();

		return dialog -> {
			LogDialog log = new LogDialog(null, "Chart Generation Log");

			DataStoreChart useChart = dialog.getChart();
			// The loader is handed to ChartProgressTracker, which calls it with the file list to
			// get the DataStore for the chart.
			Function<Collection<DataFile>, DataStore> loadDs = (fileList) -> {

						logger.info("Load data from " + fileList.toString());
						DataStore myDs;
						try {
							TestBasedChart testBasedChart = null;
							if (useChart instanceof TestBasedChart) {
								testBasedChart = (TestBasedChart) useChart;
								// Dialog values are applied before the needed test list is built,
								// since makeNeededTestList reads the chart's groups and group
								// field values.
								testBasedChart.setValuesFromDialog(dialog);
							}
							// make the list of needed tests
							Set<Test> wantedTests = makeNeededTestList(dialog.getSelectedValues(), useChart, bsl.getTests());
							// When the full test set came back, no filter is made, so every test
							// is loaded.
							TestFilter tf = (wantedTests == bsl.getTests()) ? null : makeTestFilter(wantedTests);
							
							// The cache is dropped only when new tests are wanted; e.g. after
							// loading {A,B}, a request for {A} reuses the store, while {A,C}
							// reloads.
							if (!lastTests.containsAll(wantedTests)){
							    loadedDsList.clear();
							    logger.info("clear prior test list");
							}
							else {
								logger.info("reuse test list");
							}

							// The store is also reloaded when the cached one holds a different
							// number of files than requested.
							if (loadedDsList.isEmpty()
									|| (loadedDsList.get(0)
											.getDataFileCount() != fileList
											.size())) {
								logger.info(String.format("Loading %d tests", wantedTests.size()));
								myDs = loadDataStore(fileList, tf, true);
								// lastTests is replaced only after a load, so it always describes
								// the store held in loadedDsList.
								lastTests.clear();
								lastTests.addAll(wantedTests);
							} else {									
								myDs = loadedDsList.get(0);
							}
							useChart.setDataStore(myDs);
							if (loadedDsList.isEmpty()) {
								loadedDsList.add(myDs);
							}
							return myDs;
						} catch (IOException ioe) {
							logger.warning("IO exception reading " + fileList
										+ " " + ioe.toString());
							ioe.printStackTrace();
						}
						// After a read failure the tracker gets null instead of a DataStore.
						return null;
			};

			// Only the interactive path starts the tracker; with a save action the accepted dialog
			// leads to no load.
			if (saveAction == null && useChart != null) {
				ChartProgressTracker sp =
				    new ChartProgressTracker(useChart, loadDs, files, () -> log.dispose());
				if (useChart instanceof TestBasedChart){
					((TestBasedChart)useChart).setPropertyListener(sp);
				}
				sp.execute();
			} 
		};
	}
	
	
	/**
	 * load a DataStore for a list of files
	 * @param files files to load
	 * @param tf test filter
	 * @param saveRecords whether to save the data records to avoid reloading
	 * @return the DataStore containing the needed records
	 * @throws IOException if an I/O error occurs
	 */
	private DataStore loadDataStore(Collection<DataFile> files, TestFilter tf, boolean saveRecords) throws IOException{
		DataStore sd = DataStoreFactory.getInstance().loadFileList(files, tf, saveRecords);
		// The database connection is closed after every load.
		DatabaseConnectionManager.getInstance().close();
		return sd;
	}
	
	/**
	 * run a DataStoreChart using this DataStore
	 * 
	 * @param tf
	 *        test filter to use when loading the DataStore
	 * @param chart
	 *        chart to run
	 * @param files
	 *        files to load
	 * @param multiPlot
	 *        whether the chart is a multi-plot
	 * @throws IOException
	 */
	private void runDataStoreChart(TestFilter tf,
			DataStoreChart chart, Collection<DataFile> files, boolean multiPlot)
			throws IOException {
		DataStore sd = null;
		// A null filter skips loading, and the chart is drawn or saved with a null DataStore.
		if (tf != null) {
			sd = loadDataStore(files, tf, true);
		}
		saveOrDisplayCharts(chart, multiPlot, sd);
	}
	
	/**
	 * save or display the charts given in the DataStoreChart
	 * 
	 * @param chart
	 * @param multiPlot
	 * @param sd
	 */
	private void saveOrDisplayCharts(DataStoreChart chart, boolean multiPlot, DataStore sd){
		if (saveAction != null) {
			// Panel based saving draws the chart first; otherwise the chart only gets its
			// DataStore. All three save actions shown return false here.
			if (saveAction.needPanels()) {
				try {
					// An IOException from panel saving is logged and the list based save below
					// still runs.
					saveAction.save(drawChartPanels(chart, sd, multiPlot), false, chart.getChartSize());
				} catch (IOException io) {
					io.printStackTrace();

					logger.info(io.toString());
				}
			} else {
				chart.setDataStore(sd);
			}
			
			// Runs in both branches, after the chart has its data.
			saveAction.save(chart.getCharts());
		} else {
			// Display path: panels are drawn and shown only when the chart produced any.
			List<JComponent> chartPanels = drawChartPanels(chart, sd, multiPlot);
			if (chartPanels != null) {
					CreateChartAction.displayCharts(chartPanels,
						multiPlot, chart);
			}
		}
	}
	
	/**
	 * get the chart panels for either displaying or saving to file
	 * @param chart chart object to use
	 * @param ds DataStore containing data
	 * @param multiPlot whether this is part of a multi-plot
	 */
	static List<JComponent> drawChartPanels(DataStoreChart chart, DataStore ds, boolean multiPlot){
		if (chart == null) {
			return null;
		}
		// The chart draws its panels from the given DataStore, which may be null.
		List<JComponent> chartPanels = chart.draw(ds);
		if (chartPanels != null && !multiPlot && chartPanels != null) {
				for (JComponent jc : chartPanels) {
					// Single charts tag each panel with the chart size under the "SIZE" client
					// property; multi plot panels are returned untagged.
					jc.putClientProperty("SIZE", chart.getChartSize());
				}
				return chartPanels;
		}
		return chartPanels;
	}
	
	private StatSummaryTableModel getStatsModel(Collection<DataFile> files) throws IOException{
		// Loads summary statistics for exactly these files.
		return StatSummaryTableModel.loadForFiles(files, false, false);
	}
	
	/**
	 * get the unique test condition values from these files
	 * 
	 * @param dfList
	 * @return the test conditions
	 */
	private List<String> getTestConditionsList(Collection<DataFile> dfList) {
		TestConditionTableModel tm = new TestConditionTableModel();
		// The model is filled from the database for the given files and then asked for its test
		// conditions.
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
	 * run charts 
	 * @param reportNames type of report
	 * @param outputFormat either pdf, csv or png
	 * @param fileNames names of STDF or ATDF files
	 * @param output optional output file name
	 * @param tests optional list of tests to include
	 * @param groupValues optional list of group values
	 */
	private static void runChart(String[] reportNames, String outputFormat, List<String> fileNames,
					    String output, TestList tests, List<GroupingOptions> groupValues){
		// A new runner per run, so the cached test selection and file list start empty.
		ChartRunner me = new ChartRunner();
		
		List<DataFile> files = Lists.newArrayList();
		for (String fName : fileNames){
			File file = new File(fName);
			// Local files must exist; S3 paths are accepted without a check. Missing files are
			// logged and skipped.
			if (file.exists() || DataStoreFactory.isS3Path(file)){
				files.add(new DataFile(file));
			}
			else { 
				logger.info(file.getAbsolutePath() + " does not exist");
			}
		}
		
		// choose the save action from the output format
		if (outputFormat != null){
			File outputFile = null;
			// Without -output the file goes next to the first input, e.g. lot1.stdf with format
			// PDF gives lot1.stdf.pdf. If every input was skipped, next() throws
			// NoSuchElementException.
			if (output == null){
				File firstFile = files.iterator().next().getSourceFile();
				outputFile = new File(firstFile.getParent(), 
				    firstFile.getName() + "." + outputFormat.toLowerCase());
			}
			else {
				outputFile = new File(output);
			}
			
			// Formats are matched case insensitively; any other value leaves saveAction null.
			if (outputFormat.equalsIgnoreCase("png")){
				me.setSaveAction(new PngSaveAction(outputFile));
			} else if (outputFormat.equalsIgnoreCase("pdf")){
				me.setSaveAction(new PdfSaveAction(outputFile));
			} else if (outputFormat.equalsIgnoreCase("csv")) {
				me.setSaveAction(new CsvSaveAction(outputFile));
			}
		}
		// if specified
		me.tests = tests;
		// With no format the run is interactive, so makeChart runs on the Swing event thread and
		// this call waits; any failure there exits with code 6.
		if (outputFormat == null){
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					
					@Override
					public void run() {
						try {
							me.makeChart(reportNames, files, groupValues);
						} catch (IOException io) {
							io.printStackTrace();
						}
					}
				});
			}
			catch (Throwable t){
				t.printStackTrace();
				System.exit(6);
			}
		}
		else {
			try {
				me.makeChart(reportNames, files, groupValues);
			} catch (IOException io){
				io.printStackTrace();
			}
		}
	}
	
	private static void printHelp(Options options) {
		HelpFormatter hf = new HelpFormatter();
		hf.printHelp(ChartRunner.class.getName()
				+ " [Options] [STDF file names]", options);
	}
	
	private static Options makeOptions(){
		Options options = new Options();

		options.addOption("report", true, "Report name");
		Option report = options.getOption("report");
		report.setRequired(false);		
		options.addOption(
				"format",
				true,
				"output format.  Currently supports pdf, csv and png.  Not all formats make sense for all plot types");
		options.addOption("output", true, "output file name");
		options.addOption("version", false, "prints the current version number of DataFileConverter");
		options.addOption("help", false, "to get this information");
		options.addOption("chartoption", true, "set chart option");
		options.addOption("inputfiles", true, "name of file containing names of input files");
		options.addOption("testfile", true, "the name of a file containing a list of tests.  one per line in format number;;name");
		
		Option setOption = new Option("setoption", true,
				"sets the named options to true");
		setOption.setArgs(Option.UNLIMITED_VALUES);
		options.addOption(setOption);
		
		Option unsetOption = new Option("unsetoption", true,
				"sets the named options to false");
		unsetOption.setArgs(Option.UNLIMITED_VALUES);
		options.addOption(unsetOption);
		
		return options;
	}
	
	/**
	 * process command line arguments for converter
	 * @param args optional list of STDF file names
	 */
	public static final void processCommandLine(String[] args, int auth) {
		// Returns without doing anything unless auth equals the value main passes.
		if (auth != 0xFFFFFF09) {
			// should never fail
			return;
		}
		// Set by help, version, setoption and unsetoption; it lets the run exit 0 when no report
		// is given and suppresses the missing input error.
		boolean finishing = false;
		CommandLine line = null;
		CommandLineParser parser = new DefaultParser();
		
		Options options = makeOptions();
		
		List<GroupingOptions> groupOptions = null;
		
		// Exit codes: 2 for no arguments or no report, 3 for a parse failure or a missing test
		// file, 5 for no input files, 6 for an unreadable test file.
		if (args.length == 0) {
			printHelp(options);
			System.exit(2);
		}
		
		try {
			line = parser.parse(options, args);
		} catch (ParseException exp) {
			// oops, something went wrong
			System.err.println("Command line parsing failed.  Reason: "
					+ exp.getMessage());
			System.exit(3);
		}

		if (line.hasOption("help")) {
			// force the exit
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
		
		// set chart options
		if (line.hasOption("chartoption")) {
			List<String> chartPairs = new ArrayList<String>();
			// Only one value is taken; it may hold several comma separated entries, e.g.
			// "Group=X,OptA" gives a grouping X and sets OptA.
			String optionName = line.getOptionValue("chartoption");
			NewOptionsManager om = NewOptionsManager.getInstance();
			if (optionName.contains(",")){
				String[] parts = optionName.split(",");
				for (String name : parts){
					chartPairs.add(name);
				}
			}
			else {
				chartPairs.add(optionName);
			}
			for (String cp : chartPairs){
				// Group entries are split on "="; anything but exactly two parts, such as
				// "Group=a=b", is ignored.
				if (cp.startsWith("Group")) {
					String[] groupParts = cp.split("=");
					if (groupParts.length == 2) {
						GroupingOptions gOpt = null;
						try {
							// The value is tried first as a group attribute name and then as an
							// enum constant name; a name matching neither is silently ignored.
							gOpt = GroupingOptions
									.getGroupAttributeName(groupParts[1]);
							if (gOpt == null) {
								gOpt = GroupingOptions
										.valueOf(groupParts[1]);
							}
						} catch (IllegalArgumentException iae) {
						}
						if (gOpt != null) {
							if (groupOptions == null) {
								groupOptions = new ArrayList<GroupingOptions>();
							}
							groupOptions.add(gOpt);
						}
					}
				} else {
					// Any other entry is set as a transient option.
					om.setTransientOption(cp);
				}
			}
		}

		List<String> inputFileNames = null;

		if (line.hasOption("inputfiles")){
		    String inputFileName = line.getOptionValue("inputfiles");
		    File f = new File(inputFileName);
		    if (f.exists()){
		    	try {
		    		// One input file name per line of the list file; a read failure only prints
		    		// the stack trace.
		    		inputFileNames = Files.lines(f.toPath()).collect(Collectors.toList());
		    	}
		    	catch (IOException io){
		    		io.printStackTrace();
		    	}
		    }
		    else {
		    	logger.info(f.getAbsolutePath() + " does not exist");
		    	// A missing list file gives an empty list, which exits with code 5 unless
		    	// finishing is set.
		    	inputFileNames = ImmutableList.of();
		    }
		}
		else {
			String[] fileNames = line.getArgs();
			inputFileNames = new ArrayList<String>();
			for (String name : fileNames) {
				// Positional arguments starting with "-" are not treated as file names.
				if (!name.startsWith("-")) {
					inputFileNames.add(name);
				}
			}
		}
		
		if (inputFileNames.isEmpty() && !finishing) {
			System.err.println("Error: No input files were provided");
			printHelp(options);
			System.exit(5);
		}

		if (! line.hasOption("report")) {
			if (finishing) {
				System.exit(0);
			}
			System.err.println("The -report option must be specified");
			printHelp(options);
			System.exit(2);
		}
		
		TestList tests = null;

		if (line.hasOption("testfile")){
			File testFile = new File(line.getOptionValue("testfile"));
			if (! testFile.exists()){
				System.err.println(
				    "Test file " + testFile.getAbsolutePath() + " does not exist, cancelling");
				System.exit(3);
			}
			try {
				tests = TestList.readFromFile(testFile);
			} catch (IOException io){
				io.printStackTrace();
				System.exit(6);
			}
		}
		
		String format = line.getOptionValue("format", null);
		String output = line.getOptionValue("output");
		
		// Repeating -report gives several report names, which makeChart turns into a multi plot.
		runChart(line.getOptionValues("report"), format, inputFileNames, output, tests, groupOptions);
		// restore original options
		NewOptionsManager.getInstance().restoreTransientOptions();
	}


	public static void main(String[] args) {
		// Exits with -1 when isLicensed returns false.
		if (!ConverterSupport.isLicensed()) {
			System.exit(-1);
		}
		try {
			// Exit codes: 4 for running out of memory, 6 for any other throwable, 0 after a normal
			// run.
			processCommandLine(args, 0xFFFFFF09);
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
	 * Writes charts to a PDF file; width and height set the image size used by the list based
	 * save.
	 */
	public static class PdfSaveAction implements ChartSaveAction {

		private File dest;
		int width = 600;
		int height = 400;
		
		public PdfSaveAction(File destFile)
		{
			dest = destFile;
		}
		
		@Override
		public void save(List<JComponent> chartPanels, boolean saveInBackground, ChartHelper.ChartSize size) throws IOException {
			JFrame holder = new JFrame();
            JPanel topPanel = new JPanel();
            
            // The panels are put in a packed, visible frame before writing so Swing lays them out
            // at real sizes; the frame is disposed afterwards.
            holder.setContentPane(ChartHelper.layoutPanels(chartPanels, size, false, topPanel));
			holder.pack();
			holder.setVisible(true);
			holder.setLocation(new Point(200, 100));
            ChartSaver.doSaveAsPdf(chartPanels, dest, 4, saveInBackground);
			holder.dispose();
		}

		@Override
		public void save(List<ChartOutput> charts) {
			// For each chart index the image comes from the JFreeChart when present, else from the
			// Swing component held as state, else null.
			PDFWriter.write((index, heightWidth) -> {
				ChartOutput output = charts.get(index);
				if (output.getChart() != null) {
					return output.getChart().createBufferedImage(heightWidth.first, heightWidth.second);
				} else {
					if (output.getState() != null){
						try{
							return PDFWriter.getBufferedImage((JComponent)output.getState(),
							    heightWidth.first, heightWidth.second);
						} catch (IOException io){
							logger.warning(io.toString() + " in PdfSaveAction.save");
							io.printStackTrace();
						}
					}
					else {
						output.getOtherSaver(); // unknown
					}
				}
				return null;
			}, dest.getAbsolutePath(), 1, null, charts.size(), new Pair<>(width, height));
		}

		@Override
		public boolean needPanels() {
			return false;
		}
	}
	
	/**
	 * Writes JFreeChart images as PNG data at 600 by 400.
	 */
	private static class PngSaveAction implements ChartSaveAction {

		private File dest;
		int width = 600;
		int height = 400;
		
		public PngSaveAction(File destFile){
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
		public void save(List<ChartOutput> charts) {
			// Any existing file is deleted, then every chart whose useChart is true is written in
			// order into the same stream.
			if (dest.exists()){
				dest.delete();
			}
			try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
				for (ChartOutput chart : charts) {
					if (chart.useChart()) {
						ChartUtilities.writeChartAsPNG(out, chart.getChart(), width, height);
					}
				}
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes chart data as CSV through each chart's own saver.
	 */
	private static class CsvSaveAction implements ChartSaveAction {

		File dest;
		
		public CsvSaveAction(File destFile){
			dest = destFile;
		}

		@Override
		public void save(List<ChartOutput> charts) {
			// Any existing file is deleted, then each chart that has an other saver writes into
			// the shared stream in list order; charts without one are skipped.
			if (dest.exists()){
				dest.delete();
			}
			try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
				for (ChartOutput chart : charts) {
					if (chart.getOtherSaver() != null){
						chart.getOtherSaver().accept(out);
					}
				}
			} catch (IOException io){
				io.printStackTrace();
			}
		}

		@Override
        public void save(List<JComponent> chartPanels, boolean saveInBackground, ChartHelper.ChartSize size) throws IOException {
        }

		@Override
		public boolean needPanels() {
			return false;
		}
	}
	
	/**
	 * Contract used by saveOrDisplayCharts: needPanels decides whether the panel based save runs
	 * before the list based save, which always runs.
	 */
	private static interface ChartSaveAction {
		public void save(List<ChartOutput> charts);
		public void save(List<JComponent> chartPanels, boolean saveInBackground, ChartHelper.ChartSize size) throws IOException;

		public boolean needPanels();
	}

}
