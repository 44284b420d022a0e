package spry.reader;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.RecordUser;
import spry.model.DataStore;
import spry.reader.stdf.FAR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.StringUtils;
import spry.util.TooManyErrorsException;

/**
 * Makes STDF records from a CSV file as spry.output.CsvOutput writes the "Parametric Results" table: a quoted
 * header row, then a row per part. The part columns are named as in TestResultTableModel2 (Partid or
 * Part_Sequence is needed, the others are optional); every other column is a test, named "number name",
 * "number" or "name", optionally followed by its "PF" column. Limit rows ("Test#", "Test_Name", "Unit",
 * "Low_Limit", "High_Limit" in the Waferid column) give the test numbers, names, units and limits.
 */
public class CsvToStdfReader implements DataFileReader {
	private static final Logger logger = Logger.getLogger("spry.reader");
	private static final String SAVE_ALL = "Save All Test Info In Every Record";
	private static final List<String> PART_COLUMNS = Arrays.asList("Lot id", "SubLotid", "Waferid", "Partid",
			"Part_Sequence", "X_Location", "Y_Location", "Test_Head", "Test_Site", "Hardware_Bin", "Hardware_Bin_Name",
			"Software_Bin", "Software_Bin_Name", "Device", "Device_Rev", "Test_Type", "Package", "Foundry", "Program",
			"Program_Rev", "Temperature", "Test_Code", "Operator", "Tester", "Tester_Type", "Station", "User Text",
			"Spec_Name", "Handler", "Load_Board", "Contactor", "Probe_System", "Probe_Card", "Flat", "Die_Length",
			"Die_Width", "Start Date", "End Date", "Test_Time", "Part Text", "Part Passed", "Max Site", "Retest",
			"Tests_Performed", "Tests_Failed", "First_Failed_Test");
	private static final List<String> LIMIT_ROWS = Arrays.asList("Test#", "Test_Name", "Unit", "Low_Limit",
			"High_Limit");
	private static final Pattern NUMBERED_TEST = Pattern.compile("(\\d+)(?: (.*))?");

	private RecordUser recordUser = null;
	private boolean stop = false;
	private boolean columnsValid = false;

	private Map<String, Integer> columns;
	private List<CsvTest> tests;
	private boolean headerWritten;
	private String waferId;
	private short waferHead;
	private Map<Integer, BinCount> hardBins;
	private Map<Integer, BinCount> softBins;
	private String endDate;

	/** A test column, with the column of its pass/fail flags if there is one. */
	private static class CsvTest {
		int column;
		int pfColumn = -1;
		long number;
		String name;
		String unit;
		Float lowLimit;
		Float highLimit;
	}

	private static class BinCount {
		String name;
		long count;
		boolean passing = true;
	}

	/**
	 * Converts the CSV file into an STDF file beside it, named as the CSV file with an stdf suffix.
	 * @return the STDF data file and data store, or null if the file lacks a part id column or has
	 *         duplicate or empty column names
	 */
	public Pair<DataFile, DataStore> createDataFromCsv(File inp) throws IOException {
		return generateFromCsv(inp, null);
	}

	/**
	 * Converts the CSV file into the given STDF file, into a file named as the CSV file with an stdf
	 * suffix in the given directory, or beside the CSV file if none is given.
	 * @return the STDF data file and data store, or null if the columns are not usable
	 */
	public static Pair<DataFile, DataStore> generateFromCsv(File inp, File stdf) throws IOException {
		String defaultName = FileUtils.getBaseName(inp) + ".stdf";
		if (stdf == null) {
			stdf = new File(inp.getAbsoluteFile().getParentFile(), defaultName);
		} else if (stdf.isDirectory()) {
			stdf = new File(stdf, defaultName);
		}
		DataFile df = new DataFile(stdf);
		CsvToStdfReader reader = new CsvToStdfReader();
		StdfDataStore dataStore = StdfDataStoreGenerator.generateFromFile(df, reader);
		try (InputStream is = new FileInputStream(inp)) {
			reader.readFile(is, df);
		} catch (InvalidKeyException | TooManyErrorsException e) {
			throw new IOException(e);
		}
		if (!reader.columnsValid) {
			dataStore.clear();
			return null;
		}
		boolean originalSaveAll = NewOptionsManager.getInstance().optionIsTrue(SAVE_ALL);
		NewOptionsManager.getInstance().setOption(SAVE_ALL, Boolean.TRUE);
		try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(stdf))) {
			dataStore.recreateSummaries(true);
			dataStore.save(outputStream, df);
		} finally {
			NewOptionsManager.getInstance().setOption(SAVE_ALL, originalSaveAll);
		}
		return new Pair<DataFile, DataStore>(df, dataStore);
	}

	@Override
	public void addRecordUser(RecordUser user) {
		recordUser = user;
	}

	@Override
	public void readFile(InputStream is, DataFile file) throws IOException, InvalidKeyException, TooManyErrorsException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		columnsValid = readHeader(reader.readLine());
		if (!columnsValid) {
			logger.warning("Cannot make " + file + ": the CSV lacks a part id column or has duplicate or empty columns");
			return;
		}
		headerWritten = false;
		waferId = null;
		hardBins = new LinkedHashMap<>();
		softBins = new LinkedHashMap<>();
		endDate = null;
		String line;
		while (!stop && (line = reader.readLine()) != null) {
			if (line.trim().isEmpty()) {
				continue;
			}
			String[] values = split(line);
			String limitRow = value(values, "Waferid");
			if (!headerWritten && limitRow != null && LIMIT_ROWS.contains(limitRow)) {
				readLimitRow(limitRow, values);
			} else {
				readPartRow(values);
			}
		}
		finishFile();
	}

	@Override
	public void abortReading() {
		stop = true;
	}

	/**
	 * Finds the part and test columns.
	 * @return false if the header is missing, a name is empty or repeated, or there is no part id column
	 */
	private boolean readHeader(String header) {
		if (header == null) {
			return false;
		}
		String[] names = split(header);
		columns = new LinkedHashMap<>();
		tests = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		CsvTest last = null;
		for (int i = 0; i < names.length; i++) {
			String name = names[i].trim();
			if (name.isEmpty() || !seen.add(name)) {
				return false;
			}
			if (PART_COLUMNS.contains(name)) {
				columns.put(name, i);
			} else if (last != null && last.pfColumn < 0 && name.equals("PF" + names[last.column].trim())) {
				last.pfColumn = i;
			} else {
				last = new CsvTest();
				last.column = i;
				Matcher m = NUMBERED_TEST.matcher(name);
				if (m.matches()) {
					last.number = Long.parseLong(m.group(1));
					last.name = m.group(2) == null ? name : m.group(2);
				} else {
					last.number = tests.size() + 1;
					last.name = name;
				}
				tests.add(last);
			}
		}
		return columns.containsKey("Partid") || columns.containsKey("Part_Sequence");
	}

	private void readLimitRow(String label, String[] values) {
		for (CsvTest test : tests) {
			String v = test.column < values.length ? values[test.column] : "";
			if (v.isEmpty()) {
				continue;
			}
			switch (label) {
			case "Test#":
				test.number = Long.parseLong(v);
				break;
			case "Test_Name":
				test.name = v;
				break;
			case "Unit":
				test.unit = v;
				break;
			case "Low_Limit":
				test.lowLimit = Float.valueOf(v);
				break;
			case "High_Limit":
				test.highLimit = Float.valueOf(v);
				break;
			}
		}
	}

	/** The FAR and the MIR, from the lot columns of the first part row. */
	private void writeHeader(String[] values) {
		FAR far = new FAR();
		far.setCpu_type((short) 2);
		far.setStdf_ver((short) 4);
		recordUser.processRecord(far, -1);

		MIR mir = new MIR();
		mir.setLot_id(text(values, "Lot id"));
		mir.setSblot_id(text(values, "SubLotid"));
		mir.setPart_typ(text(values, "Device"));
		mir.setDsgn_rev(text(values, "Device_Rev"));
		mir.setPkg_typ(text(values, "Package"));
		mir.setFacil_id(text(values, "Foundry"));
		mir.setJob_nam(text(values, "Program"));
		mir.setJob_rev(text(values, "Program_Rev"));
		mir.setTst_temp(text(values, "Temperature"));
		mir.setTest_cod(text(values, "Test_Code"));
		mir.setOper_nam(text(values, "Operator"));
		mir.setNode_nam(text(values, "Tester"));
		mir.setTstr_typ(text(values, "Tester_Type"));
		mir.setUser_txt(text(values, "User Text"));
		mir.setSpec_nam(text(values, "Spec_Name"));
		String station = value(values, "Station");
		if (station != null && !station.isEmpty()) {
			mir.setStat_num(Short.parseShort(station));
		}
		Date start = StringUtils.parseDateTime(value(values, "Start Date"));
		if (start != null) {
			mir.setSetupDate(start);
			mir.setStartDate(start);
		}
		recordUser.processRecord(mir, -1);
		headerWritten = true;
	}

	private void readPartRow(String[] values) {
		if (!headerWritten) {
			writeHeader(values);
		}
		short head = shortValue(values, "Test_Head", (short) 1);
		short site = shortValue(values, "Test_Site", (short) 1);
		String wafer = value(values, "Waferid");
		if (wafer != null && !wafer.isEmpty() && !wafer.equals(waferId)) {
			finishWafer();
			WIR wir = new WIR();
			wir.setHead_num(head);
			wir.setWafer_id(wafer);
			recordUser.processRecord(wir, -1);
			waferId = wafer;
			waferHead = head;
		}
		String end = value(values, "End Date");
		if (end != null && !end.isEmpty()) {
			endDate = end;
		}

		PIR pir = new PIR();
		pir.setHead_num(head);
		pir.setSite_num(site);
		recordUser.processRecord(pir, -1);

		int results = 0;
		boolean anyFailed = false;
		for (CsvTest test : tests) {
			String v = test.column < values.length ? values[test.column] : "";
			if (v.isEmpty()) {
				continue;
			}
			float result;
			try {
				result = Float.parseFloat(v);
			} catch (NumberFormatException nfe) {
				logger.fine("Not a parametric result in column " + test.name + ": " + v);
				continue;
			}
			PTR ptr = new PTR();
			ptr.setTest_num(test.number);
			ptr.setTest_txt(test.name);
			ptr.setHead_num(head);
			ptr.setSite_num(site);
			ptr.setResult(result);
			ptr.setUnits(test.unit);
			if (test.lowLimit != null) {
				ptr.setLo_limit(test.lowLimit);
			} else {
				ptr.setNoLowLimit(true);
			}
			if (test.highLimit != null) {
				ptr.setHi_limit(test.highLimit);
			} else {
				ptr.setNoHighLimit(true);
			}
			String pf = test.pfColumn < 0 || test.pfColumn >= values.length ? "" : values[test.pfColumn];
			boolean failed;
			if (pf.isEmpty()) {
				failed = (test.lowLimit != null && result < test.lowLimit)
						|| (test.highLimit != null && result > test.highLimit);
			} else {
				failed = pf.equals("F");
			}
			ptr.setTestFailed(failed);
			anyFailed |= failed;
			recordUser.processRecord(ptr, -1);
			results++;
		}

		PRR prr = new PRR();
		prr.setHead_num(head);
		prr.setSite_num(site);
		String partId = value(values, "Partid");
		prr.setPart_id(partId != null ? partId : value(values, "Part_Sequence"));
		prr.setX_coord(shortValue(values, "X_Location", Short.MIN_VALUE));
		prr.setY_coord(shortValue(values, "Y_Location", Short.MIN_VALUE));
		String passed = value(values, "Part Passed");
		boolean partFailed = passed == null || passed.isEmpty() ? anyFailed : passed.equals("F");
		prr.setPartFailed(partFailed);
		prr.setNum_test(results);
		String time = value(values, "Test_Time");
		if (time != null && !time.isEmpty()) {
			prr.setTest_t(Long.parseLong(time));
		}
		String partText = value(values, "Part Text");
		if (partText != null && !partText.isEmpty()) {
			prr.setPart_txt(partText);
		}
		Integer hardBin = countBin(hardBins, values, "Hardware_Bin", partFailed);
		if (hardBin != null) {
			prr.setHard_bin(hardBin);
		}
		Integer softBin = countBin(softBins, values, "Software_Bin", partFailed);
		if (softBin != null) {
			prr.setSoft_bin(softBin);
		}
		recordUser.processRecord(prr, -1);
	}

	/** Counts the part in its bin, named by the bin name column. */
	private Integer countBin(Map<Integer, BinCount> bins, String[] values, String column, boolean failed) {
		String number = value(values, column);
		if (number == null || number.isEmpty()) {
			return null;
		}
		int bin = Integer.parseInt(number);
		BinCount count = bins.get(bin);
		if (count == null) {
			count = new BinCount();
			count.name = text(values, column + "_Name");
			bins.put(bin, count);
		}
		count.count++;
		count.passing &= !failed;
		return bin;
	}

	private void finishWafer() {
		if (waferId != null) {
			WRR wrr = new WRR();
			wrr.setHead_num(waferHead);
			wrr.setWafer_id(waferId);
			recordUser.processRecord(wrr, -1);
			waferId = null;
		}
	}

	/** The WRR, the bin summaries with the bin names and the MRR. */
	private void finishFile() {
		if (!headerWritten) {
			writeHeader(new String[0]);
		}
		finishWafer();
		for (Map.Entry<Integer, BinCount> e : hardBins.entrySet()) {
			HBR hbr = new HBR();
			hbr.setHead_num((short) 255);
			hbr.setSite_num((short) 255);
			hbr.setHbin_num(e.getKey());
			hbr.setHbin_cnt(e.getValue().count);
			hbr.setHbin_pf(e.getValue().passing ? "P" : "F");
			hbr.setHbin_nam(e.getValue().name);
			recordUser.processRecord(hbr, -1);
		}
		for (Map.Entry<Integer, BinCount> e : softBins.entrySet()) {
			SBR sbr = new SBR();
			sbr.setHead_num((short) 255);
			sbr.setSite_num((short) 255);
			sbr.setSbin_num(e.getKey());
			sbr.setSbin_cnt(e.getValue().count);
			sbr.setSbin_pf(e.getValue().passing ? "P" : "F");
			sbr.setSbin_nam(e.getValue().name);
			recordUser.processRecord(sbr, -1);
		}
		MRR mrr = new MRR();
		Date finish = StringUtils.parseDateTime(endDate);
		if (finish != null) {
			mrr.setFinishDate(finish);
		}
		recordUser.processRecord(mrr, -1);
		recordUser.finish();
	}

	/** The value of the named column, or null if there is no such column. */
	private String value(String[] values, String column) {
		Integer index = columns.get(column);
		if (index == null) {
			return null;
		}
		return index < values.length ? values[index] : "";
	}

	private String text(String[] values, String column) {
		String v = value(values, column);
		return v == null ? "" : v;
	}

	private short shortValue(String[] values, String column, short dflt) {
		String v = value(values, column);
		return v == null || v.isEmpty() ? dflt : Short.parseShort(v);
	}

	/**
	 * Splits a line at the commas outside double quotes and drops the quotes.
	 */
	private static String[] split(String line) {
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				field.append(c);
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields.toArray(new String[0]);
	}
}
