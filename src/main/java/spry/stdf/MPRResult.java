package spry.stdf;

import java.nio.ByteBuffer;

import spry.input.DataRecord;
import spry.input.SaveInfo;
import spry.model.AbstractLightweightTestResult;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.test.AbstractTestResult;
import spry.model.test.MultipleParametricTest;
import spry.model.test.MultiplePartParametricTestResult;
import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.reader.stdf.MPR;
import spry.reader.stdf.SiteTaggedRecord;

/**
 * Lightweight multiple-result parametric test result as held in an {@link MPRTable}. The
 * fixed fields and the ALARM_ID (kept by the part's {@link StdfRecordList}) are kept here;
 * the arrays (RTN_STAT, RTN_RSLT, RTN_INDX) are read from the table's detail file when first needed.
 */
public class MPRResult<T extends MultipleParametricTest> extends AbstractLightweightTestResult
		implements MultiplePartParametricTestResult, DataRecord, SiteTaggedRecord {
	private static final long serialVersionUID = 1L;

	static {
		MPR.addType();
		addTypeAs(MPRResult.class, MPR.class);
	}

	private transient T test;
	private byte test_flg;
	private byte parm_flg;
	private String alarm_id;
	private int detailOffset;
	private short detailLength;
	private transient MPRTable table;
	private transient MPRDetails details;

	public MPRResult() {
	}

	/** A result holding the arrays of <code>mpr</code> itself, not backed by a table. */
	public MPRResult(T test, MPR mpr) {
		this(mpr.getPart(), test, mpr.getRecordNumber(), (byte) mpr.getTest_flg(), (byte) mpr.getParm_flg(), 0,
				(short) 0, null, mpr.getTestConditionN(0));
		details = new MPRDetails();
		details.rtn_stat = mpr.getRtn_stat() == null ? new short[0] : mpr.getRtn_stat();
		details.rtn_rslt = mpr.getRtn_rslt() == null ? new float[0] : mpr.getRtn_rslt();
		details.rtn_indx = mpr.getRtn_indx();
		alarm_id = mpr.getAlarm_id();
	}

	/**
	 * @param parmFlg the per-result flag byte stored by {@link MPRTable#add} (the MPR's PARM_FLG)
	 * @param detailOffset offset of the arrays in the table's detail file
	 */
	public MPRResult(PartInsertion part, T test, int recordNumber, byte testFlg, byte parmFlg, int detailOffset,
			short detailLength, MPRTable table, TestConditionSet condition) {
		this.partInsertion = part;
		this.test = test;
		this.recordNumber = recordNumber;
		this.test_flg = testFlg;
		this.parm_flg = parmFlg;
		this.detailOffset = detailOffset;
		this.detailLength = detailLength;
		this.table = table;
		this.condition = condition;
		if (part != null && part.getPartResultList() instanceof StdfRecordList) {
			this.alarm_id = ((StdfRecordList) part.getPartResultList()).getAlarm_id(recordNumber);
		}
	}

	private MPRDetails getDetails() {
		if (details == null) {
			if (table != null) {
				details = table.readDetails(detailOffset, detailLength);
			} else {
				details = new MPRDetails();
				details.rtn_stat = new short[0];
				details.rtn_rslt = new float[0];
			}
		}
		return details;
	}

	@Override
	public T getTest() {
		return test;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setTest(Test test) {
		this.test = (T) test;
	}

	@Override
	public short getTest_flg() {
		return (short) (test_flg & 0xFF);
	}

	public short getParm_flg() {
		return (short) (parm_flg & 0xFF);
	}

	public short[] getRtn_stat() {
		return getDetails().rtn_stat;
	}

	public short getRtn_stat(int index) {
		return getDetails().rtn_stat[index];
	}

	public void setRtn_stat(int index, short value) {
		getDetails().rtn_stat[index] = value;
	}

	public float[] getRtn_rslt() {
		return getDetails().rtn_rslt;
	}

	public float getRtn_rslt(int index) {
		return getDetails().rtn_rslt[index];
	}

	public void setRtn_rslt(int index, float value) {
		getDetails().rtn_rslt[index] = value;
	}

	public int[] getRtn_indx() {
		return getDetails().rtn_indx;
	}

	public int getRtn_indx(int index) {
		return getDetails().rtn_indx[index];
	}

	public int getRtn_icnt() { return getDetails().rtn_stat.length; }

	public int getRslt_cnt() { return getDetails().rtn_rslt.length; }

	public String getAlarm_id() { return alarm_id; }

	// the other MPR fields, read from the test

	public short getOpt_flag() { return test.getOpt_flag(); }

	public short getRes_scal() { return test.getRes_scal(); }

	public short getLlm_scal() { return test.getLlm_scal(); }

	public short getHlm_scal() { return test.getHlm_scal(); }

	public float getLo_limit() { return test.getLo_limit(); }

	public float getHi_limit() { return test.getHi_limit(); }

	public float getStart_in() { return test.getStart_in(); }

	public float getIncr_in() { return test.getIncr_in(); }

	public String getUnits() { return test.getUnits(); }

	public String getUnits_in() { return test.getUnits_in(); }

	public String getC_resfmt() { return test.getC_resfmt(); }

	public String getC_llmfmt() { return test.getC_llmfmt(); }

	public String getC_hlmfmt() { return test.getC_hlmfmt(); }

	public float getLo_spec() { return test.getLo_spec(); }

	public float getHi_spec() { return test.getHi_spec(); }

	/** Fills <code>mpr</code> with this result and the test's definition, and returns it. */
	public MPR copyIntoMpr(MPR mpr) {
		MPRDetails d = getDetails();
		mpr.setTest(test);
		mpr.setPart(partInsertion);
		mpr.setRecordNumber(recordNumber);
		mpr.setSourceFile(getSourceFile());
		mpr.setTestConditionN(0, condition);
		mpr.setHead_num(getHead_num());
		mpr.setSite_num(getSite_num());
		mpr.setTest_flg(getTest_flg());
		mpr.setParm_flg(getParm_flg());
		mpr.setRtn_icnt(d.rtn_stat.length);
		mpr.setRslt_cnt(d.rtn_rslt.length);
		mpr.setRtn_stat(d.rtn_stat);
		mpr.setRtn_rslt(d.rtn_rslt);
		int[] indx = d.rtn_indx;
		if ((indx == null || indx.length != d.rtn_stat.length) && test != null) {
			indx = test.getDefaultRtn_indx();
		}
		mpr.setRtn_indx(indx != null && indx.length == d.rtn_stat.length ? indx : null);
		if (test != null) {
			mpr.setTest_num(test.getNumber());
			mpr.setTest_txt(test.getName());
			mpr.setAlarm_id(alarm_id);
			mpr.setOpt_flag(test.getOpt_flag());
			mpr.setNoLowLimit(test.getLowLimit() == null);
			mpr.setNoHighLimit(test.getHighLimit() == null);
			mpr.setRes_scal(test.getRes_scal());
			mpr.setLlm_scal(test.getLlm_scal());
			mpr.setHlm_scal(test.getHlm_scal());
			mpr.setLo_limit(test.getLo_limit());
			mpr.setHi_limit(test.getHi_limit());
			mpr.setStart_in(test.getStart_in());
			mpr.setIncr_in(test.getIncr_in());
			mpr.setUnits(test.getUnits());
			mpr.setUnits_in(test.getUnits_in());
			mpr.setC_resfmt(test.getC_resfmt());
			mpr.setC_llmfmt(test.getC_llmfmt());
			mpr.setC_hlmfmt(test.getC_hlmfmt());
			mpr.setLo_spec(test.getLo_spec());
			mpr.setHi_spec(test.getHi_spec());
		}
		return mpr;
	}

	@Override
	protected boolean isTestFlag(int bit) {
		return BitArray.getFlag(test_flg, bit);
	}

	@Override
	protected void setTestFlag(int bit, boolean value) {
		test_flg = (byte) BitArray.setFlag(test_flg, bit, value);
	}

	// TestResult

	@Override
	public int getResultCount() {
		return getDetails().rtn_rslt.length;
	}

	@Override
	public void setResultCount(int count) {
	}

	@Override
	public float getResultValue(int index) {
		return getDetails().rtn_rslt[index];
	}

	@Override
	public void setResultValue(int index, float value) {
		getDetails().rtn_rslt[index] = value;
	}

	@Override
	public float getResultValue() {
		return getResultCount() == 0 ? Float.NaN : getResultValue(0);
	}

	@Override
	public float getResultN(int index) {
		return getResultValue(index);
	}

	@Override
	public void setResultN(int index, float value) {
		setResultValue(index, value);
	}

	@Override
	public String getResultString() {
		if (isTestFailedInvalid()) return "Invalid";
		return isTestFailed() ? "Fail" : "Pass";
	}

	@Override
	public void setResultString(String resultString) {
		if (resultString.compareToIgnoreCase("pass") == 0) {
			setTestFailed(false);
		} else if (resultString.compareToIgnoreCase("fail") == 0) {
			setTestFailed(true);
		}
	}

	@Override
	public void setResultString(String resultString, int index) {
		try {
			setResultValue(index, Float.parseFloat(resultString));
		} catch (NumberFormatException e) {
			// not a number, keep the result
		}
	}

	/** Edited limits of the test decide for every result; otherwise the record's fail flag (as in {@link MPR}). */
	@Override
	public boolean isTestFailed() {
		if (isTestFlag(2) || test == null || test.isIgnoreLimits() || !test.isLimitIsEdited()) {
			return isTestFlag(7);
		}
		for (float r : getDetails().rtn_rslt) {
			if (test.getLowLimit() != null && test.getLowLimit() > r) return true;
			if (test.getHighLimit() != null && test.getHighLimit() < r) return true;
		}
		return false;
	}

	/** Alarm, not reliable, timeout, not executed, aborted, scale or drift error, oscillation. */
	@Override
	public boolean isCompleteResultNotValid() {
		return (test_flg & 0x3D) != 0 || (parm_flg & 0x07) != 0;
	}

	@Override
	public int compareTo(TestResult other) {
		return AbstractTestResult.compareToResult(toString(), other);
	}

	// DataRecord

	@Override
	public String getRecordType() {
		return MPR.MPR_TYPE_NAME;
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer buffer) {
		copyIntoMpr(new MPR()).writeRecord(saveInfo, buffer);
	}

	@Override
	public void readRecord(ByteBuffer buffer) {
		MPR mpr = new MPR();
		mpr.readRecord(buffer);
		test_flg = (byte) mpr.getTest_flg();
		parm_flg = (byte) mpr.getParm_flg();
		details = new MPRDetails();
		details.rtn_stat = mpr.getRtn_stat() == null ? new short[0] : mpr.getRtn_stat();
		details.rtn_rslt = mpr.getRtn_rslt() == null ? new float[0] : mpr.getRtn_rslt();
		details.rtn_indx = mpr.getRtn_indx();
		alarm_id = mpr.getAlarm_id();
		table = null;
	}
}
