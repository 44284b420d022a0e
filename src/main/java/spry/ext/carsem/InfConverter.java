/*
 * Converts STDF test data files found in a staging directory into rows of a SQL Server table and a
 * CSV of parametric results. A StdfMonitor hands each path to readFile, which reads every data
 * file the DataFileIterator yields through a fresh InfRecordUser and StdfDataStoreGenerator.
 * outputResults then writes database rows from the collected PRRs and a CSV from the data store.
 * The recordUser and dataStore fields carry the state of the latest read to the output methods, so
 * reading must finish before output starts. Inputs whose outputs all succeeded are moved to the
 * good directory; several global options are forced on during a read and restored afterwards.
 */
package spry.ext.carsem;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.StdfReader;
import spry.stdf.converter.ConverterSupport;
import spry.stdf.converter.DataFileConverter;
import spry.stdf.converter.StdfMonitor;
import spry.util.Counter;
import spry.util.ErrorStore;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.StringUtils;

public class InfConverter {

	private File stageDir;
	private File goodDir;
	private File outputDir;
	static Logger logger = Logger.getLogger("spry.ext.carsem");
	/**
	 * Names of the parametric tests whose results fill the last six table columns. Insertion order
	 * fixes the order getValuesFromPrr appends them, which must match the Device to
	 * DUT_Serial_Number columns of the insert. A PTR counts only if its test text equals a name
	 * exactly.
	 */
	static Set<String> wantedTestNames = new LinkedHashSet<>();

	/**
	 * Replaced for each data file read, so it holds only the parts and header records of the
	 * latest one.
	 */
	private InfRecordUser recordUser = new InfRecordUser();
	private StdfDataStore dataStore = null;


	static {
		wantedTestNames.add("Device");

		wantedTestNames.add("Temperature Set Point");
		wantedTestNames.add("Site");
		wantedTestNames.add("FE Driver Die X Coordinate");
		wantedTestNames.add("FE Driver Die Y Coordinate");
		wantedTestNames.add("DUT Serial Number");
		
	}
	
	
	
	public InfConverter(File stage, File good, File output) {
		stageDir = stage;
		goodDir = good;
		outputDir = output;
	}

	public void run() {
		// readFile is the callback given each input path.
		StdfMonitor monitor = new StdfMonitor(stageDir.toPath(), null, this::readFile, null);
		monitor.run();
	}

	/**
	 * Only options that were off are switched on here and off again at the end, so options the
	 * user already enabled stay on. Exceptions are printed and swallowed, so the restore steps
	 * still run, and the input then stays in the stage directory.
	 */
	public void readFile(Path inputPath) {
		File inputFile = inputPath.toFile();
		// Show Limits as First Rows
		NewOptionsManager om = NewOptionsManager.getInstance();
		boolean useUtc = om.optionIsTrue("Use UTC Instead of Local Time");
		boolean prevLimitsAsFirst = om.optionIsTrue("Show Limits as First Rows");
		boolean ignoreTpd = om.optionIsTrue("Ignore Test Plan Delimiter");
		if (!prevLimitsAsFirst) {
			om.setOption("Show Limits as First Rows", true);
		}
		if (!ignoreTpd) {
			om.setOption("Ignore Test Plan Delimiter", true);
		}
		if (!useUtc) {
			om.setOption("Use UTC Instead of Local Time", true);
		}
		
		// Stays true only if every data file yielded from the input reaches both its database and
		// CSV output.
		boolean success = true;
		try (DataFileIterator iter = new DataFileIterator(new DataFile(inputFile))) {
			while (iter.hasNext()) {
				Pair<DataFile, InputStream> nextDF = iter.next();
				try {
					// A new record user per data file keeps one file's parts and per-site results
					// from mixing into the next. The generator is added as a second listener so
					// the same reading pass also fills dataStore.
					recordUser = new InfRecordUser();
					StdfReader reader = new StdfReader();
					reader.addRecordUser(recordUser);
					StdfDataStoreGenerator gen = new StdfDataStoreGenerator(nextDF.first);
					ErrorStore es = new ErrorStore(Logger.getLogger("spry.reader.stdf"));
					gen.setErrorStore(es);
					dataStore = new StdfDataStore(nextDF.first, gen);
					reader.addRecordUser(gen);
					reader.readFile(nextDF.second, nextDF.first);
					if (!outputResults(inputFile)) {
						success = false;
					}
				}
				finally {
					// Each entry's stream is closed even when reading or output throws.
					nextDF.second.close();
				}
			}
			if (success) {
				moveFile(inputPath);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (!prevLimitsAsFirst) {
			om.setOption("Show Limits as First Rows", false);
		}
		if (!ignoreTpd) {
			om.setOption("Ignore Test Plan Delimiter", false);
		}
		if (!useUtc) {
			om.setOption("Use UTC Instead of Local Time", false);
		}
	}

	/**
	 * A same-named file already in the good directory is overwritten; an IOException is printed
	 * and leaves the file where it was.
	 */
	public void moveFile(Path p) {
		try {
			File destFile = new File(goodDir, p.toFile().getName());
			Files.move(p, destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException io) {
			System.err.println(io.toString());
			io.printStackTrace();
		}
	}

	/**
	 * The CSV is written only after the database write succeeds. Its name is the input name plus
	 * .csv, so lot7.stdf gives lot7.stdf.csv in the output directory, and an old copy is deleted
	 * first. The scaling option is forced on for the write and switched back off only if it was
	 * off before.
	 */
	private boolean outputResults(File inputFile) {
		// return true if success, so final good/bad call can be made.
		if (!outputToDbTable(inputFile)) {
			return false;
		}
		boolean scale = NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results Using Format String");

		if (!scale) {
			NewOptionsManager.getInstance().setOption("Display Scaled Test Results Using Format String", true);
		}

		File outputFile = new File(outputDir, inputFile.getName() + ".csv");
		if (outputFile.exists()) {
			outputFile.delete();
		}
		logger.info("Output file is " + outputFile.getAbsolutePath());
		DataFileConverter.writeOutputFiles(dataStore, null, outputFile, "csv", ImmutableList.of("Parametric Results"),
				false, null, false, -1);

		if (!scale) {
			NewOptionsManager.getInstance().setOption("Display Scaled Test Results Using Format String", false);
		}
		return true;
	}

	/**
	 * Rows for this file are deleted before inserting, so processing the same path again does not
	 * collide with the (data_file, recordNumber) primary key; the absolute path ties the two
	 * statements together. Any failure returns false, which keeps the input out of the good
	 * directory, and the connection manager is closed in every case.
	 */
	public boolean outputToDbTable(File inputFile) {
		Connection conn = DatabaseConnectionManager.getInstance().getSqlServerConnection();
		if (conn == null) {
			System.err.println("Could not open database connection");
			return false;
		}
		try {

			createTableIfNotExists(conn);

			try (PreparedStatement st = conn.prepareStatement("delete from infineon_parts where data_file=?")) {
				// now remove existing entries for this data file
				st.setString(1, inputFile.getAbsolutePath());
				st.executeUpdate();
				conn.commit(); // so above statement isn't part of a transaction
			}
			try (PreparedStatement ins = conn.prepareStatement(insert)) {
				Consumer<PRR> dbWriter = getWriteDbEntry(ins, inputFile);
				// A SQLException from any part arrives here wrapped in a RuntimeException, stops
				// the loop and skips the commit below.
				recordUser.parts.forEach(dbWriter);
				conn.commit(); // should not be part of the above prepared statement transaction
			}
		}
		catch (SQLException | RuntimeException se) {
			se.printStackTrace();
			return false;
		}
		finally {
			DatabaseConnectionManager.getInstance().close();
		}

		return true;
	}

	/**
	 * Consumer cannot throw a checked exception, so SQL errors are rethrown unchecked for
	 * outputToDbTable to catch. Parameter 1 is the data file path, so value i of the list goes to
	 * parameter i + 1: the 45 values fill parameters 2 to 46.
	 */
	public Consumer<PRR> getWriteDbEntry(PreparedStatement ins, File inputFile) {
		return prr -> {
			try {
				List<String> values = getValuesFromPrr(prr);
				ins.setString(1, inputFile.getAbsolutePath());
				for (int i = 1; i <= values.size(); i++) {
					ins.setString(i + 1, values.get(i - 1));
				}
				ins.executeUpdate();
			}
			catch (SQLException se) {
				throw new RuntimeException(se);
			}
		};
	}

	/**
	 * Builds 45 values in the column order of the insert after DATA_FILE: 17 from the PRR, 22 from
	 * the file-wide MIR, SDR, MRR and part counts, then one per wanted test name.
	 */
	private List<String> getValuesFromPrr(PRR prr) {
		List<String> values = new ArrayList<>();
		values.add(Integer.toString(prr.getRecordNumber()));
		values.add(Short.toString(prr.getHead_num()));
		values.add(Short.toString(prr.getSite_num()));
		values.add(StringUtils.hexFormatShort(prr.getPart_flg()));
		values.add(Integer.toString(prr.getHard_bin()));
		values.add(Integer.toString(prr.getSoft_bin()));
		values.add(Short.toString(prr.getX_coord()));
		values.add(Short.toString(prr.getY_coord()));
		values.add(Long.toString(prr.getTest_t()));
		values.add(StringUtils.emptyIfNull(prr.getPart_id()));
		values.add(StringUtils.emptyIfNull(prr.getPart_txt()));
		values.add(Boolean.toString(prr.isPartFailed()));
		values.add(Boolean.toString(prr.isPartFailedInvalid()));
		values.add(Boolean.toString(prr.isRetestedPart()));
		values.add(Integer.toString(prr.getNum_test()));
		values.add(Integer.toString(prr.getObservedTests()));
		values.add(StringUtils.emptyIfNull(prr.getPart_fix()));
		// use last mir, sdr, and mrr FIXME: should perhaps check the times and use
		// aggregates?
		MIR mir = recordUser.mir;
		values.add(StringUtils.emptyIfNull(mir.getJob_nam()));
		values.add(StringUtils.emptyIfNull(mir.getJob_rev()));
		values.add(StringUtils.emptyIfNull(mir.getFlow_id()));
		values.add(StringUtils.emptyIfNull(mir.getLot_id()));
		values.add(StringUtils.emptyIfNull(mir.getSblot_id()));
		values.add(StringUtils.emptyIfNull(mir.getOper_nam()));
		SDR sdr = recordUser.sdr;
		// Without an SDR the site count is null, stored as SQL NULL, while the other SDR fields
		// become empty strings.
		values.add(sdr == null ? null : Short.toString(sdr.getSite_cnt()));
		values.add(StringUtils.emptyIfNull(mir.getNode_nam()));
		values.add(sdr == null ? "" : StringUtils.emptyIfNull(sdr.getHand_typ()));
		values.add(sdr == null ? "" : StringUtils.emptyIfNull(sdr.getHand_id()));
		values.add(sdr == null ? "" : StringUtils.emptyIfNull(sdr.getLoad_typ()));
		values.add(sdr == null ? "" : StringUtils.emptyIfNull(sdr.getLoad_id()));
		values.add(sdr == null ? "" : StringUtils.emptyIfNull(sdr.getDib_typ()));
		values.add(sdr == null ? "" : StringUtils.emptyIfNull(sdr.getDib_id()));
		values.add(sdr == null ? "" : StringUtils.emptyIfNull(sdr.getCont_typ()));
		values.add(sdr == null ? "" : StringUtils.emptyIfNull(sdr.getCont_id()));
		values.add(StringUtils.makeDateTime(mir.getStartDate()));
		values.add(recordUser.mrr == null ? "" : StringUtils.makeDateTime(recordUser.mrr.getFinishDate()));
		values.add(Long.toString(recordUser.tested));
		// Rates use the file-wide totals: 200 tested with 10 failed gives Pass_pct 0.95 and
		// Fail_pct 0.05; with nothing tested both are null.
		long passed = recordUser.tested - recordUser.failed;
		values.add(recordUser.tested == 0 ? null : Double.toString(1.0 * passed / recordUser.tested));
		values.add(recordUser.tested == 0 ? null : Double.toString(1.0 * recordUser.failed / recordUser.tested));
		// The part ID is written a second time, into the Serial_num column.
		values.add(StringUtils.emptyIfNull(prr.getPart_id()));

		// A part without an ID or without stored results gets an empty map, so each wanted test
		// column becomes null and the value count stays at 45.
		Map<String, Float> results = null;
		if (prr.getPart_id() != null) {
			results = recordUser.partResults.get(prr.getPart_id());
		}
		if (results == null) {
			results = new TreeMap<String, Float>();
		}
		for (String name : wantedTestNames) {
			Float result = results.get(name);
			values.add(result == null ? null : result.toString());
		}
		return values;
	}

	/**
	 * Creation is attempted on every database write. SQL Server error 2714 stays silent; any other
	 * error is only logged, not thrown, so a real problem shows up in the statements that follow.
	 */
	private void createTableIfNotExists(Connection conn) throws SQLException {

		String create = "create table infineon_parts(" + "DATA_FILE varchar(255) not null," + "recordNumber int not null,"
				+ "head_num int," + "site_num int," + "part_flg varchar(20)," + "hard_bin int," + "soft_bin int," + "x_coord int,"
				+ "y_coord int," + "test_t int," + "part_id varchar(50)," + "part_txt varchar(255)," + "partFailed varchar(20),"
				+ "partFailedInvalid varchar(20)," + "retestedPart varchar(20)," + "num_test int," + "observedTests int," + "part_fix varchar(255),"
				+

				"Program_Name varchar(255),Program_Rev  varchar(255),Flow_ID varchar(255)," + "Lot_ID  varchar(50),Sublot_ID  varchar(50),"
				+ "Operator varchar(50),Site_count tinyint," + "Tester_ID varchar(50)," + "Hand_typ varchar(50),Hand_ID  varchar(50),"
				+ "Load_typ varchar(50),Load_id varchar(50)," + "Dib_typ varchar(50),Dib_id varchar(50)," + "Cont_typ varchar(50),Cont_id varchar(50),"
				+ "Lot_Start  datetime,Lot_Finish  datetime," + "Tested int,Pass_pct numeric,Fail_pct numeric,Serial_num varchar(50),"
				+ "Device numeric,Temperature_Set_Point numeric,Site numeric,FE_Driver_Die_X_Coordinate numeric,FE_Driver_Die_Y_Coordinate numeric,DUT_Serial_Number numeric,"

				+ " constraint pk_infineon_parts primary key (data_file,recordNumber))";
		try (Statement st = conn.createStatement()) {
			st.executeUpdate(create);
		}
		catch (SQLException se) {
			// table already exists...
			if (se.getErrorCode() != 2714) {
				logger.info(se.toString() + " " + Integer.toString(se.getErrorCode()));
			}
		}
	}

	/**
	 * Arguments are the stage, good and CSV directories, each created if absent, and the SQL
	 * Server connect string. Too few arguments exit with status 1, and a missing license exits
	 * with status 3 before monitoring starts.
	 */
	public static void main(String[] args) {
		if (args.length < 4) {
			System.out.println("Usage: spry.ext.carsem.InfConverter <dir to monitor> <good dir> <csv dir> <db connect string>");
			System.exit(1);
		}
		DatabaseConnectionManager.getInstance().setSqlServerConnectString(args[3]);
		InfConverter outputter = new InfConverter(FileUtils.createDirIfNotPresent(args[0]), FileUtils.createDirIfNotPresent(args[1]),
				FileUtils.createDirIfNotPresent(args[2]));
		if (!ConverterSupport.isLicensed()) {
			System.err.println("You do not have a valid license so InfConverter will not run.");
			System.exit(3);
		}
		outputter.run();
	}

	/**
	 * Collects, during one pass over a data file, the parts, the last MIR, SDR and MRR, the tested
	 * and failed counts, and for each part ID the last result of each wanted test. Results are
	 * held per site until that site's PRR arrives, then moved under the part ID. Site numbers
	 * index arrays of MAX_SITE entries, so a site of 128 or more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static class InfRecordUser implements RecordUser {
		final int MAX_SITE = 128;
		List<PRR> parts = new ArrayList<>();
		Map<String, Map<String, Float>> partResults = new TreeMap<>();
		MIR mir = null;
		SDR sdr = null;
		MRR mrr = null;
		long tested = 0;
		long failed = 0;

		Map<String, Float>[] currentPartResults = new Map[MAX_SITE];
		Counter[] observedTests = new Counter[MAX_SITE];

		/**
		 * Maps each test number to its name, because later PTRs for the same test may leave the
		 * test text empty.
		 */
		Map<Long, String> testsByNumber = new HashMap<>();

		@Override
		public void processRecord(DataRecord record, long offset) {
			if (record instanceof PTR) {
				PTR ptr = (PTR) record;
				String testName = ptr.getTest_txt();
				if (testName == null || testName.isEmpty()) {
					testName = testsByNumber.get(ptr.getTest_num());
				}
				else {
					testsByNumber.put(ptr.getTest_num(), testName);
				}
				// The name map is updated before this check, so an invalid PTR still records a
				// name; invalid or unreliable results neither store a value nor count as observed.
				if (ptr.isResultNotValid() || ptr.isResultNotReliable()) {
					return;
				}
				String useText = null;
				if (testName != null && !testName.isEmpty()) {
					if (wantedTestNames.contains(testName)) {
						useText = testName;
					}
				}
				if (useText != null) { // only grab the last tests in case there are multiple, zero previous result.
					if (currentPartResults[ptr.getSite_num()] == null) {
						currentPartResults[ptr.getSite_num()] = new TreeMap<>();
					}
					currentPartResults[ptr.getSite_num()].put(useText, ptr.getResult());
				}
				// Every valid PTR counts toward its site's observed tests, wanted or not.
				incrementObservedTests(ptr.getSite_num());
			}
			else if (record instanceof PRR) {
				PRR prr = (PRR) record;
				// Delimiter PRRs are not parts: they add nothing to counts, parts or results.
				if (prr.getPart_id() != null && prr.getPart_id().equals("Test Plan Delimiter")) {
					return;
				}
				tested += 1;
				if (prr.isPartFailed()) {
					failed += 1;
				}
				parts.add(prr);
				if (prr.getPart_id() == null) {
					System.err.println("PRR at record " + prr.getRecordNumber() + " has null partid, not tracking results");
				}
				else {
					// A later PRR with the same part ID replaces the earlier entry; the stored map
					// is null if the site had no wanted results.
					partResults.put(prr.getPart_id(), currentPartResults[prr.getSite_num()]);
				}
				// Clearing the site's slot and counter starts the next part on that site from
				// zero.
				currentPartResults[prr.getSite_num()] = null;
				// A part without parametric tests has no counter for its site yet
				Counter siteCounter = observedTests[prr.getSite_num()];
				prr.setObservedTests(siteCounter == null ? 0 : (int)siteCounter.getCount());
				if (siteCounter != null) {
					siteCounter.reset();
				}
			}
			else if (record instanceof MIR) {
				mir = (MIR) record;
			}
			else if (record instanceof SDR) {
				sdr = (SDR) record;
			}
			else if (record instanceof MRR) {
				mrr = (MRR) record;
			}
		}

		@Override
		public void finish() {
		}

		/**
		 * Counters are created the first time a site has a valid PTR.
		 */
		private void incrementObservedTests(short site) {
			if (observedTests[site] == null) {
				observedTests[site] = new Counter();
			}
			observedTests[site].increment();
		}
	}

	/**
	 * Names DATA_FILE plus 45 columns, with one placeholder each. Adding a column means changing
	 * this list, the create statement and getValuesFromPrr together.
	 */
	private static final String insert = "insert into infineon_parts "
			+ "(DATA_FILE,recordNumber,head_num,site_num,part_flg,hard_bin,soft_bin,x_coord,y_coord,test_t,part_id,part_txt,partFailed,partFailedInvalid,retestedPart,num_test,observedTests,part_fix,"
			+ "Program_Name,Program_Rev ,Flow_ID,Lot_ID ,Sublot_ID ,Operator,Site_count,Tester_ID,"
			+ "Hand_typ,Hand_id,Load_typ,Load_id,Dib_typ,Dib_id,Cont_typ,Cont_id," + "Lot_Start ,Lot_Finish ,Tested,Pass_pct ,Fail_pct,Serial_num,"
			+ "Device," + "Temperature_Set_Point," + "Site," + "FE_Driver_Die_X_Coordinate," + "FE_Driver_Die_Y_Coordinate,"
			+ "DUT_Serial_Number)" + " values(" + " ?, ?, ?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
}
