package spry.model.rules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.util.ExceptionHandlerManager;
import spry.reader.stdf.FTR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SDR;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

/**
 * A rule set provides rules for changing headers and test names.
 *
 */
public class RuleSet {

	public static final String RULESET_LOCATION_KEY = "RuleSetLoc";
	public static final String DEFAULT_NAME = "QERules.json";  //locally stored in the app folder

	private Set<TestRule> testTransformRules; //transforms to alter the test name
	private List<HeaderRule> headerTransformRules;
	private long reloadTime;						//Set this upon reading from file, used internally when checking
													//for updates.

	private static Logger logger = Logger.getLogger("spry.model.rules");

	private boolean silent = false; //suppress certain messages


	public static RuleSet readFromJson(File f) throws IOException {
		Gson gson = new GsonBuilder().create();
		BufferedReader br = new BufferedReader(new FileReader(f));
		RuleSet rs = gson.fromJson(br, RuleSet.class);
		return rs;
	}


	public void saveRules(File f) throws IOException {
		if (f == null) {
			f = new File(FileUtils.getAppDir(), DEFAULT_NAME);
			NewOptionsManager.getInstance().setCurrentRulesFile(f);
		} else if (FileUtils.getExtension(f).equalsIgnoreCase("csv")) {
			//we don't allow csv any more, bump to json
			f = new File(f.getParentFile(), f.getName() + ".json");
			NewOptionsManager.getInstance().setCurrentRulesFile(f); //update the current with what we end up saving
		}
		if (f.exists()) f.delete();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String js = gson.toJson(this);
		//write the js out to the file
		try (
				BufferedWriter bw = new BufferedWriter(new FileWriter(f));
				) {
			bw.write(js);
			bw.newLine();
		}
	}



	public boolean isSilent() {
		return silent;
	}

	/**
	 * set true to suppress certain logging messages
	 * @param silent
	 */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public static RuleSet readFromCsv(File f) throws IOException {
		RuleSet rs = new RuleSet();
		try (
			BufferedReader reader = new BufferedReader(new FileReader(f));
		) {
			while (reader.ready()) {
				String line = reader.readLine();
				if (line == null) break;
				if (line.startsWith("#")) continue;
				line = line.trim();
				String [] parts = line.split(",");
				if (parts.length < 3) {
					logger.info("No rules defined in " + line);
					continue;
				}
				if (parts[0].equalsIgnoreCase("header")) {
					//define a header rule
					HeaderRule rule = new HeaderRule();
					//We allow values to be prefixed to make them alter the stored value.
					//Values not prefixed are just independent checks.

					//these rules skip the naming part, and data is expect to be in this format
					//header,some key pattern, some value pattern,set field = some new value

					for (int i = 1; i < parts.length; i++) {
						String p = parts[i].trim();
						if (p.toLowerCase().startsWith("set ")) {
							//set a value
							String [] x = p.substring(4).split("=");
							if (x.length == 2) {
								rule.addChange(x[0].trim(), x[1].trim());
							} else {
								logger.info("Could not parse set statement " + p);
							}
						} else {
							//then it is a value check
							String [] x = p.split("=");
							if (x.length == 2) {
								String pat = StringUtils.transformStringFilter(x[1].trim());
								rule.addCheck(x[0].trim(), pat);
							} else {
								logger.info("Could not parse check " + p);
							}
						}
					}
					rs.addHeaderRule(rule);
				} else if (parts[0].equalsIgnoreCase("test")) {
					//define test rules.
					//These involve a match pattern based on: program name, test number, test name and some transform to perform
					if (parts.length != 5) {
						logger.info("Test rules " + line + " does not have 5 fields, ignoring");
					} else {
						//process the test here
						TestRule tr = new TestRule();
						for (int i = 0; i < parts.length; i++) {
							String value = parts[i].trim();
							switch(i) {
								//number 0 should be test
								case 1:
									tr.setProgram(value);
									break;
								case 2:
									tr.setNumber(Long.parseLong(value));
									break;
								case 3:
									if (value.equals("*")) {
										//match all names
										tr.setAllNames(true);
									} else {
										//special handling to allow embedding of asterisks
										tr.setName(StringUtils.transformStringFilter(value));
									}
									break;
								case 4:
									//change settings
									//note this should not occur in more than one of these
									if (value.equalsIgnoreCase("wafer")) {
										tr.setWafer(true);
									} else if (value.equalsIgnoreCase("lot")) {
										tr.setLot(true);
									} else if (value.equals("serial")) {
										tr.setPartSerial(true);
									} else if (value.toUpperCase().startsWith("NAME=")) {
										String [] x = value.split("=");
										if (x.length != 2) {
											logger.info("could not split " + value);
										} else {
											tr.setNewName(x[1].trim());
										}
									} else if (value.equalsIgnoreCase("x")) {
										tr.setX(true);
									} else if (value.equalsIgnoreCase("y")) {
										tr.setY(true);
									}
									break;
								default:
									break;
							}
						}
						rs.addTestRule(tr, false);
					}
				}
			}
			rs.reloadTime = f.lastModified();
		}
		return rs;
	}



	public void addTestRule(TestRule r, boolean save) {
		if (testTransformRules == null) {
			testTransformRules = new LinkedHashSet<>();
		}
		testTransformRules.add(r);
		if (save) {
			try {
				saveRules(NewOptionsManager.getInstance().getCurrentRulesFile());
			} catch (IOException io) {
				ExceptionHandlerManager.getInstance().handleException(io);
			}
		}
	}


	/**
	 * Return the rule matching a test's program, number and name.
	 * @param prog
	 * @param num
	 * @param name
	 * @return
	 */

	public TestRule getRuleForTest(String prog, long num, String name) {
		if (prog == null || testTransformRules == null) return null;
		Optional<TestRule> opt = testTransformRules.stream().filter(tr -> tr.getProgram().equalsIgnoreCase(prog)).
		    filter(tr -> tr.getNumber() == num && tr.getName().equals(name))
			 .findFirst();
		if (opt.isPresent()) {
			return opt.get();
		} else return null;
	}

	public void addHeaderRule(HeaderRule hr) {
		if (headerTransformRules == null) {
			headerTransformRules = new ArrayList<>(); //our contract is the headers are applied in the order they added to the rules
		}
		headerTransformRules.add(hr);
	}


	/**
	 * return a rule set containing only rules for a particular program
	 * @param prog
	 * @return
	 */

	public RuleSet getTestRulesForProgram(String prog) {
		if (testTransformRules == null) {
			return null;
		} else {
			RuleSet forProg = new RuleSet();
			testTransformRules.stream().filter(tr -> tr.getProgram().equalsIgnoreCase(prog))
			          .forEach(tr -> forProg.addTestRule(tr, false));
			return forProg;
		}

	}

	public static RuleSet readFromFile (File f) {
		if (f != null && f.exists()) {
			try {
				RuleSet rules = null;
				if (f.getName().toUpperCase().endsWith(".CSV")) {
					rules = readFromCsv(f);
				} else if (f.getName().toUpperCase().endsWith(".JSON")) {
					rules = readFromJson(f);
				}
				return rules;
			} catch (IOException io) {
				io.printStackTrace();
				logger.warning(io + " reading rules file " + f.getAbsolutePath());
			}
		}
		return null;
	}

	/**
	 * Read our current rule sets.
	 * @return
	 */

	public static RuleSet readCurrentRules() {
		File f = NewOptionsManager.getInstance().getCurrentRulesFile();
		return readFromFile(f);
	}


	public boolean apply(MIR mir, SDR sdr, String fName) {
		if (headerTransformRules != null) {
			headerTransformRules.forEach(hr -> hr.matchAndReplace(mir, sdr, fName));
		}
		return true;
	}

	public boolean hasTestRules() {
		if (testTransformRules == null || testTransformRules.isEmpty()) {
			return false;
		} else return true;
	}

	public TestChanges applyToTest(String prog, long num, String testName) {
		if (testTransformRules == null) {
			return null;
		}
		for (TestRule tr : testTransformRules) {
			TestChanges tc = tr.match(num, testName, prog);
			if (tc != null) {
				return tc;
			}
		}
		return null;
	}

	/**
	 * Modification time of the rules file when it was read; if it changes, we have new rules in the file
	 * @return
	 */

	public long getReloadTime() {
		return reloadTime;
	}

	/**
	 * Return a record user that lets us hook up the rules to a record parser
	 * @return
	 */
	public RecordUser getRecordUser(String fName) {
		return new RecordUser() {
			String program = null;
			boolean hasTestRules = RuleSet.this.hasTestRules();
			private void processSDR(SDR sdr) {
				RuleSet.this.apply(null, sdr, fName); //apply the header rules
			}

			private void processMIR(MIR mir) {
				program = mir.getJob_nam();
				RuleSet.this.apply(mir, null, fName); //apply the header rules
			}

			private void processPTR(PTR ptr) {
				TestChanges tc = RuleSet.this.applyToTest(program, ptr.getTest_num(), ptr.getTest_txt());
				if (tc != null && tc.newName != null) {
					ptr.setTest_txt(tc.newName);
				}
			}

			private void processFTR(FTR ftr) {
				TestChanges tc = RuleSet.this.applyToTest(program, ftr.getTest_num(), ftr.getTest_txt());
				if (tc != null && tc.newName != null) {
					ftr.setTest_txt(tc.newName);
				}
			}

			private void processMPR(MPR mpr) {
				TestChanges tc = RuleSet.this.applyToTest(program, mpr.getTest_num(), mpr.getTest_txt());
				if (tc != null && tc.newName != null) {
					mpr.setTest_txt(tc.newName);
				}
			}

			@Override
			public void finish() {
			}

			@Override
			public void processRecord(DataRecord record, long offset) {
				if (record instanceof MIR) {
					processMIR((MIR)record);
				} else if (record instanceof SDR) {
					processSDR((SDR)record);
				} else {
					//if we have check test rules on.
					//no point otherwise, the data we are hitting is not needed.
					if (hasTestRules) {
						if (record instanceof PTR) {
							processPTR((PTR)record);
						} else if (record instanceof MPR) {
							processMPR((MPR)record);
						} else if (record instanceof FTR) {
							processFTR((FTR)record);
						}
					}
				}
			}
		};
	}

}
