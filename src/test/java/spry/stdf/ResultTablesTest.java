package spry.stdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.input.DataRecord;
import spry.input.SaveInfo;
import spry.model.TestConditionSet;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.model.util.BitArray;
import spry.model.util.ScratchDirectory;
import spry.reader.stdf.FTR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.STR;

/**
 * A result stored in its table comes back as a lightweight result that copies into a record writing the
 * same bytes as the original; an edited result written back with setRecord reads back edited and otherwise whole.
 */
public class ResultTablesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Holders holders;
	private PRR part;

	@Before
	public void setUp() {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
		holders = new Holders();
		part = holders.part(0, 1, 2);
	}

	private <T extends PartResultTable<?>> T prepare(T table) {
		table.setTestHolder(holders);
		table.setPartResultHolder(holders.parts);
		table.setConditionList(new ArrayList<TestConditionSet>());
		return table;
	}

	private static byte[] bytes(DataRecord record) {
		ByteBuffer bb = ByteBuffer.allocate(2000);
		record.writeRecord(new SaveInfo(), bb);
		return Arrays.copyOf(bb.array(), bb.position());
	}

	@Test
	public void ptrRoundTrip() throws Exception {
		PTR ptr = new PTR();
		ptr.setTest_num(100);
		ptr.setTest_txt("VDD_CURRENT");
		ptr.setHead_num((short) 1);
		ptr.setSite_num((short) 2);
		ptr.setTest_flg((short) 0x80);
		ptr.setParm_flg((short) 0x10);
		ptr.setResult(-1.5f);
		ptr.setOpt_flag((short) 0x0E);
		ptr.setRes_scal((short) 3);
		ptr.setLo_limit(0f);
		ptr.setHi_limit(1f);
		ptr.setUnits("A");
		ptr.setC_resfmt("%7.3f");
		ptr.setTest(holders.add(new ParametricTest(ptr)));
		ptr.setPart(part);
		ptr.setTestConditionN(0, TestConditionSet.emptyTestCondition);

		PTRTable table = prepare(new PTRTable(null));
		table.add(ptr, part.getIndex(), 7);
		table.finishedAdding();
		PTRResult<?> result = table.getRecord(0, null, null);
		assertSame(part, result.getPart());
		assertSame(ptr.getTest(), result.getTest());
		assertEquals(7, result.getRecordNumber());
		assertTrue(result.isTestFailed());
		assertArrayEquals(bytes(ptr), bytes(result.copyIntoPtr(new PTR())));

		result.setResult(2.5f);
		table.setRecord(result, 0);
		table.remove(0);
		PTRResult<?> edited = table.getRecord(0, null, null);
		assertEquals(2.5f, edited.getResult(), 0f);
		assertEquals((byte) 0x80, edited.getTest_flg());
		assertEquals((byte) 0x10, edited.getParm_flg());
		table.clear();
	}

	@Test
	public void mprRoundTrip() throws Exception {
		MPR mpr = new MPR();
		mpr.setTest_num(200);
		mpr.setTest_txt("PIN_VOLTS");
		mpr.setHead_num((short) 1);
		mpr.setSite_num((short) 2);
		mpr.setParm_flg((short) 0x20);
		mpr.setRtn_icnt(3);
		mpr.setRtn_stat(new short[] { 1, 2, 3 });
		mpr.setRtn_indx(new int[] { 5, 6, 7 });
		mpr.setRslt_cnt(3);
		mpr.setRtn_rslt(new float[] { 0.1f, 0.2f, 0.3f });
		mpr.setOpt_flag((short) 0x02);
		mpr.setLo_limit(0f);
		mpr.setHi_limit(1f);
		mpr.setStart_in(1f);
		mpr.setIncr_in(0.5f);
		mpr.setUnits("V");
		mpr.setUnits_in("mA");
		mpr.setTest(holders.add(new MultipleParametricTest(mpr)));
		mpr.setPart(part);
		mpr.setTestConditionN(0, TestConditionSet.emptyTestCondition);

		MPRTable table = prepare(new MPRTable(null));
		table.add(mpr, part.getIndex(), 8);
		table.finishedAdding();
		MPRResult<?> result = table.getRecord(0, null, null);
		assertEquals(3, result.getResultCount());
		assertArrayEquals(bytes(mpr), bytes(result.copyIntoMpr(new MPR())));

		result.setResultValue(1, 9f);
		table.setRecord(result, 0);
		table.remove(0);
		MPRResult<?> edited = table.getRecord(0, null, null);
		assertArrayEquals(new float[] { 0.1f, 9f, 0.3f }, edited.getRtn_rslt(), 0f);
		assertArrayEquals(new short[] { 1, 2, 3 }, edited.getRtn_stat());
		assertEquals(0x20, edited.getParm_flg());
		table.clear();
	}

	@Test
	public void ftrRoundTrip() throws Exception {
		FTR ftr = new FTR();
		ftr.setTest_num(300);
		ftr.setTest_txt("FUNC_PATTERN");
		ftr.setHead_num((short) 1);
		ftr.setSite_num((short) 2);
		ftr.setOpt_flag((short) 0xC0);
		ftr.setCycl_cnt(1000);
		ftr.setNum_fail(2);
		ftr.setXfail_ad(-3);
		ftr.setRtn_icnt(3);
		ftr.setRtn_indx(new int[] { 1, 2, 3 });
		ftr.setRtn_stat(new short[] { 4, 5, 6 });
		ftr.setPgm_icnt(1);
		ftr.setPgm_indx(new int[] { 9 });
		ftr.setPgm_stat(new short[] { 7 });
		ftr.setFail_pin(new BitArray(new byte[] { 5, 1 }, 10));
		ftr.setVect_nam("VEC");
		ftr.setRslt_txt("HLH");
		ftr.setTest(holders.add(new FunctionalTest(ftr)));
		ftr.setPart(part);
		ftr.setTestConditionN(0, TestConditionSet.emptyTestCondition);

		FTRTable table = prepare(new FTRTable("ftrtest"));
		table.add(ftr, part.getIndex(), 9);
		table.finishedAdding();
		FTRResult result = table.getRecord(0, null, null);
		assertEquals("1", result.getResultString());
		assertArrayEquals(bytes(ftr), bytes(result.copyIntoFtr(new FTR())));

		result.setTestFailed(true);
		table.setRecord(result, 0);
		table.remove(0);
		FTRResult edited = table.getRecord(0, null, null);
		assertEquals("0", edited.getResultString());
		ftr.setTestFailed(true);
		assertArrayEquals(bytes(ftr), bytes(edited.copyIntoFtr(new FTR())));
		table.clear();
	}

	@Test
	public void editedFtrWithLargeDetailsReadsBackWhole() throws Exception {
		FTR ftr = new FTR();
		ftr.setTest_num(301);
		ftr.setTest_txt("WIDE_PATTERN");
		ftr.setHead_num((short) 1);
		ftr.setSite_num((short) 2);
		ftr.setRtn_icnt(600);
		ftr.setRtn_indx(new int[600]);
		ftr.setRtn_stat(new short[600]);
		ftr.setTest(holders.add(new FunctionalTest(ftr)));
		ftr.setPart(part);
		ftr.setTestConditionN(0, TestConditionSet.emptyTestCondition);

		FTR small = new FTR();
		small.setTest(ftr.getTest());
		small.setPart(part);
		small.setTestConditionN(0, TestConditionSet.emptyTestCondition);

		FTRTable table = prepare(new FTRTable("ftrwide"));
		table.add(ftr, part.getIndex(), 9);
		table.add(small, part.getIndex(), 10);
		table.finishedAdding();
		FTRResult result = table.getRecord(0, null, null);
		result.setTestFailed(true);
		table.setRecord(result, 0);
		table.remove(0);
		table.getRecord(1, null, null).copyIntoFtr(new FTR());
		ftr.setTestFailed(true);
		assertArrayEquals(bytes(ftr), bytes(table.getRecord(0, null, null).copyIntoFtr(new FTR())));
		table.clear();
	}

	@Test
	public void strRoundTrip() throws Exception {
		STR str = new STR();
		str.setTest_num(400);
		str.setHead_num((short) 1);
		str.setSite_num((short) 2);
		str.setLog_typ("SCAN");
		str.setTest_txt("SCAN_CHAIN");
		str.setPart(part);

		STRTable table = prepare(new STRTable(null));
		table.add(str, part.getIndex(), 10);
		table.finishedAdding();
		STR result = table.getRecord(0, null, null);
		assertSame(part, result.getPart());
		assertEquals(10, result.getRecordNumber());
		assertArrayEquals(bytes(str), bytes(result));
		table.clear();
	}
}
