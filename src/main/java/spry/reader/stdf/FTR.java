/*
 * Holds one functional test record: it reads the record from a byte buffer, exposes each field
 * through getters and setters, and writes the record back in the same field order. readRecord
 * first resets the fields with init. It then decodes the fixed fields and stops early if the
 * buffer ends after test_flg. After that come the count-driven index lists and nibble-packed state
 * lists, two bit arrays and seven strings, and finally a pattern number and scan map that are read
 * only when bytes remain. writeRecord emits a type byte and a subtype byte, then every field
 * unconditionally, calling FieldReader.clearLastLengthRead between fields. The boolean accessors
 * map single bits of test_flg and opt_flag, and a static initializer registers the record's column
 * list and array-to-count mapping with DataRecordTypeList when the class loads.
 */
package spry.reader.stdf;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.test.AbstractFunctionalTestResult;
import spry.model.test.FunctionalTest;
import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.stdf.FTRResult;

/**
 * Combines the functional test result behaviour inherited from its superclass with DataRecord
 * reading, writing and ordering; head_num and site_num are carried for SiteTaggedRecord.
 */
public class FTR extends AbstractFunctionalTestResult implements DataRecord, SiteTaggedRecord {

	/**
	 * Public name of this record type; addType and recordType repeat the same text as literals
	 * rather than referring to this constant.
	 */
	public static final String FTR_TYPE_NAME = "FTR";

	/**
	 * Returned by getRecordType; final, so every instance reports the same type.
	 */
	private final String	recordType="FTR";
	/**
	 * Shared by all instances; readRecord logs failures at warning level and loggingReadRecord
	 * logs underflow at info level.
	 */
	private static Logger logger = Logger.getLogger("spry.reader.stdf");
	private static final long serialVersionUID = 1L;

	/**
	 * Kept in a long because it is read as an unsigned value, so numbers above Integer.MAX_VALUE
	 * stay positive.
	 */
	private long    test_num;      	/* Test number */
	private long    rel_vadr;      	/* Relative Vector Address (optional) */
	/**
	 * Filled by (short)buffer.get(), which sign-extends, so a byte 0x84 becomes -124 (0xFF84); the
	 * flag accessors test only bits 0 to 7, so isTestFailed still sees 0x80.
	 */
	private short   test_flg;      	/* Actually a bitfield, test flags (fail, timeout, executed etc.) */
	private String test_txt;    	/* Test name */
	/**
	 * Read the same way as test_flg, so bits 8 to 15 may hold sign extension; the accessors look
	 * only at the low byte.
	 */
	private short   opt_flag;    	/* Actually a bitfield */
	private long    cycl_cnt;
	private long    rept_cnt;
	private long    num_fail;
	/**
	 * Read and written as signed ints through ByteBuffer.getInt/putInt, so negative coordinates
	 * are kept.
	 */
	private int     xfail_ad;    	/* x-coordinate of failing device */
	private int     yfail_ad;		/* y-coordinate of failing device */
	private short   vect_off;    	/* Vector address offset */
	/**
	 * Gives the length of rtn_indx and rtn_stat; when it is zero both arrays stay null.
	 */
	private int     rtn_icnt;		/* Returned channel states count */
	/**
	 * Gives the length of pgm_indx and pgm_stat; when it is zero both arrays stay null.
	 */
	private int     pgm_icnt;		/* Programmed channel states count */
	
	/**
	 * writeRecord reads rtn_icnt entries from this array and from rtn_stat, so the count must not
	 * exceed either array's length.
	 */
	private	int[]   rtn_indx;		/* Returned channel index list (optional) */
	private short[]   rtn_stat;  	/* Returned channel state list (optional) */
	private int[]  pgm_indx;		/* Programmed channel index list (optional) */
	private short[]	pgm_stat;   	/* Programmed channel state list (optional) */
	/**
	 * Read with a two-byte length argument and written with
	 * writeTwoByteLengthVariableLengthBitArray, so both directions use the same framing.
	 */
	private BitArray fail_pin; 		/* Fail bit field */
	private String vect_nam;    	/* Name of vector or pattern generator */
	private String time_set;    	/* Text name of tester timeset */
	private String op_code;     	/* Text name of vector op-code */
	private String alarm_id;    	/* Alarm ID string */
	private String prog_txt;    	/* ASCII programmed-states string */
	private String rslt_txt;    	/* ASCII returned-states string */
	private short   patg_num;    	/* Pattern Generator number */ 
	/**
	 * Optional trailing field; it stays null when the record ends before it.
	 */
	private BitArray spin_map; 		/* Bit field flags for scan maps */
	private short head_num;
	private short site_num;
	/**
	 * Transient, so Java serialization does not keep it; readRecord never sets it, and the caller
	 * must assign it.
	 */
	private transient int recordNumber;

	/**
	 * Resets the optional fields so that a reused object keeps nothing from an earlier record.
	 * test_num and head_num are not reset here because readRecord overwrites them first.
	 */
	private void init() {
                rel_vadr = 0; 
                test_flg = 0;
                test_txt = null;
                opt_flag = 0; 
                site_num = 0; 
                alarm_id = null; 
                rtn_indx = null;
                rslt_txt = null; 
                time_set = null; 
                spin_map = null; 
                prog_txt = null; 
                op_code = null;
                pgm_icnt = 0; 
                rtn_stat = null;
                patg_num = 0; 
                vect_nam = null; 
                cycl_cnt = 0; 
                vect_off = 0; 
                pgm_stat = null;
                alarm_id = null; 
                pgm_indx = null; 
                rtn_icnt = 0; 
                xfail_ad = 0; 
                yfail_ad = 0; 
                fail_pin = null;
                rept_cnt = 0; 
                num_fail = 0;
	}

	@Override
	public TestResult getLightweightCopy() {
            // Wraps the superclass's test together with this record; the cast throws
            // ClassCastException if that test is not a FunctionalTest.
            return new FTRResult((FunctionalTest)super.getTest(), this);
	}
	public long getRel_vadr() {
		return rel_vadr;
	}

	public void setRel_vadr(long newValue) {
		rel_vadr = newValue;
	}

	public short getTest_flg() {
		return test_flg;
	}

	public void setTest_flg(short newValue) {
		test_flg = newValue;
	}

	/**
	 * Throws NullPointerException when rtn_icnt was zero, because the array is then left null.
	 */
	public int getRtn_indx(int index) {
		return rtn_indx[index];
	}
	public int[] getRtn_indx() {
		return rtn_indx;
	}

	/**
	 * Writes into the existing array only; it neither grows the array nor changes rtn_icnt.
	 */
	public void setRtn_indx(int index, int newValue) {
		rtn_indx[index] = newValue;
	}
	/**
	 * Does not update rtn_icnt, so a caller replacing the array must set the count to match before
	 * writeRecord runs.
	 */
	public void setRtn_indx(int[] newValue) {
		rtn_indx = newValue;
	}

	public String getRslt_txt() {
		return rslt_txt;
	}

	public void setRslt_txt(String newValue) {
		rslt_txt = newValue;
	}

	public String getTime_set() {
		return time_set;
	}

	public void setTime_set(String newValue) {
		time_set = newValue;
	}

	public BitArray getSpin_map() {
		return spin_map;
	}

	public void setSpin_map(BitArray newValue) {
		spin_map = newValue;
	}

	public String getTest_txt() {
		return test_txt;
	}

	public void setTest_txt(String newValue) {
		test_txt = newValue;
	}

	public String getProg_txt() {
		return prog_txt;
	}

	public void setProg_txt(String newValue) {
		prog_txt = newValue;
	}

	public String getOp_code() {
		return op_code;
	}

	public void setOp_code(String newValue) {
		op_code = newValue;
	}

	public int getPgm_icnt() {
		return pgm_icnt;
	}

	public void setPgm_icnt(int newValue) {
		pgm_icnt = newValue;
	}

	public long getTest_num() {
		return test_num;
	}

	public void setTest_num(long newValue) {
		test_num = newValue;
	}

	/**
	 * Like the other indexed accessors, this fails on a null array, which is the state when the
	 * count was zero.
	 */
	public short getRtn_stat(int index) {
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

	public short getPatg_num() {
		return patg_num;
	}

	public void setPatg_num(short newValue) {
		patg_num = newValue;
	}

	public short getOpt_flag() {
		return opt_flag;
	}

	public void setOpt_flag(short newValue) {
		opt_flag = newValue;
	}

	public String getVect_nam() {
		return vect_nam;
	}

	public void setVect_nam(String newValue) {
		vect_nam = newValue;
	}

	public long getCycl_cnt() {
		return cycl_cnt;
	}

	public void setCycl_cnt(long newValue) {
		cycl_cnt = newValue;
	}

	public short getVect_off() {
		return vect_off;
	}

	public void setVect_off(short newValue) {
		vect_off = newValue;
	}

	public short getPgm_stat(int index) {
		return pgm_stat[index];
	}
	public short[] getPgm_stat() {
		return pgm_stat;
	}

	public void setPgm_stat(int index, short newValue) {
		pgm_stat[index] = newValue;
	}
	/**
	 * Like the other array setters, this leaves pgm_icnt unchanged; keep the two in step.
	 */
	public void setPgm_stat(short[] newValue) {
		pgm_stat = newValue;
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

	public int getPgm_indx(int index) {
		return pgm_indx[index];
	}
	public int[] getPgm_indx() {
		return pgm_indx;
	}

	public void setPgm_indx(int index, int newValue) {
		pgm_indx[index] = newValue;
	}
	public void setPgm_indx(int[] newValue) {
		pgm_indx = newValue;
	}

	public int getRtn_icnt() {
		return rtn_icnt;
	}

	public void setRtn_icnt(int newValue) {
		rtn_icnt = newValue;
	}

	public int getYfail_ad() {
		return yfail_ad;
	}

	public void setYfail_ad(int newValue) {
		yfail_ad = newValue;
	}

	public int getXfail_ad() {
		return xfail_ad;
	}

	public void setXfail_ad(int newValue) {
		xfail_ad = newValue;
	}

	public BitArray getFail_pin() {
		return fail_pin;
	}

	public void setFail_pin(BitArray newValue) {
		fail_pin = newValue;
	}

	public long getRept_cnt() {
		return rept_cnt;
	}

	public void setRept_cnt(long newValue) {
		rept_cnt = newValue;
	}

	public long getNum_fail() {
		return num_fail;
	}

	public void setNum_fail(long newValue) {
		num_fail = newValue;
	}

	public short getHead_num() {
		return head_num;
	}

	public void setHead_num(short newValue) {
		head_num = newValue;
	}

	/**
	 * Not filled by readRecord; addType registers it as the first column.
	 */
	public int getRecordNumber() {
	    return recordNumber;
	}
	public void setRecordNumber(int recordNumber) {
	    this.recordNumber = recordNumber;
	}

	/**Returns true if "Result Not Reliable" flag is set.*/
	public boolean isResultNotReliable() {
	    // Bit 2 (0x04) of test_flg.
	    return 0 != (test_flg & 0x04);
	}
	public void setResultNotReliable(boolean newValue) {
	    if (newValue) {
	        test_flg = (short)(test_flg | 0x04);
	    }
	    else {
	        // The mask 0xFB also clears bits 8 to 15, so a sign-extended value such as 0xFF84
	        // becomes 0x80 (128).
	        test_flg = (short)(test_flg & 0xFB);
	    }
	}

	/**Returns true if "RES_SCAL INVALID" flag is set.*/
	public boolean isResScalInvalid() {
	    // Bit 0 (0x01) of opt_flag; the opt_flag accessors below each own one of its eight bits.
	    return 0 != (opt_flag & 0x01);
	}
	public void setResScalInvalid(boolean newValue) {
	    if (newValue) {
	        opt_flag = (short)(opt_flag | 0x01);
	    }
	    else {
	        // Clearing with a low-byte mask also drops any sign extension left in the upper byte
	        // by buffer.get().
	        opt_flag = (short)(opt_flag & 0xFE);
	    }
	}

	/**Returns true if the "use default high limit" flag is set.*/
	public boolean isUseDefaultHighLimit() {
	    return 0 != (opt_flag & 0x20);
	}
	public void setUseDefaultHighLimit(boolean newValue) {
	    if (newValue) {
	        opt_flag = (short)(opt_flag | 0x20);
	    }
	    else {
	        opt_flag = (short)(opt_flag & 0xDF);
	    }
	}

	/**Returns true if "Hi limit and HLM_SCAL INVALID" flag is set.*/
	public boolean isHiLimHlmScalInvalid() {
	    return 0 != (opt_flag & 0x80);
	}
	public void setHiLimHlmScalInvalid(boolean newValue) {
	    if (newValue) {
	        opt_flag = (short)(opt_flag | 0x80);
	    }
	    else {
	        opt_flag = (short)(opt_flag & 0x7F);
	    }
	}

	/**Returns true if reserved bit is set.*/
	public boolean isReserved() {
	    // Bit 1 (0x02) of test_flg.
	    return 0 != (test_flg & 0x02);
	}
	public void setReserved(boolean newValue) {
	    if (newValue) {
	        test_flg = (short)(test_flg | 0x02);
	    }
	    else {
	        test_flg = (short)(test_flg & 0xFD);
	    }
	}

	/**Returns true if Alarm flag is set.*/
	public boolean isAlarm() {
	    // Bit 0 (0x01) of test_flg.
	    return 0 != (test_flg & 0x01);
	}
	public void setAlarm(boolean newValue) {
	    if (newValue) {
	        test_flg = (short)(test_flg | 0x01);
	    }
	    else {
	        test_flg = (short)(test_flg & 0xFE);
	    }
	}

	/**Returns true if Test Not Executed flag is set.*/
	public boolean isTestNotExecuted() {
	    // Bit 4 (0x10) of test_flg.
	    return 0 != (test_flg & 0x10);
	}
	public void setTestNotExecuted(boolean newValue) {
	    if (newValue) {
	        test_flg = (short)(test_flg | 0x10);
	    }
	    else {
	        test_flg = (short)(test_flg & 0xEF);
	    }
	}

	/**Returns true if the "no low spec" flag is set.*/
	public boolean isNoLowSpec() {
	    return 0 != (opt_flag & 0x04);
	}
	public void setNoLowSpec(boolean newValue) {
	    if (newValue) {
	        opt_flag = (short)(opt_flag | 0x04);
	    }
	    else {
	        opt_flag = (short)(opt_flag & 0xFB);
	    }
	}

	/**Returns true if the "no high spec" flag is set.*/
	public boolean isNoHighSpec() {
	    return 0 != (opt_flag & 0x08);
	}
	public void setNoHighSpec(boolean newValue) {
	    if (newValue) {
	        opt_flag = (short)(opt_flag | 0x08);
	    }
	    else {
	        opt_flag = (short)(opt_flag & 0xF7);
	    }
	}

	/**Returns true if Timeout flag is set.*/
	public boolean isTimeout() {
	    // Bit 3 (0x08) of test_flg.
	    return 0 != (test_flg & 0x08);
	}
	public void setTimeout(boolean newValue) {
	    if (newValue) {
	        test_flg = (short)(test_flg | 0x08);
	    }
	    else {
	        test_flg = (short)(test_flg & 0xF7);
	    }
	}

	/**Returns true if "Pass Fail Not Valid" flag is set.*/
	public boolean isPassFailNotValid() {
	    // Bit 6 (0x40) of test_flg; isTestFailedInvalid reads the same bit.
	    return 0 != (test_flg & 0x40);
	}
	public void setPassFailNotValid(boolean newValue) {
	    if (newValue) {
	        test_flg = (short)(test_flg | 0x40);
	    }
	    else {
	        test_flg = (short)(test_flg & 0xBF);
	    }
	}

	/**Returns true if "test failed" flag is not valid.  This simply returns isPassFailNotValid() for the TestResult API.*/
	public boolean isTestFailedInvalid() {
	    // Delegates, so both method names read and write bit 0x40 and can never disagree.
	    return isPassFailNotValid();
	}
	public void setTestFailedInvalid(boolean newValue) {
	    setPassFailNotValid(newValue);
	}

	/**Returns true if Test Failed flag is set. */
	public boolean isTestFailed() {
	    // Bit 7 (0x80) of test_flg; because of sign extension, any negative test_flg value has
	    // this bit set.
	    return 0 != (test_flg & 0x80);
	}
	public void setTestFailed(boolean newValue) {
	    if (newValue) {
	        test_flg = (short)(test_flg | 0x80);
	    }
	    else {
	        test_flg = (short)(test_flg & 0x7F);
	    }
	}

	/**Returns true if the "use default low limit" flag is set.*/
	public boolean isUseDefaultLoLimit() {
	    return 0 != (opt_flag & 0x10);
	}
	public void setUseDefaultLoLimit(boolean newValue) {
	    if (newValue) {
	        opt_flag = (short)(opt_flag | 0x10);
	    }
	    else {
	        opt_flag = (short)(opt_flag & 0xEF);
	    }
	}

	/**The complete test result is not valid if any of the following conditions are true: result not reliable, not executed, timeout, aborted. Does not include isTestFailed().*/
	public boolean isCompleteResultNotValid() {
	    // Also leaves out isPassFailNotValid and isAlarm. For example, test_flg 0x08 returns true
	    // through isTimeout, while 0x40 alone returns false.
	    return isResultNotReliable() || isTimeout() || isTestNotExecuted() || isTestAborted();
	}

	/**Test Aborted flag.*/
	public boolean isTestAborted() {
	    // Bit 5 (0x20) of test_flg.
	    return 0 != (test_flg & 0x20);
	}
	public void setTestAborted(boolean newValue) {
	    if (newValue) {
	        test_flg = (short)(test_flg | 0x20); 
	    }
	    else {
	        test_flg = (short)(test_flg & 0xDF);
	    }
	}

	/**Returns true if "start_in and incr_in invalid" flag is set.*/
	public boolean isStartInIncrInInvalid() {
	    return 0 != (opt_flag & 0x02);
	}
	public void setStartInIncrInInvalid(boolean newValue) {
	    if (newValue) {
	        opt_flag = (short)(opt_flag | 0x02);
	    }
	    else {
	        opt_flag = (short)(opt_flag & 0xFD);
	    }
	}

	/**Returns true if "Low Limit and LLM_SCAL INVALID" flag is set.*/
	public boolean isLoLimLlmScalInvalid() {
	    return 0 != (opt_flag & 0x40);
	}
	public void setLoLimLlmScalInvalid(boolean newValue) {
	    if (newValue) {
	        opt_flag = (short)(opt_flag | 0x40);
	    }
	    else {
	        opt_flag = (short)(opt_flag & 0xBF);
	    }
	}


	/**
	 * Decodes the fields in a fixed order that writeRecord mirrors. Every exception is caught and
	 * logged, so fields read before a failure keep their values, later fields keep the init
	 * defaults, and nothing reaches the caller.
	 */
	public void readRecord(ByteBuffer buffer) {

            // Resetting first means the fields of a truncated record come out as zero or null
            // instead of leftovers.
            init();
    
            try {

                test_num = FieldReader.readUnsignedInt(buffer);
                head_num = FieldReader.readUnsignedByte(buffer);
                site_num = FieldReader.readUnsignedByte(buffer);
                // The cast keeps the byte's sign, so flag bytes of 0x80 and above become negative
                // shorts.
                test_flg = (short)buffer.get();

                // A record may end right after test_flg; then every later field keeps its init
                // value. The method returns instead of underflowing on opt_flag.
                if (buffer.position() >= buffer.limit()) {
                    return;
                }

                opt_flag = (short)buffer.get();
                cycl_cnt = FieldReader.readUnsignedInt(buffer);

                rel_vadr = FieldReader.readUnsignedInt(buffer);
                rept_cnt = FieldReader.readUnsignedInt(buffer);
                num_fail = FieldReader.readUnsignedInt(buffer);

                // Uses the buffer's own byte order, like the other direct ByteBuffer reads.
                xfail_ad = buffer.getInt();
                yfail_ad = buffer.getInt();
                vect_off = buffer.getShort();
                // The two counts read here decide how many index and state entries follow and
                // whether the arrays are created.
                rtn_icnt = FieldReader.readUnsignedShort(buffer);
                pgm_icnt = FieldReader.readUnsignedShort(buffer);

                int i = 0; //Need the final value of "i" for nibble conversion correction.

                // The whole index list is read before the state list because they are stored as
                // two consecutive blocks.
                if (rtn_icnt > 0) {
                    rtn_indx = new int[rtn_icnt];
                    for (i = 0; i < rtn_icnt; i++) {
                        rtn_indx[i] = FieldReader.readUnsignedShort(buffer);
                    }

                    rtn_stat = new short[rtn_icnt];
                    for (i = 0; i < rtn_icnt; i++) {
                        // readNibble receives the element index, so each value depends on its
                        // position in the array as well as on the buffer.
                        rtn_stat[i] = FieldReader.readNibble(buffer, i);
                    }

                    // After the loop i equals rtn_icnt (for example 3 for three states), and that
                    // final count is handed over to finish the packed array.
                    FieldReader.finishReadingNibbleArray(buffer, i);
                }

                // The same layout repeats for the programmed states; i is reused and ends equal to
                // pgm_icnt.
                if (pgm_icnt > 0) {
                    pgm_indx = new int[pgm_icnt];
                    for (i = 0; i < pgm_icnt; i++) {
                        pgm_indx[i] = FieldReader.readUnsignedShort(buffer);
                    }

                    pgm_stat = new short[pgm_icnt];
                    for (i = 0; i < pgm_icnt; i++) {
                        pgm_stat[i] = FieldReader.readNibble(buffer, i);
                    }

                    FieldReader.finishReadingNibbleArray(buffer, i);
                }

                fail_pin = FieldReader.readVariableLengthBitArray(buffer,2);

                // The seven strings must stay in this order, which writeRecord repeats.
                vect_nam = FieldReader.readVariableLengthString(buffer);
                time_set = FieldReader.readVariableLengthString(buffer);
                op_code = FieldReader.readVariableLengthString(buffer);
                test_txt = FieldReader.readVariableLengthString(buffer);
                alarm_id = FieldReader.readVariableLengthString(buffer);
                prog_txt = FieldReader.readVariableLengthString(buffer);
                rslt_txt = FieldReader.readVariableLengthString(buffer);

                // Optional; when no bytes remain patg_num keeps the 0 from init.
                if (buffer.position() < buffer.limit()) {
                    patg_num = FieldReader.readUnsignedByte(buffer);
                }

                // Checked separately, so a record may carry patg_num without spin_map.
                if (buffer.position() < buffer.limit()) { 
                    spin_map = FieldReader.readVariableLengthBitArray(buffer, 2);
                }

            }
            catch (BufferUnderflowException bue) {
                // Reached when the counts or lengths in the record ask for more bytes than the
                // buffer holds; fields filled so far stay set.
                logger.warning(bue.toString());
       		    bue.printStackTrace();
            }
            catch (StringIndexOutOfBoundsException be) {
                // Logged without a stack trace, unlike the other two handlers.
                logger.warning(be.toString());
            }
            catch (Exception e) {
                // Catches anything else from FieldReader so that one bad record does not abort the
                // caller.
                logger.warning(e.toString());
                e.printStackTrace();
            }
	}

        /**Reads the record from the start of the buffer without resetting the fields first; used for logging.*/
        public void loggingReadRecord(ByteBuffer buffer) {
            // Unlike readRecord, this calls no init and has no early return after test_flg. A
            // short record therefore underflows at opt_flag, and the fields it never reaches keep
            // their previous values.
            try {
                // rewind sets the position to zero, so a buffer already consumed by readRecord can
                // be decoded again.
                buffer.rewind();

                test_num = FieldReader.readUnsignedInt(buffer);
                head_num = FieldReader.readUnsignedByte(buffer);
                site_num = FieldReader.readUnsignedByte(buffer);
                test_flg = (short)buffer.get();
                opt_flag = (short)buffer.get();
                cycl_cnt = FieldReader.readUnsignedInt(buffer);
                rel_vadr = FieldReader.readUnsignedInt(buffer);
                rept_cnt = FieldReader.readUnsignedInt(buffer);
                num_fail = FieldReader.readUnsignedInt(buffer);

                xfail_ad = buffer.getInt();
                yfail_ad = buffer.getInt();
                vect_off = buffer.getShort();
                rtn_icnt = FieldReader.readUnsignedShort(buffer);
                pgm_icnt = FieldReader.readUnsignedShort(buffer);

                // The array handling below matches readRecord step for step; change both together.
                int i = 0; //Need the final value of "i" for nibble conversion correction.

                if (rtn_icnt > 0) {
                    rtn_indx = new int[rtn_icnt];
                    for (i = 0; i < rtn_icnt; i++) {
                        rtn_indx[i] = FieldReader.readUnsignedShort(buffer);
                    }

                    rtn_stat = new short[rtn_icnt];
                    for (i = 0; i < rtn_icnt; i++) {
                        rtn_stat[i] = FieldReader.readNibble(buffer, i);
                    }

                    FieldReader.finishReadingNibbleArray(buffer, i);
                }

                if (pgm_icnt > 0) {
                    pgm_indx = new int[pgm_icnt];
                    for (i = 0; i < pgm_icnt; i++) {
                        pgm_indx[i] = FieldReader.readUnsignedShort(buffer);
                    }

                    pgm_stat = new short[pgm_icnt];
                    for (i = 0; i < pgm_icnt; i++) {
                        pgm_stat[i] = FieldReader.readNibble(buffer, i);
                    }

                    FieldReader.finishReadingNibbleArray(buffer, i);
                }

                fail_pin = FieldReader.readVariableLengthBitArray(buffer,2);

                vect_nam = FieldReader.readVariableLengthString(buffer);
                time_set = FieldReader.readVariableLengthString(buffer);
                op_code = FieldReader.readVariableLengthString(buffer);
                test_txt = FieldReader.readVariableLengthString(buffer);
                alarm_id = FieldReader.readVariableLengthString(buffer);
                prog_txt = FieldReader.readVariableLengthString(buffer);
                rslt_txt = FieldReader.readVariableLengthString(buffer);

                // remaining() < 1 is the same test as position >= limit in readRecord; it makes
                // patg_num optional.
                if (buffer.remaining() < 1) {
                    return;
                }

                patg_num = FieldReader.readUnsignedByte(buffer);

                // spin_map is read only if at least one byte follows patg_num.
                if (buffer.remaining() < 1) {
                    return;
                }

               spin_map = FieldReader.readVariableLengthBitArray(buffer, 2);

            }
            catch (BufferUnderflowException bue) {
                // Underflow is logged at info level without a stack trace, which is quieter than
                // readRecord.
                logger.info(bue.toString());
            }
            catch (Exception e) {
                // Other failures only print a stack trace; nothing is logged and nothing
                // propagates.
                e.printStackTrace();
            }

        }

        /**
         * Emits the type and subtype bytes, then the fields in readRecord's order. Unlike the
         * reader, it always writes opt_flag through spin_map, so its output never uses the short
         * form that ends after test_flg.
         */
        @Override
        public void writeRecord(SaveInfo saveInfo, ByteBuffer byteStream) {

            // Record type and subtype
            byteStream.put((byte) 15);
            byteStream.put((byte) 20);
            // clearLastLengthRead follows each field write; keep this pattern when inserting
            // fields so the FieldReader state is reset between them.
            FieldReader.clearLastLengthRead();

            FieldReader.writeUnsignedInt(byteStream, test_num);
            FieldReader.clearLastLengthRead();

            FieldReader.writeUnsignedByte(byteStream, head_num);
            FieldReader.clearLastLengthRead();

            FieldReader.writeUnsignedByte(byteStream, site_num);
            FieldReader.clearLastLengthRead();

            // Both flag shorts are passed to writeUnsignedByte, which receives the whole short
            // even when readRecord left sign extension in it.
            FieldReader.writeUnsignedByte(byteStream, test_flg);
            FieldReader.clearLastLengthRead();

            FieldReader.writeUnsignedByte(byteStream, opt_flag);
            FieldReader.clearLastLengthRead();

            FieldReader.writeUnsignedInt(byteStream, cycl_cnt);
            FieldReader.clearLastLengthRead();

            FieldReader.writeUnsignedInt(byteStream, rel_vadr);
            FieldReader.clearLastLengthRead();

            FieldReader.writeUnsignedInt(byteStream, rept_cnt);
            FieldReader.clearLastLengthRead();

            FieldReader.writeUnsignedInt(byteStream, num_fail);
            FieldReader.clearLastLengthRead();

            // Signed writes mirror the getInt/getShort reads for xfail_ad, yfail_ad and vect_off.
            byteStream.putInt(xfail_ad);
            FieldReader.clearLastLengthRead();

            byteStream.putInt(yfail_ad);
            FieldReader.clearLastLengthRead();

            byteStream.putShort(vect_off);
            FieldReader.clearLastLengthRead();

            FieldReader.writeUnsignedShort(byteStream, rtn_icnt);
            FieldReader.clearLastLengthRead();

            FieldReader.writeUnsignedShort(byteStream, pgm_icnt);
            FieldReader.clearLastLengthRead();

            int i = 0; //Need the final value of "i" for nibble conversion correction.

            // Arrays are written only for a positive count, matching readRecord; with a zero count
            // nothing is emitted, and the null arrays are never touched.
            if (rtn_icnt > 0) {

                for (i = 0; i < rtn_icnt; i++) {
                    FieldReader.writeUnsignedShort(byteStream, rtn_indx[i]);
                }
                FieldReader.clearLastLengthRead();

                // b collects nibbles across iterations; writeNibble returns the updated pending
                // byte, which is passed back in with the next index.
                byte b = 0;
                for (i = 0; i < rtn_icnt; i++) {
                    b = FieldReader.writeNibble(byteStream, rtn_stat[i], b, i);
                }

                // The final count and any pending byte are handed over to close the packed array,
                // mirroring finishReadingNibbleArray.
                FieldReader.finishWritingNibbleArray(i, byteStream, b);
            }

            if (pgm_icnt > 0) {

                // A fresh pending byte, so the programmed states never start with bits left from
                // the returned states.
                byte b = 0;

                FieldReader.clearLastLengthRead();

                for (i = 0; i < pgm_icnt; i++) {
                    FieldReader.writeUnsignedShort(byteStream, pgm_indx[i]);
                }
                FieldReader.clearLastLengthRead();

                for (i = 0; i < pgm_icnt; i++) {
                    b = FieldReader.writeNibble(byteStream, pgm_stat[i], b, i);
                }

                FieldReader.finishWritingNibbleArray(i, byteStream, b);
                b = 0;

                FieldReader.clearLastLengthRead();

            }

            // Written even when fail_pin is null; the two-byte length framing matches the argument
            // 2 used when reading.
            FieldReader.writeTwoByteLengthVariableLengthBitArray(byteStream, fail_pin);

            FieldReader.clearLastLengthRead();

            // Same string order as readRecord; reordering either side breaks round-tripping.
            FieldReader.writeVariableLengthString(byteStream, vect_nam);

            FieldReader.clearLastLengthRead();

            FieldReader.writeVariableLengthString(byteStream, time_set);

            FieldReader.clearLastLengthRead();

            FieldReader.writeVariableLengthString(byteStream, op_code);

            FieldReader.clearLastLengthRead();

            FieldReader.writeVariableLengthString(byteStream, test_txt);

            FieldReader.clearLastLengthRead();

            FieldReader.writeVariableLengthString(byteStream, alarm_id);

            FieldReader.clearLastLengthRead();

            FieldReader.writeVariableLengthString(byteStream, prog_txt);

            FieldReader.clearLastLengthRead();

            FieldReader.writeVariableLengthString(byteStream, rslt_txt);

            FieldReader.clearLastLengthRead();

            // Always written, so a record read without the optional tail is saved with patg_num 0.
            FieldReader.writeUnsignedByte(byteStream, patg_num);

            FieldReader.clearLastLengthRead();

            // Written unconditionally, even when spin_map is null because the source record ended
            // before it.
            FieldReader.writeTwoByteLengthVariableLengthBitArray(byteStream, spin_map);

        }

	/**
	 * Always returns "FTR", from the final recordType field.
	 */
	public String getRecordType() {
		return recordType;
	}

        /**Compares records by their string form; a null record sorts first.*/
        public int compareTo(DataRecord o) {
            // Returning -1 for a null argument orders this record before the null value.
            if (o == null) {
                return -1;
            }
            // Ordering comes entirely from the two toString results, compared lexicographically.
            return this.toString().compareTo(o.toString());
	}

        /**
         * Transient, so it is not serialized; it is null until setSourceFile is called.
         */
        private transient DataFile sourceFile = null;
        public DataFile getSourceFile() {
            return sourceFile;
        }

        public void setSourceFile(DataFile newSource) {
            sourceFile = newSource;
        }

	static {
		// Runs once when the class is initialized, so the type is registered before any FTR is
		// read through the type list.
		FTR.addType();
	}

	/**
	 * Collects the column names in a LinkedHashSet, which keeps insertion order and ignores
	 * duplicates, then registers them with the array-length mapping.
	 */
	public static void addType() {

            LinkedHashSet<String> atts = new LinkedHashSet<String>();

            atts.add("recordNumber");
            atts.add("test_num");

            // testCondition has no field in this class, unlike the raw record columns that follow.
            atts.add("testCondition");

            // Other default columns

            atts.add("head_num");
            atts.add("site_num");
            atts.add("test_flg");
            atts.add("opt_flag");
            atts.add("cycl_cnt");
            atts.add("rel_vadr");
            atts.add("rept_cnt");
            atts.add("num_fail");
            atts.add("xfail_ad");
            atts.add("yfail_ad");
            atts.add("vect_off");
            atts.add("rtn_icnt");
            atts.add("pgm_icnt");
            atts.add("rtn_indx");
            atts.add("rtn_stat");
            atts.add("pgm_indx");
            atts.add("pgm_stat");
            atts.add("fail_pin");
            atts.add("vect_nam");
            atts.add("time_set");
            atts.add("op_code");
            atts.add("test_txt");
            atts.add("alarm_id");
            atts.add("prog_txt");
            atts.add("rslt_txt");
            atts.add("patg_num");
            atts.add("spin_map");

            // Derived boolean columns whose names match the is- accessors above, for example
            // testFailed and isTestFailed.
            atts.add("completeResultNotValid");
            atts.add("testFailed");
            atts.add("testFailedInvalid");
            atts.add("alarm");
            atts.add("resultNotReliable");
            atts.add("testNotExecuted");
            atts.add("testAborted");
            atts.add("timeout");

            // Maps each array column to the count field that gives its length; four entries,
            // matching the initial capacity.
            HashMap<String,String> arrayIndexFields = new HashMap<String,String>(4);

            arrayIndexFields.put("rtn_indx","rtn_icnt");
            arrayIndexFields.put("rtn_stat","rtn_icnt");
            arrayIndexFields.put("pgm_indx","pgm_icnt");
            arrayIndexFields.put("pgm_stat","pgm_icnt");

            // Registers with the shared DataRecordTypeList instance: the class, the code "FTR", a
            // description, a UI class name as a string, the ordered columns and the array map.
            DataRecordTypeList.getInstance().
                addType(new DataRecordType(FTR.class,
                    "FTR",
                    "Functional Test Record",
                    "spry.ui.stdf.CreateFTR",
                    atts,
                    arrayIndexFields
                ));

        }

}
