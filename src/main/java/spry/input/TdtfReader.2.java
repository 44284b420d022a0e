/*
 * Reads a comma-separated text file made of "Section,Name" blocks and turns it into STDF-style
 * records (FAR, ATR, MIR, SDR, WIR/WRR, PIR, PTR, PRR, HBR/SBR, MRR) and lot insertion model
 * objects, handing each to whichever listeners are set. readFile scans for the first Section line.
 * Each section reader then consumes lines until it meets the next Section line and calls
 * readSection with it, so sections chain recursively instead of returning to the outer loop. The
 * sections share state: the lot insertion created by the Lot section is used by later sections,
 * the test table filled by Tests is looked up by PartResults, and bin rows are buffered and turned
 * into bins only after the whole file is read. The static helpers build a reader, fill a
 * StdfDataStore and can write it out as an STDF file.
 */
package spry.input;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import spry.model.ActualLotInsertion;
import spry.model.DataStore;
import spry.model.Lot;
import spry.model.Program;
import spry.model.Test;
import spry.model.TestStage;
import spry.model.TestStep;
import spry.model.TestType;
import spry.model.Wafer;
import spry.model.bin.Bin;
import spry.model.bin.BinSummary;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.Equipment;
import spry.model.equipment.EquipmentType;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.reader.stdf.ATR;
import spry.reader.stdf.FAR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

/**
 * One instance holds the parse state of a single file, so a new reader is needed for each input.
 */
public class TdtfReader extends AbstractDataSource implements DataFileReader {
	private Logger logger = Logger.getLogger("spry.input");

	/**
	 * MIR and MRR are filled in by several sections. The MIR is emitted at the end of the
	 * Equipment section and the MRR at the end of the file.
	 */
	private MIR mir = new MIR();
	private MRR mrr = new MRR();
	/**
	 * Created fresh by each Equipment section and emitted right after the MIR.
	 */
	private SDR sdr;

	ActualLotInsertion li;
	List<Test> testList = Lists.newArrayList();
	DataFile dfEx;
	/**
	 * Running record counter. Each emitted record takes the current value and then increments it,
	 * so numbers follow emission order starting at 1.
	 */
	int recordNumber = 1;
	String sourceFileName;

	/**
	 * Non-null while a wafer is open. Its closing WRR is emitted when the next Wafer section
	 * starts or when the file ends.
	 */
	private WIR lastWir = null;
	private Wafer currentWafer = null;
	/**
	 * Raw bin rows are kept here until processBinLines runs after all sections have been read.
	 */
	private List<String> binLines = Lists.newArrayList();
	/**
	 * Maps a bin header column index (6 and up) to its site number. The tree map iterates in
	 * column order, which processBinLines relies on when it walks the row columns with its own
	 * counter.
	 */
	Map<Integer, Short> binColSite = Maps.newTreeMap();

	// converts the file to STDF and returns its DataFile and DataStore
	public static Pair<DataFile, DataStore> createDataFromTdtf(File inp, File stdf) {
		// The output name is the input's base name with ".stdf" appended.
		String defaultName = FileUtils.getBaseName(inp) + ".stdf";

		// With no target the STDF file goes beside the input. A directory target receives the file
		// under the default name, and any other target is used as the file path.
		if (stdf == null) {
			stdf = new File(inp.getParentFile(), defaultName);
		} else if (stdf.isDirectory()) {
			var outputDir = stdf;
			stdf = new File(outputDir, defaultName);
		}

		// The current value of this option is kept, forced to true for the conversion, and set
		// back afterwards.
		boolean ss = NewOptionsManager.getInstance()
				.optionIsTrue("Save All Test Info In Every Record");
		NewOptionsManager.getInstance()
				.setOption("Save All Test Info In Every Record", Boolean.TRUE);

		Pair<DataFile, DataStore> output;

		try {
			output = getDataStoreFromTdtf(inp);

			try (var outputStream = new BufferedOutputStream(new FileOutputStream(stdf))) {
				((StdfDataStore) output.second).recreateSummaries(true);
				output.second.save(outputStream, output.first);
			}
		} catch (Exception ex1) {
			// Any failure while reading or writing ends the conversion with a null result.
			ex1.printStackTrace();
			return null;
		}

		NewOptionsManager.getInstance()
				.setOption("Save All Test Info In Every Record", ss);

		return output;
	}

	public static Pair<DataFile, DataStore> getDataStoreFromTdtf(File inp)
			throws Exception {
		var dr = new TdtfReader();
		dr.sourceFileName = inp.getName();
		dr.dfEx = new DataFile(inp);

		// The store is created and given the reader before any line is read.
		StdfDataStore dataStore = new StdfDataStore(dr.dfEx, dr);
		try (var is = new FileInputStream(inp)) {
			dr.readFile(is, dr.dfEx);
		}

		return new Pair<>(dr.dfEx, dataStore);
	}

	@Override
    public void addRecordUser(RecordUser user) { }

	@Override
    public void readFile(InputStream is, DataFile file)
			throws IOException, InvalidKeyException, TooManyErrorsException {
		var reader = new BufferedReader(new InputStreamReader(is));
		// Lines outside a recognised section are skipped. Each readSection call may run through
		// many chained sections before it returns here.
		while (reader.ready()) {
			var line = reader.readLine().trim();
			if (line.startsWith("Section")) {
				readSection(line, reader);
			}
		}
		// Closes a wafer left open by the last Wafer section.
		if (lastWir != null) {
			addWrr();
		}

		// Bin records come after all part records, because bin rows are only buffered while
		// sections are read.
		processBinLines();

		// The MRR is the last record emitted.
		if (dataRecordListener != null) {
			mrr.setRecordNumber(recordNumber++);
			dataRecordListener.accept(mrr, 0);
		}
	}

	private void readSection(String line, BufferedReader reader)
			throws IOException {
		// For a line such as "Section,Tests", parts[1] is "Tests". An unknown name falls through
		// the switch, and the outer loop then skips that section's lines until the next Section
		// line.
		var parts = split(line);
		if (parts.length >= 2) {
			var sectionName = parts[1];
			switch (sectionName) {
				case "Lot":
					readLotSection(reader);
					break;
				case "TestInsertion":
					readTestInsertionSection(reader);
					break;
				case "Equipment":
					readEquipmentSection(reader);
					break;
				case "Tests":
					readTestSection(reader);
					break;
				case "Bins":
					readBinSection(reader);
					break;
				case "Wafer":
					readWaferSection(reader);
					break;
				case "PartResults":
					readPartResultSection(reader);
					break;
			}
		}
	}

	private void readLotSection(BufferedReader reader) throws IOException {
		// The insertion is created once, so a repeated Lot section updates the same object. The
		// TestInsertion, Equipment, Wafer and PartResults readers use li directly, so the Lot
		// section must come first.
		if (li == null) {
			li = new ActualLotInsertion();
			li.setSourceFile(dfEx);
		}
		boolean finishedSection = false;
		String nextSectionLine = null;
		while (!finishedSection && reader.ready()) {
			var line = reader.readLine().trim();
			var fields = split(line);
			// Blank lines split into one empty field and are skipped here, as are keyword-only
			// lines.
			if (fields.length == 1) {
				continue;
			}

			switch (fields[0]) {
				case "Lot":
					li.setLot(new Lot(fields[1]));
					mir.setLot_id(fields[1]);
					break;
				case "WaferLot":
					if (fields.length > 1 && !fields[1].isEmpty()) {
						// A wafer lot equal to the lot id reuses the same Lot object; any other
						// value gets its own Lot. Both branches need the Lot line to have been
						// read first.
						li.getLot().setWaferLot((li.getLot().getLotid().equals(fields[1])) ? li.getLot() : new Lot(fields[1]));
					}
					break;
				case "ProductionStatus":
					li.setTestMode(fields[1]);
					mir.setMode_cod(fields[1]);
					break;
				case "PartFamily":
					li.getLot().setPartFamily(fields[1]);
					mir.setFamly_id(fields[1]);
					break;
				case "Section":
					nextSectionLine = line;
					finishedSection = true;
					break;
			}
		}
		// The listener sees the insertion only after the whole section is parsed and before the
		// next section is chained.
		if (lotInsertionListener != null) {
			lotInsertionListener.accept(li);
		}
		if (nextSectionLine != null) {
			readSection(nextSectionLine, reader);
		}
	}

	/**
	 * Copies a value into the MIR or MRR field given by its name. Unrecognised names are ignored.
	 */
	private void setFieldValue(String value, MIR mir, MRR mrr, String fieldName) {
		switch (fieldName) {
			case "MIR.SBLOT_ID" -> mir.setSblot_id(value);
			case "MIR.FLOW_ID" -> mir.setFlow_id(value);
			case "MIR.PROC_ID" -> mir.setProc_id(value);
			case "MIR.RTST_COD" -> mir.setRtst_cod(value);
			case "MIR.TEST_COD" -> mir.setTest_cod(value);
			case "MIR.MODE_COD" -> mir.setMode_cod(value);
			case "MIR.TST_TEMP" -> mir.setTst_temp(value);
			case "MIR.USR_DESC" -> mir.setUser_txt(value);
			case "MRR.USR_DESC" -> mrr.setUsr_desc(value);
		}
	}

	private void setTestStageField(ActualLotInsertion li, String value, MIR mir, MRR mrr) {
		li.setTestStage(value);
		// The stage value also goes to whichever MIR or MRR field TestStage reports as preferred.
		setFieldValue(value, mir, mrr, TestStage.getPreferredField());
	}

	private void setTestStepField(ActualLotInsertion li, String value, MIR mir, MRR mrr) {
		li.setTestStep(TestStep.generate(value));
		setFieldValue(value, mir, mrr, TestStep.getPreferredField());
	}

	@SuppressWarnings("checkstyle:MissingSwitchDefault")
    private void readTestInsertionSection(BufferedReader reader)
			throws IOException {
		var finishedSection = false;
		// Timestamps are expected as year-month-day hour:minute:second. A value that fails to
		// parse is printed and its field is left unset.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String nextSectionLine = null;
		// Name and revision arrive on separate lines, so they are collected and combined into a
		// Program only after the section ends.
		String progName = null;
		String progRev = null;
		while (!finishedSection && reader.ready()) {
			var line = reader.readLine().trim();
			var fields = split(line);
			if (fields.length == 1) {
				continue;
			}
			switch (fields[0]) {
				case "Operator":
					li.setOperator(fields[1]);
					mir.setOper_nam(fields[1]);
					break;
				case "MESPart":
					li.setPartType(fields[1]);
					mir.setPart_typ(fields[1]);
					break;
				case "MESOperation":
					li.setOperation(fields[1]);
					mir.setOper_frq(fields[1]);
					break;
				case "TestStage":
					setTestStageField(li, fields[1], mir, mrr);
					break;
				case "TestStep":
					setTestStepField(li, fields[1], mir, mrr);
					break;
				case "Program":
					progName = fields[1];
					mir.setJob_nam(fields[1]);
					break;
				case "ProgramRevision":
					progRev = fields[1];
					mir.setJob_rev(fields[1]);
					break;
				case "SubLot":
					li.setSubLotLabel(fields[1]);
					mir.setSblot_id(fields[1]);
					break;
				case "EndTime":
					try {
						li.setFinishTime(df.parse(fields[1]));
						mrr.setFinishDate(li.getFinishTime());
					} catch (ParseException pex) {
						pex.printStackTrace();
					}
					break;
				case "Temperature":
					li.setTemperature(fields[1]);
					mir.setTst_temp(fields[1]);
					break;
				case "UserText":
					li.setUserComment(fields[1]);
					mir.setUser_txt(fields[1]);
					break;
				case "OSAT":
					li.setFoundry(fields[1]);
					mir.setFacil_id(fields[1]);
					break;
				case "StartTime":
					try {
						li.setStartTime(df.parse(fields[1]));
						mir.setStartDate(li.getStartTime());
					} catch (ParseException pex) {
						pex.printStackTrace();
					}
					break;
				case "SetupTime":
					try {
						li.setSetupTime(df.parse(fields[1]));
						mir.setSetupDate(li.getSetupTime());
					} catch (ParseException pex) {
						pex.printStackTrace();
					}
					break;
				case "ProcessedDate":
				case "ProgramLimitsVariant":
				case "TestedParts":
				case "PassedParts":
					break; // skip these
				case "TestType":
					li.setTestType(TestType.valueOf(fields[1]));
					mrr.setExc_desc(fields[1]);
					break;
				case "DatalogFile":
					li.setAuxFile(fields[1]);
					break;
				case "Section":
					nextSectionLine = line;
					finishedSection = true;
					break;
			}
		}
		// Runs even when no Program or ProgramRevision line was seen, in which case null name and
		// revision are passed.
		li.setProgram(Program.getProgram(progName, progRev));
		if (nextSectionLine != null) {
			readSection(nextSectionLine, reader);
		}
	}

	private void readEquipmentSection(BufferedReader reader)
			throws IOException {
		var finishedSection = false;
		String nextSectionLine = null;
		sdr = new SDR();
		while (!finishedSection && reader.ready()) {
			var line = reader.readLine().trim();
			var fields = split(line);
			if (fields.length == 1) {
				continue;
			}
			// The second column is the equipment type and the optional third is its id or node.
			// For "Tester,T1,node7" the tester type is T1 and the node is node7. A missing third
			// column becomes an empty string.
			var field2 = (fields.length < 3) ? "" : fields[2];
			switch (fields[0]) {
				case "Tester":
					li.setTesterNode(Equipment.make(fields[1], field2, EquipmentType.tester));
					mir.setTstr_typ(fields[1]);
					mir.setNode_nam(field2);
					break;
				case "LoadBoard":
					li.setLoadBoard(Equipment.make(fields[1], field2, EquipmentType.loadBoard));
					sdr.setLoad_id(field2);
					sdr.setLoad_typ(fields[1]);
					break;
				case "ProbeCard":
					li.setProbeCard(Equipment.make(fields[1], field2, EquipmentType.probeCard));
					sdr.setCard_typ(fields[1]);
					sdr.setCard_id(field2);
					break;
				case "Contactor":
					li.setContactor(Equipment.make(fields[1], field2, EquipmentType.contactor));
					sdr.setCont_id(field2);
					sdr.setCont_typ(fields[1]);
					break;
				case "Handler":
					li.setHandler(Equipment.make(fields[1], field2, EquipmentType.handler));
					sdr.setHand_typ(fields[1]);
					sdr.setHand_id(field2);
					break;
				case "Laser":
					li.setLaser(Equipment.make(fields[1], field2, EquipmentType.laser));
					sdr.setLasr_id(field2);
					sdr.setLasr_typ(fields[1]);
					break;
				case "Dib":
					li.setDib(Equipment.make(fields[1], field2, EquipmentType.dib));
					sdr.setDib_id(field2);
					sdr.setDib_typ(fields[1]);
					break;
				case "Cable":
					li.setCable(Equipment.make(fields[1], field2, EquipmentType.cable));
					sdr.setCabl_id(field2);
					sdr.setCabl_typ(fields[1]);
					break;
				case "Section":
					nextSectionLine = line;
					finishedSection = true;
					break;
			}
		}
		// Emission order is FAR, ATR, MIR, SDR. Only values from sections read before Equipment
		// reach the MIR.
		if (dataRecordListener != null) {
			addFar();
			addAtr();
			mir.setRecordNumber(recordNumber++);
			dataRecordListener.accept(mir, 0);
			sdr.setRecordNumber(recordNumber++);
			dataRecordListener.accept(sdr, 0);
		}

		readSection(nextSectionLine, reader);
	}

	private void addFar() {
		if (dataRecordListener != null) {
			var far = new FAR();
			// STDF version 4. CPU type 2 is the STDF V4 code for little-endian byte order.
			far.setStdf_ver((short) 4);
			far.setCpu_type((short) 2);
			far.setRecordNumber(recordNumber++);
			dataRecordListener.accept(far, 0);
		}
	}

	private void addAtr() {
		if (dataRecordListener != null) {
			var atr = new ATR();
			atr.setCmd_line("Created from source file " + sourceFileName);
			// Modification time in whole seconds since the epoch.
			atr.setMod_tim(System.currentTimeMillis() / 1000);
			atr.setRecordNumber(recordNumber++);
			dataRecordListener.accept(atr, 0);
		}
	}

	/**
	 * Bins are keyed by the number text exactly as written in the bin rows. These maps are filled
	 * only in processBinLines.
	 */
	Map<String, HardBin> hardBins = Maps.newTreeMap();
	Map<String, SoftBin> softBins = Maps.newTreeMap();

	@SuppressWarnings("checkstyle:MissingSwitchDefault")
    private void readBinSection(BufferedReader reader) throws IOException {
		// parse columns in header
		var header = reader.readLine().trim();
		var headerFields = split(header);
		for (int i = 6; i < headerFields.length; i++) {
			var field = headerFields[i].toLowerCase();
			var siteStr = field.substring(4, field.indexOf("count"));
			try {
				var site = Short.parseShort(siteStr);
				binColSite.put(i, site);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}

		var finishedSection = false;
		String nextSectionLine = null;
		// Rows are stored unparsed. The loop ends at the next Section line or at the end of input.
		while (reader.ready() && !finishedSection) {
			var line = reader.readLine().trim();
			if (line.startsWith("Section")) {
				nextSectionLine = line;
				break;
			}
			binLines.add(line);
		}
		if (nextSectionLine != null) {
			readSection(nextSectionLine, reader);
		}
	}

	private HardBin makeHardBin(String numStr, int binNum) {
		var bin = new HardBin(binNum);
		hardBins.put(numStr, bin);
		return bin;
	}

	private SoftBin makeSoftBin(String numStr, int binNum) {
		var bin = new SoftBin(binNum);
		softBins.put(numStr, bin);
		return bin;
	}

	/**
	 * Records the per-site summary on the insertion, then emits one HBR for that bin and site. The
	 * head is always 1, and the count comes from the site summary.
	 */
	private void makeHbr(HardBin bin, TesterHeadSite ths, BinSummary<HardBin, TesterHeadSite> siteS) {
		li.getHardBinSummaries().addValue(bin, ths, siteS);
		var hbr = new HBR();
		hbr.setHbin_num(bin.getNumber());
		hbr.setHbin_nam(bin.getName());
		hbr.setHbin_cnt(siteS.getTotalPartsInBin());
		hbr.setHbin_pf(bin.isPassing() ? "P" : "F");
		hbr.setHead_num((short) 1);
		hbr.setSite_num(ths.getSiteNumber());
		hbr.setRecordNumber(recordNumber++);
		hbr.setBin(bin);
		if (binSummaryListener != null) {
			binSummaryListener.accept(hbr);
		}
		if (dataRecordListener != null) {
			dataRecordListener.accept(hbr, 0);
		}
	}

	private void makeSbr(SoftBin bin, TesterHeadSite ths, BinSummary<SoftBin, TesterHeadSite> siteS) {
		li.getSoftBinSummaries().addValue(bin, ths, siteS);
		var sbr = new SBR();
		sbr.setSbin_num(bin.getNumber());
		sbr.setSbin_nam(bin.getName());
		sbr.setSbin_cnt(siteS.getTotalPartsInBin());
		sbr.setSbin_pf(bin.isPassing() ? "P" : "F");
		sbr.setHead_num((short) 1);
		sbr.setSite_num(ths.getSiteNumber());
		sbr.setRecordNumber(recordNumber++);
		sbr.setBin(bin);
		if (binSummaryListener != null) {
			binSummaryListener.accept(sbr);
		}
		if (dataRecordListener != null) {
			dataRecordListener.accept(sbr, 0);
		}
	}

	/**
	 * Row layout: type, bin number, name, P/F, an unread column, total count, then one count per
	 * site column. Any type other than "HARD" makes a soft bin.
	 */
	private void processBinLines() {
		for (var line : binLines) {
			var fields = split(line);
			var binNum = Integer.parseInt(fields[1]);
			boolean hardBin = fields[0].equals("HARD");
			Bin<? extends Bin> bin = (hardBin) ? makeHardBin(fields[1], binNum) : makeSoftBin(fields[1], binNum);
			bin.setName(fields[2]);
			bin.setPassing(fields[3].toLowerCase().equals("p"));

			// The overall summary has no head/site group and is only reported to the bin summary
			// listener, not emitted as a record.
			BinSummary<?, ?> total = new BinSummary<>(null, bin);
			if (binSummaryListener != null) {
				binSummaryListener.accept(total);
			}
			// An empty total counts as zero. An unparsable total is printed and left as
			// constructed.
			if (fields[5].isEmpty()) {
				total.setTotalPartsInBin(0);
			} else {
				try {
					total.setTotalPartsInBin(Integer.parseInt(fields[5]));
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			// Site counts start at column 6 and pair with binColSite entries in order.
			// Pattern.split drops trailing empty fields, so a row whose last counts are empty is
			// simply shorter. The loop stops at the row's end: with site columns 6 and 7, the row
			// "HARD,1,Pass,P,,100,60" has 7 fields, so only column 6 is used.
			int col = 6;
			for (var entry : binColSite.entrySet()) {
				if (fields.length == col) {
					break;
				}
				var site = entry.getValue();
				// Every site is on head 1, and the head/site is fetched or created on the
				// insertion.
				BinSummary<?, TesterHeadSite> siteS = new BinSummary<>(li.getHeadSite(1, site, true), bin);
				if (fields[col].isEmpty()) {
					siteS.setTotalPartsInBin(0);
				} else {
					siteS.setTotalPartsInBin(Long.parseLong(fields[col]));
				}
				col++;

				if (hardBin) {
					makeHbr((HardBin) bin, siteS.getSummaryGroup(), (BinSummary) siteS);
				} else {
					makeSbr((SoftBin) bin, siteS.getSummaryGroup(), (BinSummary) siteS);
				}
			}
		}
	}

	/**
	 * Tests are keyed by name and number so the PartResults header, which carries both, can find
	 * them.
	 */
	Table<String, Long, Test> tests = HashBasedTable.create();

	private void readTestSection(BufferedReader reader) throws IOException {
		var nextSectionLine = (String) null;
		reader.readLine().trim(); // skip header line
		var testOrder = 1;
		while (reader.ready() && nextSectionLine == null) {
			var line = reader.readLine().trim();
			var fields = split(line);
			if (fields[0].equals("Section")) {
				nextSectionLine = line;
				continue;
			}

			// Columns: number, name, type, low limit, high limit, result scale, low scale, high
			// scale, unit. Empty columns keep these defaults. A parse error skips the rest of the
			// row's numeric columns but keeps the values parsed before it.
			long testNum = 0;
			Float lowLimit = null;
			Float highLimit = null;
			short resScale = 0;
			short lowScale = 0;
			short highScale = 0;

			try {
				testNum = Long.parseLong(fields[0]);
				for (int i = 3; i < fields.length; i++) {
					if (!fields[i].isEmpty()) {
						switch (i) {
							case 3:
								lowLimit = Float.parseFloat(fields[i]);
								break;
							case 4:
								highLimit = Float.parseFloat(fields[i]);
								break;
							case 5:
								resScale = Short.parseShort(fields[i]);
								break;
							case 6:
								lowScale = Short.parseShort(fields[i]);
								break;
							case 7:
								highScale = Short.parseShort(fields[i]);
								break;
						}
					}
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}

			ParametricTest test = null;
			// Functional tests are registered and reported directly. They get no limits, unit,
			// scales or order, because test stays null for them.
			if (fields[2].equals("MultipleParametric")) {
				var mpr = new MultipleParametricTest(testNum, fields[1]);
				test = mpr;
				tests.put(fields[1], testNum, test);
			} else if (fields[2].equals("Functional")) {
				var ft = new FunctionalTest((int) testNum, fields[1]);
				if (testListener != null) {
					testListener.accept(ft);
				}
				tests.put(fields[1], testNum, ft);
				testList.add(ft);
			} else {
				test = new ParametricTest(testNum, fields[1]);
				tests.put(fields[1], testNum, test);
			}

			if (test != null) {
				test.setLowLimit(lowLimit);
				test.setHighLimit(highLimit);
				test.setUnit((fields.length <= 8) ? "" : fields[8]);
				// Only parametric and multiple parametric tests advance the order counter.
				test.setTestOrder(testOrder++);
				test.setRes_scal(resScale);
				test.setLlm_scal(lowScale);
				test.setHlm_scal(highScale);
				if (testListener != null) {
					testListener.accept(test);
				}
				testList.add(test);
			}
		}
		readSection(nextSectionLine, reader);
	}

	private void readWaferSection(BufferedReader reader) throws IOException {
		String nextSectionLine = null;
		boolean sectionFinished = false;

		// Starting a new wafer closes the previous one with a WRR first.
		if (lastWir != null)	 { // add WRR here
			addWrr();
		}

		WIR wir = new WIR();
		// The WIR takes its record number before any line of the section is read, and it is
		// emitted once the section ends.
		wir.setRecordNumber(recordNumber++);

		while (reader.ready() && !sectionFinished) {
			var line = reader.readLine().trim();
			var fields = split(line);
			switch (fields[0]) {
				case "WaferId":
					if (fields.length > 1) {
						if (!fields[1].isEmpty()) {
							// An empty or missing wafer id creates no Wafer, so later parts stay
							// attached to the previous current wafer.
							var sl = new Wafer(li.getLot(), fields[1]);
							sl.setIsWaferData(true);
							currentWafer = sl;
							wir.setWafer_id(fields[1]);
							li.getWafers().add(sl);
						}
					}
					break;
				case "WaferText":
					if (currentWafer != null) {
						if (fields.length > 1) {
							currentWafer.setWaferText(fields[1]);
						}
					}
					break;
				case "Section":
					nextSectionLine = line;
					sectionFinished = true;
					break;
			}
		}
		if (dataRecordListener != null) {
			if (wir != null) {
				dataRecordListener.accept(wir, 0);
			}
		}
		lastWir = wir;
		if (nextSectionLine != null) {
			readSection(nextSectionLine, reader);
		}
	}

	private void addWrr() {
		WRR wrr = new WRR();
		wrr.setRecordNumber(recordNumber++);
		if (dataRecordListener != null) {
			dataRecordListener.accept(wrr, 0);
		}

		lastWir = null;
	}

	private void readPartResultSection(BufferedReader reader)
			throws IOException {
		// From column 10 on, each header is "number name", optionally followed by "|Pin" and more
		// text. For "100 Vdd|Pin3" the lookup uses number 100 and name "Vdd". A header with no
		// space uses the whole text as both number and name.
		var header = reader.readLine();
		var hFields = split(header);
		var altTestList = new ArrayList<Test>(hFields.length - 9);
		for (int i = 10; i < hFields.length; i++) {
			if (!hFields[i].isEmpty()) {
				int firstSpace = hFields[i].indexOf(" ");
				try {
					var testNum = Long.parseLong((firstSpace == -1) ? hFields[i] : hFields[i].substring(0, firstSpace));
					int pinStart = hFields[i].indexOf("|Pin");
					var testName = (pinStart == -1) ? hFields[i].substring(firstSpace + 1) : hFields[i].substring(firstSpace + 1, pinStart);
					var pin = (pinStart == -1) ? null : hFields[i].substring(pinStart + 4);

					// altTestList index equals column minus 10. An empty or unparsable header adds
					// null so later columns stay aligned.
					altTestList.add(tests.get(testName, testNum));
				} catch (NumberFormatException nfe) {
					System.err.println(hFields[i]);
					altTestList.add(null);
					nfe.printStackTrace();
				}
			} else {
				altTestList.add(null);
			}
		}

		String nextSectionLine = null;
		// Part index, starting at 1 within this section and used as the record key passed to the
		// data listener.
		int parts = 1;
		while (reader.ready() && nextSectionLine == null) {
			var line = reader.readLine().trim();
			var fields = split(line);
			if (fields[0].equals("Section")) {
				nextSectionLine = line;
				break;
			}
			var pi = new PRR();
			pi.setWafer(currentWafer);

			// Defaults when columns are empty: site -1, test time 0, and Short.MIN_VALUE for both
			// coordinates.
			short site = -1;
			int testTime = 0;
			short xLoc = Short.MIN_VALUE;
			short yLoc = Short.MIN_VALUE;
			var ths = (TesterHeadSite) null;
			try {
				// Row layout: id, description, x, y, hard bin, soft bin, test time, site, P/F, an
				// unread column, then results aligned with the header's test columns.
				if (!fields[2].isEmpty()) {
					xLoc = Short.parseShort(fields[2]);
				}
				if (!fields[3].isEmpty()) {
					yLoc = Short.parseShort(fields[3]);
				}
				if (!fields[6].isEmpty()) {
					testTime = Integer.parseInt(fields[6]);
				}
				// A PIR is emitted only when the site column is filled. A parse error in x, y,
				// time or site is logged and skips the columns after it in that list.
				if (!fields[7].isEmpty()) {
					site = Short.parseShort(fields[7]);
					ths = li.getHeadSite(1, site, true);
					var pir = new PIR();
					pir.setHeadSite(ths);
					pir.setRecordNumber(recordNumber++);
					if (dataRecordListener != null) {
						dataRecordListener.accept(pir, 0);
					}
					pi.setHeadSite(ths);
				}
			} catch (NumberFormatException nfe) {
				logger.warning(nfe.toString());
			}
			if (partStartListener != null) {
				partStartListener.accept(pi);
			}

			pi.setId(fields[0]);
			pi.setDescription(fields[1]);

			pi.setXLocation(xLoc);
			pi.setYLocation(yLoc);
			pi.setTestTime(testTime);

			if (!fields[4].isEmpty()) {
				pi.setHardwareBin(hardBins.get(fields[4]));
				pi.setHard_bin(Integer.parseInt(fields[4])); // the bins are made after the parts
			}
			if (!fields[5].isEmpty()) {
				pi.setSoftwareBin(softBins.get(fields[5]));
				pi.setSoft_bin(Integer.parseInt(fields[5]));
			}

			// Any value other than "P" or "F" leaves the part's failed flag unchanged.
			if (fields[8].equals("P")) {
				pi.setPartFailed(false);
			} else if (fields[8].equals("F")) {
				pi.setPartFailed(true);
			}

			pi.setIndex(parts++);

			// Result columns start at 10, matching the header loop, so index minus 10 selects the
			// test from altTestList.
			int firstTestIndex = 10;
			try {
				for (int index = firstTestIndex; index < fields.length; index++) {
					if (!fields[index].isEmpty()) {
						var test = altTestList.get(index - firstTestIndex);
						if (test == null) {
							System.out.println("Test is null for index " + index + ", " +
									(index - firstTestIndex));
						}
						var ptr = new PTR();
						ptr.setTest(test);
						ptr.setResult(Float.parseFloat(fields[index]));
						ptr.setPart(pi);
						// The part's first and last result record numbers bracket its PTRs. The
						// minimum is set only by the first result because it starts at -1.
						if (pi.getMinResultIndex() == -1) {
							pi.setMinResultIndex(recordNumber);
						}
						pi.setMaxResultIndex(recordNumber);

						if (ths != null) {
							ptr.setHead_num(ths.getHeadNumber());
							ptr.setSite_num(ths.getSiteNumber());
						}
						ptr.setRecordNumber(recordNumber++);
						if (dataRecordListener != null) {
							dataRecordListener.accept(ptr, pi.getIndex());
						}
						if (testResultListener != null) {
							testResultListener.accept(ptr);
						}
						// A result with no site is added with a null head/site.
						li.addResult(ptr, ths);
					}
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			// The PRR is numbered after its PIR and PTRs, so each part's records run PIR, results,
			// PRR.
			pi.setRecordNumber(recordNumber++);
			if (dataRecordListener != null) {
				dataRecordListener.accept(pi, pi.getIndex());
			}
			li.addPartResult(pi);
			if (partFinishListener != null) {
				partFinishListener.accept(pi);
			}
		}
		if (nextSectionLine != null) {
			readSection(nextSectionLine, reader);
		}
	}

	/**
	 * The quote pattern removes any quote characters touching a comma along with the comma. Lines
	 * without quotes use the plain comma split.
	 */
	Pattern quotes = Pattern.compile("\"*,\"*");
	Pattern comma = Pattern.compile(",");

	/**
	 * Pattern.split drops trailing empty strings, so a line ending in empty fields yields a
	 * shorter array.
	 */
	private String[] split(String line) {
		if (line.contains("\"")) {
			return quotes.split(line);
		}
		return comma.split(line);
	}

	@Override
    public void abortReading() {
		// TODO Need to add ability to interrupt reading.
	}
}
