/*
 * Copies a test-data file to a new file in the same directory, record by record, and adds a
 * generated PTR after each DTR whose comma-separated text starts with a configured key. run()
 * builds the output name and opens the streams, compressing the output when the input is gzipped.
 * It then registers a Replacer with a reader chosen by file suffix. The reader sends each record
 * to Replacer.processRecord, which hands it to a RecordSaver writing the output and may then add a
 * PTR. The key-to-PTR table comes from dtr_tests.properties in the working directory, or from
 * built-in defaults when that file is absent.
 */
package spry.ext.ap;

import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.DataFileReaderFactory;
import spry.input.DataRecord;
import spry.input.RecordSaver;
import spry.input.RecordUser;
import spry.input.SaveInfo;
import spry.model.Test;
import spry.model.test.ParametricTest;
import spry.model.test.TestList;
import spry.model.test.TestResult;
import spry.reader.stdf.DTR;
import spry.reader.stdf.FTR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.PTR;
import spry.util.FileUtils;

/**
 * Converts some DTRs into PTRs.
 */
public class DtrPtrReplacer {
	private File inputFile = null;
	private File outputFile = null;

	/**
	 * Placed between the base name and the extension of the output file; the constructor replaces
	 * it with its argument.
	 */
	private String outputFileSuffix = "_mod";

	boolean filesAreAcceptable = false;

	public DtrPtrReplacer(String input, String outputSuffix) {
		if ((input != null) || (outputSuffix != null)) {
			inputFile = new File(input);
			outputFileSuffix = outputSuffix;
		}
	}

	/**
	 * Example: for input "lot1.stdf.gz" with gzipped true, suffix "stdf" and "_mod", the two
	 * extension strips give "lot1", so the result is "lot1_mod.stdf.gz"; for "lot1.STDF" the
	 * lowercased suffix gives "lot1_mod.stdf".
	 */
	private String makeOutputFileName(String originalSuffix, boolean gzipped) {
		String baseName = Files.getNameWithoutExtension(inputFile.getName());

		if (gzipped == true) {
			baseName = Files.getNameWithoutExtension(baseName);
			gzipped = true;
		}
		String outputName = baseName + outputFileSuffix + "." + originalSuffix;
		if (gzipped) {
			outputName += ".gz";
		}

		// Strip carriage returns from the name
		outputName = outputName.replaceAll("\\r", "");
		return outputName;
	}

	/**
	 * Main control method
	 */
	public boolean run() {
		// Every failure path returns false instead of throwing, and main turns that into exit
		// status 1.
		if (!inputFile.exists()) {
			System.err.format("Input file %s does not exist\n", inputFile.getAbsolutePath());
			return false;
		}
		try {
			String originalSuffix = FileUtils.getOriginalExtension(inputFile);
			if (originalSuffix == null) {
				return false;
			}
			boolean gzipped = FileUtils.isGzipped(inputFile);
			// Lowercased so that the output name and the reader lookup use the same suffix.
			originalSuffix = originalSuffix.toLowerCase();
			String outputName = makeOutputFileName(originalSuffix, gzipped);
			if (outputName == null) {
				return false;
			}
			// The output goes beside the input, in the input's parent directory.
			outputFile = new File(inputFile.getParent(), outputName);

			DataFileReader reader = DataFileReaderFactory.getInstance().getReaderForSuffix(originalSuffix);
			if (reader == null) {
				System.err.println("Could not find reader for " + inputFile + ", exiting.\n");
				return false;
			}
			// The output stream is wrapped in gzip only when the input was gzipped, so both files
			// use the same compression.
			OutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile));
			if (gzipped == true) {
				output = new GZIPOutputStream(output);
			}
			// Read the records into a record saver, which writes to the output file.
			RecordSaver saver = new RecordSaver(output);
			Replacer replacer = new Replacer(saver);
			// The Replacer must be registered before readFile, because readFile delivers each
			// record to the registered users.
			reader.addRecordUser(replacer);
			InputStream is = null;
			if (gzipped) {
				is = new BufferedInputStream(new GZIPInputStream(new FileInputStream(inputFile)));
			} else {
				is = new BufferedInputStream(new FileInputStream(inputFile));
			}
			reader.readFile(is, new DataFile(inputFile));
			// Closing the output writes the gzip trailer and flushes the buffer; without it the
			// output file can be truncated.
			output.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static void main(String[] args) {
		// Both the input file name and the output suffix are required.
		if (args.length < 2) {
			System.out.println("proper usage is [input stdf name] [suffix for output stdf name]");
			System.exit(1);
		}

		DtrPtrReplacer replacer = new DtrPtrReplacer(args[0], args[1]);
		boolean success = replacer.run();
		int status;
		if (success) {
			status = 0;
		} else {
			status = 1;
		}
		System.exit(status);
	}

	/**
	 * Saves original records. Builds a PTR for each DTR whose text matches one we're looking for.
	 */
	private static class Replacer implements RecordUser {
		RecordSaver saver;
		/**
		 * Maps the first comma field of a DTR's text to the number, name and optional divisor of
		 * the PTR to generate.
		 */
		Map<String, PtrInfo> equivalentTestIds = new TreeMap<String, PtrInfo>();

		/**
		 * Holds one ParametricTest per generated test number, shared by every generated PTR with
		 * that number, and kept apart from tl.
		 */
		Map<Integer, Test> tests = Maps.newTreeMap();

		/**
		 * Holds the tests seen on PTR, MPR and FTR records already in the input.
		 */
		TestList tl = new TestList();

		/**
		 * A single SaveInfo(true) instance, reused for every generated PTR in place of a file
		 * offset.
		 */
		private SaveInfo ptrSaveInfo = new SaveInfo(true);

		/**
		 * @param saver
		 *            A saver
		 */
		public Replacer(RecordSaver saver) {
			this.saver = saver;
			// Looked up relative to the working directory, not the input file.
			File propsFile = new File("dtr_tests.properties");
			if (propsFile.exists()) {
				readProps(propsFile);
			} else {
				assignDefaultProperties();
			}
		}

		@Override
		public void finish() {
			// Passed on so that the saver can complete its output once reading ends.
			saver.finish();
		}

		@Override
		public void processRecord(DataRecord record, long offset) {
			// A value of -1 means the TestResult is not a PTR, MPR or FTR, so no test is attached
			// to it.
			long testNum = -1;
			String testName = null;

			if (record instanceof TestResult) {
				if (record instanceof PTR) {
					PTR ptr = (PTR) record;
					testNum = ptr.getTest_num();
					testName = ptr.getTest_txt();
				} else if (record instanceof MPR) {
					MPR mpr = (MPR) record;
					testNum = mpr.getTest_num();
					testName = mpr.getTest_txt();
				} else if (record instanceof FTR) {
					FTR ftr = (FTR) record;
					testNum = ftr.getTest_num();
					testName = ftr.getTest_txt();
				}
				if (testNum != -1) {
					// A null result means this number and name are new, so a ParametricTest is
					// created and added; later records with the same pair then share it.
					Test test = tl.getTest(testNum, testName, Test.class, null);
					if (test == null) {
						test = new ParametricTest(testNum, testName);
						tl.addTest(test);
					}
					((TestResult) record).setTest(test);
				}
			}
			// The original record is saved first, so each generated PTR follows its DTR in the
			// output.
			saver.processRecord(record, offset);
			if (record instanceof DTR) {
				String text = ((DTR) record).getText_dat();
				if (text != null) {
					// The text must hold exactly four fields: key, an unused field, site and
					// result. Example: "TSEN,x,2,37.5" gives a PTR with test 4001, site 2 and
					// result 37.5. String.split drops trailing empty fields, so "TSEN,x,2," has
					// three parts and is skipped.
					String[] parts = text.split(",");
					if (parts.length == 4) {
						PtrInfo testInfo = equivalentTestIds.get(parts[0]);
						if (testInfo != null) {
							try {
								float result = Float.parseFloat(parts[3]);
								// Example: "OTP_read_fpmark50_minvdd,a,1,850" uses divisor 1000,
								// so the result is 0.85; entries built without a divisor keep the
								// raw value.
								if (testInfo.divisor != null) {
									result = result / testInfo.divisor;
								}
								// parts[1] is not used
								short site = Short.parseShort(parts[2]);

								PTR ptr = new PTR();
								ptr.setTest_num(testInfo.number);
								ptr.setTest_txt(testInfo.name);
								ptr.setResult(result);
								// The head number is fixed at 1; only the site comes from the DTR
								// text.
								ptr.setHead_num((short) 1);
								ptr.setSite_num(site);
								ptr.setTest_flg((short) 0);
								ptr.setParm_flg((short) 0);
								// Fixed values for alarm id, option flag, limits, units and specs
								ptr.setAlarm_id(null);
								ptr.setOpt_flag((short) 0xce);
								ptr.setLo_limit(0);
								ptr.setHi_limit(0);
								ptr.setUnits(null);
								ptr.setLo_spec(0);
								ptr.setHi_spec(0);
								// Give the generated PTR a test, one per test number
								Test test = tests.get(testInfo.number);
								if (test == null) {
									test = new ParametricTest(ptr.getTest_num(), testInfo.name);
									tests.put(testInfo.number, test);
								}
								ptr.setTest(test);
								saver.processRecord(ptr, ptrSaveInfo);
							} catch (NumberFormatException nfe) {
								System.err.println("Could not parse result from " + text);
								return;
							}

						}
					}
				}
			}

		}

		/**
		 * Reads info from properties file
		 * 
		 * For each property, key is the text used for matching the dtr.text_dat field
		 * 
		 * The value is a comma separated string, which has these three parts
		 * 
		 * 1) test number to use in our new PTR
		 * 
		 * 2) test name
		 * 
		 * 3) An integer divisor value
		 * 
		 * @param propsFile
		 *            File
		 */
		private void readProps(File propsFile) {
			try {
				InputStream is;
				is = new FileInputStream(propsFile);
				Properties props = new Properties();
				props.load(is);
				for (Map.Entry<Object, Object> entry : props.entrySet()) {
					if (entry.getKey() == null || entry.getValue() == null) {
						continue;
					}
					// A value without exactly three comma parts is ignored without any message.
					String[] values = entry.getValue().toString().split(",");
					if (values.length == 3) {
						try {
							// Stripping non-digits lets padded values such as " 5001" parse, but
							// it also drops a minus sign; a value left with no digits throws and
							// is reported below. The name part is not trimmed.
							int testNum = Integer.parseInt(values[0].replaceAll("\\D", ""));
							int divisor = Integer.parseInt(values[2].replaceAll("\\D", ""));
							equivalentTestIds.put(entry.getKey().toString(), new PtrInfo(testNum, values[1], divisor));
						} catch (NumberFormatException n) {
							System.err.format("Could not parse numbers from %s value %s or %s\n", entry.getKey().toString(), values[0],
									values[2]);
							n.printStackTrace();
						}
					}

				}
			} catch (IOException i) {
				// Defaults are used only when reading fails; a readable file whose entries are all
				// rejected leaves the table empty.
				System.err.format("Error reading properties: %s, using defaults\n", i.toString());
				assignDefaultProperties();
			}
		}

		/**
		 * Of these defaults, only the fpmark50 entry has a divisor (1000); the others keep the DTR
		 * value as it is.
		 */
		private void assignDefaultProperties() {
			equivalentTestIds.put("lowest_LVT31", new PtrInfo(5006, "PMC_read_VV_0p9v:ocv_LVT31@JTAG_TDO[1]"));
			equivalentTestIds.put("avg_LVT31", new PtrInfo(5001, "PMC_read_VV_0p9v:avg_LVT31@JTAG_TDO[1]"));
			equivalentTestIds.put("avg_LVT35", new PtrInfo(5003, "PMC_read_VV_0p9v:avg_LVT35@JTAG_TDO[1]"));
			equivalentTestIds.put("avg_SVT31", new PtrInfo(5002, "PMC_read_VV_0p9v:avg_SVT31@JTAG_TDO[1]"));
			equivalentTestIds.put("avg_SVT35", new PtrInfo(5004, "PMC_read_VV_0p9v:avg_SVT35@JTAG_TDO[1]"));
			equivalentTestIds.put("avg_HVT35", new PtrInfo(5005, "PMC_read_VV_0p9v:avg_HVT35@JTAG_TDO[1]"));
			equivalentTestIds.put("TSEN", new PtrInfo(4001, "tsen:TSEN@JTAG_TDO[1]"));
			equivalentTestIds.put("OTP_INFO_X_COORD", new PtrInfo(4011, "ult_read:OTP_INFO_X_COORD@JTAG_TDO[1]"));
			equivalentTestIds.put("OTP_INFO_Y_COORD", new PtrInfo(4012, "ult_read:OTP_INFO_Y_COORD@JTAG_TDO[1]"));
			equivalentTestIds.put("OTP_INFO_WAFER_ID", new PtrInfo(4013, "ult_read:OTP_INFO_WAFER_ID@JTAG_TDO[1]"));
			equivalentTestIds.put("OTP_read_fpmark50_minvdd", new PtrInfo(4021,
					"otp_parametrics_read:OTP_read_fpmark50_minvdd@JTAG_TDO[1]", 1000));
			equivalentTestIds.put("OTP_read_DRO_LVT35", new PtrInfo(4022,
					"otp_parametrics_read:OTP_read_DRO_LVT35@JTAG_TDO[1]"));
		}

	}

	/**
	 * Number and name are copied into each generated PTR; a null divisor means the result is not
	 * scaled.
	 */
	public static class PtrInfo {
		Integer number;
		String name;
		Integer divisor;

		/**
		 * Leaves the divisor null, so the result is not divided.
		 */
		public PtrInfo(Integer number, String name) {
			this(number, name, null);
		}

		public PtrInfo(Integer number, String name, Integer divisor) {
			super();
			this.number = number;
			this.name = name;
			this.divisor = divisor;
		}

	}

}
