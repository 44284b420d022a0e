/*
 * Watches a staging directory for STDF data files and checks each one against validators built
 * from a config file. It writes failures to a per-entry log and then moves the file to a good or
 * bad directory. main checks the arguments and the license, creates the directories and starts the
 * monitor; the constructor first turns on two global reader options. run passes readFile to
 * StdfMonitor as the per-path callback. For each entry, readFile builds fresh validators through
 * ConfigFileReader and readLine, registers them on a new StdfReader, and after the read asks each
 * one whether it failed.
 */
package spry.stdf.converter;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import lombok.SneakyThrows;
import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.reader.stdf.FTR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.StdfReader;
import spry.util.ConfigFileReader;
import spry.util.ConfigRule;
import spry.util.Counter;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;

public class StdfValidationMonitor {
	/**
	 * Shared by every validator's signalError to stamp each log line with day, month name,
	 * two-digit year and time.
	 */
	private static DateFormat df = new SimpleDateFormat("dd-MMM-yy HH:mm:ss");

	/**
	 * The directory handed to StdfMonitor in run; the constructor sets monitorDir to the same
	 * File.
	 */
	File stageDir;
	File monitorDir;
	File goodDir;
	File badDir;
	File logDir;
	File configFile;
	
	static Logger logger = Logger.getLogger("spry.stdf.converter");
	
	/**
	 * A PRR whose part id is in this set drops that head/site's pending errors instead of logging
	 * them.
	 */
	static Set<String> excludedPartId = ImmutableSet.of("Test Plan Delimiter");
	
	public static void main(String [] args) {
		// With fewer than five arguments the usage text is printed and the process exits with
		// status 0.
		if (args.length < 5) {
			System.out.println("Usage: spry.stdf.converter.StdfValidationMonitor <dir to monitor> <good dir> <invalid dir> <log dir> <config file>");
			System.exit(0);
		}
		// Exit status 3 is used when the license check fails.
		if (!ConverterSupport.isLicensed()) {
			System.err.println("You do not have a valid license so StdfValidationMonitor will not run.");
			System.exit(3);
		}
		
		// The four directories are created if absent; the config file is only wrapped, not checked
		// here.
		StdfValidationMonitor monitor = new StdfValidationMonitor(FileUtils.createDirIfNotPresent(args[0]), 
				FileUtils.createDirIfNotPresent(args[1]),
				FileUtils.createDirIfNotPresent(args[2]),
				FileUtils.createDirIfNotPresent(args[3]),
				new File(args[4]));
		monitor.run();
	}
	
	public StdfValidationMonitor(File stageDir,
			File goodDir, File badDir, File logDir, File configFile) {
		this.stageDir = stageDir;
		monitorDir = stageDir;
		this.goodDir = goodDir;
		this.badDir = badDir;
		this.logDir = logDir;
		this.configFile = configFile;
		
		// Both options are forced on in the shared NewOptionsManager before any file is read; the
		// returned previous values are not kept.
		setMultipleTestsPerNumber();
		setMultipleTestsPerName();
	}

	public void run() {
		StdfMonitor monitor = new StdfMonitor(stageDir.toPath(), null, this::readFile, null);
		monitor.run();
	}
	
	/**
	 * Lets checked exceptions, such as one from closing the iterator, leave this callback without
	 * being declared.
	 */
	@SneakyThrows
	private void readFile(Path p) {
		System.out.println(new StringBuilder("Check ").append(p.toFile().getAbsolutePath()).toString());
		// anyFailed collects results over all entries, one readError blocks the move, and an input
		// with no entries is left where it is.
		boolean anyFailed = false;
		boolean readError = false;
		boolean anyEntry = false;
		try (DataFileIterator iter = new DataFileIterator(new DataFile(p.toFile()))) {
			while (iter.hasNext()) {
				anyEntry = true;
				Pair<DataFile, InputStream> nextDF = iter.next();
				StdfReader reader = new StdfReader();
				List<StdfValidator> validators = null;
				try {
					// Validators are rebuilt for every entry because each holds its own error
					// count and pending tables; if the config cannot be read, the method returns
					// and the file stays in the staging directory.
					validators = getValidators(p.toFile()); 
				} catch (Throwable t) {
					t.printStackTrace();
					return;
				}
				// The log is named after the entry's base name plus "_fail.log", and an existing
				// one is replaced; if opening fails, the writer stays null.
				File log = new File(logDir, FileUtils.getBaseName(nextDF.first.getSourceFile()) + "_fail.log");
				BufferedWriter logWriter = null;
				try {
					if (log.exists()) {
						log.delete();
					}
					logWriter = new BufferedWriter(new FileWriter(log));
				} catch (IOException io) {
					io.printStackTrace();
				}
				
				final BufferedWriter finalWriter = logWriter;
				// Every validator gets the same writer, so all their messages for this entry go to
				// one log.
				validators.forEach(v -> {
					reader.addRecordUser(v);
					v.setLogWriter(finalWriter);
				});
				try {
					reader.readFile(nextDF.second(), nextDF.first());
					boolean failed = false;
					File destDir;
					// One failing validator marks the entry, and through anyFailed one failing
					// entry sends the whole input file to badDir.
					failed = validators.stream().anyMatch(v -> v.failed());
					if (!failed) {
						destDir = goodDir;
					} else {
						destDir = badDir;
					}
					anyFailed |= failed;
					logWriter.close();
				} catch (Exception ex) {
					readError = true;
					System.err.println(new StringBuilder("Error reading ").append(p.toFile().getName()).append(": ").append(ex).toString());
					ex.printStackTrace();
				} finally {
					try {
						// The entry stream is closed whether or not the read succeeded; close
						// errors are ignored.
						nextDF.second().close();
					} catch (IOException io) {
						
					}
				}
			}
		}
		// The file moves only when at least one entry was read and none had a read error;
		// REPLACE_EXISTING overwrites a same-named file in the target.
		if (anyEntry && !readError) {
			try {
				Files.move(p, new File(anyFailed ? badDir : goodDir, p.toFile().getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception ex) {
				System.err.println(new StringBuilder("Error reading ").append(p.toFile().getName()).append(": ").append(ex).toString());
				ex.printStackTrace();
			}
		}
	}

	private List<StdfValidator> getValidators(File dataFile) {
		return ConfigFileReader.read(configFile, dataFile, this::readLine);
	}

	/**
	 * Splits on "===" so "TestFilter===<json>" gives the validator name and its JSON; an unknown
	 * name returns null.
	 */
	StdfValidator readLine(String line, File dataFile) {
 		String [] parts = line.split("===");
 		
		switch (parts[0]) {
			case("MissingSummariesDetector") :
				return new MissingSummariesDetector(dataFile);
			case("InvalidResultDetector") :
				return new InvalidResultDetector(dataFile);
			case("BinOneTestCounter") :
				return new BinOneTestCounter(dataFile);
			case("TestFilter") :
				return readTestRule(parts, dataFile);
			default : return null;
		}
	}
	
	/**
	 * Counts errors as they are signalled; failed() is true once the count is above zero.
	 */
	private static abstract class AbstractStdfValidator  implements StdfValidator {
		protected int errors = 0;
		protected File input;
		protected BufferedWriter logWriter;

		public AbstractStdfValidator(File input) {
			this.input = input;
		}
		
		@Override
		public boolean failed() {
			if (errors > 0) {
				return true;
			}
			return false;
		}

		/**
		 * Each log line is "time;file name;message", and the error is counted even when the write
		 * throws.
		 */
		void signalError(String message) {
			String completeMessage = String.format("%s;%s;%s", df.format(new Date()), input.getName(), message);
			
			try {
				logWriter.write(completeMessage);
				logWriter.newLine();
			} catch (IOException io) {
				io.printStackTrace();
			}
			errors++;
		}
		
		@Override
		public void finish() {
			
		}

		@Override
		public void setLogWriter(BufferedWriter logWriter) {
			this.logWriter = logWriter;
		}
	}
	
	private static class MissingSummariesDetector extends AbstractStdfValidator {

		/**
		 * Each flag turns true on the first record of its type; the order of records does not
		 * matter.
		 */
		boolean mrrSeen = false;
		boolean hbrSeen = false;
		boolean sbrSeen = false;

		public MissingSummariesDetector(File input) {
			super(input);
		}

		@Override
		public void processRecord(DataRecord record, long offset) {
			if (record instanceof MRR) {
				mrrSeen = true;
			} else if (record instanceof HBR) {
				hbrSeen = true;
			} else if (record instanceof SBR) {
				sbrSeen = true;
			} 
		}
		
		/**
		 * Checks run at finish rather than per record, and each missing summary type adds its own
		 * error, so a file without any gives three.
		 */
		@Override
		public void finish() {
			if (!mrrSeen) {
				signalError("No MRR seen");
			}
			if (!hbrSeen) {
				signalError("No HBR seen");
			}
			if (!sbrSeen) {
				signalError("No SBR seen");
			}
		}
	}
	
	private static class InvalidResultDetector extends AbstractStdfValidator {
		/**
		 * Invalid-result messages are held per head and site until the PRR that closes that part
		 * arrives.
		 */
		Table<Short, Short, List<String>> pendingErrors = TreeBasedTable.create();

		InvalidResultDetector(File f) {
			super(f);
		}
	
		@Override
		public void processRecord(DataRecord record, long offset) {
			if (record instanceof PTR) {
				PTR ptr = (PTR) record;
				if (ptr.isResultNotValid()) {
					signalInvalidTest(ptr.getTest_num(), ptr.getTest_txt(), ptr.getHead_num(), ptr.getSite_num());
				}
			} else if (record instanceof FTR) {
				FTR ftr = (FTR) record;
			} else if (record instanceof MPR) {
				MPR mpr = (MPR) record;
				if (mpr.isResultNotValid()) {
					signalInvalidTest(mpr.getTest_num(), mpr.getTest_txt(), mpr.getHead_num(), mpr.getSite_num());
				}
			} else if (record instanceof PRR) {
				PRR prr = (PRR) record;
				// remove both reads and clears the list, so the next part on the same head/site
				// starts empty; a null part id is still logged, as "for part null".
				List<String> errors = pendingErrors.remove(prr.getHead_num(), prr.getSite_num());
				if (errors != null && (prr.getPart_id() == null || !excludedPartId.contains(prr.getPart_id()))) {
					String partStr = new StringBuilder(" for part ").append(prr.getPart_id()).toString();
					for (String e : errors) {
						signalError(new StringBuilder(String.valueOf(e)).append(partStr).toString());
					}
				}
			}
		}
		
		/**
		 * For test 1200 named "VDD" the message is "Result not valid for test 1200 VDD"; an empty
		 * or null name leaves only the number.
		 */
		private void signalInvalidTest(long number, String name, Short head, Short site) {
			List<String> errorList = pendingErrors.get(head, site);
			if (errorList == null) {
				errorList = Lists.newArrayList();
				pendingErrors.put(head, site, errorList);
			}
			String message = new StringBuilder("Result not valid for test ").append(number).toString();
			if (name != null && !name.isEmpty()) {
				message = new StringBuilder(String.valueOf(message)).append(" ").append(name).toString(); 
			}
			errorList.add(message);
		}

	}
	
	private static class BinOneTestCounter extends AbstractStdfValidator {

		/**
		 * Set from the first accepted bin-1 part and used as the expected test count for every
		 * later bin-1 part.
		 */
		long maxTestCountSeen = 0;
		/**
		 * Indexed by head then site; a head's row of 256 site counters is made on its first test
		 * record.
		 */
		Counter [][] testsSeenPerHeadSite = new Counter[256][];
		int binOneSeen = 0;
		String prevSerial = null;
		
		BinOneTestCounter(File input) {
			super(input);
		}
		
		@Override
		public void processRecord(DataRecord record, long offset) {
			if (record instanceof PRR) {
				PRR prr = (PRR) record;
				Counter currentTestCount = testsSeenPerHeadSite[prr.getHead_num()][prr.getSite_num()];
				// Example: the first bin-1 part with 40 tests sets the baseline to 40; a later one
				// with 38 is reported as short, one with 42 as too many, and one with 40 is
				// accepted.
				if (prr.getHard_bin() == 1) {
					if (currentTestCount == null) {
						signalError(new StringBuilder("No test results seen for bin 1 part ").append(prr.getPart_id()).toString());
					} else if (currentTestCount.getCount() < maxTestCountSeen) {
						signalError(new StringBuilder("Bin 1 part ").append(prr.getPart_id()).append(" has only ").append(currentTestCount.getCount()).append(" tests compared to expected ").append(maxTestCountSeen).toString());
					} else if (binOneSeen > 0 && maxTestCountSeen < currentTestCount.getCount()) {
						signalError(new StringBuilder("Bin 1 part ").append(prr.getPart_id()).append(" has ").append(currentTestCount.getCount()).append(" tests, which is more than previous bin 1 parts").toString());
					} else {
						if (binOneSeen == 0) {
							maxTestCountSeen = currentTestCount.getCount();
						}
						binOneSeen++;
					}
				}
				// Only consecutive PRRs are compared, whatever their head and site, so a repeat
				// with another part in between is not caught.
				if (prevSerial != null) {
					if (prevSerial.equals(prr.getPart_id())) {
						signalError(new StringBuilder("Repeated serial number ").append(prevSerial).toString());
					}
				}
 				
				// Resetting at PRR makes the next part on this head/site count from zero.
				if (currentTestCount != null) {
					currentTestCount.reset();
				}
				prevSerial = prr.getPart_id();
			} else if (record instanceof PTR) {
				PTR ptr = (PTR) record;
				incrementTestCount(ptr.getHead_num(), ptr.getSite_num());
			} else if (record instanceof FTR) {
				FTR ftr = (FTR) record;
				incrementTestCount(ftr.getHead_num(), ftr.getSite_num());
			} else if (record instanceof MPR) {
				MPR mpr = (MPR) record;
				incrementTestCount(mpr.getHead_num(), mpr.getSite_num());
			} else if (record instanceof PIR) {
				PIR pir = (PIR) record;
				Counter []siteCounts = getSiteCounts(pir.getHead_num(), pir.getSite_num());
				Counter currentTestCount = siteCounts[pir.getSite_num()];
				if (currentTestCount != null) {
					currentTestCount.reset();
				}
			}
		}

		/**
		 * Makes the head row on first use; if a site index is past the row's end, the row is
		 * copied into one 16 slots longer.
		 */
		private Counter [] getSiteCounts(short head, short site) {
			Counter [] siteCounts = testsSeenPerHeadSite[head];
			if (siteCounts == null) {
				siteCounts = new Counter[256];
				testsSeenPerHeadSite[head] = siteCounts;
			} else if (siteCounts.length <= site) {
				Counter [] newArr = new Counter[siteCounts.length + 16];
				System.arraycopy(siteCounts, 0, newArr, 0, siteCounts.length);
				testsSeenPerHeadSite[head] = newArr;
				siteCounts = newArr;
			}
			return siteCounts;
		}
		
		/**
		 * The counter for a head/site is created on its first PTR, FTR or MPR.
		 */
		private void incrementTestCount(short head, short site) {
			Counter [] siteCounts = getSiteCounts(head, site);
			if (siteCounts[site] == null) {
				 siteCounts[site] = new Counter();
			}
			siteCounts[site].increment();
		}
		
	}

	private static class TestResultValidator extends AbstractStdfValidator {

		Table<Short, Short, List<String>> pendingErrors = TreeBasedTable.create();
		TestFilterRule rule;
		/**
		 * Set when the MIR job name does not contain the rule's program; after that every record
		 * is ignored.
		 */
		boolean cancelled = false;
		
		public TestResultValidator(File inputFile, TestFilterRule rule) {
			super(inputFile);
			this.rule = rule;
		}

		@Override
		public void processRecord(DataRecord record, long offset) {
			if (cancelled)
				return;
			
			boolean applicableToRecord = false;
			if (record instanceof PTR) {
				PTR ptr = (PTR) record;
				// The Long unboxes, so this compares numbers; a null rule number matches every
				// test.
				if (rule.testNumber == null || rule.testNumber == ptr.getTest_num()) {
					// A PTR with no test text matches any rule name, whereas an MPR needs an exact
					// name match.
					if (rule.testName == null || ptr.getTest_txt() == null || rule.testName.equals(ptr.getTest_txt())) {
						// Limits are taken from the first matching PTR that has them, even one
						// with an invalid result; setting a limit clears the need, so later limits
						// are ignored.
						if (rule.needsHighLimit && !ptr.isNoHighLimit()) {
							rule.setHighLimit(ptr.getHi_limit());
						}
						if (rule.needsLowLimit && !ptr.isNoLowLimit()) {
							rule.setLowLimit(ptr.getLo_limit());
						}
						if (!ptr.isResultNotValid()) {
							applicableToRecord = true;
							if (rule.valueFailed(ptr.getResult())) {
								signalFailedTest(ptr.getResult(), ptr.getHead_num(), ptr.getSite_num());
							}
						}
					}
				}
			} else if (record instanceof MPR) {
				MPR mpr = (MPR) record;
				if (rule.testNumber == null || rule.testNumber == mpr.getTest_num()) {
					if (rule.testName == null || rule.testName.equals(mpr.getTest_txt())) {
						if (!mpr.isResultNotValid()) {
							applicableToRecord = true;
							if (rule.needsHighLimit && !mpr.isNoHighLimit()) {
								rule.setHighLimit(mpr.getHi_limit());
							}
							if (rule.needsLowLimit && !mpr.isNoLowLimit()) {
								rule.setLowLimit(mpr.getLo_limit());
							}
							float [] results = mpr.getRtn_rslt(); 
							// Each returned result is checked alone, so one MPR can add several
							// pending errors.
							if (results != null) {
								for (float f : results) {
									if (rule.valueFailed(f)) {
										signalFailedTest(f, mpr.getHead_num(), mpr.getSite_num());
									}
								}
							}
						}
					}
				}
			} else if (record instanceof PRR) {
				PRR prr = (PRR) record;
				// Pending failures for the part are logged with its id, the same way
				// InvalidResultDetector handles them.
				List<String> errors = pendingErrors.remove(prr.getHead_num(), prr.getSite_num());
				if (errors != null && (prr.getPart_id() == null || !excludedPartId.contains(prr.getPart_id()))) {
					String partStr = new StringBuilder(" for part ").append(prr.getPart_id()).toString();
					for (String e : errors) {
						signalError(new StringBuilder(String.valueOf(e)).append(partStr).toString());
					}
				}
			} else if (record instanceof MIR) {
				MIR mir = (MIR) record;
				// Case-insensitive substring match: a job name "ABC123_FT" matches program
				// "abc123".
				if (!mir.getJob_nam().toUpperCase().contains(rule.program.toUpperCase())) {
					cancelled = true;
				}
			}
			if (applicableToRecord) {
				if (rule.failHigh != null) {
					
				}
				if (rule.failLow != null) {
					
				}
			}
		}
		
		private void signalFailedTest(float result, Short head, Short site) {
			List<String> errorList = pendingErrors.get(head, site);
			if (errorList == null) {
				errorList = Lists.newArrayList();
				pendingErrors.put(head, site, errorList);
			}
			// The message starts with the rule's label from compile, e.g. "Program P1 100 maxLimit
			// failed for result 3.5".
			String message = new StringBuilder(String.valueOf(rule.toString())).append(" failed for result ").append(result).toString();
			errorList.add(message);
		}
	}
	
	/**
	 * Returns whether the option was already on before this call.
	 */
	private boolean setMultipleTestsPerNumber() {
		boolean wasMultipleTestsPerNumber = NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number");
		if (!wasMultipleTestsPerNumber) {
			NewOptionsManager.getInstance().setOption("Allow Multiple Tests Per Number", Boolean.TRUE);
		}
		return wasMultipleTestsPerNumber;
	}
	
	private boolean setMultipleTestsPerName() {
		boolean wasMultipleTestsPerName = NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Name");
		if (!wasMultipleTestsPerName) {
			NewOptionsManager.getInstance().setOption("Allow Multiple Tests Per Name", Boolean.TRUE);
		}
		return wasMultipleTestsPerName;
	}

	/**
	 * The line must split into exactly two parts; a third part means the JSON itself held "===".
	 */
	private TestResultValidator readTestRule(String [] lineParts, File dataFile) {
		if (lineParts.length < 2) {
			System.err.println("TestFilter line in config file did not contain test filter definition");
			return null;
		} else if (lineParts.length > 2) {
			System.err.println("TestFilter line in config file did not parse correctly, perhaps it contained value matching line delimiter");
			return null;
		}
		
		Gson gson = new Gson();
		// Gson fills fields by name, e.g. {"program":"P1","testNumber":100,"failHigh":"maxLimit"};
		// compile must run before use to set the float bounds and label.
		TestFilterRule rule = gson.fromJson(lineParts[1], TestFilterRule.class);
		rule.compile();
		return new TestResultValidator(dataFile, rule);
	}
	
	/**
	 * failLow and failHigh each hold either a number or the words "minLimit" / "maxLimit", meaning
	 * the tester's own limit from the data.
	 */
	private static class TestFilterRule {
		String program;
		Long testNumber;
		String testName;
		String failLow;
		String failHigh;
		
		boolean needsLowLimit = false;
		float failLowValue;
		boolean needsHighLimit = false;
		float failHighValue;
		
		String label;

		/**
		 * A bound that is neither the keyword nor a number leaves its float at 0 while the string
		 * stays set, so valueFailed still compares against 0.
		 */
		public void compile() {
			if (failLow != null) {
				if (failLow.equalsIgnoreCase("minLimit")) {
					needsLowLimit = true;
				} else {
					try {
						failLowValue = Float.parseFloat(failLow);
					} catch (NumberFormatException nfe) {
						
					}
				}
			}
			if (failHigh != null) {
				if (failHigh.equalsIgnoreCase("maxLimit")) {
					needsHighLimit = true;
				} else {
					try {
						failHighValue = Float.parseFloat(failHigh);
					} catch (NumberFormatException nfe) {
						
					}
				}
			}
			// For program P1, test 100 and failHigh "maxLimit" the label is "Program P1 100
			// maxLimit ".
			StringBuilder sb = new StringBuilder("Program ");
			sb.append(program).append(" ");
			if (testNumber != null) {
				sb.append(testNumber).append(" ");
			}
			if (testName != null) {
				sb.append(testName).append(" ");
			}
			if (failHigh != null) {
				sb.append(failHigh).append(" ");
			}
			if (failLow != null) {
				sb.append(failLow).append(" ");
			}
			label = sb.toString();
		}
		
		public String toString() {
			return label;
		}

		/**
		 * Clears needsHighLimit so the first limit seen in the file stays in force; each
		 * readTestRule call makes a new rule, so this does not carry over between entries.
		 */
		public void setHighLimit(float value) {
			failHighValue = value;
			needsHighLimit = false;
		}
		
		public void setLowLimit(float value) {
			failLowValue = value;
			needsLowLimit = false;
		}
		
		/**
		 * Bounds are exclusive: with failLowValue 1.0, a result of 0.99 fails and 1.0 passes; a
		 * bound with a null string is never checked.
		 */
		public boolean valueFailed(float value) {
			if (failLow != null && value < failLowValue) {
				return true;
			}
			if (failHigh != null && value > failHighValue) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * A validator is a record user made from one config rule, plus a pass/fail answer and a shared
	 * log writer.
	 */
	private interface StdfValidator extends RecordUser, ConfigRule{
		boolean failed();
		
		void setLogWriter(BufferedWriter logWriter);
	}
}
