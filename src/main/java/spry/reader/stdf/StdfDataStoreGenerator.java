package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Logger;

import com.google.common.base.Strings;

import spry.input.AbstractDataSource;
import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.input.TesterDataSource;
import spry.model.Names;
import spry.model.Pin;
import spry.model.Program;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.Equipment;
import spry.model.equipment.EquipmentType;
import spry.model.equipment.TestSiteGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.model.test.TestList;
import spry.model.test.TestResult;
import spry.ui.util.ConditionKeyDialog;
import spry.util.ErrorStore;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/**
 * Turns the records of an STDF file into the events of a {@link TesterDataSource}:
 * the MIR makes the lot insertion, result records make tests and results, PIR
 * and PRR start and finish parts, HBR and SBR give bin summaries, the summary
 * PCR gives the tested count and every record is passed on to the record listener.
 */
public class StdfDataStoreGenerator extends AbstractDataSource implements RecordUser, StdfUser {
	private static final Logger logger = Logger.getLogger("spry.reader.stdf");
	private static final int ALL_HEADS = 255;

	private final SimpleStdfUser recordDecoder = new SimpleStdfUser();
	private DataFile dataFile;
	private ErrorStore errorStore = null;
	private StdfLotInsertion lotInsertion = null;
	private Map<TesterHeadSite, HeadSiteCurrentPartData> currentParts = new HashMap<>();
	private Map<TesterHeadSite, PIR> openPirs = new HashMap<>();
	/** PMR index to pin, handed to every test of the file */
	private Map<Integer, Pin> pins = new HashMap<>();
	private Wafer currentWafer = null;
	private int recordCount = 0;
	private int partCount = 0;
	private boolean finished = false;

	public StdfDataStoreGenerator(DataFile dataFile) {
		this.dataFile = dataFile;
	}

	/**
	 * Makes a data store that is filled by a generator receiving the records of the given reader.
	 * @return the data store, which is filled as the reader reads its file
	 */
	public static StdfDataStore generateFromFile(DataFile dataFile, DataFileReader reader) {
		StdfDataStoreGenerator generator = new StdfDataStoreGenerator(dataFile);
		StdfDataStore dataStore = new StdfDataStore(dataFile, generator);
		reader.addRecordUser(generator);
		return dataStore;
	}

	public void setErrorStore(ErrorStore errorStore) {
		this.errorStore = errorStore;
	}

	private void reportError(String message) {
		if (errorStore != null) {
			errorStore.addError(message);
		} else {
			logger.info(message);
		}
	}

	/*********************************************************************
	 * StdfUser: decode every record of the file
	 */

	@Override
	public DataRecord processRecord(int recordLength, short recordType, short recordSubType, ByteBuffer data,
			long dataBufferPosition) {
		return recordDecoder.processRecord(recordLength, recordType, recordSubType, data, dataBufferPosition);
	}

	@Override
	public boolean isFinished() {
		return false;
	}

	/**
	 * Tells the listeners that all records were added; only the first call has an effect.
	 */
	@Override
	public void finish() {
		if (finished) {
			return;
		}
		finished = true;
		progressSupport.firePropertyChange(TesterDataSource.FINISHED_ADDING, false, true);
	}

	/*********************************************************************
	 * RecordUser: turn records into events
	 */

	@Override
	public void processRecord(DataRecord record, long offset) {
		if (record == null) {
			return;
		}
		if (record.getSourceFile() == null) {
			record.setSourceFile(dataFile);
		}
		if (record instanceof PTR) {
			PTR ptr = (PTR) record;
			// an empty C*n format string is no format, which ParametricTest takes as null
			ptr.setC_resfmt(Strings.emptyToNull(ptr.getC_resfmt()));
			ptr.setC_llmfmt(Strings.emptyToNull(ptr.getC_llmfmt()));
			ptr.setC_hlmfmt(Strings.emptyToNull(ptr.getC_hlmfmt()));
			processResult(ptr, ptr.getHead_num(), ptr.getSite_num(), ptr.getTest_num(), ptr.getTest_txt(),
					ParametricTest.class, () -> new ParametricTest(ptr));
			return;
		} else if (record instanceof MPR) {
			MPR mpr = (MPR) record;
			processResult(mpr, mpr.getHead_num(), mpr.getSite_num(), mpr.getTest_num(), mpr.getTest_txt(),
					MultipleParametricTest.class, () -> new MultipleParametricTest(mpr));
			if (mpr.getTest() instanceof MultipleParametricTest) {
				// the first RTN_INDX of a test is the default of the MPRs without one
				MultipleParametricTest test = (MultipleParametricTest) mpr.getTest();
				if (test.getDefaultRtn_indx() == null && mpr.getRtn_indx() != null) {
					test.setDefaultRtn_indx(mpr.getRtn_indx());
				}
			}
			return;
		} else if (record instanceof FTR) {
			FTR ftr = (FTR) record;
			processResult(ftr, ftr.getHead_num(), ftr.getSite_num(), ftr.getTest_num(), ftr.getTest_txt(),
					FunctionalTest.class, () -> new FunctionalTest(ftr));
			return;
		} else if (record instanceof STR) {
			STR str = (STR) record;
			processResult(str, str.getHead_num(), str.getSite_num(), str.getTest_num(), str.getTest_txt(),
					Test.class, () -> new Test(str.getTest_num(), str.getTest_txt()));
			return;
		}
		record.setRecordNumber(++recordCount);
		int partIndex = -1;
		if (record instanceof PIR) {
			partIndex = processPir((PIR) record);
		} else if (record instanceof PRR) {
			processPrr((PRR) record);
			return;
		} else if (record instanceof MIR) {
			processMir((MIR) record);
		} else if (lotInsertion == null) {
			if (!(record instanceof FAR || record instanceof ATR || record instanceof VUR)) {
				reportError("No MIR before " + record.getRecordType() + " record " + record.getRecordNumber());
			}
		} else if (record instanceof HBR) {
			processHbr((HBR) record);
		} else if (record instanceof SBR) {
			processSbr((SBR) record);
		} else if (record instanceof PCR) {
			processPcr((PCR) record);
		} else if (record instanceof PMR) {
			pins.put(((PMR) record).getPmr_indx(), (PMR) record);
		} else if (record instanceof TSR) {
			TSR tsr = (TSR) record;
			tsr.setTest(findTest(tsr.getTest(), tsr.getTest_num(), tsr.getTest_nam(), null));
			tsr.setLotInsertion(lotInsertion);
		} else if (record instanceof WIR) {
			WIR wir = (WIR) record;
			currentWafer = new Wafer(lotInsertion.getLot(), wir.getWafer_id());
			currentWafer.setIsWaferData(true);
			lotInsertion.getWafers().add(currentWafer);
		} else if (record instanceof WRR) {
			WRR wrr = (WRR) record;
			if (currentWafer != null && currentWafer.getId().isEmpty()) {
				currentWafer.setId(wrr.getWafer_id());
			}
			currentWafer = null;
		} else if (record instanceof WCR) {
			lotInsertion.setWcr((WCR) record);
		} else if (record instanceof SDR) {
			processSdr((SDR) record);
		} else if (record instanceof DTR) {
			processDtr((DTR) record);
		} else if (record instanceof MRR) {
			lotInsertion.setMrr((MRR) record);
		}
		if (dataRecordListener != null) {
			dataRecordListener.accept(record, partIndex);
		}
	}

	private void processMir(MIR mir) {
		lotInsertion = new StdfLotInsertion();
		lotInsertion.setSourceFile(dataFile);
		lotInsertion.setMir(mir);
		if (lotInsertionListener != null) {
			lotInsertionListener.accept(lotInsertion);
		}
	}

	/**
	 * @return the data of the part being tested on the given head/site, started if there is none
	 */
	private HeadSiteCurrentPartData getCurrentPart(TesterHeadSite ths) {
		HeadSiteCurrentPartData data = currentParts.get(ths);
		if (data == null) {
			data = new HeadSiteCurrentPartData();
			data.setNextPartIndex(partCount++);
			currentParts.put(ths, data);
		}
		return data;
	}

	private TesterHeadSite getHeadSite(short head, short site) {
		if (lotInsertion == null) {
			return new TesterHeadSite(head, site);
		}
		return lotInsertion.getHeadSite(head, site, true);
	}

	private int processPir(PIR pir) {
		TesterHeadSite ths = getHeadSite(pir.getHead_num(), pir.getSite_num());
		pir.setHeadSite(ths);
		HeadSiteCurrentPartData data = new HeadSiteCurrentPartData();
		data.setNextPartIndex(partCount++);
		currentParts.put(ths, data);
		openPirs.put(ths, pir);
		return data.getNextPartIndex();
	}

	private void processPrr(PRR prr) {
		TesterHeadSite ths = getHeadSite(prr.getHead_num(), prr.getSite_num());
		if (NewOptionsManager.getInstance().optionIsTrue("Store Part Test Time As Test")) {
			addArtificialResult(prr, -1, Names.HARD_BIN, prr.getHard_bin());
			addArtificialResult(prr, -2, Names.SOFT_BIN, prr.getSoft_bin());
			if (prr.getTest_t() > 0) {
				addArtificialResult(prr, -3, Names.TEST_TIME, prr.getTest_t());
			}
		}
		prr.setInsertion(lotInsertion);
		prr.setHeadSite(ths);
		HeadSiteCurrentPartData data = getCurrentPart(ths);
		currentParts.remove(ths);
		data.copyIntoPartInsertion(prr);
		prr.setTestConditionSets(data.getTestConditions());
		PIR pir = openPirs.remove(ths);
		if (pir != null) {
			pir.setMatchedPrr(prr);
			prr.setMatchedPIR(pir);
		}
		prr.setWafer(currentWafer);
		if (lotInsertion != null) {
			prr.determineHardBin();
			prr.determineSoftBin();
			if (!prr.isPartFailed() && !prr.isPartFailedInvalid()) {
				prr.getHardwareBin().setPassing(true);
				prr.getSoftwareBin().setPassing(true);
			}
		}
		if (dataRecordListener != null) {
			dataRecordListener.accept(prr, prr.getIndex());
		}
		if (lotInsertion != null) {
			lotInsertion.addPartResult(prr);
		}
		if (partFinishListener != null) {
			partFinishListener.accept(prr);
		}
	}

	/**
	 * Gives the part of the PRR a result of an artificial test (negative number, no limits) holding a PRR field.
	 */
	private void addArtificialResult(PRR prr, long number, String name, float value) {
		PTR ptr = new PTR();
		ptr.setHead_num(prr.getHead_num());
		ptr.setSite_num(prr.getSite_num());
		ptr.setTest_num(number);
		ptr.setTest_txt(name);
		ptr.setResult(value);
		ptr.setNoLowLimit(true);
		ptr.setNoHighLimit(true);
		processResult(ptr, prr.getHead_num(), prr.getSite_num(), number, name, ParametricTest.class, () -> {
			Test test = new ParametricTest(ptr);
			test.setArtificial(true);
			return test;
		});
	}

	/**
	 * Gives the result its test, adds it to the current part of its head/site and
	 * to the lot insertion's summaries, and tells the listeners. Results of tests
	 * the test filter does not keep are dropped, and so are those of artificial tests, which each PRR makes anew.
	 */
	private void processResult(TestResult result, short head, short site, long number, String name,
			Class<? extends Test> testClass, Supplier<Test> testMaker) {
		if (result.getTest() != null && result.getTest().isArtificial()) {
			return;
		}
		Test test = findTest(result.getTest(), number, name, testClass);
		boolean newTest = test == null || (testClass == Test.class && test.getClass() != Test.class);
		if (keepTestFilter != null && !(newTest ? keepTestFilter.match(number, name)
				: keepTestFilter.match(test.getNumber(), test.getName()))) {
			return;
		}
		if (newTest) {
			test = testMaker.get();
			addTest(test);
		}
		result.setTest(test);
		TesterHeadSite ths = getHeadSite(head, site);
		HeadSiteCurrentPartData data = getCurrentPart(ths);
		DataRecord record = (DataRecord) result;
		record.setRecordNumber(++recordCount);
		if (testResultListener != null) {
			testResultListener.accept(result);
		}
		data.addTestResult(record.getRecordNumber());
		if (result.isTestFailed()) {
			data.addFailedTest(test);
		}
		data.addTestConditionSet(result.getTestConditionN(0));
		if (lotInsertion != null) {
			lotInsertion.addResult(result, ths);
		}
		if (dataRecordListener != null) {
			dataRecordListener.accept(record, data.getNextPartIndex());
		}
	}

	/**
	 * @return the given test when it belongs to the program's test list, else the
	 *         test of the list with the number and name (of the given test if there is one)
	 */
	private Test findTest(Test test, long number, String name, Class<? extends Test> testClass) {
		TestList testList = lotInsertion == null ? null : lotInsertion.getTestList();
		if (testList == null) {
			return test;
		}
		if (test != null) {
			try {
				if (testList.getTestForIndex(test.getIndex()) == test) {
					return test;
				}
			} catch (IndexOutOfBoundsException e) {
				// not a test of this program
			}
			number = test.getNumber();
			name = test.getName();
		}
		return testList.getTest(number, name, testClass, lotInsertion.getProgram());
	}

	private void addTest(Test test) {
		test.setPinMap(pins);
		Program program = lotInsertion == null ? null : lotInsertion.getProgram();
		if (program != null) {
			test.setProgram(program);
			program.getTestList().addTest(test);
		}
		if (testListener != null) {
			testListener.accept(test);
		}
	}

	private void processHbr(HBR hbr) {
		TesterHeadSite ths = getHeadSite(hbr.getHead_num(), hbr.getSite_num());
		HardBin bin = lotInsertion.getProgram().getBinList().getHardwareBin(hbr.getHbin_num(), true);
		bin.populate(hbr.getHbin_nam(), hbr.getHbin_pf());
		hbr.setBin(bin);
		hbr.setSummaryGroup(ths);
		if (hbr.getHead_num() == ALL_HEADS) {
			lotInsertion.getHardBinSummaries().addValueIfGreater(bin, ths, hbr);
		} else {
			lotInsertion.getHardBinSummaries().addValue(bin, ths, hbr);
		}
		if (binSummaryListener != null) {
			binSummaryListener.accept(hbr);
		}
	}

	private void processSbr(SBR sbr) {
		TesterHeadSite ths = getHeadSite(sbr.getHead_num(), sbr.getSite_num());
		SoftBin bin = lotInsertion.getProgram().getBinList().getSoftwareBin(sbr.getSbin_num(), true);
		bin.populate(sbr.getSbin_nam(), sbr.getSbin_pf());
		sbr.setBin(bin);
		sbr.setSummaryGroup(ths);
		if (sbr.getHead_num() == ALL_HEADS) {
			lotInsertion.getSoftBinSummaries().addValueIfGreater(bin, ths, sbr);
		} else {
			lotInsertion.getSoftBinSummaries().addValue(bin, ths, sbr);
		}
		if (binSummaryListener != null) {
			binSummaryListener.accept(sbr);
		}
	}

	/**
	 * The summary PCR of all heads gives the total tested and failed part counts.
	 */
	private void processPcr(PCR pcr) {
		if (pcr.getHead_num() == ALL_HEADS && totalTestedListener != null) {
			totalTestedListener.accept(new Pair<>(pcr.getPart_cnt(), pcr.getPart_cnt() - pcr.getGood_cnt()));
		}
	}

	private void processSdr(SDR sdr) {
		lotInsertion.addSiteGroup(new TestSiteGroup(sdr));
		lotInsertion.setHandler(Equipment.make(sdr.getHand_typ(), sdr.getHand_id(), EquipmentType.handler));
		lotInsertion.setProbeCard(Equipment.make(sdr.getCard_typ(), sdr.getCard_id(), EquipmentType.probeCard));
		lotInsertion.setLoadBoard(Equipment.make(sdr.getLoad_typ(), sdr.getLoad_id(), EquipmentType.loadBoard));
		lotInsertion.setDib(Equipment.make(sdr.getDib_typ(), sdr.getDib_id(), EquipmentType.dib));
		lotInsertion.setCable(Equipment.make(sdr.getCabl_typ(), sdr.getCabl_id(), EquipmentType.cable));
		lotInsertion.setContactor(Equipment.make(sdr.getCont_typ(), sdr.getCont_id(), EquipmentType.contactor));
		lotInsertion.setLaser(Equipment.make(sdr.getLasr_typ(), sdr.getLasr_id(), EquipmentType.laser));
	}

	/**
	 * A DTR "COND:name=value,name=value" (or the key the user set) sets test conditions for the results that follow.
	 */
	private void processDtr(DTR dtr) {
		String text = dtr.getText_dat();
		String conditionKey = ConditionKeyDialog.getConditionKey();
		if (text != null && text.startsWith(conditionKey) && setConditionListener != null) {
			for (String condition : text.substring(conditionKey.length()).split(",")) {
				int eq = condition.indexOf('=');
				if (eq > 0) {
					setConditionListener.accept(condition.substring(0, eq).trim(), condition.substring(eq + 1).trim());
				}
			}
		}
	}
}
