package spry.reader.stdf;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.test.AbstractParametricTestResult;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.stdf.PTRResult;

public class PTR extends AbstractParametricTestResult
	implements DataRecord, SiteTaggedRecord {

	private static final transient long serialVersionUID = 1L;

	private final String recordType = "PTR";
	
	/**
	 * Bit masks in parm_flg: 1 scale error, 2 drift error, 4 oscillation, 8 above high limit, 0x10
	 * below low limit, 0x20 passed alternate limits, 0x40 result equal to low limit passes, 0x80
	 * result equal to high limit passes.
	 */
	private short  parm_flg           = 0;
	/**
	 * Bit masks in test_flg: 1 alarm, 2 result not valid, 4 result not reliable, 8 timeout, 0x10
	 * not executed, 0x20 aborted, 0x40 pass/fail not valid, 0x80 failed.
	 */
	private short  test_flg           = 0;
	
	private String test_txt;
	private short  res_scal;
	private float  lo_limit           = 0.0f;
	private long   test_num;
	private short  llm_scal;
	/**
	 * Bit masks in opt_flag: 1 default scale, 2 reserved, 4 no low spec limit, 8 no high spec
	 * limit, 0x10 default low limit, 0x20 default high limit, 0x40 no low limit, 0x80 no high
	 * limit.
	 */
	private short  opt_flag           = 0;
	private String c_llmfmt;
	private float  result;
	private short  hlm_scal;
	private String c_hlmfmt;
	private short  site_num;
	private String alarm_id;
	private float  hi_spec;
	private float  hi_limit           = 0.0f;
	private float  lo_spec;
    private String c_resfmt;
	private short  head_num;
	private String units;

    /** The one-based physical record number of this record. */
    private transient int recordNumber;

	/** The "PTR" type name. */
	public static final String PTR_TYPE_NAME = "PTR";

	/** 
	 * init()
	 *
	 * Init all the fields in this object.
	 */

	private void init()
	{
		// Only the optional trailing fields are reset, so a short record leaves them at these
		// defaults instead of values from an earlier read. The fixed fields are overwritten by the
		// read that follows.
		test_txt = null;
		res_scal = 0;
		lo_limit = 0.0f;
		llm_scal = 0;
		opt_flag = 0;
		c_llmfmt = null;
		hlm_scal = 0;
		c_hlmfmt = null;
		site_num = 0;
		alarm_id = null;
		hi_spec = 0.0f;
		hi_limit = 0.0f;
		lo_spec = 0.0f;
	    c_resfmt = null;
		units = null;

          // The limits count as read only after both lo_limit and hi_limit are present.
          limitsNotRead = true;
	}

	//****************************************************************************
	//
	// Get and Set methods
	//
	//****************************************************************************
	public short getParm_flg() {
		return parm_flg;
	}
	public void setParm_flg(short newValue) {
		parm_flg = newValue;
	}
	public short getTest_flg() {
		return test_flg;
	}
	public void setTest_flg(short newValue) {
		test_flg = newValue;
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
	public void setRes_scal(short newValue) {
		res_scal = newValue;
	}

    /** 
     * Returns the low limit, after checking the flags.
     * If there is no low limit, returns null.  If the limits were not
     * read from this record and a parametric test object is available,
     * returns the low limit of that test.
     * @return The low limit.
     */
    public Float getLowLimit()
    {
        // The no-limit flag wins over every other source, including the test's own limit.
        if (isNoLowLimit()) {
	    return null;
        }

        // With no test attached, this falls through to lo_limit, which is 0.0 when the record
        // ended before the limits.
        if ((limitsNotRead || isUseDefaultLowLimit()) && (getTest() != null)) {
	    // All limits are from the test
	    return test.getLowLimit();
	}

        // Reached only when both limits were read and the default-limit flag is clear, or when
        // there is no test.
        return getLo_limit();
    }	


    /**
     * Returns the high limit, after checking the flags.
     * If there is no high limit, returns null.  If the limits were not
     * read from this record and a parametric test object is available,
     * returns the high limit of that test.
     * @return The high limit.
     */
    public Float getHighLimit()
    {
	if ( isNoHighLimit() ) {
	    return null;
	} 

	// Same rule as getLowLimit, but checked against the high-limit flags (0x80 and 0x20).
	if ((limitsNotRead || isUseDefaultHighLimit()) && (getTest() != null)) {
	    return test.getHighLimit();
	}

	return getHi_limit();
    }

	
	public float getLo_limit() {
		return lo_limit;
	}
	public void setLo_limit(float newValue) {
		lo_limit = newValue;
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
	public void setLlm_scal(short newValue) {
		llm_scal = newValue;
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
	public float getResult() {
		return result;
	}
	public void setResult(float newValue) {
		result = newValue;
	}


    /** Returns the i-th result value associated with this test.
     *
     * @param index Zero-based index.  
     *
     * @return The i-th result value.
     */

    public float getResultN(int index)
    {
        // Index 0 lives in this record's own result field, so it must not go to the superclass
        // storage. Other indices are delegated unchanged.
        if ( index == 0 ) {
            return getResultValue(); 
        } else {
            return super.getResultN(index);
        }
    }


    /** Sets the i-th result value associated with this test.
     *
     * @param index Zero-based index.  
     * @param result The result value for this index.
     */
    public void setResultN(int index, float result)
	{
        if (index == 0) {
            setResultValue(result); 
        } else {
            super.setResultN(index, result);
        }
    }


    /** Return the primary result value.
     *
     * @return The parametric test result.
     */

    public float getResultValue()
    {
        return getResult();
    }


    /** Sets the primary result value.
     *
     * @param result The primary result value.
     */
    public void setResultValue(float result)
    {
        setResult(result);
    }


	
	public short getHlm_scal() {
		return hlm_scal;
	}
	public void setHlm_scal(short newValue) {
		hlm_scal = newValue;
	}
	public String getC_hlmfmt() {
		return c_hlmfmt;
	}
	public void setC_hlmfmt(String newValue) {
		c_hlmfmt = newValue;
	}
	public short getSite_num() {
		return site_num;
	}
	public void setSite_num(short newValue) {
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
	public float getHi_limit() {
		return hi_limit;
	}
	public void setHi_limit(float newValue) {
		hi_limit = newValue;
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
	public short getHead_num() {
		return head_num;
	}
	public void setHead_num(short newValue) {
		head_num = newValue;
	}
	public String getUnits() {
		return units;
	}
	public void setUnits(String newValue) {
		units = newValue;
	}

    /** Returns the one-based physical record number of this record. */
    public int getRecordNumber()
    {
        return recordNumber;
    }
    
    /** Defines the one-based physical record number of this record. */
    public void setRecordNumber(int recordNumber)
    {
        this.recordNumber = recordNumber;
    }

	/****************************************************************************
	 * isResultNotReliable()
	 * 
	 * @return true iff result is not reliable
	 ****************************************************************************/
	public boolean isResultNotReliable()
	{
		if ( (test_flg & 4) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setResultNotReliable(boolean newValue)
	{
	    // Each clear mask is the complement of the set mask within eight bits, for example 0xfb
	    // for 4. The clear also zeroes bits 8 to 15 of the short.
	    if (newValue)
            test_flg |= 4;
        else
            test_flg &= 0xfb;
	}
	
	/****************************************************************************
	 * isUseDefaultScale()
	 * 
	 * @return true iff use default scale
	 ****************************************************************************/
	public boolean isUseDefaultScale()
	{
		if ( (opt_flag & 1) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setUseDefaultScale(boolean newValue)
	{
	    if (newValue)
            opt_flag |= 1;
        else
            opt_flag &= 0xfe;
	}
	
	/****************************************************************************
	 * isUseDefaultHighLimit()
	 * 
	 * @return true iff use default for high limit
	 ****************************************************************************/
	public boolean isUseDefaultHighLimit()
	{
		if ( (opt_flag & 0x20) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setUseDefaultHighLimit(boolean newValue)
	{
	    if (newValue)
            opt_flag |= 0x20;
        else
            opt_flag &= 0xdf;
	}
	
	/****************************************************************************
	 * isNoHighLimit()
	 * 
	 * @return true iff no high limit
	 ****************************************************************************/
	public boolean isNoHighLimit()
	{
		if ( (opt_flag & 0x80) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setNoHighLimit(boolean newValue)
	{
	    if (newValue)
            opt_flag |= 0x80;
        else
            opt_flag &= 0x7f;
	}
	
	/****************************************************************************
	 * isResultNotValid()
	 * 
	 * @return true iff result not valid
	 ****************************************************************************/
	public boolean isResultNotValid()
	{
		if ( (test_flg & 2) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setResultNotValid(boolean newValue)
	{
	    if (newValue)
            test_flg |= 2;
        else
            test_flg &= 0xfd;
	}
	
	/****************************************************************************
	 * isAlarm()
	 * 
	 * @return true iff this test had alarm
	 ****************************************************************************/
	public boolean isAlarm()
	{
		if ( (test_flg & 1) != 0 ) {
			return true;
		} else {
			return false;
		} 
	}
	
	public void setAlarm(boolean newValue)
	{
	    if (newValue)
            test_flg |= 1;
        else
            test_flg &= 0xfe;
	}
	
	/****************************************************************************
	 * isTestNotExecuted()
	 * 
	 * @return true iff test not executed
	 ****************************************************************************/
	public boolean isTestNotExecuted()
	{
		if ( (test_flg & 0x10) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setTestNotExecuted(boolean newValue)
	{
	    if (newValue)
            test_flg |= 0x10;
        else
            test_flg &= 0xef;
	}
	
	/****************************************************************************
	 * isAboveHighLimit()
	 * 
	 * @return true iff above high limit
	 ****************************************************************************/
	public boolean isAboveHighLimit()
	{
		if ( (parm_flg & 8) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setAboveHighLimit(boolean newValue)
	{
	    if (newValue)
            parm_flg |= 8;
        else
            parm_flg &= 0xf7;
	}
	
	/****************************************************************************
	 * isNoLowSpecLimit()
	 * 
	 * @return true iff no low spec limit
	 ****************************************************************************/
	public boolean isNoLowSpecLimit()
	{
		if ( (opt_flag & 4) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setNoLowSpecLimit(boolean newValue)
	{
	    if (newValue)
            opt_flag |= 4;
        else
            opt_flag &= 0xfb;
	}
	
	/****************************************************************************
	 * isResultEqualLowLimitPass()
	 * 
	 * @return true iff result == low limit should pass
	 ****************************************************************************/
	public boolean isResultEqualLowLimitPass()
	{
		if ( (parm_flg & 0x40) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setResultEqualLowLimitPass(boolean newValue)
	{
	    if (newValue)
            parm_flg |= 0x40;
        else
            parm_flg &= 0xbf;
	}
	
	/****************************************************************************
	 * isNoHighSpecLimit()
	 * 
	 * @return true iff no high spec limit
	 ****************************************************************************/
	public boolean isNoHighSpecLimit()
	{
		if ( (opt_flag & 8) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setNoHighSpecLimit(boolean newValue)
	{
	    if (newValue)
            opt_flag |= 8;
        else
            opt_flag &= 0xf7;
	}
	
	/****************************************************************************
	 * isScaleError()
	 * 
	 * @return true iff scale error
	 ****************************************************************************/
	public boolean isScaleError()
	{
		if ( (parm_flg & 1) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setScaleError(boolean newValue)
	{
	    if (newValue)
            parm_flg |= 1;
        else
            parm_flg &= 0xfe;
	}
	
	/****************************************************************************
	 * isTimeout()
	 * 
	 * @return true iff test timed out
	 ****************************************************************************/
	public boolean isTimeout()
	{
		if ( (test_flg & 8) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setTimeout(boolean newValue)
	{
	    if (newValue)
            test_flg |= 8;
        else
            test_flg &= 0xf7;
	}

	/****************************************************************************
	 * isPassFailNotValid()
	 * 
	 * @return true iff pass/fail not valid
	 ****************************************************************************/
	public boolean isPassFailNotValid()
	{
		if ( (test_flg & 0x40) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
    public boolean isTestFailedInvalid()
	{
	    // Another name for the pass/fail-not-valid bit (0x40). It is registered under the
	    // attribute name testFailedInvalid.
	    return isPassFailNotValid();
	}
	
	public void setPassFailNotValid(boolean newValue)
	{
	    if (newValue)
            test_flg |= 0x40;
        else
            test_flg &= 0xbf;
	}
	
	
    public void setTestFailedInvalid(boolean newValue)
    {
        setPassFailNotValid(newValue);
    }

	/****************************************************************************
	 * isResultEqualHighLimitPass()
	 * 
	 * @return true iff result == high limit should pass
	 ****************************************************************************/
	public boolean isResultEqualHighLimitPass()
	{
		if ( (parm_flg & 0x80) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setResultEqualHighLimitPass(boolean newValue)
	{
	    if (newValue)
            parm_flg |= 0x80;
        else
            parm_flg &= 0x7f;
	}
	
	/****************************************************************************
	 * isPassedAlternateLimits()
	 * 
	 * @return true iff passed alternate limits
	 ****************************************************************************/
	public boolean isPassedAlternateLimits()
	{
		if ( (parm_flg & 0x20) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setPassedAlternateLimits(boolean newValue)
	{
	    if (newValue)
            parm_flg |= 0x20;
        else
            parm_flg &= 0xdf;
	}
	
	/****************************************************************************
	 * isTestFailed()
	 * 
	 * @return true iff test failed
	 ****************************************************************************/
	public boolean isTestFailed()
	{
        // Limits are rechecked only for a valid result on a test whose limits were edited and are
        // not ignored. Otherwise only the stored 0x80 bit decides.
        if ( !isResultNotValid() && 
             (test != null) && 
             !test.isIgnoreLimits() &&
             test.isLimitIsEdited() ) {

            // The comparisons are strict, so a result equal to a limit never fails here, whatever
            // the equal-passes bits in parm_flg say. For example, with low 1.0 and result 1.0 the
            // low check does not fail.
            if (getLowLimit() != null &&
                    getLowLimit().floatValue() > result) {
                return true;
            }

            if (getHighLimit() != null &&
                    getHighLimit().floatValue() < result) {
                return true;
            }
        }

		// The limit check can only add a failure. It never clears a failed bit that was read from
		// the record.
		if ( (test_flg & 0x80) != 0 ) {
			return true;
		} else {
			return false;
		}	
	}
	
	public void setTestFailed(boolean newValue)
	{
	    if (newValue)
            test_flg |= 0x80;
        else
            test_flg &= 0x7f;
	}
	
	/****************************************************************************
	 * isBelowLowLimit()
	 * 
	 * @return true iff below low limit
	 ****************************************************************************/
	public boolean isBelowLowLimit()
	{
		if ( (parm_flg & 0x10) != 0 ) {
			return true;
		} else {
			return false;
		}	
	}
	
	public void setBelowLowLimit(boolean newValue)
	{
	    if (newValue)
            parm_flg |= 0x10;
        else
            parm_flg &= 0xef;
	}
	

	/****************************************************************************
	 * isUseDefaultLowLimit()
	 * 
	 * @return true iff use default for low limit
	 ****************************************************************************/
	public boolean isUseDefaultLowLimit()
	{
		if ( (opt_flag & 0x10) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setUseDefaultLowLimit(boolean newValue)
	{
	    if (newValue)
            opt_flag |= 0x10;
        else
            opt_flag &= 0xef;
	}
	
	/** Override the AbstractParametricTestResult methods *****************************/
	
	/**
	 * getLightweightCopy()
	 * 
	 * Return a lightweight copy of this PTR. results.
	 */
	public TestResult getLightweightCopy()
	{
		// getTest() is cast to ParametricTest, so a test of any other type throws
		// ClassCastException. A null test passes through the cast.
		return new PTRResult( (ParametricTest) getTest(), this );
	}


	
	/**
	 * isCompleteResultNotValid()
	 * 
	 * @return true iff there is no valid result in this object.
	 */
	public boolean isCompleteResultNotValid()
	{
		boolean notValid;

		/* A PTR does not have a complete valid result if any of the
		 * following conditions are true:
		 * 
		 *   RESULT NOT VALID
		 *   RESULT NOT RELIABLE
		 *   TIMEOUT
		 *   TEST NOT EXECUTED
		 *   TEST ABORTED
		 *   SCALE ERROR
		 *   DRIFT ERROR
		 */
		
		if ( isResultNotValid() ||
			 isResultNotReliable() ||
			 isTimeoutOccurred() ||
			 isTestNotExecuted() ||
			 isTestAborted() ||
			 isScaleError() ||
			 isDriftError() ) {
			notValid = true;
		} else {
			notValid = false;
		}

		return notValid;
	}
	
	public boolean isAlarmDetected()
	{
		return BitArray.getFlag( getTest_flg(), 0 );
	}
	
	public boolean isTimeoutOccurred()
	{
		return BitArray.getFlag( getTest_flg(), 3 );
	}
	
	public boolean isTestAborted()
	{
		if ( (test_flg & 0x20) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setTestAborted(boolean newValue)
	{
	    if (newValue)
            test_flg |= 0x20;
        else
            test_flg &= 0xdf;
	}
	
	/****************************************************************************
	 * isReserved()
	 * 
	 * @return true iff reserved bit is on
	 ****************************************************************************/
	public boolean isReserved()
	{
		if ( (opt_flag & 2) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setReserved(boolean newValue)
	{
	    if (newValue)
            opt_flag |= 2;
        else
            opt_flag &= 0xfd;
	}
	
	/****************************************************************************
	 * isOscillationDetected()
	 * 
	 * @return true iff oscillation detected
	 ****************************************************************************/
	public boolean isOscillationDetected()
	{
		if ( (parm_flg & 4) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setOscillationDetected(boolean newValue)
	{
	    if (newValue)
            parm_flg |= 4;
        else
            parm_flg &= 0xfb;
	}
	
	/****************************************************************************
	 * isDriftError()
	 * 
	 * @return true iff drift error
	 ****************************************************************************/
	public boolean isDriftError()
	{
		if ( (parm_flg & 2) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setDriftError(boolean newValue)
	{
	    if (newValue)
            parm_flg |= 2;
        else
            parm_flg &= 0xfd;
	}
	
	/****************************************************************************
	 * isNoLowLimit()
	 * 
	 * @return true iff no low limit
	 ****************************************************************************/
	public boolean isNoLowLimit()
	{
		if ( (opt_flag & 0x40) != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setNoLowLimit(boolean newValue)
	{
	    if (newValue)
            opt_flag |= 0x40;
        else
            opt_flag &= 0xbf;
	}
	

    /**
     * Starts true so a record built without readRecord takes its limits from the attached test.
     */
    private boolean limitsNotRead = true;

	/*********************************************************************
	 * readRecord(buffer)
	 *
	 * Reads this object from the input buffer.
	 *
	 * @param bb        java.nio.ByteBuffer object for this record.
	 *********************************************************************/
	
	public void readRecord(ByteBuffer bb)
	{
	    try {
	        // Clears the trailing fields and marks the limits unread before anything is parsed.
	        init();

	        // Read the fixed portion

	        test_num = FieldReader.readUnsignedInt(bb) ;
	        // Unsigned bytes are widened into shorts so values up to 255 stay non-negative.
	        head_num = FieldReader.readUnsignedByte(bb);
	        site_num = FieldReader.readUnsignedByte(bb);
	        // bb.get() sign-extends, so a flag byte 0x80 is stored as -128. The flag tests look
	        // only at the low eight bits, which keep their values.
	        test_flg = bb.get();
	        parm_flg = bb.get();
	        result   = bb.getFloat();

	        // Test text field
	        if ( bb.remaining() < 1 ) {
	            // From here every field is optional. The record may end after any of them, and
	            // each early return keeps what was read so far.
	            return;
	        }
	        test_txt = FieldReader.readVariableLengthString(bb);

	        // Alarm id field
	        if ( bb.remaining() < 1 ) {
	            return;
	        }
	        alarm_id = FieldReader.readVariableLengthString(bb);

	        // Options flag
	        if ( bb.remaining() < 1 ) {
	            return;
	        }
	        opt_flag = bb.get();

	        // Result exponent
	        if ( bb.remaining() < 1 ) {
	            return;
	        }
	        res_scal = bb.get();

	        // Low limit exponent
	        if ( bb.remaining() < 1 ) {
	            return;
	        }
	        llm_scal = bb.get();

	        // High limit exponent
	        if ( bb.remaining() < 1 ) {
	            return;
	        }
	        hlm_scal = bb.get();

	        // Low limit
	        if ( bb.remaining() < (Float.SIZE/8) ) {
	            // Float.SIZE/8 is 4, so the limit is read only when a whole float remains.
	            return;
	        }
	        lo_limit = bb.getFloat();

	        // High limit
	        if ( bb.remaining() < (Float.SIZE/8) ) {
	            return;
	        }
	        hi_limit = bb.getFloat();
            // If the record ends after lo_limit, for example, this flag stays true and getLowLimit
            // returns the test's limit whenever a test is attached.
            limitsNotRead = false;

	        // Units
	        if ( bb.remaining() < 1 ) {
	            return;
	        }
	        units = FieldReader.readVariableLengthString(bb);

	        // Result format string
	        if ( bb.remaining() < 1 ) {
	            return;
	        }
	        c_resfmt = FieldReader.readVariableLengthString(bb);

	        // Low limit format string
	        if ( bb.remaining() < 1 ) {
	            return;
	        }
	        c_llmfmt = FieldReader.readVariableLengthString(bb);

	        // High limit format string
	        if ( bb.remaining() < 1 ) {
	            return;
	        }
	        c_hlmfmt = FieldReader.readVariableLengthString(bb);

	        // Low limit spec
	        if ( bb.remaining() < (Float.SIZE/8) ) {
	            return;
	        }
	        lo_spec = bb.getFloat();

	        // High limit spec
	        if ( bb.remaining() < (Float.SIZE/8) ) {
	            return;
	        }
	        hi_spec = bb.getFloat();

	        // Unused fields.
	        if ( bb.remaining() < (Float.SIZE/8) ) {
	            return;
	        }

	    } catch ( BufferUnderflowException e ) {
	        
	        // The STDF is occassionally invalid with regards to the
	        // number of bytes so stop reading this record immediately.
	        
	        return;
	    } catch ( Exception e ) {
	        
	        // Just eat truncated records.
	        return;
	    }
	}
		
	/*********************************************************************
	 * writeRecord(buffer)
	 *
	 * Writes this object to the output buffer.
	 *
	 * @param saveInfo  The real-time info needed for reading/writing records.
	 * @param bb        java.nio.ByteBuffer object for this record.
	 *********************************************************************/
	
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb)
	{
	    // Record type and subtype
	    bb.put( (byte) 15 );
	    // After these two bytes the fields follow readRecord's read order, so a record written
	    // here reads back field for field.
	    bb.put( (byte) 10 );
	    
	    // Write the fixed portion

	    FieldReader.writeUnsignedInt(bb, test_num);
	    FieldReader.writeUnsignedByte(bb, head_num);
	    FieldReader.writeUnsignedByte(bb, site_num);
	    FieldReader.writeUnsignedByte(bb, test_flg);
	    FieldReader.writeUnsignedByte(bb, parm_flg);
	    bb.putFloat(result);

	    // The test text field is only written for the first time 
	    // this test is written.

		boolean writeFull = false;
	    // Check first, then mark. Swapping the two calls would make even the first record for a
	    // test look like a repeat, and the full field set would never be written. With a null
	    // test, the outcome depends on how SaveInfo treats null.
	    if (saveInfo.isFirstWriteForTest(getTest())) {
			writeFull = true;
	        saveInfo.setFirstWriteForTest(getTest());
	    }

	    // Test text field
	    FieldReader.writeVariableLengthString(bb, writeFull ? test_txt : null);

	    // Alarm id field
	    FieldReader.writeVariableLengthString (bb, alarm_id);

		// Write the remaining fields only if this is the first time this
		// test has been seen.
		if (writeFull) {

			// Options flag
			FieldReader.writeUnsignedByte(bb, opt_flag);

			// Result exponent
			FieldReader.writeUnsignedByte(bb, res_scal);

			// Low limit exponent
			FieldReader.writeUnsignedByte(bb, llm_scal);

			// High limit exponent
			FieldReader.writeUnsignedByte(bb, hlm_scal);

			// Low limit
			bb.putFloat(lo_limit);

			// High limit
			bb.putFloat(hi_limit);

			// Units
			FieldReader.writeVariableLengthString(bb, units);

			// Result format string
			FieldReader.writeVariableLengthString(bb, c_resfmt);

			// Low limit format string
			FieldReader.writeVariableLengthString(bb, c_llmfmt);

			// High limit format string
			FieldReader.writeVariableLengthString(bb, c_hlmfmt);

			// Low limit spec
			bb.putFloat(lo_spec);

			// High limit spec
			bb.putFloat(hi_spec);
		}
	}
	
	/**
     * Returns the type of the record, e.g. "MIR".
     */
    public String getRecordType() {
        return recordType;
    }


	/**
     * Returns 0 if the DataRecord instances are logically the same.
     * @param o The DataRecord to compare to this one.
     */
    public int compareTo(DataRecord o)
    {
        // A null argument sorts after this record.
        if (o == null) {
            return -1;
        }
        
        // Ordering and equality rest entirely on toString, so two records are "the same" only when
        // their string forms match.
        return toString().compareTo( o.toString() );
    }

    /** The data file where we got this record. */
    private transient DataFile sourceFile = null;
    
    /**
     * Returns the data file where we got this record.
     */
    public DataFile getSourceFile() {
        // The field is transient, so this is null after deserialization until setSourceFile is
        // called again.
        return sourceFile;
    }

    /**
     * Sets the data file where we got this record.
     */
    public void setSourceFile(DataFile newSource) {
        sourceFile = newSource;
    }

	/**********************************************************************
	 * static code
	 * 
	 * Registers the record types in this file.
	 **********************************************************************/
	
	// Register this record now when this class is loaded.
	static {
		// Runs once per class load. The PTR type exists in the type list only after something has
		// loaded this class.
		addType();
	}

	/**
     * Adds this data record type to the type list.
     */
    public static void addType()
    {
        // LinkedHashSet keeps insertion order, so the attributes stay in this sequence, and a name
        // added twice is kept once.
        LinkedHashSet<String> atts = new LinkedHashSet<String>();

        atts.add( "recordNumber" );
        atts.add( "test_num" );
        atts.add( "head_num" );
        atts.add( "site_num" );
        atts.add( "test_flg" );
        atts.add( "parm_flg" );
        atts.add( "result" );
        atts.add( "completeResultNotValid" );
        atts.add( "test_txt" );
        atts.add( "alarm_id" );
        atts.add( "opt_flag" );
        atts.add( "res_scal" );
        atts.add( "llm_scal" );
        atts.add( "hlm_scal" );
        atts.add( "lo_limit" );
        atts.add( "hi_limit" );
        atts.add( "units" );
        atts.add( "c_resfmt" );
        atts.add( "c_llmfmt" );
        atts.add( "c_hlmfmt" );
        atts.add( "lo_spec" );
        atts.add( "hi_spec" );
        atts.add( "testFailed" );
        atts.add( "testFailedInvalid" );
        atts.add( "resultNotValid" );
        atts.add( "scaleError" );
        atts.add( "driftError" );
        atts.add( "oscillationDetected" );
        atts.add( "alarmDetected" );
        atts.add( "resultNotReliable" );
        atts.add( "testNotExecuted" );
        atts.add( "testAborted" );
        atts.add( "timeoutOccurred" );

        // The class, type name, description and creator class name are registered together with
        // the attribute list above.
        DataRecordTypeList.getInstance().addType(
                new DataRecordType( 
                        PTR.class, 
                        PTR_TYPE_NAME, 
                        "Parametric Test Result Record", 
                        "spry.ui.stdf.CreatePTR",
                        atts));
    }

}
