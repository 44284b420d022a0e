package spry.output;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.table.TableModel;

import spry.model.ActualLotInsertion;
import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.bin.Bin;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.equipment.Equipment;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.model.tables.DataStoreBasedTableModel;

/**
 * Writes a whole data store as TDTF: comma separated lines in sections
 * (Lot, TestInsertion, Equipment, Bins, Tests, Wafer, PartResults), the layout that
 * spry.input.TdtfReader reads back.
 */
public class TDTFStreamer implements TableDataStreamer {

	public static final String NAME = "TDTF Format";

	private static final int FIXED_PART_COLUMNS = 10;

	private RecordBasedDataStore ds = null;
	private OutputStream stream = null;
	private BufferedWriter writer = null;
	private final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public TDTFStreamer() {
	}

	public TDTFStreamer(RecordBasedDataStore ds) {
		this.ds = ds;
	}

	@Override
	public int outputTabularData(TableModel data) throws IOException {
		if (ds == null && data instanceof DataStoreBasedTableModel) {
			return outputAllData(((DataStoreBasedTableModel<?>) data).getDataStore());
		}
		return outputAllData(ds);
	}

	@Override
	public int outputAllData(DataStore dataStore) throws IOException {
		LotInsertion li = dataStore.getLotInsertions().iterator().next();
		List<Test> tests = dataStore.getTestHolder().getTestList().getTests();

		writeLotSection(li);
		writeTestInsertionSection(li);
		writeEquipmentSection(li);
		writeBinSection(li);
		writeTestSection(tests);
		writePartResults(dataStore, tests);
		return 0;
	}

	private void writeLotSection(LotInsertion li) throws IOException {
		writeLine("Section", "Lot");
		writeLine("Lot", li.getLot().getLotid());
		if (li.getLot().getWaferLot() != null) {
			writeLine("WaferLot", li.getLot().getWaferLot().getLotid());
		}
		if (li.getTestMode() != null) {
			writeLine("ProductionStatus", li.getTestMode().name());
		}
		writeLine("PartFamily", li.getLot().getPartFamily());
	}

	private void writeTestInsertionSection(LotInsertion li) throws IOException {
		writeLine("Section", "TestInsertion");
		if (li.getTestType() != null) {
			writeLine("TestType", li.getTestType().name());
		}
		writeLine("TestStage", li.getTestStage());
		if (li.getTestStep() != null) {
			writeLine("TestStep", li.getTestStep().toString());
		}
		if (li.getProgram() != null) {
			writeLine("Program", li.getProgram().getName());
			writeLine("ProgramRevision", li.getProgram().getRevision());
		}
		writeLine("SubLot", li.getSubLotLabel());
		writeDate("SetupTime", li.getSetupTime());
		writeDate("StartTime", li.getStartTime());
		writeDate("EndTime", li.getFinishTime());
		writeLine("Operator", li.getOperator());
		writeLine("UserText", li.getUserComment());
		if (li instanceof ActualLotInsertion) {
			writeLine("DatalogFile", ((ActualLotInsertion) li).getAuxFile());
		}
		writeLine("Temperature", li.getTemperature());
		writeLine("MESPart", li.getPartType());
		writeLine("MESOperation", li.getOperation());
		writeLine("OSAT", li.getFoundry());
	}

	private void writeEquipmentSection(LotInsertion li) throws IOException {
		writeLine("Section", "Equipment");
		writeEquipment("Tester", li.getTesterNode());
		writeEquipment("ProbeCard", li.getProbeCard());
		writeEquipment("Handler", li.getHandler());
		writeEquipment("LoadBoard", li.getLoadBoard());
		if (li instanceof ActualLotInsertion) {
			ActualLotInsertion ali = (ActualLotInsertion) li;
			writeEquipment("Dib", ali.getDib());
			writeEquipment("Cable", ali.getCable());
			writeEquipment("Contactor", ali.getContactor());
			writeEquipment("Laser", ali.getLaser());
		}
	}

	private void writeEquipment(String name, Equipment e) throws IOException {
		if (e != null) {
			writeLine(name, e.getModel(), e.getIdentifier());
		}
	}

	/**
	 * Bins: header, then one line per hard and soft bin with its total and the count on each site.
	 */
	private void writeBinSection(LotInsertion li) throws IOException {
		writeLine("Section", "Bins");
		Set<Integer> sites = new TreeSet<>();
		addSites(sites, li.getHardBinSummaries());
		addSites(sites, li.getSoftBinSummaries());
		StringBuilder header = new StringBuilder("Type,Number,Name,PassFail,,Total");
		for (Integer site : sites) {
			header.append(",Site").append(site).append("Count");
		}
		writeRaw(header.toString());
		writeBins("HARD", li.getHardBinSummaries(), sites);
		writeBins("SOFT", li.getSoftBinSummaries(), sites);
	}

	/**
	 * Head 255 holds the summaries of all sites, so it gives no site column.
	 */
	private static void addSites(Set<Integer> sites, BinSummaryList<TesterHeadSite, ?> summaries) {
		for (TesterHeadSite ths : summaries.getAllTesterHeadSites()) {
			if (ths.getHeadNumber() != TesterHeadSite.MAX_HEAD) {
				sites.add(ths.getSiteNumber());
			}
		}
	}

	private <B extends Bin<B>> void writeBins(String type, BinSummaryList<TesterHeadSite, B> summaries,
			Set<Integer> sites) throws IOException {
		Map<B, BinSummary<B, TesterHeadSite>> totals = summaries.getCombinedSummaries();
		for (B bin : new TreeSet<>(totals.keySet())) {
			Map<Integer, Long> siteCounts = new TreeMap<>();
			for (TesterHeadSite ths : summaries.getAllTesterHeadSites()) {
				BinSummary<B, TesterHeadSite> bs = summaries.get(bin, ths);
				if (bs != null && ths.getHeadNumber() != TesterHeadSite.MAX_HEAD) {
					siteCounts.merge(ths.getSiteNumber(), bs.getTotalPartsInBin(), Long::sum);
				}
			}
			StringBuilder sb = new StringBuilder(type);
			sb.append(',').append(bin.getNumber());
			sb.append(',').append(clean(bin.getName()));
			sb.append(',').append(Boolean.TRUE.equals(bin.isPassing()) ? "P" : "F");
			sb.append(',');
			sb.append(',').append(totals.get(bin).getTotalPartsInBin());
			for (Integer site : sites) {
				Long count = siteCounts.get(site);
				sb.append(',').append(count == null ? "" : count.toString());
			}
			writeRaw(sb.toString());
		}
	}

	private void writeTestSection(List<Test> tests) throws IOException {
		writeLine("Section", "Tests");
		writeRaw("Number,Name,Type,LowLimit,HighLimit,ResultScale,LowLimitScale,HighLimitScale,Units");
		for (Test test : tests) {
			StringBuilder sb = new StringBuilder();
			sb.append(test.getNumber()).append(',').append(clean(test.getName())).append(',');
			if (test instanceof FunctionalTest) {
				sb.append("Functional");
			} else {
				sb.append(test instanceof MultipleParametricTest ? "MultipleParametric" : "Parametric");
				sb.append(',').append(test.getLowLimit() == null ? "" : test.getLowLimit().toString());
				sb.append(',').append(test.getHighLimit() == null ? "" : test.getHighLimit().toString());
				if (test instanceof ParametricTest) {
					ParametricTest pt = (ParametricTest) test;
					sb.append(',').append(pt.getRes_scal());
					sb.append(',').append(pt.getLlm_scal());
					sb.append(',').append(pt.getHlm_scal());
				} else {
					sb.append(",,,");
				}
				sb.append(',').append(clean(test.getUnit()));
			}
			writeRaw(sb.toString());
		}
	}

	/**
	 * One PartResults section per run of parts on the same wafer, each after a Wafer section naming it.
	 * A result column per test in the order of the Tests section; only single parametric results have a value.
	 */
	private void writePartResults(DataStore dataStore, List<Test> tests) throws IOException {
		StringBuilder header = new StringBuilder("PartId,PartText,X,Y,HardBin,SoftBin,TestTime,Site,PassFail,");
		for (Test test : tests) {
			header.append(',').append(test.getNumber()).append(' ').append(clean(test.getName()));
		}

		boolean started = false;
		Wafer currentWafer = null;
		for (PartInsertion pi : dataStore.getPartResultHolder().getParts()) {
			if (!started || !Objects.equals(pi.getWafer(), currentWafer)) {
				currentWafer = pi.getWafer();
				if (currentWafer != null) {
					writeLine("Section", "Wafer");
					writeLine("WaferId", currentWafer.getId());
				}
				writeLine("Section", "PartResults");
				writeRaw(header.toString());
				started = true;
			}
			writePart(pi, tests);
		}
		if (!started) {
			writeLine("Section", "PartResults");
			writeRaw(header.toString());
		}
	}

	private void writePart(PartInsertion pi, List<Test> tests) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(clean(pi.getId())).append(',').append(clean(pi.getDescription()));
		sb.append(',').append(pi.getXLocation() == Short.MIN_VALUE ? "" : Short.toString(pi.getXLocation()));
		sb.append(',').append(pi.getYLocation() == Short.MIN_VALUE ? "" : Short.toString(pi.getYLocation()));
		sb.append(',').append(pi.getHardwareBin() == null ? "" : pi.getHardwareBin().getNumber().toString());
		sb.append(',').append(pi.getSoftwareBin() == null ? "" : pi.getSoftwareBin().getNumber().toString());
		sb.append(',').append(pi.getTestTime());
		sb.append(',').append(pi.getHeadSite() == null ? "" : pi.getHeadSite().getSiteNumber().toString());
		sb.append(',').append(pi.isPartFailed() ? "F" : "P");
		sb.append(',');
		for (Test test : tests) {
			sb.append(',');
			if (test instanceof ParametricTest && !(test instanceof MultipleParametricTest)) {
				TestResult tr = pi.getResultForTest(test);
				if (tr != null && !tr.isCompleteResultNotValid()) {
					float result = tr.getResultN(0);
					if (!Float.isNaN(result) && !Float.isInfinite(result)) {
						sb.append(result);
					}
				}
			}
		}
		writeRaw(sb.toString());
	}

	private void writeDate(String key, Date date) throws IOException {
		if (date != null) {
			writeLine(key, df.format(date));
		}
	}

	private void writeLine(String key, String... values) throws IOException {
		StringBuilder sb = new StringBuilder(key);
		for (String value : values) {
			sb.append(',').append(clean(value));
		}
		writeRaw(sb.toString());
	}

	/**
	 * TDTF has no quoting of commas, so commas in values become spaces.
	 */
	private static String clean(String value) {
		return value == null ? "" : value.replace(',', ' ');
	}

	private void writeRaw(String line) throws IOException {
		writer.write(line);
		writer.newLine();
	}

	@Override
	public void finish(File file) throws IOException {
		if (writer != null) {
			writer.close();
		}
	}

	@Override
	public void start() throws IOException {
		if (stream != null) {
			writer = new BufferedWriter(new OutputStreamWriter(stream));
		}
	}

	@Override
	public void setOutputStream(OutputStream output) {
		this.stream = output;
	}

	@Override
	public OutputStream getOutputStream() {
		return stream;
	}

	@Override
	public void setOutputName(String name) {
	}

	@Override
	public boolean hasTableSpecificContent() {
		return false;
	}

	@Override
	public String getDefaultSuffix() {
		return "tdtf";
	}
}
