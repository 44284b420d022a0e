package spry.ext.aehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.input.DataRecord;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.reader.stdf.GDR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.WIR;
import spry.stdf.FTRResult;
import spry.stdf.PTRResult;
import spry.util.NewOptionsManager;

public class XmlToStdfTest {
	private static final String PER_NUMBER = "Allow Multiple Tests Per Number";
	private static final String PER_NAME = "Allow Multiple Tests Per Name";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// two DUTs: (1,1) passes, with the power result and event of step 1; (2,1) fails step 2, with its power result
	// of step 2 under a pattern label that has no limit row
	private static final String XML = """
			<?xml version="1.0" encoding="UTF-8"?>
			<AbtsReport>
			<strLotName>LOT7</strLotName>
			<strTestPlanName>BurnIn</strTestPlanName>
			<strWaferID>W01</strWaferID>
			<strWaferNumber>1</strWaferNumber>
			<tmStartTime>2024-01-02T03:04:05.0Z</tmStartTime>
			<tmFinishTime>2024-01-02T05:04:05.0Z</tmFinishTime>
			<bRunFinished>True</bRunFinished>
			<strUDFieldValue strUDFieldName="POWER_LIMITS">1,end-of-step reading,PS1,VLL=1.0,VLH=2.0,ILL=0.1,ILH=0.5</strUDFieldValue>
			<AbtsReportData unDutColumn="1" unDutRow="1">
			 <strABin>GOOD</strABin><unNBin>1</unNBin><strPassFail>PASS</strPassFail>
			 <TestSteps unCumSeqNo="11" unStepNumber="1" unStepSeqNo="1" unWaferStepNo="3" strStepLabel="hot">
			  <strStepPassFail>PASS</strStepPassFail><pPowerResult>0</pPowerResult><pPowerEvent>0</pPowerEvent>
			 </TestSteps>
			 <TestSteps unCumSeqNo="12" unStepNumber="2" unStepSeqNo="1" unWaferStepNo="3">
			  <strStepPassFail>PASS</strStepPassFail>
			 </TestSteps>
			</AbtsReportData>
			<AbtsReportData unDutColumn="2" unDutRow="1">
			 <strABin>BAD</strABin><unNBin>2</unNBin><strPassFail>FAIL</strPassFail>
			 <TestSteps unCumSeqNo="11" unStepNumber="1" unStepSeqNo="1" unWaferStepNo="3" strStepLabel="hot">
			  <strStepPassFail>PASS</strStepPassFail>
			 </TestSteps>
			 <TestSteps unCumSeqNo="12" unStepNumber="2" unStepSeqNo="1" unWaferStepNo="3">
			  <strStepPassFail>FAIL</strStepPassFail><pPowerResult>0</pPowerResult>
			 </TestSteps>
			</AbtsReportData>
			<AbtsGlobalTestplanInfo unGlobalStepNumber="1">
			 <nOvenTempSetpoint>125</nOvenTempSetpoint>
			 <PowerResults strPatternLabel="end-of-step reading" strReadingType="avg" tmPollTime="2024-01-02T03:10:00.0Z">
			  <PowerValues strPS_Label="PS1" unIndex="0"><PowerReading unChannelNo="5">
			   <strVoltageReadingType>avolt</strVoltageReadingType><dVoltageReadingValue>1.5</dVoltageReadingValue>
			   <strCurrentReadingType>acur</strCurrentReadingType><dCurrentReadingValue>0.25</dCurrentReadingValue>
			  </PowerReading></PowerValues>
			 </PowerResults>
			 <PowerEvents strPowerEventType="OVER_CURRENT" tmPowerEventTime="2024-01-02T03:11:00.0Z">
			  <PowerEventValues strPS_Label="PS1" tmPowerEventTime="0"/>
			 </PowerEvents>
			 <GlobalTempReadings strTempSource="Oven">
			  <TempReadings tmTempDateTime="2024-01-02T03:12:00.0Z"><dTemperature>124.5</dTemperature></TempReadings>
			  <dTempAvg>124.5</dTempAvg>
			 </GlobalTempReadings>
			 <StepStatistics><dYield>50.0</dYield></StepStatistics>
			</AbtsGlobalTestplanInfo>
			<AbtsGlobalTestplanInfo unGlobalStepNumber="2">
			 <PowerResults strPatternLabel="ODM 12" strReadingType="avg" tmPollTime="2024-01-02T04:10:00.0Z">
			  <PowerValues strPS_Label="PS1" unIndex="0"><PowerReading unChannelNo="6">
			   <strVoltageReadingType>avolt</strVoltageReadingType><dVoltageReadingValue>2.5</dVoltageReadingValue>
			  </PowerReading></PowerValues>
			 </PowerResults>
			</AbtsGlobalTestplanInfo>
			<SBdInfo nCM="1" nCMC="2" nCMPG="3" nSlotNo="4"><strBdType>BIB</strBdType><strBdSerialNo>SN9</strBdSerialNo></SBdInfo>
			</AbtsReport>
			""";

	@Test
	public void convertsReportToStdf() throws Exception {
		File stdf = new File(tmp.getRoot(), "report.stdf");
		RecordBasedDataStore ds;
		// a step writes several PTRs under one test number, and every step a StepPassFail FTR: QuickEdit tells
		// them apart only with these options
		NewOptionsManager options = NewOptionsManager.getInstance();
		options.setOption(PER_NUMBER, true);
		options.setOption(PER_NAME, true);
		try {
			assertNotNull(XmlToStdf.createDataFromXml(writeXml("BurnInA"), stdf, "-i report.xml"));
			ds = DataStoreFactory.getInstance().loadDataFile(stdf);
		} finally {
			options.setOption(PER_NUMBER, false);
			options.setOption(PER_NAME, false);
		}

		List<PIR> pirs = records(ds, PIR.class);
		assertEquals(2, pirs.size());
		assertEquals(2, pirs.get(1).getHead_num());
		assertEquals(1, pirs.get(1).getSite_num());

		List<PRR> prrs = records(ds, PRR.class);
		assertEquals(2, prrs.size());
		assertFalse(prrs.get(0).isPartFailed());
		assertEquals(1, prrs.get(0).getHard_bin());
		assertTrue(prrs.get(1).isPartFailed());
		assertEquals(2, prrs.get(1).getSoft_bin());
		assertEquals(2, prrs.get(1).getX_coord());

		// test number = step number; only DUT (2,1) fails, in step 2
		assertEquals("1 1 false,1 2 false,2 1 false,2 2 true", ftrs(ds));

		PTR volt = ptr(ds, "end-of-step reading_PS1_avolt");
		assertEquals(1, volt.getTest_num());
		assertEquals(1.5f, volt.getResult(), 0f);
		assertEquals(1.0f, volt.getLo_limit(), 0f);
		assertEquals(2.0f, volt.getHi_limit(), 0f);
		assertEquals("V", volt.getUnits());
		assertEquals("OVER_CURRENT PS1 2024-01-02T03:11:00.0Z", volt.getAlarm_id());
		PTR cur = ptr(ds, "end-of-step reading_PS1_acur");
		assertEquals(0.25f, cur.getResult(), 0f);
		assertEquals(0.1f, cur.getLo_limit(), 0f);
		assertEquals(0.5f, cur.getHi_limit(), 0f);
		assertEquals("A", cur.getUnits());
		PTR odm = ptr(ds, "ODM 12_PS1_avolt"); // no limit row, no power event
		assertEquals(2, odm.getTest_num());
		assertEquals(2, odm.getHead_num());
		assertTrue(odm.isNoLowLimit() && odm.isNoHighLimit());
		assertTrue(odm.getAlarm_id() == null || odm.getAlarm_id().isEmpty());
		assertEquals(6f, ptrs(ds).stream().filter(p -> p.getTest_txt().equals("Channel") && p.getHead_num() == 2)
				.findFirst().get().getResult(), 0f);

		assertEquals(Arrays.asList("GlobalTempReading", "(1)", "Oven", "124.5"), gdr(ds, "GlobalTempReading").subList(0, 4));
		assertEquals(Arrays.asList("BoardInfo", 4, 1, 2, 3, "BIB", "SN9"), gdr(ds, "BoardInfo").subList(0, 7));

		assertEquals("W01", records(ds, WIR.class).get(0).getWafer_id());
		assertEquals("1 GOOD,2 BAD", records(ds, HBR.class).stream()
				.map(h -> h.getHbin_num() + " " + h.getHbin_nam()).collect(Collectors.joining(",")));
		assertEquals("T", records(ds, MRR.class).get(0).getDisp_cod());
	}

	@Test
	public void mainFlagsChangeTestNumbersStepStringsAndPatternLabels() throws Exception {
		File stdf = new File(tmp.getRoot(), "flags.stdf");
		assertEquals(0, runMain("--use_cum_seq", "--include_wafer_step", "--omit_odm_seq_nos", "-i",
				writeXml("BurnInB").getPath(), "-o", stdf.getPath()));
		RecordBasedDataStore ds = DataStoreFactory.getInstance().loadDataFile(stdf);

		assertEquals(11, ptr(ds, "end-of-step reading_PS1_avolt").getTest_num()); // cumulative sequence number
		assertTrue(ftrs(ds).startsWith("11 1 false"));
		assertEquals("(3_1_1_11)", gdr(ds, "GlobalTempReading").get(1));
		assertEquals(12, ptr(ds, "PS1_avolt").getTest_num()); // pattern label "ODM 12" omitted
	}

	@Test
	public void mainGivesEachReadingAndStepItsOwnTest() throws Exception {
		File stdf = new File(tmp.getRoot(), "apart.stdf");
		assertEquals(0, runMain("-i", writeXml("BurnInC").getPath(), "-o", stdf.getPath()));
		NewOptionsManager options = NewOptionsManager.getInstance();
		options.setTransientOption(PER_NUMBER);
		options.setTransientOption(PER_NAME);
		RecordBasedDataStore ds = DataStoreFactory.getInstance().loadDataFile(stdf);
		options.restoreTransientOptions();

		assertEquals("1 1 false,1 2 false,2 1 false,2 2 true", ftrs(ds)); // step 2 keeps its own StepPassFail
		PTR cur = ptr(ds, "end-of-step reading_PS1_acur"); // not stored as the step's avolt test
		assertEquals(0.25f, cur.getResult(), 0f);
		assertEquals(0.5f, cur.getHi_limit(), 0f);
		assertEquals("A", cur.getUnits());
	}

	@Test
	public void mainWritesIntoAnExistingEmptyOutputFolder() throws Exception {
		File out = tmp.newFolder("out");
		assertEquals(0, runMain("-i", writeXml("BurnInD").getPath(), "-o", out.getPath()));
		assertTrue(out.isDirectory());
		RecordBasedDataStore ds = DataStoreFactory.getInstance().loadDataFile(new File(out, "report.stdf"));
		assertEquals("LOT7", ds.getLotInsertions().get(0).getLot().getLotid());
	}

	@Test
	public void mainExitsWith2WhenInputIsMissing() throws Exception {
		File out = new File(tmp.getRoot(), "out.stdf");
		assertEquals(2, runMain("--use_cum_seq", "-o", out.getPath()));
		assertEquals(2, runMain("-i", new File(tmp.getRoot(), "none.xml").getPath(), "-o", out.getPath()));
		assertFalse(out.exists());
	}

	@Test
	public void mainExitsWith3WhenTheReportIsCut() throws Exception {
		File xml = writeXml("BurnInE");
		String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		Files.write(xml.toPath(), text.substring(0, text.length() * 2 / 3).getBytes(StandardCharsets.UTF_8));
		assertEquals(3, runMain("-i", xml.getPath(), "-o", new File(tmp.getRoot(), "cut.stdf").getPath()));
	}

	/** @param testPlan the test plan name: loaded programs are shared JVM-wide by name, with their test lists */
	private File writeXml(String testPlan) throws Exception {
		File xml = new File(tmp.getRoot(), "report.xml");
		Files.write(xml.toPath(), XML.replace("BurnIn", testPlan).getBytes(StandardCharsets.UTF_8));
		return xml;
	}

	/** runs XmlToStdf.main in its own JVM: main ends with System.exit and sets static flags */
	private int runMain(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), XmlToStdf.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		return p.exitValue();
	}

	private static <T> List<T> records(RecordBasedDataStore ds, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (Iterator<DataRecord> it = ds.getRecords(); it.hasNext();) {
			DataRecord r = it.next();
			if (type.isInstance(r)) {
				list.add(type.cast(r));
			}
		}
		return list;
	}

	/** @return "testNumber head failed" of each FTR, sorted */
	private static String ftrs(RecordBasedDataStore ds) {
		return records(ds, FTRResult.class).stream().map(f -> f.getTest().getNumber() + " " + f.getHead_num() + " "
				+ f.isTestFailed()).sorted().collect(Collectors.joining(","));
	}

	private static List<PTR> ptrs(RecordBasedDataStore ds) {
		return records(ds, PTRResult.class).stream().map(r -> r.copyIntoPtr(new PTR())).collect(Collectors.toList());
	}

	private static PTR ptr(RecordBasedDataStore ds, String name) {
		return ptrs(ds).stream().filter(p -> name.equals(p.getTest_txt())).findFirst().get();
	}

	private static List<Object> gdr(RecordBasedDataStore ds, String name) {
		return records(ds, GDR.class).stream().map(g -> Arrays.asList(g.getGen_data()))
				.filter(f -> name.equals(f.get(0))).findFirst().get();
	}
}
