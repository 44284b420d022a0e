/*
 * Writes a DataStore's test results as comma-separated text in four parts: lot header lines, four
 * heading rows of parametric test names, numbers and limits, one row per part, and two summary
 * lines of good and rejected part counts. Callers set the output stream, call start to wrap it in
 * a buffered writer, call outputAllData (or outputTabularData, which uses the stored DataStore),
 * then call finish to close the writer. writeDeviceRows counts passes and failures in fields that
 * writeSummary reads, so the summary has to be written after the rows. Header lines are padded
 * with commas to ten fixed columns plus one per test.
 */
package spry.output;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.equipment.TestSiteGroup;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;

public class GalaxyOutput implements TableDataStreamer {

	public static final String NAME = "Galaxy Format";

	private OutputStream stream = null;

	private BufferedWriter writer = null;

	/**
	 * Source of lot, test and part data, set by the StdfDataStore constructor or by outputAllData,
	 * and read by every write step.
	 */
	private DataStore ds = null;

	/**
	 * Line ending for header-field lines only; the other rows end with BufferedWriter.newLine,
	 * which uses the platform separator.
	 */
	private static String newLine = "\r\n";

	/**
	 * Pass and fail part counts, added to once per part in writeDeviceRows and read by
	 * writeSummary.
	 */
	private long goodBinCount = 0;
	private long badBinCount = 0;

	public GalaxyOutput() {
	}

	public GalaxyOutput(StdfDataStore ds) {
		this.ds = ds;
	}

	@Override
	public int outputTabularData(TableModel data) throws IOException {
		return outputAllData(ds);
	}

	@Override
	public int outputAllData(DataStore ds) throws IOException {
		this.ds = ds;

		int colCount = makeColumnCount();

		writeHeaderFields(colCount);
		writeDeviceRows();
		writeSummary(colCount);

		return 1;
	}

	/**
	 * Ten fixed columns (Parameter through TIME) plus one per test in the list, non-parametric
	 * tests included; five tests give 15.
	 */
	private int makeColumnCount() {
		return 10 + ds.getTestHolder().getTestList().getTests().size();
	}

	/**
	 * Emit the header portion of the file
	 */
	private void writeHeaderFields(int colCount) throws IOException {
		if (stream == null) {
			return;
		}

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		List<LotInsertion> insertions = ds.getLotInsertions();
		// Only the first lot insertion supplies header values, and an empty list makes next()
		// throw NoSuchElementException.
		LotInsertion li = insertions.iterator().next();
		writeHeaderField("--- Global Info:", "", colCount);
		writeHeaderField("LOC", "", colCount);
		writeHeaderField("StartTime", df.format(li.getStartTime()), colCount);
		writeHeaderField("FinishTime", df.format(li.getFinishTime()), colCount);
		writeHeaderField("Product", li.getPartType(), colCount);
		writeHeaderField("Lot_ID", li.getLot().getLotid(), colCount);
		writeHeaderField("Wafer_ID", li.getSubLotLabel(), colCount);
		writeHeaderField("TesterType", li.getTesterNode() == null ? "" : li.getTesterNode().getModel(), colCount);
		writeHeaderField("Temperature", li.getTemperature(), colCount);
		writeHeaderField("Operator", li.getOperator(), colCount);

		writeHeaderField("--- Test Software:", "", colCount);

		writeHeaderField("ProgramName", li.getProgram().getName(), colCount);
		writeHeaderField("ProgramRev", li.getProgram().getRevision(), colCount);

		// The spec version is read from the MIR that only the STDF insertion type exposes, so
		// other insertion types leave this line out.
		if (li instanceof StdfLotInsertion) {
			writeHeaderField("TestSpecRevision", ((StdfLotInsertion) li).getMir().getSpec_ver(), colCount);
		}

		writeHeaderField("--- Test Hardware:", "", colCount);

		writeHeaderField("TesterName", li.getTesterNode() == null ? "" : li.getTesterNode().toString(), colCount);
		writeHeaderField("Handler ID", li.getHandler() == null ? "" : li.getHandler().toString(), colCount);

		Map<Integer, TestSiteGroup> siteGroups = li.getSiteGroups();
		// The load board comes from whichever site group the map iterator yields first; with no
		// groups, both the Load_board and family lines are left out.
		TestSiteGroup group1 = (siteGroups == null || siteGroups.isEmpty()) ? null : siteGroups.values().iterator()
				.next();
		if (group1 != null) {
			writeHeaderField("Load_board", group1.getLoadBoard().toString(), colCount);
			writeHeaderField("family", "", colCount);
		}

		writeHeaderField("operator_id", li.getOperator(), colCount);
		writeHeaderField("platform", "", colCount);
		writeHeaderField("foundry", "", colCount);
		writeHeaderField("operation", "", colCount);
		writeHeaderField("--- Parametric Data:", "", colCount);
	}

	/**
	 * Shared formatter for the yield ratios, giving two decimals and at least one integer digit,
	 * so 3 good of 4 prints 0.75 and 1 of 1 prints 1.00.
	 */
	static DecimalFormat yf = new DecimalFormat();

	static {
		yf.setMaximumIntegerDigits(3);
		yf.setMinimumIntegerDigits(1);
		yf.setMaximumFractionDigits(2);
		yf.setMinimumFractionDigits(2);
	}

	private void writeSummary(int colCount) throws IOException {

		// Any error while writing the summary is printed and swallowed rather than thrown to
		// outputAllData.
		try {
			writeHeaderField("--- Summary:", "", colCount);
			StringBuilder sb = new StringBuilder("Good_Bin_QTY,");
			StringBuilder badBin = new StringBuilder("REJ_Bin_QTY,");
			sb.append(goodBinCount).append(",");
			// Both ratios divide by the total part count; with no parts the fixed 0.00 stands in
			// for the NaN that 0/0 would give.
			long total = goodBinCount + badBinCount;
			sb.append(total == 0 ? "0.00" : yf.format((1.0 * goodBinCount) / total));
			badBin.append(badBinCount).append(",");
			badBin.append(total == 0 ? "0.00" : yf.format((1.0 * badBinCount) / total));
			for (int i = 0; i < colCount - 2; i++) {
				sb.append(",");
				badBin.append(",");
			}
			writer.write(sb.toString());
			writer.newLine();
			writer.write(badBin.toString());
			writer.newLine();
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * Writes first, second, and cols minus 2 empty cells, so every line has cols fields; with cols
	 * 12, LOC becomes LOC followed by 11 commas. A null second becomes an empty cell.
	 */
	private void writeHeaderField(String first, String second, int cols) throws IOException {
		StringBuilder sb = new StringBuilder(first);
		sb.append(",").append(second == null ? "" : second);
		for (int i = 0; i < cols - 2; i++) {
			sb.append(",");
		}
		sb.append(newLine);
		writer.write(sb.toString());
	}

	/**
	 * Emit the device result rows
	 */
	private void writeDeviceRows() throws IOException {

		// The heading rows have to come first, and the parametric cells below follow the same test
		// order.
		writeTestHeader();

		List<Test> tests = ds.getTestHolder().getTestList().getTests();

		for (PartInsertion pi : ds.getPartResultHolder().getParts()) {
			StringBuilder sb = new StringBuilder("PID-");
			sb.append(pi.getId());
			sb.append(",").append(pi.getSoftwareBin().getNumber());
			sb.append(",").append(pi.getHardwareBin().getNumber());
			boolean failed = pi.isFailed();
			if (failed) {
				badBinCount++;
			} else {
				goodBinCount++;
			}
			sb.append(",").append(failed ? "Fail" : "Pass");
			// The three commas leave REF_X and REF_Y empty before DIE_X, so the ten leading cells
			// match the headings, for example PID-7,3,1,Pass,,,12,-4,0,250.
			sb.append(",,,").append(pi.getXLocation()).append(",");
			sb.append(pi.getYLocation()).append(",").append(pi.getHeadSite().getSiteNumber());
			sb.append(",").append(pi.getTestTime());

			for (Test test : tests) {
				// Only parametric tests get a cell, matching writeTestHeader. The comma is written
				// first, so a missing, invalid, infinite or NaN result still leaves an empty cell
				// and later values keep their columns.
				if (test instanceof ParametricTest) {
					sb.append(",");
					TestResult tr = pi.getResultForTest(test);
					if (tr != null && !tr.isCompleteResultNotValid()) {
						// Only the first value of each result is written.
						float result = tr.getResultN(0);
						if (Float.isInfinite(result) || Float.isNaN(result)) {
							continue;
						}
						sb.append(result);
					}
				}
			}
			writer.write(sb.toString());
			writer.newLine();
		}
	}

	private void writeTestHeader() throws IOException {
		StringBuilder sb = new StringBuilder("Parameter,SBIN,HBIN,P/F,REF_X,REF_Y," +
				"DIE_X,DIE_Y,SITE,TIME");
		// Each of these rows starts with nine commas, so the test columns begin after the same ten
		// leading cells as the Parameter row.
		StringBuilder testNumbers = new StringBuilder("Tests#,,,,,,,,,");
		StringBuilder highLimits = new StringBuilder("HighL, , ,,,, ,,,");
		StringBuilder lowLimits = new StringBuilder("LowL, , ,,,, ,,,");

		for (Test test : ds.getTestHolder().getTestList().getTests()) {
			if (!(test instanceof ParametricTest)) {
				continue;
			}
			sb.append(",").append(test.getName());
			testNumbers.append(",").append(test.getNumber());
			Float highLimit = test.getHighLimit();
			highLimits.append(",").append(highLimit == null ? "" : highLimit.toString());
			Float lowLimit = test.getLowLimit();
			lowLimits.append(",").append(lowLimit == null ? "" : lowLimit.toString());
		}
		writer.write(sb.toString());
		writer.newLine();
		writer.write(testNumbers.toString());
		writer.newLine();
		writer.write(highLimits.toString());
		writer.newLine();
		writer.write(lowLimits.toString());
		writer.newLine();
	}

	@Override
	public void finish(File finishedFile) throws IOException {
		// Closing the BufferedWriter flushes it and closes the stream it wraps; if start made no
		// writer, nothing is done.
		if (writer != null) {
			writer.close();
		}
	}

	@Override
	public void start() throws IOException {
		// The writer encodes with the platform default charset, and is only created when
		// setOutputStream was called before start.
		if (stream != null) {
			writer = new BufferedWriter(new OutputStreamWriter(stream));
		}
	}

	@Override
	public void setOutputName(String string) {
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
	public boolean hasTableSpecificContent() {
		return false;
	}

	@Override
	public String getDefaultSuffix() {
		return "csv";
	}

}
