/*
 * Holds one multiple-result parametric record: header numbers, three flag bytes, per-pin return
 * states, the result floats, and an optional tail of scales, limits, units, format strings and
 * spec values. readRecord decodes the fields in a fixed order from a ByteBuffer and stops quietly
 * at whichever optional field the buffer runs out on. writeRecord encodes the same order, but
 * writes the text and the optional tail only for the first record of a test that a given SaveInfo
 * sees. The limit getters fall back to the associated test's limits when this record carried none
 * or when opt_flag marks its own as unusable. A static initializer registers the attribute names
 * and array-to-count pairs with DataRecordTypeList when the class loads.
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
 * MPR contains the results of a multiple-result STDF parametric test.
 * Optional data includes the pin indexes associated with each result value.
 */
public class MPR extends AbstractMultiplePartParametricTestResult implements DataRecord,
        SiteTaggedRecord {
    /**
     * java.io.Serializable version, do not change unless this class has a radically
     * different structure or semantic.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Returned by getRecordType; holds the same text as MPR_TYPE_NAME.
     */
    private final String recordType = "MPR";
    /**
     * Parametric flag byte read by the bit accessors below: bit 0 scale error, 1 drift, 2
     * oscillation, 3 above high, 4 below low, 5 passed alternate limits, 6 equal-low pass, 7
     * equal-high pass. readRecord stores a signed byte, so a value with bit 7 set is
     * sign-extended; only the low eight bits carry meaning.
     */
    private short parm_flg;
    /**
     * Test flags (fail, alarm, etc.)
     */
    private short test_flg;
    /**
     * 0	|	U*2	|	Channel number array
     */
    private int[] rtn_indx;
    /**
     * C*n
     */
    private String test_txt;
    /**
     * Result scale exponent; with llm_scal and hlm_scal it is filled only when the record reaches
     * the optional section, else left at 0 by init.
     */
    private short res_scal;
    /**
     * Raw low limit; meaningful only once limitsNotRead is false.
     */
    private float lo_limit;
    /**
     * Input increment; like start_in it stays 0 when the record ends before it.
     */
    private float incr_in;
    /**
     * U*4
     */
    private long test_num;
    private short llm_scal;
    /**
     * array of nibbles.
     */
    private short[] rtn_stat;
    private float start_in;
    /**
     * Optional-data flags: bit 4 or bit 5 makes getLowLimit or getHighLimit prefer the test's
     * limit, and bit 6 or bit 7 means there is no low or high limit at all.
     */
    private short opt_flag;
    /**
     * C*n
     */
    private String c_llmfmt;
    private short hlm_scal;
    /**
     * array of floats.
     */
    private float[] rtn_rslt;
    /**
     * C*n
     */
    private String units_in;
    /**
     * C*n	|	Format string for HI parametric limit
     */
    private String c_hlmfmt;
    /**
     * U*1	|	Test site number
     */
    private short site_num;
    /**
     * Cn
     */
    private String alarm_id;
    /**
     * Spec values are the last two fields of the record and need four bytes each to be read.
     */
    private float hi_spec;
    /**
     * U*2	|	Count of returned STATES
     */
    private int rtn_icnt;
    private float hi_limit;
    private float lo_spec;
    /**
     * C*n
     */
    private String c_resfmt;
    /**
     * U*1	|	Test head number
     */
    private short head_num;
    /**
     * U*2	|	|	Count of results
     */
    private int rslt_cnt;
    /**
     * C*n
     */
    private String units;
    //  ancillary data
    private transient int recordNumber;

    /**
     * True until the limits have been read from the record.
     */
    private transient boolean limitsNotRead = true;
    //----------------------------------------[Constants]----------------------------------------
    public final static String MPR_TYPE_NAME = "MPR";
    
    //  header methods
    public short getParm_flg() {
        return parm_flg;
    }

    @Override
    public TestResult getLightweightCopy() {
        // The test is cast to MultipleParametricTest, so a test of another type throws
        // ClassCastException here.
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

    /**
     * Throws NullPointerException when rtn_indx is null, which is the case whenever the read
     * record ended before the pin index array.
     */
    public int getRtn_indx(int index) {
        return rtn_indx[index];
    }

    public int[] getRtn_indx() {
        return rtn_indx;
    }

    public void setRtn_indx(int index, int newValue) {
        rtn_indx[index] = newValue;
    }

    public void setRtn_indx(int[] newValue) {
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

    public void setRes_scal(short newValue) {
        res_scal = newValue;
    }

    @Override
    public Float getLowLimit() {
        // Order matters: the no-limit flag wins over everything else. Next, the test's limit is
        // used when this record carried no limits or opt_flag bit 4 is set, provided a test
        // exists. Then null if there are still no limits, else the raw value. Example: opt_flag
        // 0x10 with a test present returns the test's limit even though lo_limit was read.
        if (isNoLowLimit()) return null;
        // getTest() is checked before the inherited test field is read directly, so a missing test
        // skips this branch rather than dereferencing null.
        if ((limitsNotRead || 0 != (opt_flag & 0x10)) && getTest() != null) return test.getLowLimit();
        if (limitsNotRead) return null;
        return getLo_limit();
    }

    @Override
    public Float getHighLimit() {
        if (isNoHighLimit()) return null;
        // Same decision as getLowLimit, using opt_flag bit 7 for no limit and bit 5 for preferring
        // the test's limit.
        if ((limitsNotRead || 0 != (opt_flag & 0x20)) && getTest() != null) return test.getHighLimit();
        if (limitsNotRead) return null;
        return getHi_limit();
    }

    /**
     * Raw field; reads 0.0 when no limit was read, so callers wanting to know whether a limit
     * exists should use getLowLimit.
     */
    public float getLo_limit() {
        return lo_limit;
    }

    public void setLo_limit(float newValue) {
        lo_limit = newValue;
        // Clearing limitsNotRead here means that after setting only one limit, both raw fields are
        // treated as read, and the other one may still be 0.0.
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

    public void setLlm_scal(short newValue) {
        llm_scal = newValue;
    }

    /**
     * One entry of the returned-state nibble array.
     *
     * @return the state at the given index.
     */
    public short getRtn_stat(int index) {
        // Each entry holds a single nibble value; throws if rtn_stat is null or the index is past
        // rtn_icnt.
        return rtn_stat[index];
    }

    public short[] getRtn_stat() {
        return rtn_stat;
    }

    public void setRtn_stat(int index, short newValue) {
        rtn_stat[index] = newValue;
    }

    public void setRtn_stat(short[] newValue) {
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

    public void setHlm_scal(short newValue) {
        hlm_scal = newValue;
    }

    /**
     * Returns NaN only when no result array exists; an index past the array still throws.
     */
    public float getRtn_rslt(int index) {
        if (rtn_rslt != null) {
            return rtn_rslt[index];
        } else {
            return Float.NaN;
        }
    }

    public float[] getRtn_rslt() {
        return rtn_rslt;
    }

    public void setRtn_rslt(int index, float newValue) {
        // No null check, unlike the getter: this throws NullPointerException before a result array
        // has been set or read.
        rtn_rslt[index] = newValue;
    }

    public void setRtn_rslt(float[] newValue) {
        rtn_rslt = newValue;
    }

    @Override
    public float getResultValue(int index) {
        // Generic access from the superclass goes through the null-tolerant getter, so a record
        // with no results yields NaN.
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

    /**
     * rtn_icnt sizes both rtn_stat and rtn_indx when reading, and drives both write loops.
     */
    public int getRtn_icnt() {
        return rtn_icnt;
    }

    public void setRtn_icnt(int newValue) {
        rtn_icnt = newValue;
    }

    public float getHi_limit() {
        return hi_limit;
    }

    public void setHi_limit(float newValue) {
        hi_limit = newValue;
        // Clears limitsNotRead for the same reason setLo_limit does.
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

    public void setHead_num(short newValue) {
        head_num = newValue;
    }

    /**
     * rslt_cnt sizes rtn_rslt on read and bounds the float write loop, so it must not exceed the
     * array length before writing.
     */
    public int getRslt_cnt() {
        return rslt_cnt;
    }

    public void setRslt_cnt(int newValue) {
        rslt_cnt = newValue;
    }

    @Override
    public int getResultCount() {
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
    public void setRecordNumber(int newValue) {
        // recordNumber is transient, so it is not serialized with the record.
        recordNumber = newValue;
    }

    //  TEST_FLG
    public boolean isResultNotValid() {
        //  "not valid" is an older name for the not-reliable flag
        return isResultNotReliable();
    }

    public void setResultNotValid(boolean newValue) {
        setResultNotReliable(newValue);
    }

    public boolean isResultNotReliable() {
        // Test flag bit 2.
        if ((test_flg & (1 << 2)) != 0) {
            return true;
        }
        return false;
    }

    public void setResultNotReliable(boolean newValue) {
        if (newValue) {
            test_flg |= 1 << 2;
        } else {
            // The mask 0xfb clears bit 2 and also any bits above bit 7 left over from sign
            // extension.
            test_flg &= 0xfb;
        }
    }

    public boolean isReserved() {
        // Test flag bit 1.
        if ((test_flg & (1 << 1)) != 0) {
            return true;
        }
        return false;
    }

    public void setReserved(boolean newValue) {
        if (newValue) {
            test_flg |= 1 << 1;
        } else {
            test_flg &= 0xfd;
        }
    }

    public boolean isAlarm() {
        // Test flag bit 0.
        if ((test_flg & (1 << 0)) != 0) {
            return true;
        }
        return false;
    }

    public void setAlarm(boolean newValue) {
        if (newValue) {
            test_flg |= 1 << 0;
        } else {
            test_flg &= 0xfe;
        }
    }

    @Override
    public boolean isTestNotExecuted() {
        // Test flag bit 4.
        if ((test_flg & (1 << 4)) != 0) {
            return true;
        }
        return false;
    }

    public void setTestNotExecuted(boolean newValue) {
        if (newValue) {
            test_flg |= 1 << 4;
        } else {
            test_flg &= 0xef;
        }
    }

    //  PARM_FLG
    public boolean isAboveHighLimit() {
        // Parametric flag bit 3.
        if ((parm_flg & (1 << 3)) != 0) {
            return true;
        }
        return false;
    }

    public void setAboveHighLimit(boolean newValue) {
        if (newValue) {
            parm_flg |= 1 << 3;
        } else {
            parm_flg &= 0xf7;
        }
    }

    public boolean isResultEqualLowLimitPass() {
        // Parametric flag bit 6.
        if ((parm_flg & (1 << 6)) != 0) {
            return true;
        }
        return false;
    }

    public void setResultEqualLowLimitPass(boolean newValue) {
        if (newValue) {
            parm_flg |= 1 << 6;
        } else {
            parm_flg &= 0xbf;
        }
    }

    public boolean isScaleError() {
        // Parametric flag bit 0.
        if ((parm_flg & (1 << 0)) != 0) {
            return true;
        }
        return false;
    }

    public void setScaleError(boolean newValue) {
        if (newValue) {
            parm_flg |= 1 << 0;
        } else {
            parm_flg &= 0xfe;
        }
    }

    public boolean isTimeout() {
        // Test flag bit 3; isTimeoutOccurred reads the same bit through BitArray.
        if ((test_flg & (1 << 3)) != 0) {
            return true;
        }
        return false;
    }

    public void setTimeout(boolean newValue) {
        if (newValue) {
            test_flg |= 1 << 3;
        } else {
            test_flg &= 0xf7;
        }
    }

    public boolean isPassFailNotValid() {
        // Test flag bit 6; isTestFailedInvalid is an alias for this bit.
        if ((test_flg & (1 << 6)) != 0) {
            return true;
        }
        return false;
    }

    public void setPassFailNotValid(boolean newValue) {
        if (newValue) {
            test_flg |= 1 << 6;
        } else {
            test_flg &= 0xbf;
        }
    }

    @Override
    public boolean isTestFailedInvalid() {
        return isPassFailNotValid();
    }

    @Override
    public void setTestFailedInvalid(boolean newValue) {
        setPassFailNotValid(newValue);
    }

    public boolean isResultEqualHighLimitPass() {
        // Parametric flag bit 7.
        if ((parm_flg & (1 << 7)) != 0) {
            return true;
        }
        return false;
    }

    public void setResultEqualHighLimitPass(boolean newValue) {
        if (newValue) {
            parm_flg |= 1 << 7;
        } else {
            parm_flg &= 0x7f;
        }
    }

    public boolean isPassedAlternateLimits() {
        // Parametric flag bit 5.
        if ((parm_flg & (1 << 5)) != 0) {
            return true;
        }
        return false;
    }

    public void setPassedAlternateLimits(boolean newValue) {
        if (newValue) {
            parm_flg |= 1 << 5;
        } else {
            parm_flg &= 0xdf;
        }
    }

    @Override
    public boolean isTestFailed() {
        //  an invalid result falls back to the stored fail flag
        if (isResultNotValid())
        {
        } else if ((test == null)
                || (rtn_rslt == null)
                || (test.isIgnoreLimits())
                || (!test.isLimitIsEdited())) {
            //  no edited limits to compare against: use the stored fail flag
            if ((test_flg & (1 << 7)) != 0) {
                return true;
            }
            return false;
        } else
        {
            //  compare every result against the edited limits
            for (int index = 0; index < rtn_rslt.length; index++) {
                // Reached only when the result is reliable, a test and a result array exist, and
                // the test has edited limits that are not ignored. A result fails only if it is
                // strictly below the low limit or strictly above the high limit, and a null limit
                // is skipped. Example: low 1.0, high 2.0, results {1.5, 2.5} returns true at index
                // 1. NaN compares false both ways, so a NaN result passes, and an empty array
                // returns false.
                if ((test.getLowLimit() != null)
                        && (test.getLowLimit() > rtn_rslt[index])) {
                    return true;
                } else if ((test.getHighLimit() != null)
                        && (test.getHighLimit() < rtn_rslt[index])) {
                    return true;
                }
            }
            return false;
        }
        // Reached only when the not-reliable bit is set; the stored fail flag (bit 7) decides.
        if ((test_flg & (1 << 7)) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public void setTestFailed(boolean newValue) {
        // Sets only the stored bit 7, which isTestFailed ignores while the test has edited limits
        // to compare against.
        if (newValue) {
            test_flg |= 1 << 7;
        } else {
            test_flg &= 0x7f;
        }
    }

    public boolean isBelowLowLimit() {
        // Parametric flag bit 4.
        if ((parm_flg & (1 << 4)) != 0) {
            return true;
        }
        return false;
    }

    public void setBelowLowLimit(boolean newValue) {
        if (newValue) {
            parm_flg |= 1 << 4;
        } else {
            parm_flg &= 0xef;
        }
    }

    //  OPT_FLAG
    public boolean isNoHighLimit() {
        // Option flag bit 7; when set, getHighLimit returns null whatever else is stored.
        if ((opt_flag & (1 << 7)) != 0) {
            return true;
        }
        return false;
    }

    public void setNoHighLimit(boolean newValue) {
        if (newValue) {
            opt_flag |= 1 << 7;
        } else {
            opt_flag &= 0x7f;
        }
    }

    public boolean isNoLowLimit() {
        // Option flag bit 6; when set, getLowLimit returns null.
        if ((opt_flag & (1 << 6)) != 0) {
            return true;
        }
        return false;
    }

    public void setNoLowLimit(boolean newValue) {
        if (newValue) {
            opt_flag |= 1 << 6;
        } else {
            opt_flag &= 0xbf;
        }
    }

    public boolean isTestAborted() {
        // Test flag bit 5.
        if ((test_flg & (1 << 5)) != 0) {
            return true;
        }
        return false;
    }

    public void setTestAborted(boolean newValue) {
        if (newValue) {
            test_flg |= 1 << 5;
        } else {
            test_flg &= 0xdf;
        }
    }

    public boolean isOscillationDetected() {
        // Parametric flag bit 2.
        if ((parm_flg & (1 << 2)) != 0) {
            return true;
        }
        return false;
    }

    public void setOscillationDetected(boolean newValue) {
        if (newValue) {
            parm_flg |= 1 << 2;
        } else {
            parm_flg &= 0xfb;
        }
    }

    public boolean isDriftError() {
        // Parametric flag bit 1.
        if ((parm_flg & (1 << 1)) != 0) {
            return true;
        }
        return false;
    }

    public void setDriftError(boolean newValue) {
        if (newValue) {
            parm_flg |= 1 << 1;
        } else {
            parm_flg &= 0xfd;
        }
    }

    public boolean isAlarmDetected() {
        return BitArray.getFlag(getTest_flg(), 0);
    }

    /**
     * Gets the test flags setting for the TIMEOUT bit.
     * <P>
     * <B>If the bit has been set:</B><BR>
     * test timed out.
     * <P>
     * <B>If the bit has been cleared:</B><BR>
     * test did not time out.
     *
     * @return the TIMEOUT bit for this record--true if test timed-out, false if not.
     */
    public boolean isTimeoutOccurred() {
        // Bit index 3 matches the bit that isTimeout tests directly.
        return BitArray.getFlag(getTest_flg(), 3);
    }

    @Override
    public boolean isCompleteResultNotValid() {
        //  true if any alarm, reliability, execution or measurement error flag is set
        return !(!isAlarmDetected()
                && !isResultNotValid()
                && !isResultNotReliable()
                && !isTimeoutOccurred()
                && !isTestNotExecuted()
                && !isTestAborted()
                && !isScaleError()
                && !isDriftError()
                && !isOscillationDetected()
        );
    }

    @Override
    public void readRecord(ByteBuffer bb) {
        // Resetting first means a reused instance keeps nothing from an earlier record; every
        // field the buffer does not reach stays at its init value.
        init();
        // An IllegalArgumentException, StringIndexOutOfBoundsException or
        // IndexOutOfBoundsException ends parsing without an error, keeping whatever fields were
        // read before it.
        try {
            rtn_indx = null;
            test_num = FieldReader.readUnsignedInt(bb);
            head_num = (short) FieldReader.readUnsignedByte(bb);
            site_num = (short) FieldReader.readUnsignedByte(bb);
            // Flag bytes are taken as signed bytes, so values of 0x80 and above become negative
            // shorts; the bit tests still work on the low eight bits.
            test_flg = bb.get();
            parm_flg = bb.get();
            // Both counts are read before either array, because they size rtn_stat, rtn_rslt and
            // later rtn_indx.
            rtn_icnt = FieldReader.readUnsignedShort(bb);
            rslt_cnt = FieldReader.readUnsignedShort(bb);
            int index = 0;
            rtn_stat = new short[rtn_icnt];
            for (index = 0; index < rtn_icnt; index++) {
                // The helper is given the position of each entry, and after the loop the final
                // count goes to finishReadingNibbleArray.
                rtn_stat[index] = FieldReader.readNibble(bb, index);
            }
            FieldReader.finishReadingNibbleArray(bb, index);
            rtn_rslt = new float[rslt_cnt];
            for (index = 0; index < rslt_cnt; index++) {
                // Each result is a four-byte float read in the buffer's own byte order.
                rtn_rslt[index] = bb.getFloat();
            }
            test_txt = FieldReader.readVariableLengthString(bb);
            alarm_id = FieldReader.readVariableLengthString(bb);
            // Every optional field is guarded, so the record may end after any of them. Example: a
            // record ending after alarm_id leaves opt_flag 0 and limitsNotRead true, so
            // getLowLimit and getHighLimit use the test's limits.
            if (bb.remaining() < 1) {
                return;
            }
            opt_flag = bb.get();
            if (bb.remaining() < 1) {
                return;
            }
            res_scal = bb.get();
            if (bb.remaining() < 1) {
                return;
            }
            llm_scal = bb.get();
            if (bb.remaining() < 1) {
                return;
            }
            hlm_scal = bb.get();
            if (bb.remaining() < 1) {
                return;
            }
            lo_limit = bb.getFloat();
            if (bb.remaining() < 1) {
                return;
            }
            hi_limit = bb.getFloat();
            // Cleared only after both limits are read, so a record ending between lo_limit and
            // hi_limit still counts as having no limits.
            limitsNotRead = false;
            if (bb.remaining() < 1) {
                return;
            }
            start_in = bb.getFloat();
            if (bb.remaining() < 1) {
                return;
            }
            incr_in = bb.getFloat();
            if (bb.remaining() < 1) {
                return;
            }
            // Allocated only when the buffer reaches this point. If the buffer ends partway
            // through, the remaining entries stay 0 and the method returns.
            rtn_indx = new int[rtn_icnt];
            for (index = 0; index < rtn_icnt; index++) {
                if (bb.remaining() < 2) {
                    return;
                }
                rtn_indx[index] = FieldReader.readUnsignedShort(bb);
            }
            if (bb.remaining() < 1) {
                return;
            }
            units = FieldReader.readVariableLengthString(bb);
            if (bb.remaining() < 1) {
                return;
            }
            units_in = FieldReader.readVariableLengthString(bb);
            if (bb.remaining() < 1) {
                return;
            }
            c_resfmt = FieldReader.readVariableLengthString(bb);
            if (bb.remaining() < 1) {
                return;
            }
            c_llmfmt = FieldReader.readVariableLengthString(bb);
            if (bb.remaining() < 1) {
                return;
            }
            c_hlmfmt = FieldReader.readVariableLengthString(bb);
            // The spec floats are guarded by a four-byte check, unlike the earlier fields, which
            // need only one byte.
            if (bb.remaining() < 4) {
                return;
            }
            lo_spec = bb.getFloat();
            if (bb.remaining() < 4) {
                return;
            }
            hi_spec = bb.getFloat();
        } catch (IllegalArgumentException e) {
        } catch (StringIndexOutOfBoundsException e) {
        } catch (IndexOutOfBoundsException e) {
        }
    }

    @Override
    public void writeRecord(SaveInfo saveInfo, ByteBuffer output) {
        output.put((byte) 15);
        output.put((byte) 15);
        FieldReader.writeUnsignedInt(output, test_num);
        FieldReader.writeUnsignedByte(output, head_num);
        FieldReader.writeUnsignedByte(output, site_num);
        // The flag shorts are written through writeUnsignedByte, so the sign-extended upper bits
        // from a read play no part.
        FieldReader.writeUnsignedByte(output, test_flg);
        FieldReader.writeUnsignedByte(output, parm_flg);
        FieldReader.writeUnsignedShort(output, rtn_icnt);
        FieldReader.writeUnsignedShort(output, rslt_cnt);
        int index = 0;
        byte lastNibble = 0;
        // writeNibble returns a byte that is passed into the next call. After the loop, that byte
        // and the final count go to finishWritingNibbleArray.
        for (index = 0; index < rtn_icnt; index++) {
            lastNibble = FieldReader.writeNibble(output, rtn_stat[index],
                    lastNibble, index);
        }
        FieldReader.finishWritingNibbleArray(index, output, lastNibble);
        lastNibble = 0;
        // rtn_rslt must hold at least rslt_cnt values; a null array with a nonzero count throws
        // here.
        for (index = 0; index < rslt_cnt; index++) {
            output.putFloat(rtn_rslt[index]);
        }
        boolean writeFull = false;
        // Only the first record written for a given test through this SaveInfo carries the test
        // text and the optional tail. Later records for the same test write null text and stop
        // after alarm_id, so on reading them back limitsNotRead stays true and the limit getters
        // use the test. Example: three records for one test give one full record and two short
        // ones.
        if (saveInfo.isFirstWriteForTest(getTest())) {
            writeFull = true;
            saveInfo.setFirstWriteForTest(getTest());
        }
        FieldReader.writeVariableLengthString(output,
                writeFull ? getTest_txt() : null);
        FieldReader.writeVariableLengthString(output, alarm_id);
        if (writeFull) {
            FieldReader.writeUnsignedByte(output, opt_flag);
            FieldReader.writeUnsignedByte(output, res_scal);
            FieldReader.writeUnsignedByte(output, llm_scal);
            FieldReader.writeUnsignedByte(output, hlm_scal);
            output.putFloat(lo_limit);
            output.putFloat(hi_limit);
            output.putFloat(start_in);
            output.putFloat(incr_in);
            // Without pin indexes the write stops after the limits and inputs, leaving out units,
            // formats and specs. readRecord then finds the buffer empty at rtn_indx and returns
            // with those fields at their defaults.
            if (rtn_indx != null) {
                for (index = 0; index < rtn_icnt; index++) {
                    try {
                        FieldReader.writeUnsignedShort(output, rtn_indx[index]);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                return;
            }
            FieldReader.writeVariableLengthString(output, units);
            FieldReader.writeVariableLengthString(output, units_in);
            FieldReader.writeVariableLengthString(output, c_resfmt);
            FieldReader.writeVariableLengthString(output, c_llmfmt);
            FieldReader.writeVariableLengthString(output, c_hlmfmt);
            output.putFloat(lo_spec);
            output.putFloat(hi_spec);
        }
    }

    /**
     * Initializer method for the class instances.
     */
    private void init() {
        parm_flg = 0;
        test_flg = 0;
        rtn_indx = null;
        test_txt = null;
        res_scal = 0;
        lo_limit = 0.0f;
        incr_in = 0.0f;
        test_num = 0;
        llm_scal = 0;
        rtn_stat = null;
        start_in = 0.0f;
        opt_flag = 0;
        c_llmfmt = null;
        hlm_scal = 0;
        rtn_rslt = null;
        units_in = null;
        c_hlmfmt = null;
        site_num = 0;
        alarm_id = null;
        hi_spec = 0.0f;
        rtn_icnt = 0;
        hi_limit = 0.0f;
        lo_spec = 0.0f;
        c_resfmt = null;
        head_num = 0;
        rslt_cnt = 0;
        units = null;
        // Restoring limitsNotRead makes the limit getters defer to the test until a record or
        // setter supplies limits.
        limitsNotRead = true;
    }

    @Override
    public String getRecordType() {
        return recordType;
    }

    public int compareTo(DataRecord o) {
        // A null argument gives -1, so this record orders before null.
        if (o == null) {
            return -1;
        }
        // Ordering is by the toString text, so test numbers compare as strings. Example: "
        // test_num=10" sorts before " test_num=9" because '1' is less than '9'.
        return toString().compareTo(o.toString());
    }

    @Override
    public String toString() {
        // Only test_num and test_txt appear, so two records with the same number and text compare
        // as equal.
        StringBuffer value = new StringBuffer();
        value.append(" test_num=");
        value.append(test_num);
        value.append(" test_txt=");
        value.append(test_txt);
        return value.toString();
    }

    //----------------------------------------[Static Methods]----------------------------------------
    static {
        // Runs once when the class is initialized, registering the MPR type before any instance is
        // read or created.
        MPR.addType();
    }

    public static void addType() {
        // A LinkedHashSet keeps insertion order, so attributes are listed in record field order
        // followed by the derived flag names.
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
        // Maps each array attribute to the count attribute that gives its length; rtn_stat and
        // rtn_indx share rtn_icnt.
        HashMap<String, String> arrayIndexFields = new HashMap<String, String>(4);
        arrayIndexFields.put("rtn_stat", "rtn_icnt");
        arrayIndexFields.put("rtn_rslt", "rslt_cnt");
        arrayIndexFields.put("rtn_indx", "rtn_icnt");
        // Registration pairs this class and type name with a description, a creator class named as
        // a string, the attribute list and the array-count map.
        DataRecordTypeList.getInstance().addType(new DataRecordType(MPR.class, MPR_TYPE_NAME, "Multiple-Result Parametric Record",
                "spry.ui.stdf.CreateMPR", atts, arrayIndexFields));
    }

    /**
     * Transient, so the link to the source file is not serialized and is null after
     * deserialization.
     */
    private transient DataFile sourceFile = null;

    @Override
    public DataFile getSourceFile() {
        return sourceFile;
    }

    @Override
    public void setSourceFile(DataFile newSource) {
        this.sourceFile = newSource;
    }
}
