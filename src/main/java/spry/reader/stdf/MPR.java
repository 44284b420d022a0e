/*
 * Holds one multiple-result parametric test record and turns it to and from a ByteBuffer, reading
 * and writing the fields in a fixed order, and shows its flag bytes as boolean properties.
 * readRecord first resets every field through init, then reads fields until the buffer runs out. A
 * short record therefore keeps its optional tail at the init defaults, and limitsNotRead stays
 * true unless both limits were read. getLowLimit, getHighLimit and isTestFailed weigh this
 * record's own fields against the test returned by getTest(), which wins when the record has no
 * limits or its option bits defer to it. writeRecord asks SaveInfo whether this is the first
 * record written for the test, and only that record carries the optional tail. Loading the class
 * registers the record type and its attribute names in DataRecordTypeList.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.test.AbstractMultiplePartParametricTestResult;
import spry.model.test.MultipleParametricTest;
import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.stdf.MPRResult;

/**
 * Multiple-Result Parametric Record (MPR). This class extends <code>AbstractMultiplePartParametricTestResult</code> and implements 
 * <code>DataRecord</code> and <code>SiteTaggedRecord</code>, so the record fields can be read, written and accessed directly.
 */

public class MPR extends AbstractMultiplePartParametricTestResult implements DataRecord, SiteTaggedRecord {

	private static final long serialVersionUID = 1L;

	/**
	 * Returned by getRecordType; it holds the same text as MPR_TYPE_NAME, the name used when the
	 * type is registered.
	 */
	private final String recordType = "MPR";
    
	// Fields of the STDF record
    private short parm_flg;            //	B*1 

    /**
     * Test flag byte; the accessors use 0x01 alarm, 0x02 reserved, 0x04 result not reliable, 0x08
     * timeout, 0x10 not executed, 0x20 aborted, 0x40 pass/fail not valid and 0x80 failed.
     * readRecord sign-extends the byte, so a set top bit makes the stored value negative.
     */
    private short test_flg;            //	B*1 

    /**
     * Null until readRecord reaches the optional index array; when it is null, writeRecord stops
     * after incr_in and writes no unit strings.
     */
    private int[] rtn_indx;            //	Kxu*2 

    private float hi_limit;            //	R*4 

    private String alarm_id;           //	C*n 

    private float lo_spec;             //	R*4 

    /**
     * Option byte; bits 0x10 and 0x20 make the low and high limit come from the test, and bits
     * 0x40 and 0x80 mean there is no low or high limit.
     */
    private short opt_flag;            //	B*1 

    private short res_scal;            //	I*1 

    private long test_num;             //	U*4 

    private float[] rtn_rslt;           //	Kxr*4 

    private String units_in;           //	C*n 

    private String c_llmfmt;           //	C*n 

    /**
     * One status value per index, read as nibbles; readRecord sizes the array to rtn_icnt.
     */
    private short[] rtn_stat;          //	kxN*1 

    private short site_num;            //	U*1 

    private String c_resfmt;           //	C*n 

    private String units;              //	C*n 

    /**
     * Count written just before rtn_rslt. writeRecord writes exactly this many floats, so rtn_rslt
     * must hold at least rslt_cnt entries; setRtn_rslt does not update it.
     */
    private int rslt_cnt;              //	kxu*2 

    private short hlm_scal;            //	I*1 

    private String c_hlmfmt;           //	C*n 

    private float hi_spec;             //	R*4 

    /**
     * Shared length of rtn_stat and rtn_indx for both reading and writing; the array setters leave
     * it unchanged.
     */
    private int rtn_icnt;              //	kxu*2 

    private float lo_limit;            //	R*4 

    private float incr_in;             //	R*4 

    private float start_in;            //	R*4 

    private String test_txt;           //	C*n 

    private short head_num;            //	U*1 

    private short llm_scal;            //	I*1 

	// Not part of the STDF record
    private transient int recordNumber;

    /**
     * True until a limit is read or set; while true, getLowLimit and getHighLimit fall back to the
     * test or return null. Because it is transient, Java deserialization restores it as false, not
     * true.
     */
    private transient boolean limitsNotRead = true;

    public short getParm_flg() {
        return parm_flg;
    }

	@Override
	public TestResult getLightweightCopy()
	{
		// getTest() must return a MultipleParametricTest or null, otherwise the cast throws
		// ClassCastException.
		return new MPRResult((MultipleParametricTest) getTest(), this);
	}

    public void setParm_flg(short newValue) {
        parm_flg = newValue;
    }

    @Override
    public short getTest_flg() {
        return test_flg;
    }

    public void setTest_flg(short newValue) {
        test_flg = newValue;
    }

    public int getRtn_indx(int index) {
        return rtn_indx[index];
    }

    public int[] getRtn_indx() {
        return rtn_indx;
    }

    public void setRtn_indx(int index, int newValue)
    {
    	rtn_indx[index] = newValue;
    }
    
    public void setRtn_indx(int[] newValue)
    {
    	rtn_indx = newValue;
    }

    public String getTest_txt() {
        return test_txt;
    }

    public void setTest_txt(String newValue) {
        test_txt = newValue;
    }

    public short getRes_scal() {
        return res_scal;
    }

    public void setRes_scal(short newValue){
        res_scal = newValue;
    }

	@Override
	public Float getLowLimit() {
		// The order of checks matters: an explicit no-low-limit bit wins over everything; next the
		// test's limit is used when this record has no limits or opt_flag bit 0x10 defers to it.
		// Example: opt_flag 0x10 with a test low limit of 1.5 returns 1.5 even when lo_limit is
		// 0.9.
		if(isNoLowLimit()) return null;
		if((limitsNotRead || 0 != (opt_flag & 0x10)) && getTest() != null) return test.getLowLimit();
		// No limits were read and there is no test to ask. Returning lo_limit here would report
		// the default 0 as if it were a real limit.
		if(limitsNotRead) return null;
    	return getLo_limit();
    }

	@Override
	public Float getHighLimit() {
		if(isNoHighLimit()) return null;
		// Mirrors getLowLimit, using opt_flag bits 0x80 and 0x20.
		if((limitsNotRead || 0 != (opt_flag & 0x20)) && getTest() != null) return test.getHighLimit();
		if(limitsNotRead) return null;
    	return getHi_limit();
    }

    public float getLo_limit() {
        return lo_limit;
    }

    public void setLo_limit(float newValue) {
        lo_limit = newValue;
        // Clearing the flag stops both limit getters from deferring, so after this call alone
        // getHighLimit returns the current hi_limit, even if that is the default 0.
        limitsNotRead = false;
    }

    public float getIncr_in() {
        return incr_in;
    }

    public void setIncr_in(float newValue) {
        incr_in = newValue;
    }

    public long getTest_num() {
        return test_num;
    }

    public void setTest_num(long newValue) {
        test_num = newValue;
    }

    public short getLlm_scal() {
        return llm_scal;
    }

    public void setLlm_scal(short newValue){
        llm_scal = newValue;
    }

    public short getRtn_stat(int index) {
        return rtn_stat[index];
    }

    public short[] getRtn_stat()
    {
    	return rtn_stat;
    }

    public void setRtn_stat(int index, short newValue)
    {
    	rtn_stat[index] = newValue;
    }

    /**
	 * Sets the return stat values from a <code>short[]</code>
	 * @param newValue The return stats as a <code>short[]</code>
	 */
	public void setRtn_stat(short[] newValue)
	{
		rtn_stat = newValue;
	}

    public float getStart_in() {
        return start_in;
    }

    public void setStart_in(float newValue) {
        start_in = newValue;
    }

    public short getOpt_flag() {
        return opt_flag;
    }

    public void setOpt_flag(short newValue) {
        opt_flag = newValue;
    }

    public String getC_llmfmt() {
        return c_llmfmt;
    }

    public void setC_llmfmt(String newValue) {
        c_llmfmt = newValue;
    }

    public short getHlm_scal() {
        return hlm_scal;
    }

    public void setHlm_scal(short newValue){
        hlm_scal = newValue;
    }

    /**
	 * Gets a result value stored in this record by index
	 * @return The result value represented as a <code>float</code>, or <code>Float.NaN</code> when the record
	 * holds no results
	 */
    public float getRtn_rslt(int index) {
		// A non-null array still throws ArrayIndexOutOfBoundsException for an index outside its
		// length.
		if(rtn_rslt != null)
			return rtn_rslt[index];
		return Float.NaN;
    }

    /**
	 * Gets the values stored in the rtn_rslt field
	 * @return The result values, in Java <code>float</code> format, or <code>null</code> if no values are set
	 */
    public float[] getRtn_rslt() {
        return rtn_rslt;
    }

    public void setRtn_rslt(int index, float newValue){
        rtn_rslt[index] = newValue;
    }

    public void setRtn_rslt(float[] newValue) {
        rtn_rslt = newValue;
    }

	@Override
	public float getResultValue(int index) {
		// Bridges the superclass result API to rtn_rslt, so a null array yields NaN here as well.
		return getRtn_rslt(index);
	}

	@Override
	public void setResultValue(int index, float newValue) {
		setRtn_rslt(index, newValue);
	}

    public String getUnits_in() {
        return units_in;
    }

    public void setUnits_in(String newValue) {
        units_in = newValue;
    }

    public String getC_hlmfmt() {
        return c_hlmfmt;
    }

    public void setC_hlmfmt(String newValue) {
        c_hlmfmt = newValue;
    }

    @Override
    public short getSite_num() {
        return site_num;
    }

    public void setSite_num(short newValue){
        site_num = newValue;
    }

    public String getAlarm_id() {
        return alarm_id;
    }

    public void setAlarm_id(String newValue) {
        alarm_id = newValue;
    }

    public float getHi_spec() {
        return hi_spec;
    }

    public void setHi_spec(float newValue) {
        hi_spec = newValue;
    }

    public int getRtn_icnt() {
        return rtn_icnt;
    }

    public void setRtn_icnt(int newValue){
        rtn_icnt = newValue;
    }

    public float getHi_limit() {
        return hi_limit;
    }

    public void setHi_limit(float newValue) {
        hi_limit = newValue;
        // Like setLo_limit, this clears limitsNotRead for both limits.
        limitsNotRead = false;
    }

    public float getLo_spec() {
        return lo_spec;
    }

    public void setLo_spec(float newValue) {
        lo_spec = newValue;
    }

    public String getC_resfmt() {
        return c_resfmt;
    }

    public void setC_resfmt(String newValue) {
        c_resfmt = newValue;
    }

    @Override
    public short getHead_num() {
        return head_num;
    }

    public void setHead_num(short newValue){
        head_num = newValue;
    }

    public int getRslt_cnt() {
        return rslt_cnt;
    }

    public void setRslt_cnt(int newValue){
        rslt_cnt = newValue;
    }

	@Override
	public int getResultCount() {
		// Reports rslt_cnt, not rtn_rslt.length; the two agree after readRecord, or when callers
		// keep them in step.
		return getRslt_cnt();
	}

	@Override
	public void setResultCount(int newValue) {
		setRslt_cnt(newValue);
	}

    public String getUnits() {
        return units;
    }

    public void setUnits(String newValue) {
        units = newValue;
    }

    @Override
    public int getRecordNumber() {
		return recordNumber;
	}

	@Override
	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	 public boolean isResultNotValid() {
	        // Tests the same bit 0x04 as isResultNotReliable.
	        return isResultNotReliable();
	    }

	    /**
		 * Sets the result value to not reliable. This is an alias for setResultNotReliable()
		 * @param newValue If this is <code>true</code> this sets the result not reliable flag, otherwise the result not reliable flag is cleared
		 */
	    public void setResultNotValid(boolean newValue){
	        setResultNotReliable(newValue);
	    }

	    public boolean isResultNotReliable() {
	        return 0 != (test_flg & 4);
	    }

	    public void setResultNotReliable(boolean newValue){
	        // Clearing ANDs with 0xfb, which drops bit 0x04 and also every bit above the low byte,
	        // so a sign-extended negative value becomes its unsigned byte form. Example: -124
	        // (0xff84) becomes 0x80. The other clear masks below behave the same way.
	        if(newValue) 
	            test_flg |= 4; 
	        else 
	            test_flg &= 0xfb;
	    }

	    public boolean isReserved() {
	        return 0 != (test_flg & 2);
	    }

	    public void setReserved(boolean newValue){
	        if(newValue) 
	            test_flg |= 2; 
	        else 
	            test_flg &= 0xfd;
	    }

	    public boolean isAlarm() {
	        return 0 != (test_flg & 1);
	    }

	    public void setAlarm(boolean newValue){
	        if(newValue) 
	            test_flg |= 1; 
	        else 
	            test_flg &= 0xfe;
	    }

	    @Override
	    public boolean isTestNotExecuted() {
	        return 0 != (test_flg & 16);
	    }

	    public void setTestNotExecuted(boolean newValue){
	        if(newValue) 
	            test_flg |= 16; 
	        else 
	            test_flg &= 0xef;
	    }

	    public boolean isAboveHighLimit() {
	        return 0 != (parm_flg & 8);
	    }

	    public void setAboveHighLimit(boolean newValue) {
	        if(newValue) 
	            parm_flg |= 8; 
	        else 
	            parm_flg &= 0xf7;
	    }

	    public boolean isResultEqualLowLimitPass() {
	        return 0 != (parm_flg & 0x40);
	    }

	    public void setResultEqualLowLimitPass(boolean newValue) {
	        if(newValue) 
	            parm_flg |= 0x40; 
	        else 
	            parm_flg &= 0xbf;
	    }

	    public boolean isScaleError() {
	        return 0 != (parm_flg & 1);
	    }

	    public void setScaleError(boolean newValue) {
	        if(newValue) 
	            parm_flg |= 1; 
	        else 
	            parm_flg &= 0xfe;
	    }

	    public boolean isTimeout() {
	        return 0 != (test_flg & 8);
	    }

	    public void setTimeout(boolean newValue){
	        if(newValue) 
	            test_flg |= 8; 
	        else 
	            test_flg &= 0xf7;
	    }

	    public boolean isPassFailNotValid() {
	        return 0 != (test_flg & 0x40);
	    }

	    public void setPassFailNotValid(boolean newValue){
	        if(newValue) 
	            test_flg |= 0x40; 
	        else 
	            test_flg &= 0xbf;
	    }

	    @Override
	    public boolean isTestFailedInvalid() {
	    	// Maps to test flag bit 0x40, the pass/fail-not-valid bit.
	    	return isPassFailNotValid();
	    }

	    @Override
	    public void setTestFailedInvalid(boolean newValue) {
	    	setPassFailNotValid(newValue);
	    }

	    public boolean isResultEqualHighLimitPass() {
	        return 0 != (parm_flg & 0x80);
	    }

	    public void setResultEqualHighLimitPass(boolean newValue) {
	        if(newValue) 
	            parm_flg |= 0x80; 
	        else 
	            parm_flg &= 0x7f;
	    }

	    public boolean isPassedAlternateLimits() {
	        return 0 != (parm_flg & 0x20);
	    }

	    public void setPassedAlternateLimits(boolean newValue) {
	        if(newValue) 
	            parm_flg |= 0x20; 
	        else 
	            parm_flg &= 0xdf;
	    }

	    /**
	     * Uses the stored 0x80 bit unless the result is reliable, a test exists, results are
	     * present, and the test's limits are edited and not ignored; in that case it checks every
	     * result against the test's current limits instead.
	     */
	    @Override
	    public boolean isTestFailed() {
	    	// Edited limits on the test override the stored fail flag
	    	if(isResultNotValid() || test == null || rtn_rslt == null || test.isIgnoreLimits() || !test.isLimitIsEdited()) {
	    		return 0 != (test_flg & 128);
	    	}
	    	// One result outside the limits fails the whole record. Example: limits 1.0 and 2.0
	    	// with results 1.5 and 2.5 return true at the second result. A NaN result compares
	    	// false both ways and never fails, and an empty array falls through to false.
	    	for(int i = 0; i < rtn_rslt.length; ++i) {
	    		if(test.getLowLimit() != null && test.getLowLimit() > rtn_rslt[i]) {
    				return true;
				}
				else if(test.getHighLimit() != null && test.getHighLimit() < rtn_rslt[i]) {
					return true;
				}
	    		
	    	}
	    	// Every result is within the edited limits, or both limits are null, so the record
	    	// passes even if bit 0x80 is set.
	    	return false;
	    }

	    @Override
	    public void setTestFailed(boolean newValue) {
	        // Sets only the stored bit; isTestFailed ignores it when the test's limits are edited.
	        if(newValue) 
	            test_flg |= 0x80; 
	        else 
	            test_flg &= 0x7f;
	    }

	    public boolean isBelowLowLimit() {
	        return 0 != (parm_flg & 0x10);
	    }

	    public void setBelowLowLimit(boolean newValue) {
	        if(newValue) 
	            parm_flg |= 0x10; 
	        else 
	            parm_flg &= 0xef;
	    }

	    public boolean isNoHighLimit() {
	        // getHighLimit checks this first, so a set bit hides both the record's limit and the
	        // test's limit.
	        return 0 != (opt_flag & 0x80);
	    }

	    public void setNoHighLimit(boolean newValue){
	        if(newValue) 
	            opt_flag |= 0x80; 
	        else 
	            opt_flag &= 0x7f;
	    }

	    public boolean isNoLowLimit() {
	        return 0 != (opt_flag & 0x40);
	    }

	    public void setNoLowLimit(boolean newValue){
	        if(newValue) 
	            opt_flag |= 0x40; 
	        else 
	            opt_flag &= 0xbf;
	    }

	    public boolean isTestAborted() {
	        return 0 != (test_flg & 0x20);
	    }

	    public void setTestAborted(boolean newValue){
	        if(newValue) 
	            test_flg |= 0x20; 
	        else 
	            test_flg &= 0xdf;
	    }

	    public boolean isOscillationDetected() {
	        return 0 != (parm_flg & 4);
	    }

	    public void setOscillationDetected(boolean newValue) {
	        if(newValue)
	            parm_flg |= 4; 
	        else 
	            parm_flg &= 0xfb;
	    }

	    public boolean isDriftError() {
	        return 0 != (parm_flg & 2);
	    }

	    public void setDriftError(boolean newValue) {
	        if(newValue) 
	            parm_flg |= 2; 
	        else 
	            parm_flg &= 0xfd;
	    }

		public boolean isAlarmDetected() {
			return BitArray.getFlag(getTest_flg(), 0);
		}
		
		public boolean isTimeoutOccurred() {
			return BitArray.getFlag(getTest_flg(), 3);
		}
		
		@Override
		public boolean isCompleteResultNotValid() {
			// True when any listed condition holds; isResultNotValid and isResultNotReliable test
			// the same bit 0x04.
			return isAlarmDetected() || isResultNotValid() || isResultNotReliable() || isTimeoutOccurred()
					 || isTestNotExecuted() || isTestAborted() || isScaleError() || isDriftError() || isOscillationDetected();
		}
    
	@Override
	public void readRecord(ByteBuffer bb) {

		// Resetting first means a short record cannot keep values from an earlier read into this
		// object; it also sets limitsNotRead back to true.
		init();

		try {
		    rtn_indx = null;
		    // test_num
		    // U*4
			test_num = FieldReader.readUnsignedInt(bb);
		
		    // head_num
		    // U*1
			head_num = FieldReader.readUnsignedByte(bb);
		
		    // site_num
		    // U*1
			site_num = FieldReader.readUnsignedByte(bb);
		
		    // test_flg
		    // B*1
			test_flg = (short) bb.get();
		
		    // parm_flg
		    // B*1
			parm_flg = (short) bb.get();
		
		    // rtn_icnt
		    // kxu*2
			rtn_icnt = FieldReader.readUnsignedShort(bb);
		
		    // rslt_cnt
		    // kxu*2
			rslt_cnt = FieldReader.readUnsignedShort(bb);
		
			// rtn_stat
			// k*(N*1)
			rtn_stat = new short[rtn_icnt];
			// The same index variable is used by every loop below; the nibble reader is given each
			// element's position.
			int index;
			for(index = 0; index < rtn_icnt; index++)
				rtn_stat[index] = FieldReader.readNibble(bb, index);
			// Called once, with the final count, after the loop and before the float results are
			// read.
			FieldReader.finishReadingNibbleArray(bb, index);
		
		    // rtn_rslt
		    // k*R*4
			rtn_rslt = new float[rslt_cnt];
			// rslt_cnt floats follow, and this count may differ from rtn_icnt.
			for(index = 0; index < rslt_cnt; index++)
				rtn_rslt[index] = bb.getFloat();
		
		    // test_txt
		    // C*n
		    test_txt = FieldReader.readVariableLengthString(bb);
		
		    // alarm_id
		    // C*n
			alarm_id = FieldReader.readVariableLengthString(bb);

		    // Everything from here on is optional. Each guard returns as soon as the buffer is
		    // empty, and every later field keeps the default set by init.
		    if(bb.remaining() < 1) return;
		    
			// opt_flag
			// B*1
		    opt_flag = (short) bb.get();
		    
		    if(bb.remaining() < 1) return;
		
		    // res_scal
		    // I*1
		    res_scal = (short) bb.get();
		    
		    if(bb.remaining() < 1) return;
		
		    // llm_scal
		    // I*1
		    llm_scal = (short) bb.get();
		    
		    if(bb.remaining() < 1) return;
		
		    // hlm_scal
		    // I*1
		    hlm_scal = (short) bb.get();
		    
		    if(bb.remaining() < 1) return;
		
		    // lo_limit
		    // R*4
		    lo_limit = bb.getFloat();
		    
		    if(bb.remaining() < 1) return;
		
		    // hi_limit
		    // R*4
		    hi_limit = bb.getFloat();
		    
		    // Reached only when both lo_limit and hi_limit were read, so a record that ends after
		    // lo_limit still defers to the test's limits.
		    limitsNotRead = false;
		    
		    if(bb.remaining() < 1) return;
		
		    // start_in
		    // R*4
		    start_in = bb.getFloat();
		    
		    if(bb.remaining() < 1) return;
		
		    // incr_in
		    // R*4
		    incr_in = bb.getFloat();
		    
		    if(bb.remaining() < 1) return;
		
		    // rtn_indx
		    // k*kxU*2
		    rtn_indx = new int[rtn_icnt];
			for(index = 0; index < rtn_icnt; index++) {
    		    // A partial index array returns here, leaving the unread entries at 0 and all
    		    // later fields at their defaults.
    		    if(bb.remaining() < 2) return;
		       rtn_indx[index] = FieldReader.readUnsignedShort(bb);
			}
		
		    if(bb.remaining() < 1) return;
		    // units
		    // C*n
		    units = FieldReader.readVariableLengthString(bb);
		    
		    if(bb.remaining() < 1) return;
		
		    // units_in
		    // C*n
		    units_in = FieldReader.readVariableLengthString(bb);
		    
		    if(bb.remaining() < 1) return;
		
		    // c_resfmt
		    // C*n
		    c_resfmt = FieldReader.readVariableLengthString(bb);
		    
		    if(bb.remaining() < 1) return;
		
		    // c_llmfmt
		    // C*n
		    c_llmfmt = FieldReader.readVariableLengthString(bb);
		    
		    if(bb.remaining() < 1) return;
		
		    // c_hlmfmt
		    // C*n
		    c_hlmfmt = FieldReader.readVariableLengthString(bb);
		
		    // Each spec value needs four bytes, so these two guards check for a whole float rather
		    // than a single byte.
		    if(bb.remaining() < 4) return;
		    // lo_spec
		    // R*4
		    lo_spec = bb.getFloat();
		    
		    if(bb.remaining() < 4) return;
		
		    // hi_spec
		    // R*4
		    hi_spec = bb.getFloat();
		    
			} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
					
			// Invalid lengths in the record leave the remaining fields at their defaults
			
		}
	}

	/**
	 * Writes the header bytes, then the fields in the order readRecord reads them. rtn_stat and
	 * rtn_rslt must hold at least rtn_icnt and rslt_cnt entries, and bb needs room for the whole
	 * record.
	 */
	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) { 
		
		// write 15 15 as the record header
		bb.put((byte) 15);
		bb.put((byte) 15);
		
	    // test_num
	    // U*4
	    FieldReader.writeUnsignedInt(bb, test_num);
	
	    // head_num
	    // U*1
	    FieldReader.writeUnsignedByte(bb, head_num);
	
	    // site_num
	    // U*1
	    FieldReader.writeUnsignedByte(bb, site_num);
	
	    // test_flg
	    // B*1
	    FieldReader.writeUnsignedByte(bb, test_flg);
	
	    // parm_flg
	    // B*1
	    FieldReader.writeUnsignedByte(bb, parm_flg);
	
	    // rtn_icnt
	    // kxu*2
	    FieldReader.writeUnsignedShort(bb, rtn_icnt);
	
	    // rslt_cnt
	    // kxu*2
	    FieldReader.writeUnsignedShort(bb, rslt_cnt);
	
		// rtn_stat
		// k*(N*1)
		int index = 0;
		// writeNibble returns the pending nibble byte, which is passed into each following call
		// and finally to finishWritingNibbleArray along with the final count.
		byte lastNibble = 0;
		for(index = 0; index < rtn_icnt; index++)
			lastNibble = FieldReader.writeNibble(bb, rtn_stat[index], lastNibble, index);
		FieldReader.finishWritingNibbleArray(index, bb, lastNibble);
	
	    // rtn_rslt
	    // k*R*4
		lastNibble = 0;
		for(index = 0; index < rslt_cnt; index++)
			bb.putFloat(rtn_rslt[index]);
	
		// Only the first record written for a test carries the full set of fields
    boolean writeFull = false;		
		// The first record saved for a test is marked in saveInfo, so every later record for the
		// same test gets writeFull false and a null test_txt.
		if(saveInfo.isFirstWriteForTest(getTest()))  {	
			writeFull = true;					
			saveInfo.setFirstWriteForTest(getTest());
		}
		
	    // test_txt
	    // C*n
	    FieldReader.writeVariableLengthString(bb, writeFull ? getTest_txt() : null);
	
	    // alarm_id
	    // C*n
		FieldReader.writeVariableLengthString(bb, alarm_id);
	    
		// Later records for the test end after alarm_id; readRecord handles this through its first
		// empty-buffer guard, leaving the tail at its defaults.
		if(!writeFull) return;
		
		// opt_flag
		// B*1
		FieldReader.writeUnsignedByte(bb, opt_flag);
	
	    // res_scal
	    // I*1
		FieldReader.writeUnsignedByte(bb, res_scal);
			    
	    // llm_scal
	    // I*1
		FieldReader.writeUnsignedByte(bb, llm_scal);
		
	    // hlm_scal
	    // I*1
		FieldReader.writeUnsignedByte(bb, hlm_scal);
	
	    // lo_limit
	    // R*4
	    bb.putFloat(lo_limit);
	
	    // hi_limit
	    // R*4
	    bb.putFloat(hi_limit);
	
	    // start_in
	    // R*4
	    bb.putFloat(start_in);
	
	    // incr_in
	    // R*4
	    bb.putFloat(incr_in);
	
	    // rtn_indx
	    // k*kxU*2
		if(rtn_indx == null) return;
		
		// Reached only with a non-null rtn_indx, and rtn_indx must hold rtn_icnt entries.
		for(index = 0; index < rtn_icnt; index++) {
			try {
				FieldReader.writeUnsignedShort(bb, rtn_indx[index]);
			}
			catch(NullPointerException npe) {
				npe.printStackTrace();
			}
		}
	
		// units
		// C*n
		FieldReader.writeVariableLengthString(bb, units);
		
	    // units_in
	    // C*n
	    FieldReader.writeVariableLengthString(bb, units_in);
	
	    // c_resfmt
	    // C*n
	    FieldReader.writeVariableLengthString(bb, c_resfmt);
	
	    // c_llmfmt
	    // C*n
	    FieldReader.writeVariableLengthString(bb, c_llmfmt);
	
	    // c_hlmfmt
	    // C*n
	    FieldReader.writeVariableLengthString(bb, c_hlmfmt);
	
    // lo_spec
    // R*4
    bb.putFloat(lo_spec);

    // hi_spec
    // R*4
    bb.putFloat(hi_spec);
	}

	/**
	 * Initializes the fields
	 */
	private void init() {
	    // Sets every field to the value an empty record has; readRecord calls this before it reads
	    // any byte.
	    parm_flg = 0; 
	    test_flg = 0; 
	    rtn_indx = null; 
	    test_txt = null; 
	    res_scal = 0; 
	    lo_limit = 0; 
	    incr_in = 0;
	    test_num = 0;
	    llm_scal = 0;
	    rtn_stat = null; 
	    start_in = 0;
	    opt_flag = 0;
	    c_llmfmt = null;
	    hlm_scal = 0;
	    rtn_rslt = null; 
	    units_in = null;
	    c_hlmfmt = null; 
	    site_num = 0;
	    alarm_id = null;
	    hi_spec = 0;
	    rtn_icnt = 0;
	    hi_limit = 0;
	    lo_spec = 0;
	    c_resfmt = null; 
	    head_num = 0;
	    rslt_cnt = 0;
	    units = null;
	    
	    limitsNotRead = true;
	}

	@Override
	public String getRecordType() {
		return recordType;
	}
	
	public static final String MPR_TYPE_NAME = "MPR";

	public int compareTo(DataRecord o) {
		// A null argument sorts after this record, since -1 is returned. Otherwise the toString
		// texts are compared, so the order is textual: test_num 10 sorts before 9 because '1'
		// precedes '9'.
		if(o == null) return -1;
		return this.toString().compareTo(o.toString());
	}

	private transient DataFile sourceFile = null;

	static {
		// Registers the MPR type as soon as the class is initialized.
		addType();
	}

	@Override
	public DataFile getSourceFile() {
		return sourceFile;
	}

	@Override
	public void setSourceFile(DataFile newSource) {
		sourceFile = newSource;
	}

	@Override
	public String toString() {
		// Only test_num and test_txt appear here, and compareTo orders records by this text.
		StringBuffer value = new StringBuffer();
		value.append(" test_num=").append(test_num);
		value.append(" test_txt=").append(test_txt);
		return value.toString();
	}

	/**
	 * Registers the MPR record type with its attribute names and array count fields
	 */
	public static void addType() {
		// LinkedHashSet keeps the attributes in insertion order and would drop a repeated name.
		LinkedHashSet<String> atts = new LinkedHashSet<String>();
		atts.add("recordNumber");
		atts.add("test_num");
		atts.add("head_num");
		atts.add("site_num");
		atts.add("test_flg");
		atts.add("parm_flg");
		atts.add("rtn_icnt");
		atts.add("rslt_cnt");
		atts.add("rtn_stat");
		atts.add("rtn_rslt");
		atts.add("completeResultNotValid");
		atts.add("test_txt");
		atts.add("alarm_id");
		atts.add("opt_flag");
		atts.add("res_scal");
		atts.add("llm_scal");
		atts.add("hlm_scal");
		atts.add("lo_limit");
		atts.add("hi_limit");
		atts.add("start_in");
		atts.add("incr_in");
		atts.add("rtn_indx");
		atts.add("units");
		atts.add("units_in");
		atts.add("c_resfmt");
		atts.add("c_llmfmt");
		atts.add("c_hlmfmt");
		atts.add("lo_spec");
		atts.add("hi_spec");
		atts.add("testFailed");
		atts.add("testFailedInvalid");
		atts.add("resultNotValid");
		atts.add("scaleError");
		atts.add("driftError");
		atts.add("oscillationDetected");
		atts.add("failedHigh");
		atts.add("failedLow");
		atts.add("alarmDetected");
		atts.add("resultNotReliable");
		atts.add("testNotExecuted");
		atts.add("testAborted");
		atts.add("timeoutOccurred");

		// Maps each array attribute to the field that holds its length; rtn_stat and rtn_indx
		// share rtn_icnt.
		HashMap<String, String> arrayIndexFields = new HashMap<String, String>(4);
		arrayIndexFields.put("rtn_stat", "rtn_icnt");
		arrayIndexFields.put("rtn_rslt", "rslt_cnt");
		arrayIndexFields.put("rtn_indx", "rtn_icnt");

		// The creator class is named by its qualified name as a string, not by a class reference.
		DataRecordTypeList.getInstance().addType(new DataRecordType(MPR.class, MPR_TYPE_NAME, "Multiple-Result Parametric Record",
				"spry.ui.stdf.CreateMPR", atts, arrayIndexFields));
	}
}
