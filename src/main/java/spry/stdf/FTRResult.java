package spry.stdf;

import java.nio.ByteBuffer;

import spry.input.DataRecord;
import spry.input.SaveInfo;
import spry.model.AbstractLightweightTestResult;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.test.AbstractTestResult;
import spry.model.test.FunctionalTest;
import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.reader.stdf.FTR;
import spry.reader.stdf.SiteTaggedRecord;

/**
 * Lightweight functional test result as held in an {@link FTRTable}. The flags are kept here;
 * the other fields ({@link FTRDetails}) are read from the table's detail file when first needed.
 */
public class FTRResult extends AbstractLightweightTestResult implements DataRecord, SiteTaggedRecord {
	private static final long serialVersionUID = 1L;

	static {
		FTR.addType();
		addTypeAs(FTRResult.class, FTR.class);
	}

	private transient FunctionalTest test;
	private short test_flg;
	private short opt_flag;
	private int detailOffset;
	private short detailLength;
	private transient FTRTable table;
	private transient FTRDetails details;

	public FTRResult() {
	}

	/** A result holding the fields of <code>ftr</code> itself, not backed by a table. */
	public FTRResult(FunctionalTest test, FTR ftr) {
		this(ftr.getPart(), test, ftr.getRecordNumber(), ftr.getTest_flg(), ftr.getOpt_flag(), 0, (short) 0,
				ftr.getTestConditionN(0), null);
		details = detailsOf(ftr);
	}

	public FTRResult(PartInsertion part, FunctionalTest test, int recordNumber, short testFlg, short optFlag,
			int detailOffset, short detailLength, TestConditionSet condition, FTRTable table) {
		this.partInsertion = part;
		this.test = test;
		this.recordNumber = recordNumber;
		this.test_flg = (short) (testFlg & 0xFF);
		this.opt_flag = (short) (optFlag & 0xFF);
		this.detailOffset = detailOffset;
		this.detailLength = detailLength;
		this.condition = condition;
		this.table = table;
	}

	private static FTRDetails detailsOf(FTR ftr) {
		FTRDetails d = new FTRDetails();
		d.cycl_cnt = ftr.getCycl_cnt();
		d.rel_vadr = ftr.getRel_vadr();
		d.rept_cnt = ftr.getRept_cnt();
		d.num_fail = ftr.getNum_fail();
		d.xfail_ad = ftr.getXfail_ad();
		d.yfail_ad = ftr.getYfail_ad();
		d.vect_off = ftr.getVect_off();
		d.rtn_icnt = ftr.getRtn_icnt();
		d.pgm_icnt = ftr.getPgm_icnt();
		d.rtn_indx = ftr.getRtn_indx();
		d.rtn_stat = ftr.getRtn_stat();
		d.pgm_indx = ftr.getPgm_indx();
		d.pgm_stat = ftr.getPgm_stat();
		d.fail_pin = ftr.getFail_pin();
		d.vect_nam = ftr.getVect_nam();
		d.time_set = ftr.getTime_set();
		d.op_code = ftr.getOp_code();
		d.alarm_id = ftr.getAlarm_id();
		d.prog_txt = ftr.getProg_txt();
		d.rslt_txt = ftr.getRslt_txt();
		d.patg_num = ftr.getPatg_num();
		d.spin_map = ftr.getSpin_map();
		return d;
	}

	private FTRDetails getDetails() {
		if (details == null) {
			details = table != null ? table.readDetails(detailOffset, detailLength) : new FTRDetails();
		}
		return details;
	}

	@Override
	public FunctionalTest getTest() {
		return test;
	}

	@Override
	public void setTest(Test test) {
		this.test = (FunctionalTest) test;
	}

	public short getTest_flg() {
		return test_flg;
	}

	public short getOpt_flag() {
		return opt_flag;
	}

	public long getCycl_cnt() { return getDetails().getCycl_cnt(); }

	public long getRel_vadr() { return getDetails().getRel_vadr(); }

	public long getRept_cnt() { return getDetails().getRept_cnt(); }

	public long getNum_fail() { return getDetails().getNum_fail(); }

	public int getXfail_ad() { return getDetails().getXfail_ad(); }

	public int getYfail_ad() { return getDetails().getYfail_ad(); }

	public short getVect_off() { return getDetails().getVect_off(); }

	public int getRtn_icnt() { return getDetails().getRtn_icnt(); }

	public int getPgm_icnt() { return getDetails().getPgm_icnt(); }

	public int[] getRtn_indx() { return getDetails().getRtn_indx(); }

	public int getRtn_indx(int index) { return getDetails().getRtn_indx()[index]; }

	public short[] getRtn_stat() { return getDetails().getRtn_stat(); }

	public short getRtn_stat(int index) { return getDetails().getRtn_stat(index); }

	public int[] getPgm_indx() { return getDetails().getPgm_indx(); }

	public int getPgm_indx(int index) { return getDetails().getPgm_indx(index); }

	public short[] getPgm_stat() { return getDetails().getPgm_stat(); }

	public short getPgm_stat(int index) { return getDetails().getPgm_stat(index); }

	public BitArray getFail_pin() { return getDetails().getFail_pin(); }

	public String getVect_nam() { return getDetails().getVect_nam(); }

	public String getTime_set() { return getDetails().getTime_set(); }

	public String getOp_code() { return getDetails().getOp_code(); }

	public String getAlarm_id() { return getDetails().getAlarm_id(); }

	public String getProg_txt() { return getDetails().getProg_txt(); }

	public String getRslt_txt() { return getDetails().getRslt_txt(); }

	public short getPatg_num() { return getDetails().getPatg_num(); }

	public BitArray getSpin_map() { return getDetails().getSpin_map(); }

	/** Fills <code>ftr</code> with this result and the test's number and name, and returns it. */
	public FTR copyIntoFtr(FTR ftr) {
		getDetails().copyIntoFTR(ftr);
		ftr.setTest(test);
		ftr.setPart(partInsertion);
		ftr.setRecordNumber(recordNumber);
		ftr.setSourceFile(getSourceFile());
		ftr.setTestConditionN(0, condition);
		ftr.setHead_num(getHead_num());
		ftr.setSite_num(getSite_num());
		ftr.setTest_flg(test_flg);
		ftr.setOpt_flag(opt_flag);
		if (test != null) {
			ftr.setTest_num(test.getNumber());
			ftr.setTest_txt(test.getName());
		}
		return ftr;
	}

	@Override
	protected boolean isTestFlag(int bit) {
		return BitArray.getFlag(test_flg, bit);
	}

	@Override
	protected void setTestFlag(int bit, boolean value) {
		test_flg = BitArray.setFlag(test_flg, bit, value);
	}

	// TestResult (a functional result has no numeric value, as in FTR)

	@Override
	public int getResultCount() {
		return 0;
	}

	@Override
	public void setResultCount(int count) {
	}

	@Override
	public float getResultN(int index) {
		return 0.0f;
	}

	@Override
	public void setResultN(int index, float value) {
	}

	@Override
	public float getResultValue() {
		return 0.0f;
	}

	/** "1" for pass, "0" for fail, "" when the result or its pass/fail flag is not valid. */
	@Override
	public String getResultString() {
		if (isCompleteResultNotValid() || isTestFailedInvalid()) {
			return "";
		}
		return isTestFailed() ? "0" : "1";
	}

	@Override
	public void setResultString(String resultString) {
		if (resultString.compareToIgnoreCase("pass") == 0 || resultString.equals("1")) {
			setTestFailed(false);
		} else if (resultString.compareToIgnoreCase("fail") == 0 || resultString.equals("0")) {
			setTestFailed(true);
		}
	}

	@Override
	public boolean isTestFailed() {
		return isTestFlag(7);
	}

	/** Not reliable, timeout, not executed or aborted (as in {@link FTR}). */
	@Override
	public boolean isCompleteResultNotValid() {
		return (test_flg & 0x3C) != 0;
	}

	@Override
	public int compareTo(TestResult other) {
		return AbstractTestResult.compareToResult(toString(), other);
	}

	// DataRecord

	@Override
	public String getRecordType() {
		return FTR.FTR_TYPE_NAME;
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer buffer) {
		copyIntoFtr(new FTR()).writeRecord(saveInfo, buffer);
	}

	@Override
	public void readRecord(ByteBuffer buffer) {
		FTR ftr = new FTR();
		ftr.readRecord(buffer);
		test_flg = (short) (ftr.getTest_flg() & 0xFF);
		opt_flag = (short) (ftr.getOpt_flag() & 0xFF);
		details = detailsOf(ftr);
		table = null;
	}
}
