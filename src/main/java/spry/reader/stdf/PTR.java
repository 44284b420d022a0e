/*
 * Holds one parametric test result: a test number, a head and a site, three flag bytes, a float
 * result, and optional text, scale, limit and format fields. readRecord fills the fields from a
 * ByteBuffer in a fixed order and stops quietly at the first optional field the buffer has no room
 * for. writeRecord writes the same order, but only the first record written for each test in a
 * save carries the optional block. Most flag accessors test or set a single bit of parm_flg,
 * test_flg or opt_flag. getLowLimit and getHighLimit choose between this record's limits and those
 * of the attached test, and isTestFailed can recompute failure from those limits.
 */
package spry.reader.stdf;

import java.util.LinkedHashSet;

import spry.input.DataRecord;
import spry.model.test.AbstractParametricTestResult;
import spry.model.test.ParametricTest;

public class PTR extends AbstractParametricTestResult implements DataRecord, SiteTaggedRecord {
    private static final long serialVersionUID = 1L;

    private final String recordType = "PTR";

    /**
     * Bit map as used by the accessors below: bit 0 scale error, 1 drift error, 2 oscillation
     * detected, 3 above high limit, 4 below low limit, 5 passed alternate limits, 6 result equal
     * to low limit passes, 7 result equal to high limit passes.
     */
    private short parm_flg = 0; // B*1 Parametric Flags
    
    /**
     * Bit map: bit 0 alarm, 1 result not valid, 2 result not reliable, 3 timeout, 4 test not
     * executed, 5 test aborted, 6 pass/fail not valid, 7 test failed.
     */
    private short test_flg = 0; // B*1 Test Flags
    
    /** @stdf Test Description */
    private String test_txt;
    
    /** @stdf Result Scaling Exponent */
    private short res_scal; // default value = 0
    
    /** @stdf Low Test Limit */
    private float lo_limit = 0; // default value
    
    /** @stdf A unique value to identify the test within the test program. */
    private long test_num;
    
    /** @stdf Low Limit Exponent */
    private short llm_scal;
    
    /**
     * Bit map: bit 0 default scale, 1 reserved, 2 no low spec limit, 3 no high spec limit, 4 use
     * default low limit, 5 use default high limit, 6 no low limit, 7 no high limit.
     */
    private short opt_flag = 0; // B*1 Optional Flags
    
    /** @stdf Low Limit Format String */
    private String c_llmfmt;
    /** @stdf <b>[R*4]</b> The result of the test in real floating-point form. */
    private float result;
    
    /** @stdf High Limit Exponent */
    private short hlm_scal;
    
    /** @stdf High Limit Format String */
    private String c_hlmfmt;
    /** @stdf <b>[U*1]</b> Site number */
    private short site_num;
    
    /** @stdf Alarm ID */
    private String alarm_id;
    
    /** @stdf <b>[R*4]</b> High Spec Limit */
    private float hi_spec;
    
    /** @stdf <b>[R*4]</b> High Test Limit */
    private float hi_limit = 0; // default value
    
    /** @stdf <b>[R*4]</b> Low Spec Limit */
    private float lo_spec;
    
    /** @stdf Result Format String */
    private String c_resfmt;
    
    /** @stdf <b>[U*1]</b> Test head number */
    private short head_num;
    
    /** @stdf Test units */
    private String units;
    
    /** @stdf The original order of this record in its stream. */
    private transient int recordNumber;

    /**
     * Resets every optional field and marks the limits as unread, so a reused instance cannot
     * carry text, limits or opt_flag bits over from a previous, longer record. The mandatory
     * fields, parm_flg and test_flg are not reset here because readRecord assigns them straight
     * after this call.
     */
    private void init() {
        test_txt=null;
        res_scal=0;
        lo_limit=0;
        llm_scal=0;
        opt_flag=0;
        c_llmfmt=null;
        hlm_scal=0;
        c_hlmfmt=null;
        site_num=0;
        alarm_id=null;
        hi_spec=0;
        hi_limit=0;
        lo_spec=0;
        c_resfmt=null;
        units=null;
        // Cleared again only after readRecord has read both lo_limit and hi_limit; until then the
        // limit getters defer to the attached test.
        limitsNotRead=true;
    }


/**** FIELD ACCESSOR METHODS ******************************************************************/


// parm_flg

    public short getParm_flg() {
        return parm_flg;
    }

    public void setParm_flg(short newValue) {
        this.parm_flg = newValue;
    }
    
// test_flg

    public short getTest_flg() {
        return test_flg;
    }

    public void setTest_flg(short newValue) {
        this.test_flg = newValue;
    }
    
// test_txt

    public String getTest_txt() {
        return test_txt;
    }

    public void setTest_txt(String newValue) {
        this.test_txt = newValue;
    }
    
// res_scal

    public short getRes_scal() {
        return res_scal;
    }

    public void setRes_scal(short newValue) {
        this.res_scal = newValue;
    }

// lo limit

    @Override
    public Float getLowLimit() {
        // The no-low-limit bit (6 of opt_flag) is checked first and yields null. Next, if this
        // record never read its own limits or sets the use-default bit (4), the attached test's
        // low limit is used. Only otherwise is lo_limit boxed and returned. Example: a short
        // record that stopped before the limits, attached to a test whose low limit is 1.5,
        // reports 1.5 even though lo_limit is 0. With no test attached, lo_limit is returned.
        if (isNoLowLimit()) return null;
        if ((limitsNotRead || isUseDefaultLowLimit()) && getTest()!=null) return test.getLowLimit();
        return this.getLo_limit();
    }

    /**
     * This method returns the low limit value stored in this record, 
     * not necessarily the limit that applies (see {@link #getLowLimit()}). 
     * @return the low limit stored in this record
     */
    public float getLo_limit() {
        return lo_limit;
    }

    public void setLo_limit(float newValue) {
        this.lo_limit = newValue;
    }
    
// test num

    public long getTest_num() {
        return test_num;
    }

    public void setTest_num(long newValue) {
        this.test_num = newValue;
    }

// llm_scal

    public short getLlm_scal() {
        return llm_scal;
    }

    public void setLlm_scal(short newValue) {
        this.llm_scal = newValue;
    }

// opt_flg

    public short getOpt_flag() {
        return opt_flag;
    }

    public void setOpt_flag(short newValue) {
        this.opt_flag = newValue;
    }
    
// c_llmfmt

    public String getC_llmfmt() {
        return c_llmfmt;
    }

    public void setC_llmfmt(String newValue) {
        this.c_llmfmt = newValue;
    }
    
// result

    public float getResult() {
        return result;
    }

    public void setResult(float newValue) {
        this.result = newValue;
    }

    /**
     * Index 0 maps onto the single result field through getResultValue; every other index is
     * handled by the superclass.
     */
    @Override
    public float getResultN(int index) {
        if (0==index)
            return getResultValue();
        else
            return super.getResultN(index);
    }

    @Override
    public void setResultN(int index, float result) {
        // Mirrors getResultN: writing index 0 updates the result field, and other indexes go to
        // the superclass.
        if (0==index)
            setResultValue(result);
        else
            super.setResultN(index, result);
    }

    @Override
    public float getResultValue() {
        return getResult();
    }

    @Override
    public void setResultValue(float newValue) {
        setResult(newValue);
    }

// hlm_scal

    public short getHlm_scal() {
        return hlm_scal;
    }

    public void setHlm_scal(short newValue) {
        this.hlm_scal = newValue;
    }

// c_hlmfmt

    public String getC_hlmfmt() {
        return c_hlmfmt;
    }

    public void setC_hlmfmt(String newValue) {
        this.c_hlmfmt = newValue;
    }
    
// site_num

    @Override
    public short getSite_num() {
        return site_num;
    }

    public void setSite_num(short newValue) {
        this.site_num = newValue;
    }

// alarm_id

    public String getAlarm_id() {
        return alarm_id;
    }

    public void setAlarm_id(String newValue) {
        this.alarm_id = newValue;
    }

// hi_spec

    public float getHi_spec() {
        return hi_spec;
    }

    public void setHi_spec(float newValue) {
        this.hi_spec = newValue;
    }
    
// hi limit

    @Override
    public Float getHighLimit() {
        // Same order as getLowLimit, using bit 7 of opt_flag for no high limit and bit 5 for the
        // default high limit; hi_limit is returned only when neither applies and the limits were
        // read.
        if (isNoHighLimit()) return null;
        if ((limitsNotRead || isUseDefaultHighLimit()) && getTest()!=null) return test.getHighLimit();
        return this.getHi_limit();
    }

    public float getHi_limit() {
        return hi_limit;
    }

    public void setHi_limit(float newValue) {
        this.hi_limit = newValue;
    }
    
// lo_spec

    public float getLo_spec() {
        return lo_spec;
    }

    public void setLo_spec(float newValue) {
        this.lo_spec = newValue;
    }
    
// c_resfmt

    public String getC_resfmt() {
        return c_resfmt;
    }

    public void setC_resfmt(String newValue) {
        this.c_resfmt = newValue;
    }
    
// head num

    @Override
    public short getHead_num() {
        return head_num;
    }

    public void setHead_num(short newValue) {
        this.head_num = newValue;
    }

// units

    public String getUnits() {
        return units;
    }

    public void setUnits(String newValue) {
        this.units = newValue;
    }

// recordNumber

    @Override
    public int getRecordNumber() {
        return recordNumber;
    }

    @Override
    public void setRecordNumber(int recordNumber) {
        this.recordNumber = recordNumber;
    }
    


/**** PTR-SPECIFIC METHODS *********************************************************************/

// test flag accessors

    public boolean isResultNotReliable() {
        // Each flag getter masks one bit of a short holding a sign-extended byte; bits 0 to 7 are
        // unaffected by the sign extension, so a stored -112 (byte 0x90) still reports bits 4 and
        // 7 as set.
        return 0 != (test_flg & (1<<2));
    }
    public void setResultNotReliable(boolean newValue) {
        // Setting ORs the bit in. Clearing ANDs with a mask that keeps the other seven low bits
        // and also zeroes everything above bit 7. Example: 0x06 cleared at bit 2 gives 0x06 & 0xFB
        // = 0x02.
        if (newValue) test_flg |= (1<<2);
        else test_flg &= 0xFB;
    }

    // opt flags accessors

    /**
     * @return whether the default result scale applies (bit 0 of opt_flag)
     */
    public boolean isUseDefaultScale() {
        return 0 != (opt_flag & 1);
    }
    public void setUseDefaultScale(boolean newValue) {
        if (newValue) opt_flag |= 1;
        else opt_flag &= 0xFE;
    }
    /**
     * Bit 5 makes getHighLimit defer to the test even when this record read its own hi_limit.
     */
    public boolean isUseDefaultHighLimit() {
        return 0 != (opt_flag & (1<<5));
    }
    public void setUseDefaultHighLimit(boolean newValue) {
        if (newValue) opt_flag |= (1<<5);
        else opt_flag &= 0xDF;
    }
    /**
     * Bit 7 is checked first by getHighLimit, so setting it makes the high limit null whatever the
     * stored or test value.
     */
    public boolean isNoHighLimit() {
        return 0 != (opt_flag & (1<<7));
    }
    public void setNoHighLimit(boolean newValue) {
        if (newValue) opt_flag |= (1<<7);
        else opt_flag &= 0x7F;
    }
    public boolean isResultNotValid() {
    	return 0 != (test_flg & (1<<1));
    }
    public void setResultNotValid(boolean newValue) {
        if (newValue) test_flg |= (1<<1);
        else test_flg &= 0xFD;
    }
    public boolean isAlarm() {
        return 0 != (test_flg & (1));
    }
    public void setAlarm(boolean newValue) {
        if (newValue) test_flg |= 1;
        else test_flg &= 0xFE;
    }
    @Override
    public boolean isTestNotExecuted() {
        return 0 != (test_flg & (1<<4));
    }
    public void setTestNotExecuted(boolean newValue) {
        if (newValue) test_flg |= (1<<4);
        else test_flg &= 0xEF;
    }
    public boolean isAboveHighLimit() {
        return 0 != (parm_flg & (1<<3));
    }
    public void setAboveHighLimit(boolean newValue) {
        if (newValue) parm_flg |= (1<<3);
        else parm_flg &= 0xF7;
    }
    public boolean isNoLowSpecLimit() {
        return 0 != (opt_flag & (1<<2));
    }
    public void setNoLowSpecLimit(boolean newValue) {
        if (newValue) opt_flag |= (1<<2);
        else opt_flag &= 0xFB;
    }
    public boolean isResultEqualLowLimitPass() {
        return 0 != (parm_flg & (1<<6));
    }
    public void setResultEqualLowLimitPass(boolean newValue) {
        if (newValue) parm_flg |= (1<<6);
        else parm_flg &= 0xBF;
    }
    public boolean isNoHighSpecLimit() {
        return 0 != (opt_flag & (1<<3));
    }
    public void setNoHighSpecLimit(boolean newValue) {
        if (newValue) opt_flag |= (1<<3);
        else opt_flag &= 0xF7;
    }
    /**
     * @return the value of the scale error flag (bit 0 of parm_flg)
     */
    public boolean isScaleError() {
        return 0 != (parm_flg & (1));
    }
    public void setScaleError(boolean newValue) {
        if (newValue) parm_flg |= 1;
        else parm_flg &= 0xFE;
    }
    public boolean isTimeout() {
        return 0 != (test_flg & (1<<3));
    }
    public void setTimeout(boolean newValue) {
        if (newValue) test_flg |= (1<<3);
        else test_flg &= 0xF7;
    }
    public boolean isPassFailNotValid() {
        return 0 != (test_flg & (1<<6));
    }
    public void setPassFailNotValid(boolean newValue) {
        if (newValue) test_flg |= (1<<6);
        else test_flg &= 0xBF;
    }    @Override
    public boolean isTestFailedInvalid() {
        return isPassFailNotValid();
    }
    @Override
    public void setTestFailedInvalid(boolean newValue) {
        setPassFailNotValid(newValue);
    }
    public boolean isResultEqualHighLimitPass() {
        return 0 != (parm_flg & (1<<7));
    }
    public void setResultEqualHighLimitPass(boolean newValue) {
        if (newValue) parm_flg |= (1<<7);
        else parm_flg &= 0x7F;
    }
    public boolean isPassedAlternateLimits() {
        return 0 != (parm_flg & (1<<5));
    }
    public void setPassedAlternateLimits(boolean newValue) {
        if (newValue) parm_flg |= (1<<5);
        else parm_flg &= 0xDF;
    }
    @Override
    public boolean isTestFailed() {
        // Failure is recomputed here only when the result is valid and the attached test has
        // edited limits and does not ignore them. The check uses the effective limits from
        // getLowLimit and getHighLimit: an edited low limit of 2.0 and a result of 1.5 give true
        // even if bit 7 is clear. The comparisons are strict, so a result equal to a limit does
        // not fail here.
        if (!isResultNotValid() && test!=null && !test.isIgnoreLimits() && test.isLimitIsEdited()) {
            if (getLowLimit()!=null && getLowLimit() > result) return true;
            if (getHighLimit()!=null && getHighLimit() < result) return true;
        }
        // Reached when the recomputation is skipped or finds the result inside the limits, so a
        // record whose stored failed bit is set still reports failure.
        return (0 != (test_flg & (1<<7)));
    }
    @Override
    public void setTestFailed(boolean newValue) {
        if (newValue) test_flg |= (1<<7);
        else test_flg &= 0x7F;
    }
    public boolean isBelowLowLimit() {
        return 0 != (parm_flg & (1<<4));
    }
    public void setBelowLowLimit(boolean newValue) {
        if (newValue) parm_flg |= (1<<4);
        else parm_flg &= 0xEF;
    }
    /**
     * Bit 4 makes getLowLimit defer to the test even when this record read its own lo_limit.
     */
    public boolean isUseDefaultLowLimit() {
        return 0 != (opt_flag & (1<<4));
    }
    public void setUseDefaultLowLimit(boolean newValue) {
        if (newValue) opt_flag |= (1<<4);
        else opt_flag &= 0xEF;
    }
    @Override
    public boolean isCompleteResultNotValid() {
    	// True if any of seven conditions holds: bits 1, 2, 4 and 5 of test_flg, the
    	// timeout-occurred flag, or the scale or drift error bits (0 and 1 of parm_flg). The
    	// alarm, pass/fail-not-valid and failed bits do not count.
    	return 
            isResultNotValid() || 
            isResultNotReliable() ||
    	    isTimeoutOccurred() ||
            isTestNotExecuted() ||
            isTestAborted() ||
            isScaleError() ||
            isDriftError();
    }
    
    /**
     * @return the value of the alarm detected flag (bit 0 of test_flg)
     */
    public boolean isAlarmDetected() {
        return spry.model.util.BitArray.getFlag(getTest_flg(),0);
    }
    
    /**
     * This function returns the value of the timeout occurred flag which 
     * is set if the test timed out.
     */
    public boolean isTimeoutOccurred() {
        return spry.model.util.BitArray.getFlag(getTest_flg(),3);
    }

    
    /**
     * @return the value of the test aborted flag (bit 5 of test_flg)
     */
    public boolean isTestAborted() {
        return (test_flg & (1<<5))!=0;
    }
        public void setTestAborted(boolean newValue) {
        if (newValue) test_flg |= (1<<5);
        else test_flg &= 0xDF;
    }
// opt flags
    
    public boolean isReserved() {
        return 0 != (opt_flag & (1<<1));
    }
    public void setReserved(boolean newValue) {
        if (newValue) opt_flag |= (1<<1);
        else opt_flag &= 0xFD;
    }

// parm flags

    /**
     * @return the value of the oscillation detected flag (bit 2 of parm_flg)
     */
    public boolean isOscillationDetected() {
        return 0 != (parm_flg & (1<<2));
    }
    public void setOscillationDetected(boolean newValue) {
        if (newValue) parm_flg |= (1<<2);
        else parm_flg &= 0xFB;
    }
    
    public boolean isDriftError() {
        return 0 != (parm_flg & (1<<1));
    }
    public void setDriftError(boolean newValue) {
        if (newValue) parm_flg |= (1<<1);
        else parm_flg &= 0xFD;
    }

    /**
     * Bit 6 is checked first by getLowLimit, so setting it makes the low limit null whatever the
     * stored or test value.
     */
    public boolean isNoLowLimit() {
        return 0 != (opt_flag & (1<<6));
    }
    public void setNoLowLimit(boolean newValue) {
        if (newValue) opt_flag |= (1<<6);
        else opt_flag &= 0xBF;
    }

    @Override
    public spry.model.test.TestResult getLightweightCopy() {
        // The cast requires the attached test to be a ParametricTest or null; any other test type
        // throws ClassCastException.
        return new spry.stdf.PTRResult((ParametricTest) getTest(), this);
    }

    @Override
    public void readRecord(java.nio.ByteBuffer bb) {
        try{
        	// Must run before any read, so that the fields this buffer does not reach are left at
        	// their defaults.
        	init();
        	
            // The mandatory fields are read without guards; an underflow here is caught below and
            // leaves the record only partly filled.
            this.test_num = FieldReader.readUnsignedInt(bb);
            this.head_num = FieldReader.readUnsignedByte(bb);
            this.site_num = FieldReader.readUnsignedByte(bb);
            // The byte is sign-extended into the short, which the flag accessors tolerate because
            // they mask bits 0 to 7.
            this.test_flg = (short) bb.get();
            this.parm_flg = (short) bb.get();
            this.result = bb.getFloat();
            // Each optional field is guarded by a remaining-byte check sized to it, 1 for strings
            // and single bytes and 4 for floats. A record that ends early returns with the rest of
            // its fields at the values set by init.
            if (bb.remaining()<1) return;
            this.test_txt = FieldReader.readVariableLengthString(bb);
            if (bb.remaining()<1) return;
            this.alarm_id = FieldReader.readVariableLengthString(bb);
            if (bb.remaining()<1) return;
            this.opt_flag = (short) bb.get();
            if (bb.remaining()<1) return;
            this.res_scal = (short) bb.get();
            if (bb.remaining()<1) return;
            this.llm_scal = (short) bb.get();
            if (bb.remaining()<1) return;
            this.hlm_scal = (short) bb.get();
            if (bb.remaining()<4) return;
            this.lo_limit = bb.getFloat();
            if (bb.remaining()<4) return;
            this.hi_limit = bb.getFloat();
            // Set only after both floats are read, so a record holding lo_limit but not hi_limit
            // still defers both limits to the test.
            limitsNotRead=false;
            if (bb.remaining()<1) return;
            this.units = FieldReader.readVariableLengthString(bb);
            if (bb.remaining()<1) return;
            this.c_resfmt = FieldReader.readVariableLengthString(bb);
            if (bb.remaining()<1) return;
            this.c_llmfmt = FieldReader.readVariableLengthString(bb);
            if (bb.remaining()<1) return;
            this.c_hlmfmt = FieldReader.readVariableLengthString(bb);
            if (bb.remaining()<4) return;
            this.lo_spec = bb.getFloat();
            if (bb.remaining()<4) return;
            this.hi_spec = bb.getFloat();
            if (bb.remaining()>=4) return;
        } catch (java.nio.BufferUnderflowException e) {
            // final field may not be read
            return;
        } catch (Exception e) {
            // Any other exception during parsing also just ends the read, keeping whatever fields
            // were read before it.
            return;
        }
    }
    
    
    @Override
    public void writeRecord(spry.input.SaveInfo saveInfo, java.nio.ByteBuffer bb) {
        // Two fixed bytes, 15 then 10, precede the fields; the mandatory part follows in the same
        // order readRecord reads it.
        bb.put((byte) 15);
        bb.put((byte) 10);
        
        FieldReader.writeUnsignedInt(bb, this.test_num);
        FieldReader.writeUnsignedByte(bb, this.head_num);
        FieldReader.writeUnsignedByte(bb, this.site_num);
        FieldReader.writeUnsignedByte(bb, this.test_flg);
        FieldReader.writeUnsignedByte(bb, this.parm_flg);
        bb.putFloat(this.result);
        
        // write full information on first use of Test
        boolean writeFull = false;
        // Because the check comes before the mark, only the first record written for a given test
        // in this save takes the full form, and every later record for that test takes the short
        // form.
        if (saveInfo.isFirstWriteForTest(getTest())) {
            writeFull=true;
            saveInfo.setFirstWriteForTest(getTest());
        }
        
        // The short form writes a null test_txt and ends after alarm_id. When that output is read
        // back, readRecord finds no opt_flag or limits and leaves limitsNotRead true, so the limit
        // getters fall back to the test.
        FieldReader.writeVariableLengthString(bb, writeFull ? this.test_txt: null);
        FieldReader.writeVariableLengthString(bb, this.alarm_id);
        if (writeFull)
        {
            // The full block must keep exactly the field order readRecord expects, or every later
            // field is misread.
            FieldReader.writeUnsignedByte(bb, this.opt_flag);
            FieldReader.writeUnsignedByte(bb, this.res_scal);
            FieldReader.writeUnsignedByte(bb, this.llm_scal);
            FieldReader.writeUnsignedByte(bb, this.hlm_scal);
            bb.putFloat(this.lo_limit);
            bb.putFloat(this.hi_limit);
            FieldReader.writeVariableLengthString(bb, this.units);
            FieldReader.writeVariableLengthString(bb, this.c_resfmt);
            FieldReader.writeVariableLengthString(bb, this.c_llmfmt);
            FieldReader.writeVariableLengthString(bb, this.c_hlmfmt);
            bb.putFloat(this.lo_spec);
            bb.putFloat(this.hi_spec);
        }
    }

    @Override
    public String getRecordType() {
        return recordType;
    }
    
    public int compareTo(spry.input.DataRecord o) {
        // A null argument sorts after this record; otherwise records are ordered by their toString
        // text, and equal strings compare as 0.
        if (o==null) return -1;
        return this.toString().compareTo(o.toString());
    }
    
    static {
        // Runs once when the class is initialized, registering the PTR type as a side effect of
        // the first use of the class.
        addType();
    }
    /**
     * Transient like recordNumber, so Java serialization skips it and a deserialized record holds
     * null here until setSourceFile is called.
     */
    private transient spry.input.DataFile sourceFile=null;
    @Override
    public spry.input.DataFile getSourceFile() {
        return sourceFile;
    }
    @Override
    public void setSourceFile(spry.input.DataFile newSource) {
        sourceFile=newSource;
    }
    
    public static final String PTR_TYPE_NAME = "PTR";
    
    public static void addType() {
        // The LinkedHashSet keeps insertion order, so the attribute names reach the registered
        // type in the order listed. Names such as completeResultNotValid and testFailed match
        // getters, which sit alongside the stored fields.
        LinkedHashSet<String> atts = new LinkedHashSet<>();
        atts.add("recordNumber");
        atts.add("test_num");
        atts.add("head_num");
        atts.add("site_num");
        atts.add("test_flg");
        atts.add("parm_flg");
        atts.add("result");
        atts.add("completeResultNotValid");
        atts.add("test_txt");
        atts.add("alarm_id");
        atts.add("opt_flag");
        atts.add("res_scal");
        atts.add("llm_scal");
        atts.add("hlm_scal");
        atts.add("lo_limit");
        atts.add("hi_limit");
        atts.add("units");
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
        atts.add("alarmDetected");
        atts.add("resultNotReliable");
        atts.add("testNotExecuted");
        atts.add("testAborted");
        atts.add("timeoutOccurred");

        spry.input.DataRecordTypeList.getInstance().addType(
                new spry.input.DataRecordType(PTR.class, 
                        "PTR", 
                        "Parametric Test Result Record", 
                        "spry.ui.stdf.CreatePTR",
                        atts));
    }
    

    
    /**
     * Not transient, so it is serialized together with the limits it governs.
     */
    private boolean limitsNotRead=true;
}
