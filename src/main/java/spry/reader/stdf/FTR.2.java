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

public class FTR 
extends AbstractFunctionalTestResult
implements DataRecord, SiteTaggedRecord {
	public static final String FTR_TYPE_NAME = "FTR";
	private final String recordType = FTR_TYPE_NAME;
	private static Logger logger = Logger.getLogger("spry.reader.stdf");
	
	private static final long serialVersionUID = 1L;
	
	private long rel_vadr; // RefLong U*4
	private short test_flg; // Byte B*1
	private int[] rtn_indx; // ValueList(UShort kxTNUM) kxU2
	private String rslt_txt; // CString Cn
	private String time_set; // CString Cn
	private BitArray spin_map;  // Bi-State Sn
	private String test_txt; // CString Cn
	private String prog_txt; // CString Cn
	private String op_code;  // CString Cn
	private int pgm_icnt;  // UShort U*2
	private long test_num; // Unsigned Int Uj*4
	private short[] rtn_stat;  // Value List(Nibble kxN1) kxN1
	private short patg_num; // Byte B*1
	private short opt_flag; // Byte B*1
	private String vect_nam; // CString Cn
	private long cycl_cnt; // RefLong U*4
	private short vect_off; // Short
	private short[] pgm_stat; // Value List(Nibble kxN1) kxN1
	private short site_num; // Byte B*1
	private String alarm_id; // Cn
	private int[] pgm_indx; // Value List(UShort kxP) kxU2
	private int rtn_icnt; // UShort U*2
	private int yfail_ad;	// Int 
	private int xfail_ad;	// Int 
	private BitArray fail_pin; // Bi-State Sn
	private long rept_cnt; // RefLong U*4
	private long num_fail; // RefLong U*4
	private short head_num; // Byte B*1
	private transient int recordNumber; // record number within the source file, for record tracking

	private void init() {
		rel_vadr=0;  
		test_flg=0;
		test_txt=null;
		opt_flag=0;
		site_num=0;
		alarm_id=null;
		rtn_indx=null;
		rslt_txt=null;
		time_set=null;
		spin_map=null;
		prog_txt=null;
		op_code=null;
		pgm_icnt=0;  
		rtn_stat=null;
		patg_num=0;
		vect_nam=null;
		cycl_cnt=0;
		vect_off=0; 
		pgm_stat=null;
		alarm_id=null;
		pgm_indx=null;
		rtn_icnt=0;
		xfail_ad=0;	
		yfail_ad=0;
		fail_pin=null;
		rept_cnt=0; 
		num_fail=0;
	}
	@Override
	public TestResult getLightweightCopy() {
		return new FTRResult((FunctionalTest) getTest(), this);
	}
	/**
	 * Gets the rel_vadr member variable
	 * @return rel_vadr
	 */
	public long getRel_vadr() {
			return this.rel_vadr;
	}
	/**
	 * Sets the rel_vadr member variable
	 * @param newValue Sets the rel_vadr to newValue.
	 */
	public void setRel_vadr(long newValue) {
			this.rel_vadr = newValue;
	}
	/**
	 * Gets the test_flg member variable
	 * @return test_flg
	 */
	public short getTest_flg() {
			return this.test_flg;
	}
	/**
	 * Sets the test_flg member variable
	 * @param newValue Sets the test_flg to newValue.
	 */
	public void setTest_flg(short newValue) {
			this.test_flg = newValue;
	}
	/**
	 * Gets the rtn_indx member variable
	 * @return rtn_indx
	 */
	public int getRtn_indx(int index) {
			return this.rtn_indx[index];
	}
	/**
	 * Gets the rtn_indx member variable
	 * @return rtn_indx
	 */
	public int[] getRtn_indx() {
			return this.rtn_indx;
	}
	/**
	 * Sets the rtn_indx member variable
	 * @param newValue Sets the rtn_indx to newValue.
	 */
	public void setRtn_indx(int index, int newValue) {
			this.rtn_indx[index] = newValue;
	}
	/**
	 * Sets the rtn_indx member variable
	 * @param newValue Sets the rtn_indx to newValue.
	 */
	public void setRtn_indx(int[] newValue) {
			this.rtn_indx = newValue;
	}
	/**
	 * Gets the rslt_txt member variable
	 * @return rslt_txt
	 */
	public String getRslt_txt() {
			return this.rslt_txt;
	}
	/**
	 * Sets the rslt_txt member variable
	 * @param newValue Sets the rslt_txt to newValue.
	 */
	public void setRslt_txt(String newValue) {
			this.rslt_txt = newValue;
	}
	/**
	 * Gets the time_set member variable
	 * @return time_set
	 */
	public String getTime_set() {
			return this.time_set;
	}
	/**
	 * Sets the time_set member variable
	 * @param newValue Sets the time_set to newValue.
	 */
	public void setTime_set(String newValue) {
			this.time_set = newValue;
	}
	/**
	 * Gets the spin_map member variable
	 * @return spin_map
	 */
	public BitArray getSpin_map() {
			return this.spin_map;
	}
	/**
	 * Sets the spin_map member variable
	 * @param newValue Sets the spin_map to newValue.
	 */
	public void setSpin_map(BitArray newValue) {
			this.spin_map = newValue;
	}
	/**
	 * Gets the test_txt member variable
	 * @return test_txt
	 */
	public String getTest_txt() {
			return this.test_txt;
	}
	/**
	 * Sets the test_txt member variable
	 * @param newValue Sets the test_txt to newValue.
	 */
	public void setTest_txt(String newValue) {
			this.test_txt = newValue;
	}
	/**
	 * Gets the prog_txt member variable
	 * @return prog_txt
	 */
	public String getProg_txt() {
			return this.prog_txt;
	}
	/**
	 * Sets the prog_txt member variable
	 * @param newValue Sets the prog_txt to newValue.
	 */
	public void setProg_txt(String newValue) {
			this.prog_txt = newValue;
	}
	/**
	 * Gets the op_code member variable
	 * @return op_code
	 */
	public String getOp_code() {
			return this.op_code;
	}
	/**
	 * Sets the op_code member variable
	 * @param newValue Sets the op_code to newValue.
	 */
	public void setOp_code(String newValue) {
			this.op_code = newValue;
	}
	/**
	 * Gets the pgm_icnt member variable
	 * @return pgm_icnt
	 */
	public int getPgm_icnt() {
			return this.pgm_icnt;
	}
	/**
	 * Sets the pgm_icnt member variable
	 * @param newValue Sets the pgm_icnt to newValue.
	 */
	public void setPgm_icnt(int newValue) {
			this.pgm_icnt = newValue;
	}
	/**
	 * Gets the test_num member variable
	 * @return test_num
	 */
	public long getTest_num() {
			return this.test_num;
	}
	/**
	 * Sets the test_Num member variable
	 * @param newValue Sets the test_num to newValue.
	 */
	public void setTest_num(long newValue) {
			this.test_num = newValue;
	}
	/**
	 * Gets the rtn_stat member variable
	 * @return rtn_stat
	 */
	public short getRtn_stat(int index) {
			return this.rtn_stat[index];
	}
	/**
	 * Gets the rtn_stat member variable
	 * @return rtn_stat
	 */
	public short[] getRtn_stat() {
			return this.rtn_stat;
	}
	/**
	 * Sets the rtn_stat member variable
	 * @param newValue Sets the rtn_stat to newValue.
	 */
	public void setRtn_stat(int index, short newValue) {
			this.rtn_stat[index] = newValue;
	}
	/**
	 * Sets the rtn_stat member variable
	 * @param newValue Sets the rtn_stat to newValue.
	 */
	public void setRtn_stat(short[] newValue) {
			this.rtn_stat = newValue;
	}
	/**
	 * Gets the patg_num member variable
	 * @return patg_num
	 */
	public short getPatg_num() {
			return this.patg_num;
	}
	/**
	 * Sets the patg_num member variable
	 * @param newValue Sets the patg_num to newValue.
	 */
	public void setPatg_num(short newValue) {
			this.patg_num = newValue;
	}
	/**
	 * Gets the opt_flag member variable
	 * @return opt_flag
	 */
	public short getOpt_flag() {
			return this.opt_flag;
	}
	/**
	 * Sets the opt_flag member variable
	 * @param newValue Sets the opt_flag to newValue
	 */
	public void setOpt_flag(short newValue) {
			this.opt_flag = newValue;
	}
	/**
	 * Gets the vect_nam member variable
	 * @return vect_nam
	 */
	public String getVect_nam() {
			return this.vect_nam;
	}
	/**
	 * Sets the vect_nam member variable
	 * @param newValue Sets the vect_nam to newValue.
	 */
	public void setVect_nam(String newValue) {
			this.vect_nam = newValue;
	}
	/**
	 * Gets the cycl_cnt member variable
	 * @return cycl_cnt
	 */
	public long getCycl_cnt() {
			return this.cycl_cnt;
	}
	/**
	 * Sets the cycl_cnt member variable
	 * @param newValue Sets the cycl_cnt to newValue.
	 */
	public void setCycl_cnt(long newValue) {
			this.cycl_cnt = newValue;
	}
	/**
	 * Gets the vect_off member variable
	 * @return vect_off
	 */
	public short getVect_off() {
			return this.vect_off;
	}
	/**
	 * Sets the vect_off member variable
	 * @param newValue Sets the vect_off to newValue.
	 */
	public void setVect_off(short newValue) {
			this.vect_off = newValue;
	}
	/**
	 * Gets the pgm_stat member variable
	 * @return pgm_stat
	 */
	public short getPgm_stat(int index) {
			return this.pgm_stat[index];
	}
	/**
	 * Gets the pgm_stat member variable
	 * @return pgm_stat
	 */
	public short[] getPgm_stat() {
			return this.pgm_stat;
	}
	/**
	 * Sets the pgm_stat member variable
	 * @param newValue Sets the pgm_stat to newValue.
	 */
	public void setPgm_stat(int index, short newValue) {
			this.pgm_stat[index] = newValue;
	}
	/**
	 * Sets the pgm_stat member variable
	 * @param newValue Sets the pgm_stat to newValue.
	 */
	public void setPgm_stat(short[] newValue) {
			this.pgm_stat = newValue;
	}
	/**
	 * Gets the site_num member variable
	 * @return site_num
	 */
	public short getSite_num() {
			return this.site_num;
	}
	/**
	 * Sets the site_num member variable
	 * @param newValue Sets the site_num to newValue.
	 */
	public void setSite_num(short newValue) {
			this.site_num = newValue;
	}
	/**
	 * Gets the alarm_id member variable
	 * @return alarm_id
	 */
	public String getAlarm_id() {
			return this.alarm_id;
	}
	/**
	 * Sets the alarm_id member variable
	 * @param newValue Sets the alarm_id to newValue.
	 */
	public void setAlarm_id(String newValue) {
			this.alarm_id = newValue;
	}
	/**
	 * Gets the pgm_indx member variable
	 * @return pgm_indx
	 */
	public int getPgm_indx(int index) {
			return this.pgm_indx[index];
	}
	/**
	 * Gets the pgm_indx member variable
	 * @return pgm_indx
	 */
	public int[] getPgm_indx() {
			return this.pgm_indx;
	}
	/**
	 * Sets the pgm_indx member variable
	 * @param newValue Sets the pgm_indx to newValue.
	 */
	public void setPgm_indx(int index, int newValue) {
			this.pgm_indx[index] = newValue;
	}
	/**
	 * Sets the pgm_indx member variable
	 * @param newValue Sets the pgm_indx to newValue.
	 */
	public void setPgm_indx(int[] newValue) {
			this.pgm_indx = newValue;
	}
	/**
	 * Gets the rtn_icnt member variable
	 * @return rtn_icnt
	 */
	public int getRtn_icnt() {
			return this.rtn_icnt;
	}
	/**
	 * Sets the rtn_icnt member variable
	 * @param newValue Sets the rtn_icnt to newValue.
	 */
	public void setRtn_icnt(int newValue) {
			this.rtn_icnt = newValue;
	}
	/**
	 * Gets the yfail_ad member variable
	 * @return yfail_ad
	 */
	public int getYfail_ad() {
			return this.yfail_ad;
	}
	/**
	 * Sets the yfail_ad member variable
	 * @param newValue Sets the yfail_ad to newValue.
	 */
	public void setYfail_ad(int newValue) {
			this.yfail_ad = newValue;
	}
	/**
	 * Gets the xfail_ad member variable
	 * @return xfail_ad
	 */
	public int getXfail_ad() {
			return this.xfail_ad;
	}
	/**
	 * Sets the xfail_ad member variable
	 * @param newValue Sets the xfail_ad to newValue.
	 */
	public void setXfail_ad(int newValue) {
			this.xfail_ad = newValue;	
	}
	/**
	 * Gets the fail_pin member variable
	 * @return fail_pin
	 */
	public BitArray getFail_pin() {
			return this.fail_pin;
	}
	/**
	 * Sets the fail_pin member variable
	 * @param newValue Sets the fail_pin to newValue.
	 */
	public void setFail_pin(BitArray newValue) {
			this.fail_pin = newValue;
	}
	/**
	 * Gets the rept_cnt member variable
	 * @return rept_cnt
	 */
	public long getRept_cnt() {
			return this.rept_cnt;
	}
	/**
	 * Sets the rept_cnt member variable
	 * @param newValue Sets the rept_cnt to newValue.
	 */
	public void setRept_cnt(long newValue) {
			this.rept_cnt = newValue;
	}
	/**
	 * Gets the num_fail member variable
	 * @return num_fail
	 */
	public long getNum_fail() {
			return this.num_fail;
	}
	/**
	 * Sets the num_fail member variable
	 * @param newValue Sets the num_fail to newValue.
	 */
	public void setNum_fail(long newValue) {
			this.num_fail = newValue;
	}
	/**
	 * Gets the head_num member variable
	 * @return head_num
	 */
	public short getHead_num() {
			return this.head_num;
	}
	/**
	 * Sets the head_num member variable
	 * @param newValue Sets the head_num to newValue.
	 */
	public void setHead_num(short newValue) {
			this.head_num = newValue;
	}
	/**
	 * @return recordNumber
	 */
	public int getRecordNumber() {
		return recordNumber;
	}

	/**
	 * @param recordNumber
	 */
	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}
	/**
	 * Gets the resultNotReliable property of the test_flg member variable
	 * @return resultNotReliable
	 */
	public boolean isResultNotReliable() {
		if ((test_flg & 0x04) !=0 ) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sets the resultNotReliable property of the test_flg member variable
	 * @param newValue Sets flag value for test_flg
	 */
	public void setResultNotReliable(boolean newValue) {
		if (newValue == true) {
			test_flg |= 0x04;
		} else {
			test_flg &= 0xFB;
		}
	}
	/**
	 * Gets the resScalInvalid property of the opt_flag member variable
	 * @return resScalInvalid
	 */
	public boolean isResScalInvalid() {
		if ((opt_flag& 0x01)!=0 ) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sets the resScalInvalid property of the opt_flag member variable
	 * @param newValue Sets flag value for opt_flag
	 */
	public void setResScalInvalid(boolean newValue) {
		if (newValue == true) {
			opt_flag |= 0x01;
		} else {
			opt_flag &= 0xFE;
		}
	}
	/**
	 * Gets the useDefaultHighLimit property of the opt_flag member variable
	 * @return useDefaultHighLimit
	 */
	public boolean isUseDefaultHighLimit() {
		if ((opt_flag & 0x20)!=0 ) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sets the useDefaultHighLimit property of the opt_flag member variable
	 * @param newValue Sets flag value for opt_flag
	 */
	public void setUseDefaultHighLimit(boolean newValue) {
		if (newValue == true) {
			opt_flag |= 0x20;
		} else {
			opt_flag &= 0xDF;
		}
	}
	/**
	 * Gets the hiLimHlmScalInvalid property of the opt_flag member variable
	 * @return hiLimHlmScalInvalid
	 */
	public boolean isHiLimHlmScalInvalid() {
		if ((opt_flag & 0x80)!=0 ) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sets the hiLimHlmScalInvalid property of the opt_flag member variable
	 * @param newValue Sets flag value for opt_flag
	 */
	public void setHiLimHlmScalInvalid(boolean newValue) {
		if (newValue == true) {
			opt_flag |= 0x80;
		} else {
			opt_flag &= 0x7F;
		}
	}
	/**
	 * Gets the reserved property of the test_flg member variable
	 * @return reserved
	 */
	public boolean isReserved() {
		if ((test_flg & 0x02)!=0 ) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sets the reserved property of the test_flg member variable
	 * @param newValue Sets flag value for test_flg
	 */
	public void setReserved(boolean newValue) {
		if (newValue == true) {
			test_flg |= 0x02;
		} else {
			test_flg &= 0xFD;
		}
	}
	/**
	 * Gets the alarm property of the test_flg member variable
	 * @return alarm
	 */
	public boolean isAlarm() {
		if ((test_flg & 0x01)!=0 ) {
			return true;
		} else { 
			return false;
		}
	}
	/**
	 * Sets the alarm property of the test_flg member variable
	 * @param newValue Sets flag value for test_flg
	 */
	public void setAlarm(boolean newValue) {
		if (newValue == true) {
			test_flg |= 0x01;
		} else {
			test_flg &= 0xFE;
		}
	}
	/**
	 * Gets the testNotExecuted property of the test_flg member variable
	 * @return testNotExecuted
	 */
	public boolean isTestNotExecuted() {
		if ((test_flg & 0x10)!=0 ) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sets the testNotExecuted property of the test_flg member variable
	 * @param newValue Sets flag value for test_flg
	 */
	public void setTestNotExecuted(boolean newValue) {
		if (newValue == true) {
			test_flg |= 0x10;
		} else {
			test_flg &= 0xEF;
		}
	}
	/**
	 * Gets the noLowSpec property of the opt_flag member variable
	 * @return noLowSpec
	 */
	public boolean isNoLowSpec() {
		if ((opt_flag & 0x04)!=0 ) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sets the noLowSpec property of the opt_flag member variable
	 * @param newValue Sets flag value for opt_flag
	 */
	public void setNoLowSpec(boolean newValue) {
		if (newValue == true) {
			opt_flag |= 0x04;
		} else {
			opt_flag &= 0xFB;
		}
	}
	/**
	 * Gets the noHighSpec property of the opt_flag member variable
	 * @return noHighSpec
	 */
	public boolean isNoHighSpec() {
		if ((opt_flag & 0x08)!= 0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sets the noHighSpec property of the opt_flag member variable
	 * @param newValue Sets flag value for opt_flag
	 */
	public void setNoHighSpec(boolean newValue) {
		if (newValue == true) {
			opt_flag |= 0x08;
		} else {
			opt_flag &= 0xF7;
		}
	}
	/**
	 * Gets the timeout property of the test_flg member variable
	 * @return timeout
	 */
	public boolean isTimeout() {
		if ((test_flg & 0x08)!=0 ) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sets the timeout property of the test_flg member variable
	 * @param newValue Sets flag value for test_flg
	 */
	public void setTimeout(boolean newValue) {
		if (newValue == true) {
			test_flg |= 0x08;
		} else {
			test_flg &= 0xF7;
		}
	}
	/**
	 * Gets the passFailNotValid property of the test_flg member variable
	 * @return passFailNotValid
	 */
	public boolean isPassFailNotValid() {
		if ((test_flg & 0x40)!=0 ) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sets the passFailNotValid property of the test_flg member variable
	 * @param newValue Sets flag value for test_flg
	 */
	public void setPassFailNotValid(boolean newValue) {
		if (newValue == true) {
			test_flg |= 0x40;
		} else {
			test_flg &= 0xBF;
		}
	}
	/* (non-Javadoc)
	 * @see spry.model.test.TestResult#isTestFailedInvalid()
	 */
	public boolean isTestFailedInvalid() {
		return isPassFailNotValid();
	}
	/* (non-Javadoc)
	 * @see spry.model.test.TestResult#setTestFailedInvalid(boolean)
	 */
	public void setTestFailedInvalid(boolean newValue) {
		setPassFailNotValid(newValue);
	}
	/* (non-Javadoc)
	 * @see spry.model.test.TestResult#isTestFailed()
	 */
	public boolean isTestFailed() {
		if ((test_flg & 0x80)!=0 ) {
			return true;
		} else {
			return false;
		}
	}
	/* (non-Javadoc)
	 * @see spry.model.test.TestResult#setTestFailed(boolean)
	 */
	public void setTestFailed(boolean newValue) {
		if (newValue == true) {
			test_flg |= 0x80;
		} else {
			test_flg &= 0x7F;
		}
	}
	/**
	 * Gets the useDefaultLoLimit property of the opt_flag member variable
	 * @return useDefaultLoLimit
	 */
	public boolean isUseDefaultLoLimit() {
		if ((opt_flag & 0x10)!=0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sets the useDefaultLoLimit property of the opt_flag member variable
	 * @param newValue Sets flag value for opt_flag
	 */
	public void setUseDefaultLoLimit(boolean newValue) {
		if (newValue == true) {
			opt_flag |= 0x10;
		} else {
			opt_flag &= 0xEF;
		}
	}
	/* (non-Javadoc)
	 * @see spry.model.test.TestResult#isCompleteResultNotValid()
	 */
	public boolean isCompleteResultNotValid() {
		if (isResultNotReliable() || isTimeout() || isTestNotExecuted() || isTestAborted() )  {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Gets the testAborted property of the test_flg member variable
	 * @return testAborted
	 */
	public boolean isTestAborted() {
		if ((test_flg & 0x20)!=0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sets the testAborted property of the test_flg member variable
	 * @param newValue Sets flag value for test_flg
	 */
	public void setTestAborted(boolean newValue) {
		if (newValue == true) {
			test_flg |= 0x20;
		} else {
			test_flg &= 0xDF;
		}
	}
	/**
	 * Gets the startInIncrInInvalid property of the opt_flag member variable
	 * @return startInIncrInInvalid
	 */
	public boolean isStartInIncrInInvalid() {
		if ((opt_flag & 0x02)!=0 ) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sets the startInIncrInInvalid property of the opt_flag member variable
	 * @param newValue Sets flag value for opt_flag
	 */
	public void setStartInIncrInInvalid(boolean newValue) {
		if (newValue == true) {
			opt_flag |= 0x02;
		} else {
			opt_flag &= 0xFD;
		}
	}
	/**
	 * Gets the loLimLlmScalInvalid property of the opt_flag member variable
	 * @return loLimLlmScalInvalid
	 */
	public boolean isLoLimLlmScalInvalid() {
		if ((opt_flag & 0x40)!= 0 ) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sets the loLimLlmScalInvalid property of the opt_flag member variable
	 * @param newValue Sets flag value for opt_flag
	 */
	public void setLoLimLlmScalInvalid(boolean newValue) {
		if (newValue == true) {
			opt_flag |= 0x40;
		} else {
			opt_flag &= 0xBF;
		}
	}
	
	/* (non-Javadoc)
	 * @see spry.input.DataRecord#readRecord(java.nio.ByteBuffer)
	 */
	public void readRecord(ByteBuffer b32bfr) {
		init();
		try {
    	test_num = FieldReader.readUnsignedInt(b32bfr); // Unsigned Int Uj*4
		head_num = FieldReader.readUnsignedByte(b32bfr); // Unsigned Byte Uj*1
		site_num = FieldReader.readUnsignedByte(b32bfr); // Unsigned Byte Uj*1
		test_flg = b32bfr.get(); // Byte B*1
		if (b32bfr.position() >= b32bfr.limit()) return; // Optional
		opt_flag = b32bfr.get(); // Byte B*1
		cycl_cnt = FieldReader.readUnsignedInt(b32bfr); // RefLong U*4
		rel_vadr = FieldReader.readUnsignedInt(b32bfr); // RefLong U*4
		rept_cnt = FieldReader.readUnsignedInt(b32bfr); // RefLong U*4
		num_fail = FieldReader.readUnsignedInt(b32bfr);  // RefLong U*4
		xfail_ad = b32bfr.getInt(); // Int
		yfail_ad = b32bfr.getInt();	// Int
		vect_off = b32bfr.getShort(); // Short
		rtn_icnt = FieldReader.readUnsignedShort(b32bfr);  // UShort U*2
		pgm_icnt = FieldReader.readUnsignedShort(b32bfr);  // UShort U*2
		int jndx=0;
		if (rtn_icnt > 0) {
			rtn_indx = new int[rtn_icnt]; // kxj U*2
			for (jndx=0; jndx < rtn_icnt; jndx++) {
				rtn_indx[jndx] = FieldReader.readUnsignedShort(b32bfr);
			}
			rtn_stat = new short[rtn_icnt];	// kxN1 N*1
			for (jndx=0; jndx < rtn_icnt; jndx++) {
				rtn_stat[jndx]=FieldReader.readNibble(b32bfr,jndx);
			}
			FieldReader.finishReadingNibbleArray(b32bfr,jndx);
		}
		if (pgm_icnt > 0) {
			
			pgm_indx = new int[pgm_icnt]; // Value List(UShort kxP) kxU2
			for (jndx=0; jndx < pgm_icnt; jndx++) {
				pgm_indx[jndx]=FieldReader.readUnsignedShort(b32bfr);
			}
			pgm_stat = new short[pgm_icnt]; // Value List(Nibble kxN1) kxN1
			for (jndx=0; jndx < pgm_icnt; jndx++) {
				pgm_stat[jndx]=FieldReader.readNibble(b32bfr,jndx);
			}
			FieldReader.finishReadingNibbleArray(b32bfr,jndx);
		}
		fail_pin = FieldReader.readVariableLengthBitArray(b32bfr, 2); // Bi-State Sn
		vect_nam = FieldReader.readVariableLengthString(b32bfr); // CString Cn
		time_set = FieldReader.readVariableLengthString(b32bfr); // CString Cn
		op_code = FieldReader.readVariableLengthString(b32bfr);; // CString Cn
		test_txt = FieldReader.readVariableLengthString(b32bfr); // CString Cn
		alarm_id = FieldReader.readVariableLengthString(b32bfr); // CString Cn
		prog_txt = FieldReader.readVariableLengthString(b32bfr);  // CString Cn
		rslt_txt = FieldReader.readVariableLengthString(b32bfr); // CString Cn
		//
		// Optional 
		//
		if (b32bfr.position() >= b32bfr.limit()) return; // Optional
		patg_num = FieldReader.readUnsignedByte(b32bfr); // Byte B*1
		if (b32bfr.position() >= b32bfr.limit()) return; // Optional
		spin_map = FieldReader.readVariableLengthBitArray(b32bfr, 2); // Bi-State Sn
		} catch (BufferUnderflowException sfe) {
			logger.warning(sfe.toString());
			sfe.printStackTrace();
		} catch (StringIndexOutOfBoundsException sfe) {
			logger.warning(sfe.toString());
		} catch (Exception sfe) {
			logger.warning(sfe.toString());
			sfe.printStackTrace();
		}
	}

	/**
	 * Re-reads the record from the start of the buffer without resetting the fields first.
	 * @param b32bfr data for FTR
	 */
	public void loggingReadRecord(ByteBuffer b32bfr) {
		try {
			b32bfr.rewind();
    	test_num = FieldReader.readUnsignedInt(b32bfr); // Unsigned Int Uj*4
		head_num = FieldReader.readUnsignedByte(b32bfr); // Unsigned Byte Uj*1
		site_num = FieldReader.readUnsignedByte(b32bfr); // Unsigned Byte Uj*1
		test_flg = b32bfr.get(); // Byte B*1
		opt_flag = b32bfr.get(); // Byte B*1
		cycl_cnt = FieldReader.readUnsignedInt(b32bfr); // RefLong U*4
		rel_vadr = FieldReader.readUnsignedInt(b32bfr); // RefLong U*4
		rept_cnt = FieldReader.readUnsignedInt(b32bfr); // RefLong U*4
		num_fail = FieldReader.readUnsignedInt(b32bfr);  // RefLong U*4
		xfail_ad = b32bfr.getInt(); // Int
		yfail_ad = b32bfr.getInt();	// Int
		vect_off = b32bfr.getShort(); // Short
		rtn_icnt = FieldReader.readUnsignedShort(b32bfr);  // UShort U*2
		pgm_icnt = FieldReader.readUnsignedShort(b32bfr);  // UShort U*2
		int jndx=0;
		if (rtn_icnt > 0) {
			rtn_indx = new int[rtn_icnt]; // kxj U*2
			for (jndx=0; jndx < rtn_icnt; jndx++) {
				rtn_indx[jndx] = FieldReader.readUnsignedShort(b32bfr);
			}
			rtn_stat = new short[rtn_icnt];	// kxN1 N*1
			for (jndx=0; jndx < rtn_icnt; jndx++) {
				rtn_stat[jndx]=FieldReader.readNibble(b32bfr,jndx);
			}
			FieldReader.finishReadingNibbleArray(b32bfr,jndx);
		}
		if (pgm_icnt > 0) {
			pgm_indx = new int[pgm_icnt]; // Value List(UShort kxP) kxU2
			for (jndx=0; jndx < pgm_icnt; jndx++) {
				pgm_indx[jndx]=FieldReader.readUnsignedShort(b32bfr);
			}
			pgm_stat = new short[pgm_icnt]; // Value List(Nibble kxN1) kxN1
			for (jndx=0; jndx < pgm_icnt; jndx++) {
				pgm_stat[jndx]=FieldReader.readNibble(b32bfr,jndx);
			}
			FieldReader.finishReadingNibbleArray(b32bfr,jndx);
		}
		fail_pin = FieldReader.readVariableLengthBitArray(b32bfr, 2); // Bi-State Sn
		vect_nam = FieldReader.readVariableLengthString(b32bfr); // CString Cn
		time_set = FieldReader.readVariableLengthString(b32bfr); // CString Cn
		op_code = FieldReader.readVariableLengthString(b32bfr);; // CString Cn
		test_txt = FieldReader.readVariableLengthString(b32bfr); // CString Cn
		alarm_id = FieldReader.readVariableLengthString(b32bfr); // CString Cn
		prog_txt = FieldReader.readVariableLengthString(b32bfr);  // CString Cn
		rslt_txt = FieldReader.readVariableLengthString(b32bfr); // CString Cn
		//
		// Optional 
		//
		if (b32bfr.remaining() < 1) return;  // Optional
		patg_num = FieldReader.readUnsignedByte(b32bfr); // Byte B*1
		if (b32bfr.remaining() < 1) return; // Optional
		spin_map = FieldReader.readVariableLengthBitArray(b32bfr, 2); // Bi-State Sn
		}   catch (BufferUnderflowException b) {
			logger.info(b.toString());
		}
		catch (Exception sfe) {
			sfe.printStackTrace();
		}
	}
	/* (non-Javadoc)
	 * @see spry.input.DataRecord#writeRecord(spry.input.SaveInfo, java.nio.ByteBuffer)
	 */
	public void writeRecord(SaveInfo si,
			ByteBuffer buf) {
    
		buf.put((byte) 0x0F); // REC_TYP
		buf.put((byte) 0x14); // REC_SUB
		FieldReader.clearLastLengthRead();
    	FieldReader.writeUnsignedInt(buf, test_num); // Unsigned Int Uj*4
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedByte(buf,head_num); // Unsigned Byte Uj*1
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedByte(buf,site_num); // Unsigned Byte Uj*1
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedByte(buf,test_flg); // Byte B*1
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedByte(buf,opt_flag); // Byte B*1
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedInt(buf,cycl_cnt); // RefLong U*4
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedInt(buf,rel_vadr); // RefLong U*4
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedInt(buf,rept_cnt); // RefLong U*4
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedInt(buf,num_fail);  // RefLong U*4
		FieldReader.clearLastLengthRead();
		buf.putInt(xfail_ad); // Int
		FieldReader.clearLastLengthRead();
		buf.putInt(yfail_ad);	// Int
		FieldReader.clearLastLengthRead();
		buf.putShort(vect_off); // Short
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedShort(buf,rtn_icnt);  // UShort U*2
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedShort(buf,pgm_icnt);  // UShort U*2
		FieldReader.clearLastLengthRead();

		int jndx=0;
		if (rtn_icnt > 0) {
			for (jndx=0; jndx < rtn_icnt; jndx++) {
				FieldReader.writeUnsignedShort(buf,rtn_indx[jndx]);
			}
			FieldReader.clearLastLengthRead();
			byte pair=0;
			for (jndx=0; jndx < rtn_icnt; jndx++) {
				pair=FieldReader.writeNibble(buf,rtn_stat[jndx],pair,jndx);
			}
			FieldReader.finishWritingNibbleArray(jndx,buf,pair);
		}
		if (pgm_icnt > 0) {
			byte pair=0;
			FieldReader.clearLastLengthRead();
			for (jndx=0; jndx < pgm_icnt; jndx++) {
				FieldReader.writeUnsignedShort(buf,pgm_indx[jndx]);
			}
			FieldReader.clearLastLengthRead();
			for (jndx=0; jndx < pgm_icnt; jndx++) {
				pair=FieldReader.writeNibble(buf,pgm_stat[jndx],pair,jndx);
			}
			FieldReader.finishWritingNibbleArray(jndx,buf,pair);
			pair = 0;
			FieldReader.clearLastLengthRead();
		}
		FieldReader.writeTwoByteLengthVariableLengthBitArray(buf, fail_pin); // Bi-State Sn
		FieldReader.clearLastLengthRead();
		FieldReader.writeVariableLengthString(buf,vect_nam); // CString Cn
		FieldReader.clearLastLengthRead();
		FieldReader.writeVariableLengthString(buf,time_set); // CString Cn
		FieldReader.clearLastLengthRead();
		FieldReader.writeVariableLengthString(buf,op_code);; // CString Cn
		FieldReader.clearLastLengthRead();
		FieldReader.writeVariableLengthString(buf,test_txt); // CString Cn
		FieldReader.clearLastLengthRead();
		FieldReader.writeVariableLengthString(buf,alarm_id); // CString Cn
		FieldReader.clearLastLengthRead();
		FieldReader.writeVariableLengthString(buf,prog_txt);  // CString Cn
		FieldReader.clearLastLengthRead();
		FieldReader.writeVariableLengthString(buf,rslt_txt); // CString Cn
		FieldReader.clearLastLengthRead();
		//
		// Optional 
		//
		FieldReader.writeUnsignedByte(buf,patg_num);
		FieldReader.clearLastLengthRead();
		FieldReader.writeTwoByteLengthVariableLengthBitArray(buf, spin_map); 
	}
	public String getRecordType() { return recordType; }

	public int compareTo(DataRecord o) {
		if (o == null) return -1;
		return this.toString().compareTo(o.toString());
	}
	// sourceFile Handling Functions
	private transient DataFile sourceFile = null;
	
	public DataFile getSourceFile() { return sourceFile; }
	public void setSourceFile(DataFile newSource) { sourceFile = newSource; }
	
	// Registers this record type when the class is loaded
	static { FTR.addType(); }

	// Used for UI Persistence
	// Set the list of editable attributes of the UI Create New Modal Dialog
	// Set the array indices of the corresponding array list
	public static void addType() {

		
		// list of field names which can be changed by the user in a modal dialog box to create a new record
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		// add when a new field/attribute is added to the record class
		atts.add("recordNumber");
		atts.add("test_num");
		atts.add("testCondition");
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
		// AbstractFunctionalTest Pseudofields
		atts.add("completeResultNotValid");
		atts.add("testFailed");
		atts.add("testFailedInvalid");
		atts.add("alarm");
		atts.add("resultNotReliable");
		atts.add("testNotExecuted");
		atts.add("testAborted");
		atts.add("timeout");

		
		// maps each array field name to the field holding its element count
		HashMap<String, String> arrayIndexFields = new HashMap<>(4);
		arrayIndexFields.put("rtn_indx", "rtn_icnt");
		arrayIndexFields.put("rtn_stat","rtn_icnt");
		arrayIndexFields.put("pgm_indx","pgm_icnt");
		arrayIndexFields.put("pgm_stat","pgm_icnt");

		DataRecordTypeList.getInstance().addType(
				new DataRecordType(FTR.class,
						FTR_TYPE_NAME,
						"Functional Test Record",
						"spry.ui.stdf.CreateFTR",
						atts,
						arrayIndexFields));
	}
}
