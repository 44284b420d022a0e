package spry.stdf.converter;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.table.TableModel;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.ModelClassFactory;
import spry.model.test.TestFilter;
import spry.model.test.TestList;
import spry.output.FileExportManager;
import spry.output.ProcessedLotDataOutputter;
import spry.output.TableDataStreamer;
import spry.ui.QuickEditApp;
import spry.ui.view.ModelViewFactoryInitializer;
import spry.ui.view.NewModelView;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.VersionFile;

/**
 * Converts data files to report files (CSV, XLSX, XML, JSL, HTML, TDTF, Galaxy, JSON) from the command line
 * of StdfConverter.  Each input file gives its own output file.
 */
public class DataFileConverter {

	public static final String DEFAULT_REPORT = "Parametric Results";
	public static final String DEFAULT_FORMAT = "csv";

	private static Logger logger = Logger.getLogger("spry.stdf.converter");

	/** serial numbers that are refused for the converters */
	private static final Set<BigInteger> blackList = new TreeSet<BigInteger>();

	private List<String> inputFileNames = new ArrayList<>();
	private String format = DEFAULT_FORMAT;
	private String output = null;
	private List<String> reportNames = ImmutableList.of(DEFAULT_REPORT);
	private TestList tests = null;

	public DataFileConverter() {
	}

	public static Set<BigInteger> getBlackList() {
		return blackList;
	}

	/**
	 * Prints the version of the given program, read from the resource <class path>.version beside it.
	 */
	public static void showVersion(Class<?> owner) {
		String path = "/" + owner.getName().replace('.', '/') + ".version";
		System.out.println(owner.getSimpleName() + " version " + VersionFile.getVersion(owner, path).trim());
	}

	private static void printHelp(Options options) {
		HelpFormatter hf = new HelpFormatter();
		hf.printHelp("spry.stdf.converter.StdfConverter [Options] [data file names]", options);
	}

	private static Options makeOptions() {
		Options options = new Options();
		options.addOption("format", true,
				"output format: CSV (default), XLSX, XML, JSL, HTML, TDTF, GALAXY or JSON");
		options.addOption("output", true, "output file name, or the directory for the output files");
		options.addOption("report", true, "name of the report (view) to write, default " + DEFAULT_REPORT
				+ "; may be repeated");
		options.addOption("version", false, "prints the current version number of DataFileConverter");
		options.addOption("help", false, "to get this information");
		options.addOption("inputfiles", true, "name of file containing names of input files");
		options.addOption("testfile", true,
				"the name of a file containing a list of tests.  one per line in format number;;name");
		Option setOption = new Option("setoption", true, "sets the named options to true");
		setOption.setArgs(Option.UNLIMITED_VALUES);
		options.addOption(setOption);
		Option unsetOption = new Option("unsetoption", true, "sets the named options to false");
		unsetOption.setArgs(Option.UNLIMITED_VALUES);
		options.addOption(unsetOption);
		return options;
	}

	/**
	 * Reads the command line into the converter.  Exits with 2 without arguments, 3 if the line cannot be
	 * parsed or the test file is missing, 5 without input files, 0 after -help or -version alone.
	 * @param args options and input file names
	 * @param converter the converter that will run the conversion
	 */
	public static void processCommandLine(String[] args, DataFileConverter converter) {
		boolean finishing = false;
		CommandLine line = null;
		CommandLineParser parser = new DefaultParser();
		Options options = makeOptions();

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
			showVersion(DataFileConverter.class);
		}

		if (line.hasOption("setoption")) {
			for (String optionName : line.getOptionValues("setoption")) {
				NewOptionsManager.getInstance().setTransientOption(optionName);
			}
		}

		if (line.hasOption("unsetoption")) {
			for (String optionName : line.getOptionValues("unsetoption")) {
				NewOptionsManager.getInstance().unsetTransientOption(optionName);
			}
		}

		List<String> inputFileNames = new ArrayList<>();
		if (line.hasOption("inputfiles")) {
			File f = new File(line.getOptionValue("inputfiles"));
			if (f.exists()) {
				try {
					inputFileNames = Files.lines(f.toPath()).map(String::trim).filter(s -> !s.isEmpty())
							.collect(Collectors.toList());
				} catch (IOException io) {
					io.printStackTrace();
				}
			} else {
				logger.info(f.getAbsolutePath() + " does not exist");
			}
		} else {
			for (String name : line.getArgs()) {
				if (!name.startsWith("-")) {
					inputFileNames.add(name);
				}
			}
		}

		if (inputFileNames.isEmpty()) {
			if (finishing) {
				System.exit(0);
			}
			System.err.println("Error: No input files were provided");
			printHelp(options);
			System.exit(5);
		}

		if (line.hasOption("testfile")) {
			File testFile = new File(line.getOptionValue("testfile"));
			if (!testFile.exists()) {
				System.err.println("Test file " + testFile.getAbsolutePath() + " does not exist, cancelling");
				System.exit(3);
			}
			try {
				converter.tests = TestList.readFromFile(testFile);
			} catch (IOException io) {
				io.printStackTrace();
				System.exit(6);
			}
		}

		converter.inputFileNames = inputFileNames;
		if (line.hasOption("format")) {
			converter.format = line.getOptionValue("format");
		}
		converter.output = line.getOptionValue("output");
		if (line.hasOption("report")) {
			converter.reportNames = Arrays.asList(line.getOptionValues("report"));
		}
	}

	/**
	 * Converts each input file.
	 * @return 0 when done, 3 if the output directory is not valid
	 */
	public int runConversion() throws IOException {
		File outputFile = output == null ? null : new File(output);
		if (outputFile != null && !isValidOutput(outputFile)) {
			return 3;
		}

		TestFilter tf = null;
		if (tests != null) {
			final TestList wanted = tests;
			tf = (number, name) -> wanted.getTest(number, name, null, null) != null;
		}

		int index = 0;
		for (String name : inputFileNames) {
			File input = new File(name);
			if (!input.exists()) {
				System.err.println(input.getAbsolutePath() + " does not exist");
				continue;
			}
			File outDir = (outputFile != null && outputFile.isDirectory()) ? outputFile
					: input.getAbsoluteFile().getParentFile();
			DataStore ds = loadInput(input, outDir, tf);
			if (ds == null) {
				System.err.println("Could not read " + input.getAbsolutePath());
				continue;
			}
			File target = outputFile == null ? outDir : outputFile;
			// several inputs written to one named output file get numbered names
			int fileIndex = (inputFileNames.size() > 1 && !target.isDirectory()) ? index : -1;
			logger.info("Converting " + input.getAbsolutePath());
			writeOutputFiles(ds, null, target, format, reportNames, reportNames.size() > 1, null, false, fileIndex);
			index++;
		}
		return 0;
	}

	/**
	 * The output must be a writable directory or a file in one.
	 */
	private static boolean isValidOutput(File outputFile) {
		if (outputFile.isDirectory()) {
			return outputFile.canWrite();
		}
		File parent = outputFile.getAbsoluteFile().getParentFile();
		return parent != null && parent.isDirectory() && parent.canWrite();
	}

	public void invalidOutputDir() {
		System.err.println("The output directory for " + new File(output).getAbsolutePath()
				+ " does not exist or cannot be written");
		System.exit(3);
	}

	/**
	 * Loads an STDF file (also .gz or .zip); files of the other formats are first converted to STDF, written
	 * to outDir.
	 */
	private static DataStore loadInput(File input, File outDir, TestFilter tf) throws IOException {
		BiFunction<File, File, Pair<DataFile, DataStore>> converter =
				FormatConverters.getInstance().getConverter(FileUtils.getExtension(input));
		if (converter != null) {
			Pair<DataFile, DataStore> converted = converter.apply(input, outDir);
			return converted == null ? null : converted.second;
		}
		return DataStoreFactory.getInstance().loadFileList(ImmutableList.of(new DataFile(input)), tf, true);
	}

	/**
	 * Writes reports of a data store in the given format.
	 * @param ds the data
	 * @param viewProps properties naming the view classes; null for those of the application (QuickEdit.properties)
	 * @param output the output file, or a directory in which the file is named after the data file
	 * @param format CSV, XLSX, XML, JSL, HTML, TDTF, GALAXY or JSON (case ignored; unknown gives CSV)
	 * @param reportNames the views to write
	 * @param separateFiles each view in its own file, named output_view.suffix; else all in one file
	 * @param outputName the name given to the formatter (e.g. the XML root); null for the file name
	 * @param allData write the whole data store instead of the views (formats that only write whole data stores
	 *        always do)
	 * @param fileIndex if 0 or more, added to the file name as _index
	 * @return whether every file was written
	 */
	public static boolean writeOutputFiles(DataStore ds, Properties viewProps, File output, String format,
			List<String> reportNames, boolean separateFiles, String outputName, boolean allData, int fileIndex) {
		TableDataStreamer streamer = FileExportManager.getInstance().getOutputFormatter(format);
		File target = output;
		if (output.isDirectory()) {
			target = new File(output, ds.getDataFile(0).getSourceFile().getName() + "."
					+ streamer.getDefaultSuffix().toLowerCase());
		}
		if (fileIndex >= 0) {
			target = addToName(target, "_" + fileIndex);
		}

		if (allData || !streamer.hasTableSpecificContent()) {
			return write(ds, streamer, target, outputName, null);
		}

		ModelClassFactory<NewModelView> factory = ModelViewFactoryInitializer
				.getModelViewFactory(viewProps == null ? QuickEditApp.getProperties() : viewProps);
		List<TableModel> allModels = new ArrayList<>();
		boolean written = true;
		for (String report : reportNames) {
			NewModelView view = findView(factory, report);
			if (view == null) {
				System.err.println("There is no report named " + report);
				written = false;
				continue;
			}
			try {
				view.recreateModel(ds);
			} catch (IllegalAccessException | InstantiationException | RuntimeException e) {
				System.err.println("Report " + report + " cannot be written as a table: " + e);
				written = false;
				continue;
			}
			if (separateFiles) {
				written &= write(ds, FileExportManager.getInstance().getOutputFormatter(format),
						addToName(target, "_" + report.trim()), outputName, view.getAllModels());
			} else {
				allModels.addAll(view.getAllModels());
			}
		}
		if (!separateFiles && !allModels.isEmpty()) {
			written &= write(ds, streamer, target, outputName, allModels);
		}
		return written;
	}

	/**
	 * The view with this name; names are also matched without case and surrounding spaces ("Statistics ").
	 */
	private static NewModelView findView(ModelClassFactory<NewModelView> factory, String name) {
		NewModelView view = factory.getMember(name, false);
		if (view == null) {
			for (String known : factory.getNames()) {
				if (known.trim().equalsIgnoreCase(name.trim())) {
					return factory.getMember(known, false);
				}
			}
		}
		return view;
	}

	private static boolean write(DataStore ds, TableDataStreamer streamer, File target, String outputName,
			Collection<TableModel> models) {
		streamer.setOutputName(outputName == null ? target.getName() : outputName);
		ProcessedLotDataOutputter outputter = new ProcessedLotDataOutputter(ds);
		outputter.setOutputFormatter(streamer);
		if (models != null) {
			return outputter.outputDataStoreBasedModel(target, models);
		}
		try {
			outputter.outputAllData(target);
			return true;
		} catch (IOException io) {
			io.printStackTrace();
			return false;
		}
	}

	/**
	 * Adds text to a file name before its suffix.
	 */
	private static File addToName(File f, String extra) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		String newName = dot > 0 ? name.substring(0, dot) + extra + name.substring(dot) : name + extra;
		return new File(f.getAbsoluteFile().getParentFile(), newName);
	}
}
