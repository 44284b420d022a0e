package spry.ext.carsem;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.StdfReader;
import spry.ui.pro.XlsOutput;
import spry.util.ConfigFileReader;
import spry.util.StringUtils;

/**
 * Back-to-back (BtB) double-unit check of one STDF file for TadsApplication.
 * <p>
 * The parts of each site are taken in test order.  A unit stuck in the socket under the next one is
 * measured again, so its results repeat the previous part's; and a unit tested before reads the known
 * good value of a configured test instead of the fresh unit value.  Per part:
 * <ul>
 * <li>option 1: configured tests (not pv) are flagged when the result is not the fresh unit value or is
 * the known good unit value;</li>
 * <li>option 2: configured pv tests, and option 3: all other parametric tests, are flagged when the
 * difference to the previous part on the site is at most the reject level (default 0.05, or the test's
 * BtbTest rule) of the range of the test's results on the site; the option fails when at least the flag
 * level (default 0.5) of its checked tests are flagged;</li>
 * <li>a serial number (PART_ID, or PART_TXT with useAdi) seen before in the file is a duplicate serial.</li>
 * </ul>
 * A part fails (potential double unit) by PartResult's rule; it is a double unit when it has a duplicate
 * serial, or fails and its BtB check fails too.  The file fails when any part fails.
 * <p>
 * Config lines (file, or column line of table tads_config of the database), fields separated by "===",
 * empty program or device, or "*", for any; lines starting with # are skipped:
 * <pre>
 * RejectLevel===0.05
 * FlagLevel===0.5
 * ConfiguredTest===program===device===test number===test name===fresh unit===known good unit[===pv]
 * BtbTest===program===device===test number===test name[===reject level]
 * </pre>
 */
public class TadsStdfProcessor {
	static Logger logger = Logger.getLogger("spry.ext.carsem");
	private static final String CONFIG_TABLE = "tads_config";
	private static final String LOG_TABLE = "tads_log";

	private String dbStr;
	private boolean useAdi = false;
	private double rejectLevel = 0.05;
	private double flagLevel = 0.5;
	private List<TestFilterRule> rules = new ArrayList<>();
	private Table<Long, String, ConfiguredTest> currentConfiguredTests = HashBasedTable.create();
	private Table<Long, String, BtbTestFilterRule> currentB2bRules = HashBasedTable.create();
	private Map<Short, SiteResults> siteResults = new TreeMap<>();
	private Map<String, String> headerValues = new HashMap<>();
	private FileOutcome fileOutcome = FileOutcome.NotApplicable;
	private DataFile dataFile = null;
	private MIR mir = null;
	private SDR sdr = null;
	private int partCount = 0;
	private int failedParts = 0;

	/**
	 * @param configFile the config file, used when dbStr is null
	 * @param dbStr JDBC connect string of the database holding the config lines and the log of processed files
	 */
	public TadsStdfProcessor(File configFile, String dbStr) {
		this.dbStr = dbStr;
		if (dbStr != null) {
			readDbConfig();
		} else if (configFile != null) {
			rules = ConfigFileReader.read(configFile, null, this::readConfigLine);
		}
		Collections.sort(rules);
	}

	public void setUseAdi(boolean useAdi) {
		this.useAdi = useAdi;
	}

	public FileOutcome getFileOutcome() {
		return fileOutcome;
	}

	private void readDbConfig() {
		DatabaseConnectionManager.getInstance().setSqlServerConnectString(dbStr);
		Connection conn = DatabaseConnectionManager.getInstance().getSqlServerConnection();
		if (conn == null) {
			System.err.println("Could not open database connection");
			return;
		}
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select line from " + CONFIG_TABLE)) {
			while (rs.next()) {
				String line = rs.getString(1);
				TestFilterRule rule = line == null || line.trim().isEmpty() ? null : readConfigLine(line.trim(), null);
				if (rule != null) {
					rules.add(rule);
				}
			}
		} catch (SQLException se) {
			logger.warning("Could not read " + CONFIG_TABLE + ": " + se);
		} finally {
			DatabaseConnectionManager.getInstance().close();
		}
	}

	private TestFilterRule readConfigLine(String line, File unused) {
		if (line.startsWith("#")) {
			return null;
		}
		String[] parts = line.split("===", -1);
		try {
			switch (parts[0].trim()) {
			case "RejectLevel":
				rejectLevel = Double.parseDouble(parts[1].trim());
				return null;
			case "FlagLevel":
				flagLevel = Double.parseDouble(parts[1].trim());
				return null;
			case "ConfiguredTest":
				ConfiguredTest ct = new ConfiguredTest();
				readTestFields(ct, parts);
				ct.setFreshUnit(parseInteger(parts[5]));
				ct.setKnownGoodUnit(parseInteger(parts[6]));
				ct.setPv(parts.length > 7 && parts[7].trim().equalsIgnoreCase("pv"));
				return ct;
			case "BtbTest":
				BtbTestFilterRule rule = new BtbTestFilterRule();
				readTestFields(rule, parts);
				if (parts.length > 5 && !parts[5].trim().isEmpty()) {
					rule.actualBtbRejectLevel = Double.valueOf(parts[5].trim());
				}
				return rule;
			default:
				logger.warning("Unknown config line " + line);
				return null;
			}
		} catch (RuntimeException e) {
			logger.warning("Could not read config line " + line + ": " + e);
			return null;
		}
	}

	private void readTestFields(TestFilterRule rule, String[] parts) {
		rule.setProgram(anyIfEmpty(parts[1]));
		rule.setDevice(anyIfEmpty(parts[2]));
		rule.setTestNumber(Long.valueOf(parts[3].trim()));
		rule.setTestName(parts[4].trim());
	}

	private String anyIfEmpty(String value) {
		value = value.trim();
		return value.isEmpty() || value.equals("*") ? null : value;
	}

	private Integer parseInteger(String value) {
		value = value.trim();
		return value.isEmpty() ? null : Integer.valueOf(value);
	}

	private boolean matches(String ruleValue, String fileValue) {
		return ruleValue == null || ruleValue.equals(fileValue);
	}

	/**
	 * Reads the file and runs the check on the parts of each site.
	 */
	public void processFile(DataFile df, InputStream is) throws Exception {
		dataFile = df;
		StdfReader reader = new StdfReader();
		StdfDataStore ds = StdfDataStoreGenerator.generateFromFile(df, reader);
		reader.addRecordUser(new RecordUser() {
			@Override
			public void processRecord(DataRecord record, long offset) {
				if (record instanceof MIR) {
					mir = (MIR) record;
				} else if (record instanceof SDR && sdr == null) {
					sdr = (SDR) record;
				}
			}

			@Override
			public void finish() {
			}
		});
		reader.readFile(is, df);

		String program = mir == null ? null : mir.getJob_nam();
		String device = mir == null ? null : mir.getPart_typ();
		headerValues.put("PROGRAM", program);
		headerValues.put("LOTID", mir == null ? null : mir.getLot_id());
		headerValues.put("SUBLOTID", mir == null ? null : mir.getSblot_id());
		headerValues.put("OPERATOR", mir == null ? null : mir.getOper_nam());
		headerValues.put("DATE", mir == null ? null : StringUtils.makeDateTime(mir.getStartDate()));
		headerValues.put("LOAD_BOARD", sdr == null ? null : sdr.getLoad_id());

		// rules are sorted so that those naming a program or device come first and win
		for (TestFilterRule rule : rules) {
			if (!matches(rule.getProgram(), program) || !matches(rule.getDevice(), device)) {
				continue;
			}
			if (rule instanceof ConfiguredTest && !currentConfiguredTests.contains(rule.getTestNumber(), rule.getTestName())) {
				currentConfiguredTests.put(rule.getTestNumber(), rule.getTestName(), (ConfiguredTest) rule);
			} else if (rule instanceof BtbTestFilterRule && !currentB2bRules.contains(rule.getTestNumber(), rule.getTestName())) {
				currentB2bRules.put(rule.getTestNumber(), rule.getTestName(), (BtbTestFilterRule) rule);
			}
		}

		List<Test> tests = new ArrayList<>();
		for (Test test : ds.getTestHolder().getTestList().getTests()) {
			if (test instanceof ParametricTest) {
				tests.add(test);
			}
		}
		Map<Short, List<PartInsertion>> partsBySite = new TreeMap<>();
		for (PartInsertion part : ds.getPartResultHolder().getParts()) {
			short site = part.getHeadSite().getSiteNumber().shortValue();
			partsBySite.computeIfAbsent(site, s -> new ArrayList<>()).add(part);
		}
		Set<String> serials = new HashSet<>();
		for (Map.Entry<Short, List<PartInsertion>> entry : partsBySite.entrySet()) {
			SiteResults sr = new SiteResults(entry.getKey(), rejectLevel, currentB2bRules);
			siteResults.put(entry.getKey(), sr);
			checkSite(sr, entry.getValue(), tests, serials);
		}
		if (partCount == 0) {
			fileOutcome = FileOutcome.NotApplicable;
		} else {
			fileOutcome = failedParts > 0 ? FileOutcome.Failed : FileOutcome.Passed;
		}
	}

	private void checkSite(SiteResults sr, List<PartInsertion> parts, List<Test> tests, Set<String> serials) {
		// range of each test's results on the site: range, min, max
		for (Test test : tests) {
			float min = Float.NaN, max = Float.NaN;
			for (PartInsertion part : parts) {
				float value = getValue(part, test);
				if (!Float.isNaN(value)) {
					min = Float.isNaN(min) ? value : Math.min(min, value);
					max = Float.isNaN(max) ? value : Math.max(max, value);
				}
			}
			if (!Float.isNaN(min)) {
				sr.addTestIfNew(test);
				sr.testRanges.put(test, new float[] { max - min, min, max });
			}
		}

		for (PartInsertion part : parts) {
			String serial = getSerial(part);
			String label = serial;
			for (int i = 2; sr.partResults.containsKey(label); i++) {
				label = serial + " (" + i + ")";
			}
			PartResult pr = new PartResult();
			pr.duplicateSerial = serial != null && !serials.add(serial);
			sr.addSitePart(label);
			sr.partResults.put(label, pr);

			for (Test test : sr.getTests()) {
				float value = getValue(part, test);
				if (Float.isNaN(value)) {
					continue;
				}
				B2bResult b = new B2bResult();
				b.result = value;
				ConfiguredTest ct = currentConfiguredTests.get(test.getNumber(), test.getName());
				if (ct != null && !ct.isPv()) {
					b.configuredTest = true;
					b.flagged = (ct.getFreshUnit() != null && Math.round(value) != ct.getFreshUnit())
							|| (ct.getKnownGoodUnit() != null && Math.round(value) == ct.getKnownGoodUnit());
					pr.opt1Passed = (pr.opt1Passed == null || pr.opt1Passed) && !b.flagged;
				} else {
					TestResult previous = sr.prevResult.put(test, part.getResultForTest(test));
					if (previous != null) {
						b.b2b = Math.abs(value - previous.getResultValue());
					}
					float range = sr.testRanges.get(test)[0];
					if (!Float.isNaN(b.b2b) && range > 0) {
						b.flagged = b.b2b / range <= sr.getRejectLevel(test);
						pr.tested++;
						if (ct != null) {
							pr.opt2Tested++;
						} else {
							pr.opt3Tested++;
						}
						if (b.flagged) {
							pr.flagged++;
							if (ct != null) {
								pr.opt2Flagged++;
							} else {
								pr.opt3Flagged++;
							}
						}
					}
				}
				sr.addB2bValue(test, label, b);
			}
			pr.opt2Passed = pr.opt2Tested == 0 ? null : pr.opt2Flagged < flagLevel * pr.opt2Tested;
			pr.opt3Passed = pr.opt3Tested == 0 ? null : pr.opt3Flagged < flagLevel * pr.opt3Tested;
			boolean failed = pr.isOverallFail();
			pr.doubleUnit = pr.duplicateSerial
					|| (failed && (Boolean.FALSE.equals(pr.opt2Passed) || Boolean.FALSE.equals(pr.opt3Passed)));
			partCount++;
			if (failed) {
				failedParts++;
			}
		}
	}

	private float getValue(PartInsertion part, Test test) {
		TestResult result = part.getResultForTest(test);
		if (result == null || result.isCompleteResultNotValid()) {
			return Float.NaN;
		}
		return result.getResultValue();
	}

	private String getSerial(PartInsertion part) {
		if (useAdi && part instanceof PRR) {
			String text = ((PRR) part).getPart_txt();
			if (text != null && !text.trim().isEmpty()) {
				return text.trim();
			}
		}
		return part.getId();
	}

	/**
	 * Writes the report of the check, one sheet (BtBTableModel) per site, to an xlsx file.
	 */
	public void writeFailureLotFile(File file) throws IOException {
		List<SiteResults> sites = new ArrayList<>(siteResults.values());
		if (sites.isEmpty()) {
			sites.add(new SiteResults((short) 0, rejectLevel, currentB2bRules));
		}
		XlsOutput xls = new XlsOutput();
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			xls.setOutputStream(out);
			for (SiteResults sr : sites) {
				BtBTableModel model = new BtBTableModel(sr, headerValues, fileOutcome == FileOutcome.Failed, currentB2bRules,
						currentConfiguredTests);
				xls.setFormatSource(model);
				xls.outputData(model, "Site " + sr.site);
			}
			xls.finish(file);
		}
	}

	/**
	 * Adds a row for the file to table tads_log of the database; does nothing without a database.
	 * @param reportName name of the report written for the file
	 */
	public void writeDbEntry(String reportName) {
		if (dbStr == null) {
			return;
		}
		DatabaseConnectionManager.getInstance().setSqlServerConnectString(dbStr);
		Connection conn = DatabaseConnectionManager.getInstance().getSqlServerConnection();
		if (conn == null) {
			System.err.println("Could not open database connection");
			return;
		}
		try {
			try (Statement st = conn.createStatement()) {
				st.executeUpdate("create table " + LOG_TABLE + " (data_file varchar(255), outcome varchar(20), program varchar(255),"
						+ "lot_id varchar(50), sublot_id varchar(50), parts int, failed_parts int, report_file varchar(255), read_date datetime)");
				conn.commit();
			} catch (SQLException se) {
				// the table already exists
				conn.rollback();
			}
			try (PreparedStatement ins = conn.prepareStatement("insert into " + LOG_TABLE
					+ " (data_file, outcome, program, lot_id, sublot_id, parts, failed_parts, report_file, read_date)"
					+ " values(?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
				ins.setString(1, dataFile == null ? null : dataFile.getSourceFile().getAbsolutePath());
				ins.setString(2, fileOutcome.getFileLabel());
				ins.setString(3, headerValues.get("PROGRAM"));
				ins.setString(4, headerValues.get("LOTID"));
				ins.setString(5, headerValues.get("SUBLOTID"));
				ins.setInt(6, partCount);
				ins.setInt(7, failedParts);
				ins.setString(8, reportName);
				ins.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
				ins.executeUpdate();
				conn.commit();
			}
		} catch (SQLException se) {
			logger.warning("Could not write to " + LOG_TABLE + ": " + se);
		} finally {
			DatabaseConnectionManager.getInstance().close();
		}
	}
}
