/*
 * Converts an XML test report into STDF records and writes them to a file. readFile streams the
 * XML with StAX. Start tags go to handlers that build parts, test steps, power results,
 * temperature readings, pin groups and statistics inside one ReadContext, and element text goes to
 * setters chosen by the element it belongs to. Only after the whole document is read does
 * sendDataRecords turn that context into records, from FAR through MRR, each passed to the
 * registered RecordUser. createDataFromXml wires this reader to a generated StdfDataStore, sets
 * transient options around the run and saves the result; main turns command-line flags into static
 * settings and calls it.
 */
package spry.ext.aehr;

import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.compress.utils.Lists;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.RecordUser;
import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.reader.stdf.ATR;
import spry.reader.stdf.BPS;
import spry.reader.stdf.DTR;
import spry.reader.stdf.EPS;
import spry.reader.stdf.FAR;
import spry.reader.stdf.FTR;
import spry.reader.stdf.GDR;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PGR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PMR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.stdf.HeadSiteRunningSummary;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

public class XmlToStdf implements DataFileReader {

	/**
	 * Shared instance returned by getInstance; createDataFromXml builds its own importer instead,
	 * so the args it assigns are not seen by this one.
	 */
	private static XmlToStdf instance = new XmlToStdf();

	public static XmlToStdf getInstance() {
		return instance;
	}
	
	Logger logger = Logger.getLogger("spry.ext");

	/**
	 * Receives every record produced in sendDataRecords; it is set only through addRecordUser, so
	 * that must happen before readFile runs.
	 */
	private RecordUser recordUser = null;
	/**
	 * Text copied into the ATR command line; it stays null unless createDataFromXml assigns it.
	 */
	private String args;
	/**
	 * When true, FTR and PTR test numbers come from the step's cumulative sequence number instead
	 * of its step number; main sets it from --use_cum_seq and --use_test_step.
	 */
	public static boolean useCumSeqNum = false;
	public static boolean includeWaferStep = false;
	/**
	 * When true, startPowerResults keeps a pattern label only if it contains "end-of-step
	 * reading", so other readings get test names without a pattern prefix.
	 */
	private static boolean omitStrPatternLabel = false;

	@Override
	public void addRecordUser(RecordUser user) {
		recordUser = user;
	}

	@Override
	public void readFile(InputStream is, DataFile file) throws IOException, InvalidKeyException, TooManyErrorsException {

		// External entities are not resolved, and coalescing makes the parser deliver adjacent
		// text of one element as a single characters event, so each value arrives in one piece.
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);

		try {
			XMLEventReader reader = factory.createXMLEventReader(is);

			// All parse state lives in this context; the in* flags below record which enclosing
			// element owns the next dTemperature, strFieldValue or PWM text.
			ReadContext ctx = new ReadContext();
			XMLEvent lastEvent = null;
			
			boolean inPWM = false;
			boolean inDieId = false;
			boolean inTempReading = false;
			boolean inTempMin = false;
			boolean inTempMax = false;

			while (reader.hasNext()) {
				XMLEvent event = reader.nextEvent();
				switch (event.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:
					// Start tags either create a new current object in the context or copy their
					// attributes into the shared beginningKeyValues map for the text handlers to
					// read.
					String sValue = event.asStartElement().getName().toString();
					switch (sValue) {
					case "PowerResults":
						startPowerResults(ctx, event.asStartElement().getAttributes());
						break;
					case "PowerValues":
						addPowerValues(ctx, event.asStartElement().getAttributes());
						break;
					case "PowerReading":
						addPowerReading(ctx, event.asStartElement().getAttributes());
						break;
					case "PowerEvents":
						startPowerEvent(ctx, event.asStartElement().getAttributes());
						break;
					case "PowerEventValues":
						addPowerEventValues(ctx, event.asStartElement().getAttributes());
						break;
					case "AbtsReportData":
						startPart(ctx, event.asStartElement().getAttributes());
						break;
					case "AbtsGlobalTestplanInfo":
						startGlobalTestPlanInfo(ctx, event.asStartElement().getAttributes());
						break;
					case "strUDFieldValue":
						addBeginningKeyValue(ctx, event.asStartElement().getAttributes());
						break;
					case "PWMData":
						addBeginningKeyValue(ctx, event.asStartElement().getAttributes());
						// While inside PWMData, every text value is routed to addPWM whatever its
						// element name.
						inPWM = true;
						break;
					case "TestSteps":
						startPartTestStep(ctx, event.asStartElement().getAttributes());
						break;
					case "GlobalTempReadings":
						startGlobalTempReadings(ctx, event.asStartElement().getAttributes());
						break;
					case "TempMin":
						addBeginningKeyValue(ctx, event.asStartElement().getAttributes());
						inTempMin = true;
						break;
					case "TempMax":
						addBeginningKeyValue(ctx, event.asStartElement().getAttributes());
						inTempMax = true;
						break;
					case "TempReadings":
						addBeginningKeyValue(ctx, event.asStartElement().getAttributes());
						inTempReading= true;
						break;
					case "StepStatistics":
						startStepStatistics(ctx);
						break;
					case "RunStatistics":
						startRunStatistics(ctx);
						break;
					case "SBdInfo":
						startBoardInfo(ctx, event.asStartElement().getAttributes());
						break;
					case "DIE_ID_Field":
						addBeginningKeyValue(ctx, event.asStartElement().getAttributes());
						inDieId = true;
						break;
					case "SerialBitLabels":
						addSerialBitLabel(ctx, event.asStartElement().getAttributes());
						break;
					case "GlobalExternalVariables":
						// The variable is bound to whichever test step is current when the element
						// begins; its label and values are filled from child text below.
						ctx.currentExternalVariable = new ExternalVariable(ctx.currentTestStep);
						ctx.externalVariables.add(ctx.currentExternalVariable);
						break;
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					// Ending an element clears the matching current pointer or flag so later text
					// is not attributed to it.
					switch (event.asEndElement().getName().toString()) {
					case "TestSteps":
						ctx.currentPTS = null;
						break;
					case "AbtsReportData":
						ctx.currentPart = null;
						break;
					case "PWMData":
						inPWM = false;
						break;
					case "StepStatistics":
					case "RunStatistics":
						// Clears the step results pointer used by nOvenTempSetpoint and the power
						// handlers; statistics text keeps going to currentStats, which is not
						// cleared here.
						ctx.currentTestStepResults = null;
						break;
					case "DIE_ID_Field":
						inDieId = false;
						break;
					case "TempReadings":
						inTempReading = false;
						break;
					case "TempMin":
						inTempMin = false;
						break;
					case "TempMax":
						inTempMax = false;
						break;
					case "GlobalExternalVariables":
						ctx.currentExternalVariable = null;
						break;
					}
					break;
				case XMLStreamConstants.CHARACTERS:
					String value = event.asCharacters().getData();
					// Only text that directly follows a start tag is used, so whitespace between
					// an end tag and the next tag is ignored; the element the text belongs to is
					// taken from lastEvent.
					if (!(lastEvent instanceof StartElement)) {
						continue;
					}
					if (inPWM) {
						addPWM(ctx, lastEvent.asStartElement().getName().toString(), value);
						continue;
					}
					switch (lastEvent.asStartElement().getName().toString()) {
					case "strLotName":
						ctx.mir.setLot_id(value);
						break;
					case "strTestPlanName":
						ctx.mir.setJob_nam(value);
						break;
					case "strLCHostName":
						ctx.mir.setNode_nam(value);
						break;
					case "strTestPlanRev":
						ctx.mir.setJob_rev(value);
						break;
					case "strComment":
						ctx.mir.setUser_txt(value);
						break;
					case "strWaferID":
						ctx.waferId = value;
						break;
					case "strWaferNumber":
						ctx.waferExec = value;
						break;
					case "strDeviceType":
						ctx.mir.setPart_typ(value);
						break;
					case "strDCCF_FileName":
						ctx.mir.setAux_file(value);
						break;
					case "strDCCF_SN":
						ctx.mir.setSerl_num(value);
						break;
					case "strUDFieldValue":
						setUDField(ctx, value);
						break;
					case "tmTestPlanCompDateTime":
						// Dates go through getDate, which returns null on a bad format rather than
						// failing the read.
						ctx.mir.setSetupDate(getDate(value));
						break;
					case "bDeviceMask":
						ctx.currentPart.setDeviceMask(Boolean.valueOf(value));
						break;
					case "cSocketStatus":
						ctx.currentPart.setSocketStatus(value);
						break;
					case "unDeviceTotalGoodTime":
						ctx.currentPart.setTotalGoodTime(value);
						break;
					case "bUntested":
						ctx.currentPart.setUntested(Boolean.valueOf(value));
						break;
					case "strABin":
						ctx.currentPart.setABin(value);
						break;
					case "strRBins":
						ctx.currentPart.addRBin(value);
						break;
					case "unNBin":
						// Short.parseShort throws NumberFormatException on non-numeric text; it is
						// not caught here and ends the read.
						ctx.currentPart.setNBin(Short.parseShort(value));
						break;
					case "strPassFail":
						ctx.currentPart.setPassFail(PassFail.valueOf(value));
						break;
					case "strStepPassFail":
						ctx.currentPTS.setStepPF(PassFail.valueOf(value));
						break;
					case "bStepUntested":
						ctx.currentPTS.setUntested(Boolean.valueOf(value));
						break;
					case "strStepSPF":
						// Empty text and "NA" leave the step SPF unset, so no StepSPF FTR is
						// written for this part step.
						if (!value.isEmpty() && !value.equals("NA"))
							ctx.currentPTS.setStepSPF(PassFail.valueOf(value));
						break;
					case "pPowerResult":
						// These are indices into the current step results' power results and power
						// events, resolved later in outputPartResults.
						ctx.currentPTS.getPowerResults().add(Short.valueOf(value));
						break;
					case "pPowerEvent":
						ctx.currentPTS.getPowerEvents().add(Short.valueOf(value));
						break;
					case "strStepABin":
						ctx.currentPTS.setStepAbin(value);
						break;
					case "unStepNBin":
						ctx.currentPTS.setStepNBin(Integer.parseInt(value));
						break;
					case "strStepRBins":
						ctx.currentPTS.getStepRBins().add(value);
						break;
					case "nOvenTempSetpoint":
						ctx.currentTestStepResults.setOvenTempSetPoint(value);
						break;
					case "dTemperature":
						addTempReading(ctx, value, inTempReading, inTempMin, inTempMax);
						break;
					case "dTempAvg":
						ctx.currentTempReading.setTempAvg(value);
						break;
					case "dTempStdDev":
						ctx.currentTempReading.setTempStdDev(value);
						break;
					case "strVoltageReadingType":
						// Voltage and current readings share one PowerResult: type names and
						// values are appended in parallel and paired by position when PTRs are
						// built.
						ctx.currentPowerResult.addReadingType(value);
						break;
					case "strCurrentReadingType":
						ctx.currentPowerResult.addReadingType(value);
						break;
					case "dVoltageReadingValue":
						ctx.currentPowerResult.addReading(Float.parseFloat(value));
						break;
					case "dCurrentReadingValue":
						ctx.currentPowerResult.addReading(Float.parseFloat(value));
						break;
					case "strTP_ExecVersion":
						ctx.mir.setExec_ver(value);
						break;
					case "strRunUser":
						ctx.mir.setOper_nam(value);
						break;
					case "unRunNumber":
						ctx.mir.setSblot_id(value);
						break;
					case "bRunFinished":
						// Only the first character is kept, e.g. "true" becomes "t"; empty text
						// would throw StringIndexOutOfBoundsException.
						ctx.mrr.setDisp_cod(value.substring(0, 1));
						break;
					case "tmStartTime":
						// currentStats is set when a statistics element begins and is never reset,
						// so once any StepStatistics or RunStatistics has been seen, later start
						// and finish times go to that Statistics instead of the MIR or MRR.
						if (ctx.currentStats == null)
							ctx.mir.setStartDate(getDate(value));
						else
							ctx.currentStats.setStartTime(value);
						break;
					case "tmFinishTime":
						if (ctx.currentStats == null)
							ctx.mrr.setFinishDate(getDate(value));
						else
							ctx.currentStats.setFinishTime(value);
						break;
					case "tmRunTime":
						if (ctx.currentStats != null)
							ctx.currentStats.setTmRunTime(value);
						break;
					case "dYield":
						if (ctx.currentStats != null)
							ctx.currentStats.setYield(value);
						break;
					case "tmTotalRunTime":
						if (ctx.currentStats != null)
							ctx.currentStats.setTotalRunTime(value);
						break;
					case "strBdType":
						ctx.currentBoardInfo.setBoardType(value);
						break;
					case "strBdSerialNo":
						ctx.currentBoardInfo.setSerialNumber(value);
						break;
					case "strBdPartNo":
						ctx.currentBoardInfo.setPartNumber(value);
						break;
					case "strBdRevision":
						ctx.currentBoardInfo.setRevision(value);
						break;
					case "strFWVersion":
						ctx.currentBoardInfo.setFwVersion(value);
						break;
					case "strFWPartNo":
						ctx.currentBoardInfo.setFwPartNumber(value);
						break;
					case "strFWRev":
						ctx.currentBoardInfo.setFwRev(value);
						break;
					case "strFieldValue":
						// strFieldValue is only used inside DIE_ID_Field, where the field name
						// comes from that element's strFieldName attribute.
						if (inDieId) {
							addDieId(ctx, value);
						}
						break;
					case "unSerialBitmap":
						ctx.currentPTS.addBitMapValue(value);
						break;
					case "strSerBitLabel":
						addBitLabelValue(ctx, value);
						break;
					case "ExtVariableLabel":
						if (ctx.currentExternalVariable != null) {
							ctx.currentExternalVariable.setLabel(value);
						}
						break;
					case "nValue":
					case "nMin":
					case "nMax":
					case "nDefault":
					case "dValue":
					case "dMin":
					case "dMax":
					case "dDefault":
					case "unPrecision":
						if (ctx.currentExternalVariable != null) {
							// The element name is passed as the key, so each of these tags is
							// stored separately on the variable.
							ctx.currentExternalVariable.addValue(lastEvent.asStartElement().getName().toString(), value);
						}
						break;
					case "unDCE_Slot":
					case "TempReadings":
					case "TempStatistics":
						break;
					}
					break;
				default:
					break;
				}
				// Remembered so the next characters event can tell which start tag its text
				// belongs to.
				lastEvent = event;
			}
			
			// Records are produced only once the whole document is parsed, because limit rows, pin
			// groups and per-part results can appear anywhere in it.
			sendDataRecords(ctx);
		} catch (XMLStreamException xse) {
			logger.warning(xse.toString());
			xse.printStackTrace();
			// StAX errors are rethrown wrapped in IOException; runtime exceptions from the
			// handlers pass through unchanged.
			throw new IOException(xse);
		}
	}

	/**
	 * Emits records in a fixed order: FAR, ATR, MIR, WIR, pin maps, one PIR per part, then a
	 * BPS..EPS block per test step, then one PRR per part, WRR, run statistics, board GDRs, PCR,
	 * bin summaries, TSRs and finally MRR, before finishing the record user.
	 */
	private void sendDataRecords(ReadContext ctx) {
		
		// Missing header dates fall back to the run statistics: MIR start date from its start
		// time, setup date from the start date, MRR finish date from its finish time.
		if (ctx.mir.getStartDateWithoutDefault() == null && ctx.runStats != null) {
			ctx.mir.setStartDate(getDate(ctx.runStats.getStartTime()));
		}
		if (ctx.mir.getSetupDateWithoutDefault() == null) {
			ctx.mir.setSetupDate(ctx.mir.getStartDate());
		}
		if (ctx.mrr.getFinishDateWithoutDefault() == null && ctx.runStats != null) {
			ctx.mrr.setFinishDate(getDate(ctx.runStats.getFinishTime()));
		}

		FAR far = new FAR();
		far.setStdf_ver((short) 4);
		far.setCpu_type((short) 2);
		recordUser.processRecord(far, -1L);

		ATR atr = new ATR();
		// The ATR modification time is in seconds since the epoch, hence milliseconds divided by
		// 1000.
		atr.setMod_tim(new Date().getTime() / 1000);
		atr.setCmd_line(getClass() + " " + args);

		recordUser.processRecord(atr, -1L);

		recordUser.processRecord(ctx.mir, -1L);

		boolean useWafer = (ctx.waferId != null && !ctx.waferId.isEmpty());

		// Sorted map from numeric bin to its text name; filled from the parts here and with 998
		// and 999 below, then used to name the bin summary records.
		Map<Integer, String> binNames = Maps.newTreeMap();

		WIR wir = new WIR();
		wir.setWafer_id(ctx.waferId);
		recordUser.processRecord(wir, -1L);
		
		outputPins(ctx);

		// All PIRs are written before any test results and the matching PRRs after all steps; head
		// number is the DUT column and site number the row, which is how each result is tied to
		// its part.
		for (DUT dut : ctx.parts) {
			PIR pir = new PIR();
			pir.setHead_num(dut.getCol());
			pir.setSite_num(dut.getRow());
			recordUser.processRecord(pir, -1L);
			
			if (dut.getSocketStatus() != null) {
				outputDTR(String.format("%sSocketStatus", dut.getIdStr()), dut.getSocketStatus());
			}
			if (dut.getTotalGoodTime() != null) {
				outputDTR(String.format("%sDeviceTotalGoodTime", dut.getIdStr()), dut.getTotalGoodTime());
			}

			// Negative bins and parts without a text bin get no name here; a later part with the
			// same number overwrites the earlier name.
			if (dut.getABin() != null && dut.getNBin() > -1)
				binNames.put(dut.getNBin(), dut.getABin());
		}

		// Counts test results per part; outputPartResults increments them and each PRR takes its
		// num_test from here, 0 when absent.
		Map<DUT, spry.util.Counter> partTestCounts = Maps.newHashMap();

		// Insertion-ordered, so TSRs come out in the order tests were first seen.
		Map<Test, BasicSummary<?>> testSummaries = Maps.newLinkedHashMap();

		// Limits must be attached before the step loop, since outputPartResults looks them up on
		// each step.
		parseLimits(ctx);
		
		// Steps come out in first-seen order because testSteps is a LinkedHashMap.
		for (TestStep ts : ctx.testSteps.values()) {
			BPS bps = new BPS();
			bps.setSeq_name(ts.getRecordDesc());
			recordUser.processRecord(bps, -1L);
			
			outputTestStepDtrs(ts);
			
			outputStepPinMap(ts);
			
			// Temperature readings and external variables are kept in global lists and matched to
			// this step by the step they were created under.
			ctx.tempReadings.stream().filter(tr -> tr.getTestStep().equals(ts)).forEach(gtr -> {
				GDR gdr = gtr.getAsGDR();
				recordUser.processRecord(gdr, -1L);
			});

			ctx.externalVariables.stream().filter(ev -> ev.getTestStep().equals(ts)).forEach(ev -> {
				GDR gdr = ev.getAsGDR();
				recordUser.processRecord(gdr, -1L);
			});

			for (PartTestStep pts : ts.getPartTestSteps()) {
				outputPTSBins(pts);
				// Die ID values go out as DTRs keyed "<step>,<dut id><field name>" and are cleared
				// once written.
				if (pts.getAnalysisValues() != null) {
					StringBuilder sb = new StringBuilder(pts.getTs().getTestStepString());
					sb.append(",").append(pts.getDut().getIdStr());
					pts.getAnalysisValues().forEach((k, v) -> {
						outputDTR(sb.toString() + k, v);
					});
					pts.getAnalysisValues().clear();
				}
				outputPartResults(ts.getResults(), pts, testSummaries, partTestCounts);
				outputPartBitMap(pts);
				if (pts.getPwmValues() != null) {
					outputPWM(pts.getPwmValues());
					pts.getPwmValues().clear();
				}
			}
			if (ts.getStats() != null) {
				outputStats(ts.getStats(), "StepStatistics for " + ts.getTestStepString());
			}
			EPS eps = new EPS();
			recordUser.processRecord(eps, -1L);
		}

		// Part ids are numbered from 1 in the order parts appeared.
		int counter = 1;
		// Summary counts are gathered under one head/site pair for the whole file; hsrc turns the
		// PRRs into the PCR and the bin summaries.
		TesterHeadSite summary = new TesterHeadSite((short) 0xFF, (short) 0xFF);

		HeadSiteRunningSummary hsrc = new HeadSiteRunningSummary(summary, null);

		for (DUT dut : ctx.parts) {
			List<String> rBins = dut.getRBins();
			if (rBins != null) {
				rBins.forEach(rb -> outputDTR(dut.getIdStr() + "_rBin", rb));
			}
			PRR prr = new PRR();
			prr.setHead_num(dut.getCol());
			prr.setSite_num(dut.getRow());
			prr.setX_coord(dut.getCol());
			prr.setY_coord(dut.getRow());

			boolean untested = false;
			boolean masked = false;

			// Masking wins over untested: a masked part gets bin 999 and keeps it even when it is
			// also untested. A part with no pass/fail value counts as untested and gets bin 998.
			if (dut.isDeviceMask() != null && dut.isDeviceMask()) {
				prr.setAbnormalTestingEnd(true);
				dut.setNBin(999);
				binNames.put(999, "MASKED");
				masked = true;
			}
			if ((dut.isUntested() != null && dut.isUntested()) || dut.getPassFail() == null) {
				prr.setPartFailedInvalid(true);
				if (!masked) {
					dut.setNBin(998);
					binNames.put(998, "UNTESTED");
				}
				untested = true;
			}

			// Pass/fail is only recorded for parts that are neither masked nor untested.
			if (!masked && !untested) {
				prr.setPartFailed(!dut.getPassFail().isPass());
			}

			// For -32768 the hard and soft bin numbers are still set, but the software and
			// hardware bin objects are set to null.
			if (dut.getNBin() == -32768) {
				prr.setHard_bin(dut.getNBin());
				prr.setSoft_bin(dut.getNBin());
				prr.setSoftwareBin(null);
				prr.setHardwareBin(null);
			} else {
				prr.setHard_bin(dut.getNBin());
				prr.setSoft_bin(dut.getNBin());
			}

			prr.setPart_id(Integer.toString(counter++));

			spry.util.Counter testCounts = partTestCounts.get(dut);
			prr.setNum_test(testCounts == null ? 0 : (int) testCounts.getCount());

			recordUser.processRecord(prr, -1L);

			hsrc.addPartInsertion(prr);
		}

		ctx.parts.clear();

		WRR wrr = new WRR();
		wrr.setWafer_id(ctx.waferId);
		wrr.setExc_desc(ctx.waferExec);
		wrr.setFinishDate(ctx.mrr.getFinishDate());
		recordUser.processRecord(wrr, -1L);

		if (ctx.runStats != null) {
			outputStats(ctx.runStats, "RunStatistics");
		}
		
		for (BoardInfo board : ctx.boards) {
			GDR gdr = board.getAsGDR();
			recordUser.processRecord(gdr, -1L);
		}
		
		recordUser.processRecord(hsrc.getPcr(), -1L);
		

		// Bin summaries are named from binNames; a bin number without an entry gets a null name.
		hsrc.getHardBinSummaries().forEach(hbr -> {
			hbr.setHbin_nam(binNames.get(hbr.getHbin_num()));
			recordUser.processRecord(hbr, -1L);
		});
		hsrc.getSoftBinSummaries().forEach(sbr -> {
			sbr.setSbin_nam(binNames.get(sbr.getSbin_num()));
			recordUser.processRecord(sbr, -1L);
		});

		// Each TSR is built for the same summary head/site used for the PCR.
		testSummaries.values().forEach(bs -> {
			recordUser.processRecord(bs.createTsr(null, summary), -1L);
		});

		recordUser.processRecord(ctx.mrr, -1L);

		recordUser.finish();
	}

	/**
	 * POWER_LIMITS rows collected while parsing are turned into LimitEntry objects here and
	 * attached to the step they name; rows for unknown steps are dropped.
	 */
	private void parseLimits(ReadContext ctx) {
		for (String limStr : ctx.limitRows) {
			LimitEntry entry = LimitEntry.fromLimitString(limStr);
			if (ctx.testSteps.containsKey(entry.step)) {
				ctx.testSteps.get(entry.step).addLimitEntry(entry);
			}
		}
	}

	/**
	 * Writes one PMR per pin index and one PGR per group. Pin indexes are 1-based positions in
	 * ctx.pins, so index i names pins.get(i-1); the first label seen has index 1 and name
	 * pins.get(0). Groups come out in HashMap iteration order, which need not match the order they
	 * were seen.
	 */
	private void outputPins(ReadContext ctx) {
		// A non-null pin list implies pinGroups exists, since addBitLabelValue adds to a group
		// created by addSerialBitLabel.
		if (ctx.pins == null) {
			return;
		}

		for (Entry<String, PinGroup> pgEntry : ctx.pinGroups.entrySet()) {
			PinGroup pg = pgEntry.getValue();
			int[] indexes = new int[pg.getIndexes().size()];
			int tableIndex = 0;
			for (Integer i : pg.getIndexes()) {
				PMR pmr = new PMR();
				pmr.setPmr_indx(i);
				pmr.setLog_nam(ctx.pins.get(i-1));
				pmr.setChan_nam(ctx.pins.get(i-1));
				pmr.setPhy_nam(pmr.getChan_nam());
				recordUser.processRecord(pmr, -1L);
				indexes[tableIndex++] = i;
			}
			PGR pgr = new PGR();
			pgr.setGrp_indx(pg.getGroupIndex());
			pgr.setGrp_nam(pg.getLabel());
			pgr.setIndx_cnt(pg.getIndexes().size());
			pgr.setPmr_indx(indexes);
			recordUser.processRecord(pgr, -1L);
		}
	}
	
	/**
	 * Writes one GDR naming the step and listing its pin indexes, with a type code set alongside
	 * each value; a step without pins writes nothing.
	 */
	private void outputStepPinMap(TestStep ts) {
		List<Integer> pins = ts.getPins();
		
		if (pins == null || pins.isEmpty()) {
			return;
		}
		GDR gdr = new GDR();
		gdr.setFld_cnt(2 + pins.size());
		int[] valueTypes = new int[2 + pins.size()];
		valueTypes[0] = 10;
		valueTypes[1] = 10;
		Object[] values = new Object[valueTypes.length];
		values[0] = "StepPinMap";
		values[1] = ts.getTestStepString();
		int index = 2;
		for (Integer p : pins) {
			valueTypes[index] = 6;
			values[index] = p;
			index++;
		}
		gdr.setValueTypes(valueTypes);
		gdr.setGen_data(values);
		recordUser.processRecord(gdr, -1L);
	}

	/**
	 * Packs the part step's serial bitmap words into a BitArray and writes it as a four-field GDR
	 * tagged with the step and DUT id strings.
	 */
	private void outputPartBitMap(PartTestStep pts) {
		List<Long> bitMapValues = pts.getBitMapValues();
		if (bitMapValues == null) {
			return;
		}
		BitArray ba = BitArray.fromIntList(bitMapValues);
		GDR gdr = new GDR();
		gdr.setFld_cnt(4);
		Object[] values = new Object[4];
		values[3] = ba;
		values[0] = "DUTStepBitMap";
		values[1] = pts.getTs().getTestStepString();
		values[2] = pts.getDut().getIdStr();
		int[] valueTypes = new int[4];
		valueTypes[0] = 10;
		valueTypes[1] = 10;
		valueTypes[2] = 10;
		valueTypes[3] = 12;
		gdr.setValueTypes(valueTypes);
		gdr.setGen_data(values);
		recordUser.processRecord(gdr, -1L);
	}

	/**
	 * A bare label DTR comes first so the key=value DTRs after it can be attributed to this
	 * statistics block.
	 */
	private void outputStats(Statistics ts, String label) {
		outputDTR(label, null);
		outputDTR("startTime", ts.getStartTime());
		outputDTR("finishTime", ts.getFinishTime());
		outputDTR("runTime", ts.getTmRunTime());
		outputDTR("yield", Float.toString(ts.getYield()));
		outputDTR("totalRunTime", ts.getTotalRunTime());
	}

	private void outputTestStepDtrs(TestStep ts) {
		outputDTR("waferStepNum", Integer.toString(ts.getWaferStepNum()));
		outputDTR("stepNum", Integer.toString(ts.getStepNum()));
		outputDTR("stepSeqNum", Integer.toString(ts.getStepSeqNum()));
		outputDTR("cumSeqNum", Integer.toString(ts.getCumSeqNum()));
		outputDTR("StepPins", ts.getPins() == null ? "0" : Integer.toString(ts.getPins().size()));
		if (ts.getResults() != null && ts.getResults().getOvenTempSetPoint() != null)
			outputDTR("ovenTempSetPoint", ts.getResults().getOvenTempSetPoint());
	}

	/**
	 * A null value writes the key alone; otherwise "key=value", e.g. ("stepNum", "3") gives
	 * "stepNum=3".
	 */
	private void outputDTR(String key, String value) {
		DTR dtr = new DTR();
		if (value == null) {
			dtr.setText_dat(key);
		} else {
			dtr.setText_dat(String.format("%s=%s", key, value));
		}
		recordUser.processRecord(dtr, -1L);
	}

	/**
	 * Joins the non-null labels with underscores before the unit label, e.g. ("P1", "VDD", "volt")
	 * gives "P1_VDD_volt" and (null, "VDD", "cur") gives "VDD_cur".
	 */
	private String makeTestName(String patternLabel, String psLabel, String unitLabel) {
		StringBuilder sb = new StringBuilder();
		if (patternLabel != null) {
			sb.append(patternLabel).append("_");
		}
		if (psLabel != null) {
			sb.append(psLabel).append("_");
		}
		sb.append(unitLabel);
		return sb.toString();
	}

	/**
	 * For each pin, one DTR naming the pin is followed by one key=value DTR per recorded PWM
	 * field, so readers take the pin from the preceding DTR.
	 */
	private void outputPWM(Table<String, String, String> pwmValues) {
		for (String pin : pwmValues.rowKeySet()) {
			outputDTR("PWMPinName", pin);
			for (Entry<String, String> row : pwmValues.row(pin).entrySet()) {
				outputDTR(row.getKey(), row.getValue());
			}
		}
	}

	private void outputPTSBins(PartTestStep pts) {
		if (pts.getStepAbin() != null) {
			outputDTR(String.format("%s,%sstepABin", pts.getTs().getTestStepString(), pts.getDut().getIdStr()),
					pts.getStepAbin());
		}
		if (pts.getStepNBin() != null) {
			outputDTR(String.format("%s,%sstepNBin", pts.getTs().getTestStepString(), pts.getDut().getIdStr()),
					pts.getStepNBin().toString());
		}
		if (pts.getStepRBins() != null && !pts.getStepRBins().isEmpty()) {
			for (String rBin : pts.getStepRBins()) {
				outputDTR(String.format("%s,%sstepRBin", pts.getTs().getTestStepString(), pts.getDut().getIdStr()),
						rBin);
			}
		}
	}

	/**
	 * One BasicSummary per Test, created on its first result, accumulates every FTR and PTR for
	 * the TSRs.
	 */
	private void addResult(Map<Test, BasicSummary<?>> testSummaries, TestResult tr) {
		testSummaries.computeIfAbsent(tr.getTest(), t -> {
			BasicSummary<?> bs = new BasicSummary<>();
			bs.setTest(t);
			return bs;
		}).addTestResult(tr);
	}

	/**
	 * Writes one part's results for one step: StepPassFail and StepSPF FTRs, then a Channel PTR,
	 * then the buffered reading PTRs. Every record counts toward the part's test count and feeds
	 * the test summaries; reading PTRs are counted while built and summarized as they are written
	 * at the end.
	 */
	private void outputPartResults(TestStepResults tsr, PartTestStep pts, Map<Test, BasicSummary<?>> testSummaries,
			Map<DUT, spry.util.Counter> partTestCounts) {

		spry.util.Counter testCounts = partTestCounts.computeIfAbsent(pts.getDut(), dut -> new spry.util.Counter());

		// Every record for the step shares one test number and is told apart by test text; the
		// Channel PTR uses 0.
		int testNum = useCumSeqNum ? pts.getTs().getCumSeqNum() : pts.getTs().getStepNum();
		
		if (pts.getStepPF() != null) {
			FTR ftr = new FTR();
			ftr.setTest_num(testNum);
			ftr.setTest_txt("StepPassFail");
			ftr.setTestFailed(!pts.getStepPF().isPass());
			ftr.setHead_num(pts.getDut().getCol());
			ftr.setSite_num(pts.getDut().getRow());
			recordUser.processRecord(ftr, -1L);
			addResult(testSummaries, ftr);
			testCounts.increment();
		}
		
		if (pts.getStepSPF() != null) {
			FTR ftr = new FTR();
			ftr.setTest_txt("StepSPF");
			ftr.setTest_num(testNum);
			ftr.setTestFailed(!pts.getStepSPF().isPass());
			ftr.setHead_num(pts.getDut().getCol());
			ftr.setSite_num(pts.getDut().getRow());
			recordUser.processRecord(ftr, -1L);
			addResult(testSummaries, ftr);
			testCounts.increment();
		}

		String channelStr = null;
		List<PTR> ptrList = Lists.newArrayList();
		// Without step results only the FTRs above are written.
		if (tsr == null) {
			return;
		}
		List<PowerEvent> powerEvents = tsr.getPowerEvents();
		
		String eventStr = null;
		if (powerEvents != null) {
			// Looks up each power event index of this part step in the step's event list and joins
			// the events' toString values with commas, e.g. indices 0 and 2 give event 0 and event
			// 2 separated by a comma.
			eventStr = pts.getPowerEvents().stream().map(ind -> powerEvents.get(ind.intValue())).map(pe -> pe.toString()).collect(Collectors.joining(","));
		}

		for (Short i : pts.getPowerResults()) {
			List<PowerResult> prList = tsr.getPowerResults().get(i.shortValue());
			for (PowerResult pr : prList) {
				// One PTR per reading type seen on this power result, paired by position with its
				// reading value.
				for (int rts = 0; rts < pr.getReadingTypesSeen(); rts++) {
					String tName = makeTestName(pr.getPatternLabel(), pr.getPsLabel(), pr.getReadingTypes()[rts]);
					PTR ptr = new PTR();
					ptr.setTest_num(testNum);
					ptr.setTest_txt(tName);
					ptr.setResult(pr.getReadings()[rts]);
					ptr.setHead_num(pts.getDut().getCol());
					ptr.setSite_num(pts.getDut().getRow());
					if (eventStr != null && !eventStr.isEmpty())
						ptr.setAlarm_id(eventStr);
					// Units follow from the test name: a name containing "volt" gets volts,
					// otherwise a name ending in "cur" gets amps, otherwise no unit.
					if (tName.contains("volt"))
						ptr.setUnits("V");
					else if (tName.endsWith("cur"))
						ptr.setUnits("A");
					ptrList.add(ptr);
					// Limits come from the POWER_LIMITS rows attached in parseLimits; without a
					// match both limits are flagged absent.
					Pair<Float, Float> limit = pts.getTs().getLimit(tName, pr.getPsLabel(), pr.getPatternLabel());
					if (limit != null) {
						ptr.setLo_limit(limit.first);
						ptr.setHi_limit(limit.second);
					} else {
						ptr.setNoHighLimit(true);
						ptr.setNoLowLimit(true);
					}
					testCounts.increment();
				}
				// Only the channel of the last power result processed survives, so at most one
				// Channel PTR is written per part step.
				channelStr = pr.getChannelNo();
			}
			prList.clear();
		}

		if (channelStr != null) {
			// A non-numeric channel skips the Channel PTR but keeps the other results.
			try {
				int channel = Integer.parseInt(channelStr);
				PTR channelPtr = new PTR();
				channelPtr.setTest_num(0);
				channelPtr.setTest_txt("Channel");
				channelPtr.setResult(channel);
				channelPtr.setHead_num(pts.getDut().getCol());
				channelPtr.setSite_num(pts.getDut().getRow());
				channelPtr.setNoHighLimit(true);
				channelPtr.setNoLowLimit(true);
				channelPtr.setC_resfmt("%d");
				recordUser.processRecord(channelPtr, -1L);
				addResult(testSummaries, channelPtr);
				testCounts.increment();
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}

		// Reading PTRs are written after the Channel PTR even though they were built first.
		ptrList.forEach(ptr -> {
			recordUser.processRecord(ptr, -1L);
			addResult(testSummaries, ptr);
		});
	}

	/**
	 * Creates a power event from its type and time attributes and hands it to the current step
	 * results, whose event list is what pPowerEvent indices later refer to.
	 */
	private void startPowerEvent(ReadContext ctx, Iterator<Attribute> attIter) {
		PowerEvent event = new PowerEvent();
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "strPowerEventType":
				event.setType(PowerEventType.valueOf(nv.getValue()));
				break;
			case "tmPowerEventTime":
				event.setTime(nv.getValue());
				break;
			}
		}
		ctx.currentPowerEvent = event;
		ctx.currentTestStepResults.addPowerEvent(event);
	}

	/**
	 * Fills label and index on the event opened by startPowerEvent; if an index is already set, a
	 * warning is logged and the values are overwritten.
	 */
	private void addPowerEventValues(ReadContext ctx, Iterator<Attribute> attIter) {
		if (ctx.currentPowerEvent.getIndex() > -1) {
			logger.warning("Already saw event values for power event");
		}
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "strPS_Label":
				ctx.currentPowerEvent.setLabel(nv.getValue());
				break;
			case "tmPowerEventTime":
				ctx.currentPowerEvent.setIndex(Integer.parseInt(nv.getValue()));
				break;
			}
		}
	}

	/**
	 * Begins a new current PowerResult; it is registered with the step results only later, by
	 * addPowerValues, once an index is known.
	 */
	private void startPowerResults(ReadContext ctx, Iterator<Attribute> attIter) {
		String patternLabel = null;
		String readingType = null;
		String pollTime = null;
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "strPatternLabel":
				if (omitStrPatternLabel && !nv.getValue().contains("end-of-step reading")) {
					continue;
				}
				patternLabel = nv.getValue();
				break;
			case "strReadingType":
				readingType = nv.getValue();
				break;
			case "tmPollTime":
				pollTime = nv.getValue();
				break;
			}
		}

		PowerResult pr = new PowerResult();
		pr.setPatternLabel(patternLabel);
		pr.setReadingType(readingType);
		pr.setPollTime(pollTime);
		ctx.currentPowerResult = pr;
	}

	private void addPowerValues(ReadContext ctx, Iterator<Attribute> attIter) {
		int index = -1;
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "strPS_Label":
				ctx.currentPowerResult.setPsLabel(nv.getValue());
				break;
			case "unIndex":
				index = Integer.parseInt(nv.getValue());
				break;
			}
		}
		// Without unIndex the result stays current but is never added to the step, so its readings
		// are not output.
		if (index == -1) {
			return;
		}
		ctx.currentPowerResult.setIndex(index);
		ctx.currentTestStepResults.addPowerResult(ctx.currentPowerResult);
	}

	/**
	 * Takes the channel from unChannelNo; a channel that differs from the one already on this
	 * power result is logged and then replaces it.
	 */
	private void addPowerReading(ReadContext ctx, Iterator<Attribute> attIter) {
		String channel = null;
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "unChannelNo":
				channel = nv.getValue();
				break;
			}
		}
		if (ctx.currentPowerResult.getChannelNo() != null && !ctx.currentPowerResult.getChannelNo().equals(channel)) {
			logger.warning("For same power results saw old channel " + ctx.currentPowerResult.getChannelNo()
					+ " and new result " + channel);
		}
		ctx.currentPowerResult.setChannelNo(channel);
	}
		
	/**
	 * Routes a dTemperature value by which enclosing element is open, checking readings, then min,
	 * then max; the timestamp is the last tmTempDateTime attribute recorded by
	 * addBeginningKeyValue.
	 */
	private void addTempReading(ReadContext ctx, String value, boolean inTempReading, boolean inTempMin, boolean inTempMax) {
		if (inTempReading) {
			ctx.currentTempReading.addTempReading(ctx.beginningKeyValues.get("tmTempDateTime"), value);
		} else if (inTempMin) {
			ctx.currentTempReading.setMinReading(ctx.beginningKeyValues.get("tmTempDateTime"), value);
		} else if (inTempMax) {
			ctx.currentTempReading.setMaxReading(ctx.beginningKeyValues.get("tmTempDateTime"), value);
		}
	}
		
	/**
	 * Starts a temperature reading for the current test step; its values and averages arrive as
	 * text afterwards.
	 */
	private void startGlobalTempReadings(ReadContext ctx, Iterator<Attribute> attIter) {
		String tempSource = null;
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "strTempSource":
				tempSource = nv.getValue();
				break;
			}
		}
		GlobalTempReading tempReading = new GlobalTempReading();
		tempReading.setTempSource(tempSource);
		tempReading.setTestStep(ctx.currentTestStep);
		ctx.currentTempReading = tempReading;
		ctx.tempReadings.add(tempReading);
	}
	
	/**
	 * The board is added to the list before its attributes are read; a non-numeric attribute
	 * throws NumberFormatException out of readFile.
	 */
	private void startBoardInfo(ReadContext ctx, Iterator<Attribute> attIter) {
		ctx.currentBoardInfo = new BoardInfo();
		ctx.boards.add(ctx.currentBoardInfo);
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "nCM":
				ctx.currentBoardInfo.setCm(Integer.parseInt(nv.getValue()));
				break;
			case "nCMC":
				ctx.currentBoardInfo.setCmc(Integer.parseInt(nv.getValue()));
				break;
			case "nCMPG":
				ctx.currentBoardInfo.setCmpg(Integer.parseInt(nv.getValue()));
				break;
			case "nSlotNo":
				ctx.currentBoardInfo.setSlotNo(Integer.parseInt(nv.getValue()));
				break;
			}
		}
	}

	/**
	 * Either spelling of the global step number attribute selects an existing step; the new
	 * TestStepResults becomes both the step's results and the target for the power results, events
	 * and step statistics that follow.
	 */
	private void startGlobalTestPlanInfo(ReadContext ctx, Iterator<Attribute> attIter) {

		short globalCumSeqNo = -1;
		short globalStepNumber = -1;
		short globalStepSeqNo = -1;
		short globalWaferStepNo = -1;

		try {
			while (attIter.hasNext()) {
				Attribute nv = attIter.next();
				switch (nv.getName().toString()) {
				case "unGlobCumSeqNo":
					globalCumSeqNo = Short.parseShort(nv.getValue());
					break;
				case "unGlobalStepNumber":
				case "unGlobalStepNo":
					globalStepNumber = Short.parseShort(nv.getValue());
					break;
				case "unGlobStepSeqNo":
					globalStepSeqNo = Short.parseShort(nv.getValue());
					break;
				case "unGlobWaferStepNo":
					globalWaferStepNo = Short.parseShort(nv.getValue());
					break;
				}
			}

			TestStep ts = ctx.testSteps.get(globalStepNumber);
			// The step must already exist from an earlier TestSteps or SerialBitLabels element;
			// otherwise the results in this block have no target.
			if (ts == null) {
				logger.warning("Could not find test step for test step " + globalStepNumber);
				ctx.currentTestStepResults = null;
				return;
			}
			ctx.currentTestStep = ts;
			TestStepResults tsr = new TestStepResults();
			tsr.setTestStep(ts);
			ctx.currentTestStepResults = tsr;
			ts.setResults(tsr);
		} catch (NumberFormatException nfe) {
			// On a non-numeric attribute the context is left as it was.
			nfe.printStackTrace();
		}
	}
	
	/**
	 * Appends a pin label and records its 1-based position in both the current pin group and the
	 * current step, e.g. the third label overall gets index 3.
	 */
	private void addBitLabelValue(ReadContext ctx, String value) {
		if (ctx.pins == null) {
			ctx.pins = new ArrayList<>();
		}
		ctx.pins.add(value);
		ctx.currentPinGroup.getIndexes().add(ctx.pins.size());
		ctx.currentTestStep.addPin(ctx.pins.size());
	}
	
	/**
	 * Selects or creates the pin group for the sequence label and the test step for unSerBitStep,
	 * making both current for the strSerBitLabel text that follows.
	 */
	private void addSerialBitLabel(ReadContext ctx, Iterator<Attribute> attIter) {
		String label = null;
		int bitStep = -1;
		
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "strSequenceLabel":
				label = nv.getValue();
				break;
			case "unSerBitStep":
				bitStep = Integer.parseInt(nv.getValue());
				break;
			}
		}

		if (ctx.pinGroups == null) {
			ctx.pinGroups = new HashMap<>();
		}
		
		String finalLabel = label;
		
		PinGroup pinGroup = ctx.pinGroups.computeIfAbsent(label, l -> {
			PinGroup pg = new PinGroup();
			pg.setLabel(finalLabel);
			// Read before insertion, so groups are numbered 0, 1, 2 in the order their labels
			// first appear.
			pg.setGroupIndex(ctx.pinGroups.size());
			pg.indexes = new ArrayList<>();
			return pg;
		});
		
		TestStep ts = ctx.testSteps.get((short) bitStep);
		if (ts == null) {
			// Placeholder step with -1 for the other numbers; startPartTestStep fills them in
			// later because its stepSeqNum is -1.
			ts = new TestStep(-1, bitStep, -1, -1);
			ctx.testSteps.put((short) bitStep, ts);
		}
		ctx.currentTestStep = ts;
		ctx.currentPinGroup = pinGroup;
	}

	/**
	 * Finds or creates the test step by unStepNumber and links a new PartTestStep between it and
	 * the current part; that part step receives the per-part text until TestSteps ends.
	 */
	private void startPartTestStep(ReadContext ctx, Iterator<Attribute> attIter) {
		short unCumSeqNo = -1;
		short unStepNumber = -1;
		short unStepSeqNo = -1;
		short unWaferStepNo = -1;
		String stepLabel = null;

		try {
			while (attIter.hasNext()) {
				Attribute nv = attIter.next();
				switch (nv.getName().toString()) {
				case "unCumSeqNo":
					unCumSeqNo = Short.parseShort(nv.getValue());
					break;
				case "unStepNumber":
					unStepNumber = Short.parseShort(nv.getValue());
					break;
				case "unStepSeqNo":
					unStepSeqNo = Short.parseShort(nv.getValue());
					break;
				case "unWaferStepNo":
					unWaferStepNo = Short.parseShort(nv.getValue());
					break;
				case "strStepLabel":
					stepLabel = nv.getValue();
					break;
				}
			}

			TestStep ts = ctx.testSteps.get(unStepNumber);
			if (ts == null) {
				ts = new TestStep(unWaferStepNo, unStepNumber, unStepSeqNo, unCumSeqNo);
				ts.setLabel(stepLabel);
				ctx.testSteps.put(unStepNumber, ts);
			} else if (ts.getStepSeqNum() == -1) {
				ts.setStepNum(unStepNumber);
				ts.setStepSeqNum(unStepSeqNo);
				ts.setWaferStepNum(unWaferStepNo);
				ts.setCumSeqNum(unCumSeqNo);
				ts.setLabel(stepLabel);
			}
			
			PartTestStep newPTS = new PartTestStep();
			newPTS.setDut(ctx.currentPart);
			newPTS.setTs(ts);
			ts.addPartTestStep(newPTS);
			ctx.currentPTS = newPTS;

		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
	}
	
	/**
	 * A part is created only when both column and row attributes are present and parse; otherwise
	 * currentPart is not replaced.
	 */
	private void startPart(ReadContext ctx, Iterator<Attribute> attIter) {
		String colStr = null;
		String rowStr = null;

		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "unDutColumn":
				colStr = nv.getValue();
				break;
			case "unDutRow":
				rowStr = nv.getValue();
				break;
			}
		}

		if (colStr != null && rowStr != null) {
			try {
				ctx.currentPart = new DUT(Short.parseShort(colStr), Short.parseShort(rowStr));
				ctx.parts.add(ctx.currentPart);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				logger.warning(nfe.toString());
			}
		}
	}

	private void setUDField(ReadContext ctx, String value) {
		// The field name is taken from the strUDFieldValue element's own attributes, falling back
		// to a strUDFieldName attribute; text without a name is dropped.
		String name = ctx.beginningKeyValues.get("strUDFieldValue");
		if (name == null) {
			name = ctx.beginningKeyValues.get("strUDFieldName");
		}
		if (name != null) {
			if (ctx.udPairs == null) {
				ctx.udPairs = new HashMap<>();
			}
			ctx.udPairs.put(name, value);
			// A repeated name replaces the earlier udPairs value, but every POWER_LIMITS row is
			// kept in order for parseLimits.
			if (name.equals("POWER_LIMITS")) {
				saveLimits(ctx, value);
			}
		}
	}

	private void saveLimits(ReadContext ctx, String value) {
		ctx.limitRows.add(value);		
	}

	/**
	 * Attribute values accumulate in one map that is never cleared, so a key keeps its last value
	 * until another element overwrites it.
	 */
	private void addBeginningKeyValue(ReadContext ctx, Iterator<Attribute> attIter) {
		if (ctx.beginningKeyValues == null) {
			ctx.beginningKeyValues = new LinkedHashMap<>();
		}
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			ctx.beginningKeyValues.put(nv.getName().toString(), nv.getValue());
		}
	}

	/**
	 * PWM field values go to the current part step under the pin named by the last strPWMPinName
	 * attribute; text of PWMData itself is skipped.
	 */
	private void addPWM(ReadContext ctx, String name, String value) {
		String pinName = ctx.beginningKeyValues.get("strPWMPinName");
		if (pinName == null) {
			logger.warning("Could not find PWM pin name for " + name + " " + value);
			return;
		}
		if (name.equals("PWMData")) {
			return;
		}
		ctx.currentPTS.addPwm(pinName, name, value);
	}

	/**
	 * The value is stored under the last strFieldName attribute seen.
	 */
	private void addDieId(ReadContext ctx, String value) {
		String name = ctx.beginningKeyValues.get("strFieldName");
		ctx.currentPTS.addAnalysisValue(name, value);
	}

	/**
	 * Step statistics attach to the step of the current results block, so a GlobalTestplanInfo
	 * element must precede them.
	 */
	private void startStepStatistics(ReadContext ctx) {
		ctx.currentStats = new Statistics();
		ctx.currentTestStepResults.getTestStep().setStats(ctx.currentStats);
	}
	
	/**
	 * Run statistics also become currentStats, so the time and yield text that follows fills them.
	 */
	private void startRunStatistics(ReadContext ctx) {
		ctx.runStats = new Statistics();
		ctx.currentStats = ctx.runStats;
	}
	
	public void reportHeaderHandler() {}

	@Override
	public void abortReading() {}
	
	/**
	 * Output defaults to the input's base name plus ".stdf" in the working directory, or inside
	 * stdf when it is a directory. Transient options are set for the run and restored on success
	 * and failure alike; any failure returns null.
	 */
	public static Pair<DataFile, DataStore> createDataFromXml(File inp, File stdf, String args) {
		String defaultName = FileUtils.getBaseName(inp) + ".stdf";

		BasicSummaryList.setGenerateSiteSummaries(false);

		if (stdf == null) {
			stdf = new File(defaultName);
		} else if (stdf.isDirectory()) {
			File outputDir = stdf;
			stdf = new File(outputDir, defaultName);
		}

		NewOptionsManager.getInstance().setTransientOption("Save All Test Info In Every Record");
		NewOptionsManager.getInstance().unsetTransientOption("Store Part Test Time As Test");
		NewOptionsManager.getInstance().setTransientOption("Allow Multiple Tests Per Number");
		NewOptionsManager.getInstance().setTransientOption("Allow Multiple Tests Per Name");
		DataFile df = new DataFile(stdf);

		// readFile sends records to recordUser, so the generator must register its record user on
		// this importer through addRecordUser before readFile runs.
		XmlToStdf importer = new XmlToStdf();
		importer.args = args;
		StdfDataStore dataStore = StdfDataStoreGenerator.generateFromFile(df, importer);

		// The STDF file is written only after the whole XML has been read into the data store.
		try (InputStream is = new FileInputStream(inp)) {
			importer.readFile(is, df);
			try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(stdf))) {
				dataStore.save(outputStream, df);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			NewOptionsManager.getInstance().restoreTransientOptions();
			return null;
		}

		NewOptionsManager.getInstance().restoreTransientOptions();

		return new Pair<>(df, dataStore);
	}

	/**
	 * Returns the result for the last product checked; any exception leaves it false.
	 */
	private static boolean checkLicense() {
		System.out.println("Testing Licenses!");
		String[] products = { "xmltostdf" };
		boolean hasKey = false;
		try {
			CheckLicensing license = new CheckLicensing();
			for (String product : products) {
				hasKey = license.isOptionEnable(product);
				System.out.println(product + " has a valid license key? " + hasKey);
			}
		} catch (Exception ex) {
			System.out.println("Exception: " + ex.getMessage());
		}				
		return hasKey;
	}
	
	/**
	 * Exit codes: 1 too few arguments, 2 input not given or not found, 4 output not given, 5
	 * license check failed, 3 conversion failed, 0 success.
	 */
	public static void main(String[] args) {
		
		if(args.length < 2) {
			System.err.println("Expected arguments [--use_cum_seq or --use_test_step] [--omit_odm_seq_nos] [--include_wafer_step] [--checklicense] -i <Input xml name> -o <output stdf name>");
			System.exit(1);
		}
		
		boolean checkLicense = false;
		
		File input = null;
		File output = null;
		
		// Flags may come in any order and the last of --use_cum_seq and --use_test_step wins; -i
		// or -o as the final argument is ignored.
		for (int argIndex = 0; argIndex < args.length; argIndex++) {
			switch(args[argIndex]) {
			case "--use_cum_seq":
				useCumSeqNum = true;
				break;
			case "--use_test_step":
				useCumSeqNum = false;
				break;
			case "--include_wafer_step":
				includeWaferStep = true;
				break;
			case "--checklicense":
				checkLicense = true;
				break;
			case "--omit_odm_seq_nos":
				omitStrPatternLabel = true;
				break;
			case "--input":
			case "-i":
				if (argIndex == args.length - 1) break;
				input = new File(args[++argIndex]);
				break;
			case "--output":
			case "-o":
				if (argIndex == args.length - 1) break;
				output = new File(args[++argIndex]);
				break;
			}
		}
		
		if (input == null) {
			System.err.println("Looks like the input file is missing.");
			System.exit(2);
		}
		if (!input.exists()) {
			System.err.println("XML file " + input.getAbsolutePath() + " does not exist");
			System.exit(2);
		}
		
		if (output == null) {
			System.err.println("Looks like the output file is missing.  Here is the complete set of arguments:");
			for (String s : args) {
			    System.err.print(s);
			    System.err.print(" ");
			}
			System.err.println("");
			System.exit(4);
		}
		
		if (checkLicense && !checkLicense()) {
			System.err.println("Could not find a valid license for xmltostdf");
			System.exit(5);
		}
		
		Logger.getAnonymousLogger().info("start");
		
		// An existing output file is deleted before conversion.
		if (output.isFile()) {
			output.delete();
		}

		try {
			// The joined arguments end up in the ATR command line.
			if (createDataFromXml(input, output, Arrays.stream(args).collect(Collectors.joining(" "))) == null) {
				System.exit(3);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(3);
		}
		
		Logger.getAnonymousLogger().info("Finish");
		System.exit(0);
	}
		


	/**
	 * Mutable state shared by all handlers during one readFile call; the current* fields point at
	 * the object incoming text belongs to, and the collections are consumed by sendDataRecords.
	 */
	private static class ReadContext {
		MIR mir = new MIR();
		MRR mrr = new MRR();
		Map<Short, TestStep> testSteps = new LinkedHashMap<>(); // step number to test steps
		List<DUT> parts = Lists.newArrayList();
		DUT currentPart = null;
		PartTestStep currentPTS = null;
		
		String waferId = null;
		String waferExec = null;
		/**
		 * Created on the first element whose attributes are recorded; see addBeginningKeyValue.
		 */
		Map<String, String> beginningKeyValues = null;

		Map<String, String> udPairs = null;

		TestStepResults currentTestStepResults = null;

		PowerResult currentPowerResult = null;
		PowerEvent currentPowerEvent = null;
		Statistics currentStats = null;
		Statistics runStats = null;
		BoardInfo currentBoardInfo;
		List<BoardInfo> boards = Lists.newArrayList();
		TestStep currentTestStep = null;
		
		List<String> pins = null;
		Map<String, PinGroup> pinGroups = null;
		PinGroup currentPinGroup = null;
		
		private List<GlobalTempReading> tempReadings = Lists.newArrayList();
		private GlobalTempReading currentTempReading = null;
		
		private List<ExternalVariable> externalVariables = Lists.newArrayList();
		private ExternalVariable currentExternalVariable = null;
		
		/**
		 * Raw POWER_LIMITS text, parsed only after the document ends.
		 */
		private List<String> limitRows = new ArrayList<>();

	}
	
	/**
	 * Parses timestamps of the form yyyy-MM-dd'T'HH:mm:ss.S'Z' as UTC; null input or text that
	 * does not match yields null, and a mismatch is printed to standard error.
	 */
	private static Date getDate(String value) {
		if (value == null) {
			return null;
		}
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return df.parse(value);
		} catch (ParseException pex) {
			System.err.println("Could not use date time " + value);
			return null;
		}
	}

}
