package spry.stdf;

import java.nio.ByteBuffer;

import spry.input.DataRecord;
import spry.input.SaveInfo;
import spry.model.AbstractLightweightTestResult;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.test.ParametricTestResult;
import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SiteTaggedRecord;

/**
 * Lightweight parametric test result as held in a {@link PTRTable}: part, test, record number,
 * result, the two flag bytes and the ALARM_ID (kept by the part's {@link StdfRecordList}). Everything
 * else of the PTR comes from the {@link ParametricTest} (see {@link #copyIntoPtr(PTR)}).
 */
public class PTRResult<T extends ParametricTest> extends AbstractLightweightTestResult
		implements ParametricTestResult, DataRecord, SiteTaggedRecord {
	private static final long serialVersionUID = 1L;

	static {
		PTR.addType();
		addTypeAs(PTRResult.class, PTR.class);
	}

	private transient T test;
	private float result;
	private byte test_flg;
	private byte parm_flg;
	private String alarm_id;

	public PTRResult() {
	}

	public PTRResult(T test, PTR ptr) {
		this(ptr.getPart(), test, ptr.getRecordNumber(), ptr.getResult(), (byte) ptr.getTest_flg(),
				(byte) ptr.getParm_flg(), ptr.getTestConditionN(0));
		alarm_id = ptr.getAlarm_id();
	}

	public PTRResult(PartInsertion part, T test, int recordNumber, float result, byte testFlg, byte parmFlg,
			TestConditionSet condition) {
		this.partInsertion = part;
		this.test = test;
		this.recordNumber = recordNumber;
		this.result = result;
		this.test_flg = testFlg;
		this.parm_flg = parmFlg;
		this.condition = condition;
		if (part != null && part.getPartResultList() instanceof StdfRecordList) {
			this.alarm_id = ((StdfRecordList) part.getPartResultList()).getAlarm_id(recordNumber);
		}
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

	public float getResult() {
		return result;
	}

	public void setResult(float result) {
		this.result = result;
	}

	public byte getTest_flg() {
		return test_flg;
	}

	public void setTest_flg(byte test_flg) {
		this.test_flg = test_flg;
	}

	public byte getParm_flg() {
		return parm_flg;
	}

	public void setParm_flg(byte parm_flg) {
		this.parm_flg = parm_flg;
	}

	public String getAlarm_id() { return alarm_id; }

	// the other PTR fields, read from the test

	public short getOpt_flag() { return test.getOpt_flag(); }

	public short getRes_scal() { return test.getRes_scal(); }

	public short getLlm_scal() { return test.getLlm_scal(); }

	public short getHlm_scal() { return test.getHlm_scal(); }

	public float getLo_limit() { return test.getLo_limit(); }

	public float getHi_limit() { return test.getHi_limit(); }

	public String getUnits() { return test.getUnits(); }

	public String getC_resfmt() { return test.getC_resfmt(); }

	public String getC_llmfmt() { return test.getC_llmfmt(); }

	public String getC_hlmfmt() { return test.getC_hlmfmt(); }

	public float getLo_spec() { return test.getLo_spec(); }

	public float getHi_spec() { return test.getHi_spec(); }

	@Override
	protected boolean isTestFlag(int bit) {
		return BitArray.getFlag(test_flg, bit);
	}

	@Override
	protected void setTestFlag(int bit, boolean value) {
		test_flg = (byte) BitArray.setFlag(test_flg, bit, value);
	}

	/** Fills <code>ptr</code> with this result and the test's definition, and returns it. */
	public PTR copyIntoPtr(PTR ptr) {
		ptr.setTest(test);
		ptr.setPart(partInsertion);
		ptr.setRecordNumber(recordNumber);
		ptr.setSourceFile(getSourceFile());
		ptr.setTestConditionN(0, condition);
		ptr.setHead_num(getHead_num());
		ptr.setSite_num(getSite_num());
		ptr.setResult(result);
		ptr.setTest_flg((short) (test_flg & 0xFF));
		ptr.setParm_flg((short) (parm_flg & 0xFF));
		if (test != null) {
			ptr.setTest_num(test.getNumber());
			ptr.setTest_txt(test.getName());
			ptr.setAlarm_id(alarm_id);
			ptr.setOpt_flag(test.getOpt_flag());
			ptr.setNoLowLimit(test.getLowLimit() == null);
			ptr.setNoHighLimit(test.getHighLimit() == null);
			ptr.setRes_scal(test.getRes_scal());
			ptr.setLlm_scal(test.getLlm_scal());
			ptr.setHlm_scal(test.getHlm_scal());
			ptr.setLo_limit(test.getLo_limit());
			ptr.setHi_limit(test.getHi_limit());
			ptr.setUnits(test.getUnits());
			ptr.setC_resfmt(test.getC_resfmt());
			ptr.setC_llmfmt(test.getC_llmfmt());
			ptr.setC_hlmfmt(test.getC_hlmfmt());
			ptr.setLo_spec(test.getLo_spec());
			ptr.setHi_spec(test.getHi_spec());
		}
		return ptr;
	}

	// TestResult

	@Override
	public float getResultValue() {
		return result;
	}

	@Override
	public void setResultValue(float value) {
		result = value;
	}

	@Override
	public int getResultCount() {
		return 1;
	}

	@Override
	public void setResultCount(int count) {
	}

	@Override
	public float getResultN(int index) {
		if (index != 0) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return result;
	}

	@Override
	public void setResultN(int index, float value) {
		if (index == 0) {
			result = value;
		}
	}

	@Override
	public String getResultString() {
		if (isCompleteResultNotValid()) {
			return "";
		}
		return Double.toString(result);
	}

	@Override
	public void setResultString(String resultString) {
		try {
			result = Float.parseFloat(resultString);
		} catch (NumberFormatException e) {
			// not a number, keep the result
		}
	}

	/** Edited limits of the test decide; otherwise the record's fail flag (as in {@link PTR}). */
	@Override
	public boolean isTestFailed() {
		if (!isTestFlag(1) && test != null && !test.isIgnoreLimits() && test.isLimitIsEdited()) {
			if (getLowLimit() != null && getLowLimit() > result) return true;
			if (getHighLimit() != null && getHighLimit() < result) return true;
		}
		return isTestFlag(7);
	}

	/** Result not valid, not reliable, timeout, not executed, aborted, scale or drift error. */
	@Override
	public boolean isCompleteResultNotValid() {
		return (test_flg & 0x3E) != 0 || (parm_flg & 0x03) != 0;
	}

	@Override
	public int compareTo(TestResult other) {
		if (other == null) {
			return -1;
		}
		return Float.compare(result, other.getResultValue());
	}

	// DataRecord

	@Override
	public String getRecordType() {
		return PTR.PTR_TYPE_NAME;
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer buffer) {
		copyIntoPtr(new PTR()).writeRecord(saveInfo, buffer);
	}

	@Override
	public void readRecord(ByteBuffer buffer) {
		PTR ptr = new PTR();
		ptr.readRecord(buffer);
		result = ptr.getResult();
		test_flg = (byte) ptr.getTest_flg();
		parm_flg = (byte) ptr.getParm_flg();
		alarm_id = ptr.getAlarm_id();
	}
}
