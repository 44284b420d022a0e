package spry.reader.stdf;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.AbstractTestResult;
import spry.model.test.TestResult;
import spry.model.util.BitArray;

/**
 * Scan test record that is read from and written to a byte buffer. Unsigned fields are held in the
 * next wider Java type so the full unsigned range fits. For example, an unsigned int of 0xFFFFFFFF
 * is kept as the long 4294967295, and an unsigned long is kept as a BigInteger.
 */
public class STR extends AbstractTestResult implements DataRecord, SiteTaggedRecord {

	private static final long serialVersionUID = 1L;
	/**
	 * Holds the same text as STR_TYPE_NAME, under which addType registers the class.
	 */
	private final String recordType = "STR";
    
    private int recordNumber;
    private short cont_flg;
    private long test_num;
    private short head_num;
    private short site_num;
    private int psr_ref;
    private short test_flg;
    private String log_typ;
    private String test_txt;
    private String alarm_id;
    private String prog_txt;
    private String rslt_txt;
    private short z_val;
    private short fmu_flg;
    private BitArray mask_map;
    private BitArray fal_map;
    private BigInteger cyc_cnt;
    private long totf_cnt;
    private long totl_cnt;
    private BigInteger cyc_base;
    private long bit_base;
    private int cond_cnt;
    private int lim_cnt;
    private short cyc_size;
    private short pmr_size;
    private short chn_size;
    private short pat_size;
    private short bit_size;
    private short u1_size;
    private short u2_size;
    private short u3_size;
    private short utx_size;
    private int cap_bgn;
    private int[] lim_indx;
    private long[] lim_spec;
    private String[] cond_lst;
    private int cyco_cnt;
    private long[] cyc_ofst;
    private int pmr_cnt;
    private long[] pmr_indx;
    private int chn_cnt;
    private long[] chn_num;
    private int exp_cnt;
    private short[] exp_data;
    private int cap_cnt;
    private short[] cap_data;
    private int new_cnt;
    private short[] new_data;
    private int pat_cnt;
    private long[] pat_num;
    private int bpos_cnt;
    private long[] bit_pos;
    private int usr1_cnt;
    private long[] usr1;
    private int usr2_cnt;
    private long[] usr2;
    private int usr3_cnt;
    private long[] usr3;
    private int txt_cnt;
    private String[] user_txt;
    
    public STR() {
    }
    
    /**
     * Test and part are set before readRecord, so they are in place even if the buffer runs short
     * and reading stops early.
     */
    public STR(PartInsertion part, Test ref, int recordNumber, ByteBuffer rawData) {
		setTest(ref);
		setPart(part);
		this.recordNumber = recordNumber;
		readRecord(rawData);
    }
    
    /**
     * Returns this same instance, not a copy, so changes made through the result show up in this
     * record.
     */
    public TestResult getLightweightCopy() {
    	return this;
    }

    /**
	 * cont_flg short value.
	 * @return Returns the cont_flg.
	 */

	public short getCont_flg() {
		return cont_flg;
	}
	
	/**
	 * cont_flg short value.
	 * @param newCont_flg The cont_flg to set.
	 */
	
	public void setCont_flg(short newCont_flg) {
		cont_flg = newCont_flg;
	}
	
	/**
	 * test_num long value this record applies to.
	 * @return Returns the test_num.
	 */
	
	public long getTest_num() {
		return test_num;
	}
	
	/**
	 * test_num long value this record applies to.
	 * @param newTest_num The test_num to set.
	 */
	
	public void setTest_num(long newTest_num) {
		test_num = newTest_num;
	}
	
	/**
	 * head_num this record applies to
	 * @return Returns the head_num.
	 */
	
	public short getHead_num() {
		return head_num;
	}
	
	/**
	 * head_num this record applies to
	 * @param newHead_num The head_num to set.
	 */
	
	public void setHead_num(short newHead_num) {
		head_num = newHead_num;
	}
	
	/**
	 * site_num this record applies to
	 * @return Returns the site_num.
	 */
	
	public short getSite_num() {
		return site_num;
	}
	
	/**
	 * site_num this record applies to
	 * @param newSite_num The site_num to set.
	 */
	
	public void setSite_num(short newSite_num) {
		site_num = newSite_num;
	}
	
	/**
	 * psr_ref int
	 * @return Returns the psr_ref.
	 */
	
	public int getPsr_ref() {
		return psr_ref;
	}
	
	/**
	 * psr_ref int
	 * @param newPsr_ref The psr_ref to set.
	 */
	
	public void setPsr_ref(int newPsr_ref) {
		psr_ref = newPsr_ref;
	}
	
	/**
	 * test_flg
	 * @return Returns the test_flg.
	 */
	
	public short getTest_flg() {
		return test_flg;
	}
	
	/**
	 * test_flg
	 * @param newTest_flg The test_flg to set.
	 */
	
	public void setTest_flg(short newTest_flg) {
		test_flg = newTest_flg;
	}
	
	/**
	 * log_typ String.
	 * @return Returns the log_typ.
	 */
	
	public String getLog_typ() {
		return log_typ;
	}
	
	/**
	 * log_typ String.
	 * @param newLog_typ The log_typ to set.
	 */
	
	public void setLog_typ(String newLog_typ) {
		log_typ = newLog_typ;
	}
	
	/**
	 * test_txt String.
	 * @return Returns the test_txt.
	 */
	
	public String getTest_txt() {
		return test_txt;
	}
	
	/**
	 * test_txt String.
	 * @param newTest_txt The test_txt to set.
	 */
	
	public void setTest_txt(String newTest_txt) {
		test_txt = newTest_txt;
	}
	
	/**
	 * alarm_id String.
	 * @return Returns the alarm_id.
	 */
	
	public String getAlarm_id() {
		return alarm_id;
	}
	
	/**
	 * alarm_id String.
	 * @param newAlarm_id The alarm_id to set.
	 */
	
	public void setAlarm_id(String newAlarm_id) {
		alarm_id = newAlarm_id;
	}
	
	/**
	 * prog_txt String.
	 * @return Returns the prog_txt.
	 */
	
	public String getProg_txt() {
		return prog_txt;
	}
	
	/**
	 * prog_txt String.
	 * @param newProg_txt The prog_txt to set.
	 */
	
	public void setProg_txt(String newProg_txt) {
		prog_txt = newProg_txt;
	}
	
	/**
	 * rslt_txt String.
	 * @return Returns the rslt_txt.
	 */
	
	public String getRslt_txt() {
		return rslt_txt;
	}
	
	/**
	 * rslt_txt String
	 * @param newRslt_txt The rslt_txt to set.
	 */
	
	public void setRslt_txt(String newRslt_txt) {
		rslt_txt = newRslt_txt;
	}
	
	/**
	 * z_val value.
	 * @return Returns the z_val.
	 */
	
	public short getZ_val() {
		return z_val;
	}
	
	/**
	 * z_val value.
	 * @param newZ_val The z_val to set.
	 */
	
	public void setZ_val(short newZ_val) {
		z_val = newZ_val;
	}
	
	/**
	 * fmu_flg value.
	 * @return Returns the fmu_flg.
	 */
	
	public short getFmu_flg() {
		return fmu_flg;
	}
	
	/**
	 * fmu_flg value.
	 * @param newFmu_flg The fmu_flg to set.
	 */
	
	public void setFmu_flg(short newFmu_flg) {
		fmu_flg = newFmu_flg;
	}
	
	/**
	 * mask_map value.
	 * @return Returns the mask_map.
	 */
	
	public BitArray getMask_map() {
		return mask_map;
	}
	
	/**
	 * mask_map value.
	 * @param newMask_map The mask_map to set.
	 */
	
	public void setMask_map(BitArray newMask_map) {
		mask_map = newMask_map;
	}
	
	/**
	 * fail_map value
	 * @return Returns the fal_map.
	 */
	
	public BitArray getFail_map() {
		// Reads the same field as getFal_map. Both names read and write fal_map.
		return fal_map;
	}
	
	/**
	 * fal_map value.
	 * @param newFal_map The fal_map to set.
	 */
	
	public void setFail_map(BitArray newFal_map) {
		// Sets the same field as setFal_map.
		fal_map = newFal_map;
	}
	
	/**
	 * cyc_cnt value.
	 * @return Returns the cyc_cnt.
	 */
	
	public BigInteger getCyc_cnt() {
		return cyc_cnt;
	}
	
	/**
	 * cyc_cnt value.
	 * @param newCyc_cnt The cyc_cnt to set.
	 */
	
	public void setCyc_cnt(BigInteger newCyc_cnt) {
		cyc_cnt = newCyc_cnt;
	}
	
	/**
	 * totf_cnt value.
	 * @return Returns the totf_cnt.
	 */
	
	public long getTotf_cnt() {
		return totf_cnt;
	}
	
	/**
	 * totf_cnt value.
	 * @param newTotf_cnt The totf_cnt to set.
	 */
	
	public void setTotf_cnt(long newTotf_cnt) {
		totf_cnt = newTotf_cnt;
	}
	
	/**
	 * totl_cnt
	 * @return Returns the totl_cnt.
	 */
	
	public long getTotl_cnt() {
		return totl_cnt;
	}
	
	/**
	 * totl_cnt.
	 * @param newTotl_cnt The totl_cnt to set.
	 */
	
	public void setTotl_cnt(long newTotl_cnt) {
		totl_cnt = newTotl_cnt;
	}
	
	/**
	 * cyc_base value.
	 * @return Returns the cyc_base.
	 */
	
	public BigInteger getCyc_base() {
		return cyc_base;
	}
	
	/**
	 * cyc_base
	 * @param newCyc_base The cyc_base to set.
	 */
	
	public void setCyc_base(BigInteger newCyc_base) {
		cyc_base = newCyc_base;
	}
	
	/**
	 * bit_base
	 * @return Returns the bit_base.
	 */
	
	public long getBit_base() {
		return bit_base;
	}
	
	/**
	 * bit_base
	 * @param newBit_base The bit_base to set.
	 */
	
	public void setBit_base(long newBit_base) {
		bit_base = newBit_base;
	}
	
	/**
	 * cond_cnt 
	 * @return Returns the cond_cnt.
	 */
	
	public int getCond_cnt() {
		return cond_cnt;
	}
	
	/**
	 * cond_cnt
	 * @param newCond_cnt The cond_cnt to set.
	 */
	
	public void setCond_cnt(int newCond_cnt) {
		cond_cnt = newCond_cnt;
	}
	
	/**
	 * lim_cnt value.
	 * @return Returns the lim_cnt.
	 */
	
	public int getLim_cnt() {
		return lim_cnt;
	}
	
	/**
	 * lim_cnt value.
	 * @param newLim_cnt The lim_cnt to set.
	 */
	
	public void setLim_cnt(int newLim_cnt) {
		lim_cnt = newLim_cnt;
	}
	
	/**
	 * cyc_size value.
	 * @return Returns the cyc_size.
	 */
	
	public short getCyc_size() {
		return cyc_size;
	}
	
	/**
	 * cyc_size value.
	 * @param newCyc_size The cyc_size to set.
	 */
	
	public void setCyc_size(short newCyc_size) {
		cyc_size = newCyc_size;
	}
	
	/**
	 * pmr_size value.
	 * @return Returns the pmr_size.
	 */
	
	public short getPmr_size() {
		return pmr_size;
	}
	
	/**
	 * pmr_size value.
	 * @param newPmr_size The pmr_size to set.
	 */
	
	public void setPmr_size(short newPmr_size) {
		pmr_size = newPmr_size;
	}
	
	/**
	 * chn_size value.
	 * @return Returns the chn_size.
	 */
	
	public short getChn_size() {
		return chn_size;
	}
	
	/**
	 * chn_size value.
	 * @param newChn_size The chn_size to set.
	 */
	
	public void setChn_size(short newChn_size) {
		chn_size = newChn_size;
	}
	
	/**
	 * pat_size value.
	 * @return Returns the pat_size.
	 */
	
	public short getPat_size() {
		return pat_size;
	}
	
	/**
	 * pat_size value.
	 * @param newPat_size The pat_size to set.
	 */
	
	public void setPat_size(short newPat_size) {
		pat_size = newPat_size;
	}
	
	/**
	 * bit_size value.
	 * @return Returns the bit_size.
	 */
	
	public short getBit_size() {
		return bit_size;
	}
	
	/**
	 * bit_size value.
	 * @param newBit_size The bit_size to set.
	 */
	
	public void setBit_size(short newBit_size) {
		bit_size = newBit_size;
	}
	
	/**
	 * u1_size
	 * @return Returns the u1_size.
	 */
	
	public short getU1_size() {
		return u1_size;
	}
	
	/**
	 * u1_size
	 * @param newU1_size The u1_size to set.
	 */
	
	public void setU1_size(short newU1_size) {
		u1_size = newU1_size;
	}
	
	/**
	 * u2_size
	 * @return Returns the u2_size.
	 */
	
	public short getU2_size() {
		return u2_size;
	}
	
	/**
	 * u2_size
	 * @param newU2_size The u2_size to set.
	 */
	
	public void setU2_size(short newU2_size) {
		u2_size = newU2_size;
	}
	
	/**
	 * u3_size
	 * @return Returns the u3_size.
	 */
	
	public short getU3_size() {
		return u3_size;
	}
	
	/**
	 * u3_size
	 * @param newU3_size The u3_size to set.
	 */
	
	public void setU3_size(short newU3_size) {
		u3_size = newU3_size;
	}
	
	/**
	 * utx_size
	 * @return Returns the utx_size.
	 */
	
	public short getUtx_size() {
		return utx_size;
	}
	
	/**
	 * utx_size
	 * @param newUtx_size The utx_size to set.
	 */
	
	public void setUtx_size(short newUtx_size) {
		utx_size = newUtx_size;
	}
	
	/**
	 * cap_bgn int
	 * @return Returns the cap_bgn.
	 */
	
	public int getCap_bgn() {
		return cap_bgn;
	}
	
	/**
	 * cap_bgn int
	 * @param cap_bgn The cap_bgn to set.
	 */
	
	public void setCap_bgn(int cap_bgn) {
		this.cap_bgn = cap_bgn;
	}
	
	/**
	 * lim_indx value array.
	 * @return Returns the lim_indx.
	 */
	
	public int[] getLim_indx() {
		return lim_indx;
	}
	
	
	/**
	 * lim_indx int value.
	 * @param i position
	 * @return Returns the lim_indx.
	 */
	
	public int getLim_indx(int i) {
		return lim_indx[i];
	}
	
	/**
	 * lim_indx value array.
	 * @param newLim_indx The lim_indx to set.
	 */
	
	public void setLim_indx(int[] newLim_indx) {
		// Stores the given array itself and leaves lim_cnt unchanged. writeRecord takes both, so
		// keep lim_cnt equal to the array length.
		lim_indx = newLim_indx;
	}
	
	/**
	 * lim_indx int value
	 * @param index position
	 * @param value The lim_indx value to set.
	 */
	
	public void setLim_indx(int index, int value) {
		// Throws if lim_indx is null or the index is outside the array. The array is never grown
		// here, and the same holds for the other per-index setters.
		lim_indx[index] = value;
	}
	
	/**
	 * lim_spec value array.
	 * @return Returns the lim_spec.
	 */
	
	public long[] getLim_spec() {
		return lim_spec;
	}
	
	/**
	 * lim_spec value array.
	 * @param i index
	 * @return Returns the lim_spec.
	 */
	
	public long getLim_spec(int i) {
		return lim_spec[i];
	}
	
	/**
	 * lim_spec value array.
	 * @param newLim_spec The lim_spec to set.
	 */
	
	public void setLim_spec(long[] newLim_spec) {
		// Like setLim_indx, this does not change lim_cnt, which also sizes lim_spec on write.
		lim_spec = newLim_spec;
	}
	
	/**
	 * lim_spec value.
	 * @param index position
	 * @param value The lim_spec to set.
	 */
	
	public void setLim_spec(int index, long value) {
		lim_spec[index] = value;
	}
	
	/**
	 * cond_lst String array.
	 * @return Returns the cond_lst.
	 */
	
	public String[] getCond_lst() {
		return cond_lst;
	}
	
	/**
	 * cond_lst String array.
	 * @param i position
	 * @return Returns the cond_lst.
	 */
	
	public String getCond_lst(int i) {
		return cond_lst[i];
	}
	
	/**
	 * cond_lst String array.
	 * @param newCond_lst The cond_lst to set.
	 */
	
	public void setCond_lst(String[] newCond_lst) {
		cond_lst = newCond_lst;
	}
	
	/**
	 * cond_lst String array value.
	 * @param index position
	 * @param value The cond_lst value to set.
	 */
	
	public void setCond_lst(int index, String value) {
		cond_lst[index] = value;
	}
	
	/**
	 * cyco_cnt int
	 * @return Returns the cyco_cnt.
	 */
	
	public int getCyco_cnt() {
		return cyco_cnt;
	}
	
	/**
	 * cyco_cnt int
	 * @param cyco_cnt The cyco_cnt to set.
	 */
	
	public void setCyco_cnt(int cyco_cnt) {
		this.cyco_cnt = cyco_cnt;
	}
	
	/**
	 * cyc_ofst long array
	 * @return Returns the cyc_ofst.
	 */
	
	public long[] getCyc_ofst() {
		return cyc_ofst;
	}
	
	/**
	 * cyc_ofst long
	 * @param i position
	 * @return Returns the cyc_ofst.
	 */
	
	public long getCyc_ofst(int i) {
		return cyc_ofst[i];
	}
	
	/**
	 * cyc_ofst long array
	 * @param cyc_ofst The cyc_ofst to set.
	 */
	
	public void setCyc_ofst(long[] cyc_ofst) {
		this.cyc_ofst = cyc_ofst;
	}
	
	/**
	 * cyc_ofst array value
	 * @param index position
	 * @param value The value to set at cyc_ofst[index].
	 */
	
	public void setCyc_ofst(int index, long value) {
		cyc_ofst[index] = value;
	}
	
	/**
	 * pmr_cnt int
	 * @return Returns the pmr_cnt.
	 */
	
	public int getPmr_cnt() {
		return pmr_cnt;
	}
	
	/**
	 * pmr_cnt int
	 * @param pmr_cnt The pmr_cnt to set.
	 */
	
	public void setPmr_cnt(int pmr_cnt) {
		this.pmr_cnt = pmr_cnt;
	}
	
	/**
	 * pmr_indx long array
	 * @return Returns the pmr_indx.
	 */
	
	public long[] getPmr_indx() {
		return pmr_indx;
	}
	
	/**
	 * pmr_indx long array entry
	 * @param i position
	 * @return Returns the pmr_indx.
	 */
	
	public long getPmr_indx(int i) {
		return pmr_indx[i];
	}
	
	/**
	 * pmr_indx long array
	 * @param pmr_indx The pmr_indx to set.
	 */
	
	public void setPmr_indx(long[] pmr_indx) {
		this.pmr_indx = pmr_indx;
	}
	
	/**
	 * pmr_indx long value
	 * @param index position
	 * @param value The value to set.
	 */
	
	public void setPmr_indx(int index, long value) {
		pmr_indx[index] = value;
	}
	
	/**
	 * chn_cnt int
	 * @return Returns the chn_cnt.
	 */
	
	public int getChn_cnt() {
		return chn_cnt;
	}
	
	/**
	 * chn_cnt int
	 * @param chn_cnt The chn_cnt to set.
	 */
	
	public void setChn_cnt(int chn_cnt) {
		this.chn_cnt = chn_cnt;
	}
	
	/**
	 * chn_num long array
	 * @return Returns the chn_num.
	 */
	
	public long[] getChn_num() {
		return chn_num;
	}
	
	/**
	 * chn_num long array entry
	 * @param i position
	 * @return Returns the chn_num.
	 */
	
	public long getChn_num(int i) {
		return chn_num[i];
	}
	
	/**
	 * chn_num long array
	 * @param chn_num The chn_num to set.
	 */
	
	public void setChn_num(long[] chn_num) {
		this.chn_num = chn_num;
	}
	
	/**
	 * chn_num long value
	 * @param indx position
	 * @param value The chn_num to set.
	 */
	
	public void setChn_num(int indx, long value) {
		this.chn_num[indx] = value;
	}
	
	/**
	 * exp_cnt int
	 * @return Returns the exp_cnt.
	 */
	
	public int getExp_cnt() {
		return exp_cnt;
	}
	
	/**
	 * exp_cnt int
	 * @param exp_cnt The exp_cnt to set.
	 */
	
	public void setExp_cnt(int exp_cnt) {
		this.exp_cnt = exp_cnt;
	}
	
	/**
	 * exp_data short array
	 * @return Returns the exp_data.
	 */
	
	public short[] getExp_data() {
		return exp_data;
	}
	
	/**
	 * exp_data short value
	 * @param i position
	 * @return Returns the exp_data.
	 */
	
	public short getExp_data(int i) {
		return exp_data[i];
	}
	
	/**
	 * exp_data short array
	 * @param exp_data The exp_data to set.
	 */
	
	public void setExp_data(short[] exp_data) {
		this.exp_data = exp_data;
	}
	
	/**
	 * exp_data short value
	 * @param index position
	 * @param value The exp_data to set.
	 */
	
	public void setExp_data(int index, short value) {
		exp_data[index] = value;
	}
	
	/**
	 * cap_cnt int
	 * @return Returns the cap_cnt.
	 */
	
	public int getCap_cnt() {
		return cap_cnt;
	}
	
	/**
	 * cap_cnt int
	 * @param cap_cnt The cap_cnt to set.
	 */
	
	public void setCap_cnt(int cap_cnt) {
		this.cap_cnt = cap_cnt;
	}
	
	/**
	 * cap_data short array
	 * @return Returns the cap_data.
	 */
	
	public short[] getCap_data() {
		return cap_data;
	}
	
	/**
	 * cap_data short value
	 * @param i position
	 * @return Returns the cap_data.
	 */
	
	public short getCap_data(int i) {
		return cap_data[i];
	}
	
	/**
	 * cap_data short array
	 * @param cap_data The cap_data to set.
	 */
	
	public void setCap_data(short[] cap_data) {
		this.cap_data = cap_data;
	}
	
	/**
	 * cap_data short value
	 * @param index position
	 * @param value The cap_data to set.
	 */
	
	public void setCap_data(int index, short value) {
		cap_data[index] = value;
	}
	
	/**
	 * new_cnt int
	 * @return Returns the new_cnt.
	 */
	
	public int getNew_cnt() {
		return new_cnt;
	}
	
	/**
	 * new_cnt int
	 * @param new_cnt The new_cnt to set.
	 */
	
	public void setNew_cnt(int new_cnt) {
		this.new_cnt = new_cnt;
	}
	
	/**
	 * new_data short array
	 * @return Returns the new_data.
	 */
	
	public short[] getNew_data() {
		return new_data;
	}
	
	/**
	 * new_data short value
	 * @param i position
	 * @return Returns the new_data.
	 */
	
	public short getNew_data(int i) {
		return new_data[i];
	}
	
	/**
	 * new_data short array
	 * @param new_data The new_data to set.
	 */
	
	public void setNew_data(short[] new_data) {
		this.new_data = new_data;
	}
	
	/**
	 * new_data short value
	 * @param index position
	 * @param value The new_data to set.
	 */
	
	public void setNew_data(int index, short value) {
		new_data[index] = value;
	}
	
	/**
	 * pat_cnt int
	 * @return Returns the pat_cnt.
	 */
	
	public int getPat_cnt() {
		return pat_cnt;
	}
	
	/**
	 * pat_cnt int
	 * @param pat_cnt The pat_cnt to set.
	 */
	
	public void setPat_cnt(int pat_cnt) {
		this.pat_cnt = pat_cnt;
	}
	
	/**
	 * pat_num long array
	 * @return Returns the pat_num.
	 */
	
	public long[] getPat_num() {
		return pat_num;
	}
	
	/**
	 * pat_num long value
	 * @param i position
	 * @return Returns the pat_num.
	 */
	
	public long getPat_num(int i) {
		return pat_num[i];
	}
	
	/**
	 * pat_num long array
	 * @param pat_num The pat_num to set.
	 */
	
	public void setPat_num(long[] pat_num) {
		this.pat_num = pat_num;
	}
	
	/**
	 * pat_num long value
	 * @param index position
	 * @param value The value to set at pat_num[index].
	 */
	
	public void setPat_num(int index, long value) {
		pat_num[index] = value;
	}
	
	/**
	 * bpos_cnt int
	 * @return Returns the bpos_cnt.
	 */
	
	public int getBpos_cnt() {
		return bpos_cnt;
	}
	
	/**
	 * bpos_cnt int
	 * @param bpos_cnt The bpos_cnt to set.
	 */
	
	public void setBpos_cnt(int bpos_cnt) {
		this.bpos_cnt = bpos_cnt;
	}
	
	/**
	 * bit_pos long array
	 * @return Returns the bit_pos.
	 */
	
	public long[] getBit_pos() {
		return bit_pos;
	}
	
	/**
	 * bit_pos long value
	 * @param i position
	 * @return Returns the bit_pos.
	 */
	
	public long getBit_pos(int i) {
		return bit_pos[i];
	}
	
	/**
	 * bit_pos long array
	 * @param bit_pos The bit_pos to set.
	 */
	
	public void setBit_pos(long[] bit_pos) {
		this.bit_pos = bit_pos;
	}
	
	/**
	 * bit_pos long value
	 * @param index position
	 * @param value The value to set at bit_pos[index].
	 */
	
	public void setBit_pos(int index, long value) {
		bit_pos[index] = value;
	}
	
	/**
	 * usr1_cnt int
	 * @return Returns the usr1_cnt.
	 */
	
	public int getUsr1_cnt() {
		return usr1_cnt;
	}
	
	/**
	 * usr1_cnt int
	 * @param usr1_cnt The usr1_cnt to set.
	 */
	
	public void setUsr1_cnt(int usr1_cnt) {
		this.usr1_cnt = usr1_cnt;
	}
	
	/**
	 * usr1 long array
	 * @return Returns the usr1.
	 */
	
	public long[] getUsr1() {
		return usr1;
	}
	
	/**
	 * usr1 long value
	 * @param i position
	 * @return Returns the usr1.
	 */
	
	public long getUsr1(int i) {
		return usr1[i];
	}
	
	/**
	 * usr1 long array
	 * @param usr1 The usr1 to set.
	 */
	
	public void setUsr1(long[] usr1) {
		this.usr1 = usr1;
	}
	
	/**
	 * usr1 long value
	 * @param index position
	 * @param value The value to set at usr1[index].
	 */
	
	public void setUsr1(int index, long value) {
		usr1[index] = value;
	}
	
	/**
	 * usr2_cnt int
	 * @return Returns the usr2_cnt.
	 */
	
	public int getUsr2_cnt() {
		return usr2_cnt;
	}
	
	/**
	 * usr2_cnt int
	 * @param usr2_cnt The usr2_cnt to set.
	 */
	
	public void setUsr2_cnt(int usr2_cnt) {
		this.usr2_cnt = usr2_cnt;
	}
	
	/**
	 * usr2 long array
	 * @return Returns the usr2.
	 */
	
	public long[] getUsr2() {
		return usr2;
	}
	
	/**
	 * usr2 long value
	 * @param i array index
	 * @return Returns the usr2.
	 */
	
	public long getUsr2(int i) {
		return usr2[i];
	}
	
	/**
	 * usr2 long array
	 * @param usr2 The usr2 to set.
	 */
	
	public void setUsr2(long[] usr2) {
		this.usr2 = usr2;
	}
	
	/**
	 * usr2 long value
	 * @param index position
	 * @param value The value to set at usr2[index].
	 */
	
	public void setUsr2(int index, long value) {
		usr2[index] = value;
	}
	
	/**
	 * usr3_cnt int
	 * @return Returns the usr3_cnt.
	 */
	
	public int getUsr3_cnt() {
		return usr3_cnt;
	}
	
	/**
	 * usr3 long array
	 * @return Returns the usr3.
	 */
	
	public long[] getUsr3() {
		return usr3;
	}
	
	/**
	 * usr3 long value
	 * @param i position
	 * @return Returns the usr3.
	 */
	
	public long getUsr3(int i) {
		return usr3[i];
	}
	
	/**
	 * usr3_cnt int
	 * @param usr3_cnt The usr3_cnt to set.
	 */
	
	public void setUsr3_cnt(int usr3_cnt) {
		this.usr3_cnt = usr3_cnt;
	}
	
	/**
	 * usr3 long array
	 * @param usr3 The usr3 to set.
	 */
	
	public void setUsr3(long[] usr3) {
		this.usr3 = usr3;
	}
	
	/**
	 * usr3 long value
	 * @param index position
	 * @param value The value to set at usr3[index].
	 */
	
	public void setUsr3(int index, long value) {
		usr3[index] = value;
	}
	
	/**
	 * fal_map value
	 * @return Returns the fal_map.
	 */
	
	public BitArray getFal_map() {
		return fal_map;
	}
	
	/**
	 * fal_map value.
	 * @param fal_map The fal_map to set.
	 */
	
	public void setFal_map(BitArray fal_map) {
		this.fal_map = fal_map;
	}
	
	/**
	 * txt_cnt int
	 * @return Returns the txt_cnt.
	 */
	
	public int getTxt_cnt() {
		return txt_cnt;
	}
	
	/**
	 * txt_cnt int
	 * @param txt_cnt The txt_cnt to set.
	 */
	
	public void setTxt_cnt(int txt_cnt) {
		this.txt_cnt = txt_cnt;
	}
	
	/**
	 * user_txt string array
	 * @return Returns the user_txt.
	 */
	
	public String[] getUser_txt() {
		return user_txt;
	}

	/**
	 * user_txt string value
	 * @param i position
	 * @return Returns the user_txt.
	 */
	
	public String getUser_txt(int i) {
		return user_txt[i];
	}
	
	/**
	 * user_txt string array
	 * @param user_txt The user_txt to set.
	 */
	
	public void setUser_txt(String[] user_txt) {
		this.user_txt = user_txt;
	}
	
	/**
	 * set user_txt value
	 * @param i position
	 * @param value The value to set at user_txt[i].
	 */
	public void setUser_txt(int i, String value) {
		this.user_txt[i] = value;
	}
	
	public int getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	/**
	 * Reads the fields in file order, starting at cont_flg, so the buffer must already be past any
	 * record header. The order must stay exactly as writeRecord writes it, or a saved record reads
	 * back shifted.
	 */
	public void readRecord(ByteBuffer bb) {
		// If the buffer ends early, the underflow is caught and reading stops. Fields not yet
		// reached keep their earlier values, which are 0 or null for a newly built record.
		try {
		    cont_flg = FieldReader.readUnsignedByte(bb);
		    test_num = FieldReader.readUnsignedInt(bb);
		    head_num = FieldReader.readUnsignedByte(bb);
		    site_num = FieldReader.readUnsignedByte(bb);
		    psr_ref = FieldReader.readUnsignedShort(bb);
		    test_flg = FieldReader.readUnsignedByte(bb);
		    log_typ = FieldReader.readVariableLengthString(bb);
		    test_txt = FieldReader.readVariableLengthString(bb);
		    alarm_id = FieldReader.readVariableLengthString(bb);
		    prog_txt = FieldReader.readVariableLengthString(bb);
		    rslt_txt = FieldReader.readVariableLengthString(bb);
		    z_val = FieldReader.readUnsignedByte(bb);
		    fmu_flg = FieldReader.readUnsignedByte(bb);
		    // mask_map is present only when bit 0 of fmu_flg is set and bit 1 is clear. Otherwise
		    // no bytes are taken and the map is null. For example, fmu_flg 1 reads a map but 3
		    // does not.
		    if (BitArray.getFlag(fmu_flg,0) && !BitArray.getFlag(fmu_flg,1)) {
		    	// The 2 here pairs with writeTwoByteLengthVariableLengthBitArray in writeRecord.
		    	// Change both or neither, or a saved record no longer reads back.
		    	mask_map = FieldReader.readVariableLengthBitArray(bb,2);
		    } else {
		    	mask_map = null;
		    }
		    // The same rule applies to fal_map with bits 2 and 3: fmu_flg 4 reads a map, but 12
		    // does not.
		    if (BitArray.getFlag(fmu_flg,2) && !BitArray.getFlag(fmu_flg,3)) {
		    	fal_map = FieldReader.readVariableLengthBitArray(bb,2);
		    } else {
		    	fal_map = null;
		    }
		    cyc_cnt = FieldReader.readUnsignedLong(bb);
		    totf_cnt = FieldReader.readUnsignedInt(bb);
		    totl_cnt = FieldReader.readUnsignedInt(bb);
		    cyc_base = FieldReader.readUnsignedLong(bb);
		    bit_base = FieldReader.readUnsignedInt(bb);
		    // cond_cnt and lim_cnt come before the size bytes, but they are used only later to
		    // size lim_indx, lim_spec and cond_lst.
		    cond_cnt = FieldReader.readUnsignedShort(bb);
		    lim_cnt = FieldReader.readUnsignedShort(bb);
		    // These byte widths must be read before the arrays below, which take their element
		    // width from them.
		    cyc_size = FieldReader.readUnsignedByte(bb);
		    pmr_size = FieldReader.readUnsignedByte(bb);
		    chn_size = FieldReader.readUnsignedByte(bb);
		    pat_size = FieldReader.readUnsignedByte(bb);
		    bit_size = FieldReader.readUnsignedByte(bb);
		    u1_size = FieldReader.readUnsignedByte(bb);
		    u2_size = FieldReader.readUnsignedByte(bb);
		    u3_size = FieldReader.readUnsignedByte(bb);
		    utx_size = FieldReader.readUnsignedByte(bb);
		    cap_bgn = FieldReader.readUnsignedShort(bb);
		    // lim_indx and lim_spec both use lim_cnt, so after a full read they hold the same
		    // number of entries.
		    lim_indx = FieldReader.readUnsignedShortArray(bb,lim_cnt);
		    lim_spec = FieldReader.readUnsignedIntArray(bb,lim_cnt);
		    cond_lst = FieldReader.readVariableLengthStringArray(bb,cond_cnt);
		    // From here on, each count is read just before the array it sizes.
		    cyco_cnt = FieldReader.readUnsignedShort(bb);
		    cyc_ofst = FieldReader.readVariableSizeNumberArray(bb,cyco_cnt, cyc_size);
		    pmr_cnt = FieldReader.readUnsignedShort(bb);
		    pmr_indx = FieldReader.readVariableSizeNumberArray(bb,pmr_cnt, pmr_size);
		    chn_cnt = FieldReader.readUnsignedShort(bb);
		    chn_num = FieldReader.readVariableSizeNumberArray(bb,chn_cnt, chn_size);
		    exp_cnt = FieldReader.readUnsignedShort(bb);
		    exp_data = FieldReader.readUnsignedByteArray(bb,exp_cnt);
		    cap_cnt = FieldReader.readUnsignedShort(bb);
		    cap_data = FieldReader.readUnsignedByteArray(bb,cap_cnt);
		    new_cnt = FieldReader.readUnsignedShort(bb);
		    new_data = FieldReader.readUnsignedByteArray(bb,new_cnt);
		    pat_cnt = FieldReader.readUnsignedShort(bb);
		    pat_num = FieldReader.readVariableSizeNumberArray(bb,pat_cnt, pat_size);
		    bpos_cnt = FieldReader.readUnsignedShort(bb);
		    bit_pos = FieldReader.readVariableSizeNumberArray(bb,bpos_cnt, bit_size);
		    usr1_cnt = FieldReader.readUnsignedShort(bb);
		    usr1 = FieldReader.readVariableSizeNumberArray(bb,usr1_cnt, u1_size);
		    usr2_cnt = FieldReader.readUnsignedShort(bb);
		    usr2 = FieldReader.readVariableSizeNumberArray(bb,usr2_cnt, u2_size);
		    usr3_cnt = FieldReader.readUnsignedShort(bb);
		    usr3 = FieldReader.readVariableSizeNumberArray(bb,usr3_cnt, u3_size);
		    txt_cnt = FieldReader.readUnsignedShort(bb);
		    user_txt = FieldReader.readVariableLengthStringArray(bb,txt_cnt);
		}catch (BufferUnderflowException e) {
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// These two bytes go out before the fields, but readRecord starts at cont_flg and does not
		// consume them.
		bb.put((byte)15);
		bb.put((byte)30);
		try {
			FieldReader.writeUnsignedByte(bb,cont_flg);
			FieldReader.writeUnsignedInt(bb,test_num);
			FieldReader.writeUnsignedByte(bb,head_num);
			FieldReader.writeUnsignedByte(bb,site_num);
			FieldReader.writeUnsignedShort(bb,psr_ref);
			FieldReader.writeUnsignedByte(bb,test_flg);
			FieldReader.writeVariableLengthString(bb,log_typ);
			FieldReader.writeVariableLengthString(bb,test_txt);
			FieldReader.writeVariableLengthString(bb,alarm_id);
			FieldReader.writeVariableLengthString(bb,prog_txt);
			FieldReader.writeVariableLengthString(bb,rslt_txt);
			FieldReader.writeUnsignedByte(bb,z_val);
			FieldReader.writeUnsignedByte(bb,fmu_flg);
			// This must test the same fmu_flg bits as readRecord. Otherwise every field after the
			// map would be read from the wrong offset.
			if (BitArray.getFlag(fmu_flg,0) && !BitArray.getFlag(fmu_flg,1)) {
		    	FieldReader.writeTwoByteLengthVariableLengthBitArray(bb,mask_map);
			}
		    if (BitArray.getFlag(fmu_flg,2) && !BitArray.getFlag(fmu_flg,3)) {
		    	FieldReader.writeTwoByteLengthVariableLengthBitArray(bb,fal_map);
		    }
		    FieldReader.writeUnsignedLong(bb,cyc_cnt);
		    FieldReader.writeUnsignedInt(bb,totf_cnt);
		    FieldReader.writeUnsignedInt(bb,totl_cnt);
		    FieldReader.writeUnsignedLong(bb,cyc_base);
		    FieldReader.writeUnsignedInt(bb,bit_base);
		    FieldReader.writeUnsignedShort(bb,cond_cnt);
		    FieldReader.writeUnsignedShort(bb,lim_cnt);
		    FieldReader.writeUnsignedByte(bb,cyc_size);
		    FieldReader.writeUnsignedByte(bb,pmr_size);
		    FieldReader.writeUnsignedByte(bb,chn_size);
		    FieldReader.writeUnsignedByte(bb,pat_size);
		    FieldReader.writeUnsignedByte(bb,bit_size);
		    FieldReader.writeUnsignedByte(bb,u1_size);
			FieldReader.writeUnsignedByte(bb,u2_size);
			FieldReader.writeUnsignedByte(bb,u3_size);
			FieldReader.writeUnsignedByte(bb,utx_size);
		    FieldReader.writeUnsignedShort(bb,cap_bgn);
		    // The counts are passed separately from the arrays, so the count fields written above
		    // must agree with the arrays written here.
		    FieldReader.writeUnsignedShortArray(bb,lim_cnt,lim_indx);
		    FieldReader.writeUnsignedIntArray(bb,lim_cnt,lim_spec);
		    FieldReader.writeVariableLengthStringArray(bb,cond_cnt,cond_lst);
		    FieldReader.writeUnsignedShort(bb,cyco_cnt);
		    FieldReader.writeVariableSizeNumberArray(bb,cyco_cnt,cyc_size, cyc_ofst);
		    FieldReader.writeUnsignedShort(bb,pmr_cnt);
		    FieldReader.writeVariableSizeNumberArray(bb,pmr_cnt,pmr_size, pmr_indx);
		    FieldReader.writeUnsignedShort(bb,chn_cnt);
		    FieldReader.writeVariableSizeNumberArray(bb,chn_cnt,chn_size,chn_num);
		    FieldReader.writeUnsignedShort(bb,exp_cnt);
		    FieldReader.writeUnsignedByteArray(bb,exp_cnt,exp_data);
		    FieldReader.writeUnsignedShort(bb,cap_cnt);
		    FieldReader.writeUnsignedByteArray(bb,cap_cnt,cap_data);
		    FieldReader.writeUnsignedShort(bb,new_cnt);
		    FieldReader.writeUnsignedByteArray(bb,new_cnt,new_data);
		    FieldReader.writeUnsignedShort(bb,pat_cnt);
		    FieldReader.writeVariableSizeNumberArray(bb,pat_cnt,pat_size,pat_num);
		    FieldReader.writeUnsignedShort(bb,bpos_cnt);
		    FieldReader.writeVariableSizeNumberArray(bb,bpos_cnt,bit_size,bit_pos);
		    FieldReader.writeUnsignedShort(bb,usr1_cnt);
		    FieldReader.writeVariableSizeNumberArray(bb,usr1_cnt,u1_size,usr1);
		    FieldReader.writeUnsignedShort(bb,usr2_cnt);
		    FieldReader.writeVariableSizeNumberArray(bb,usr2_cnt,u2_size,usr2);
		    FieldReader.writeUnsignedShort(bb,usr3_cnt);
		    FieldReader.writeVariableSizeNumberArray(bb,usr3_cnt,u3_size,usr3);
		    FieldReader.writeUnsignedShort(bb,txt_cnt);
		    FieldReader.writeVariableLengthStringArray(bb,txt_cnt,user_txt);
		}catch (BufferUnderflowException e) {
			
		}

	}

	@Override
	public String getDescription() {
		// With no test set, this gives "Test " with nothing after it.
		return "Test " + (getTest() == null ? "" : getTest().toString());
	}


	@Override
	public String getRecordType() {
		return recordType;
	}

	/**
	 * A null argument sorts after this record. Because toString gives the same text for every STR,
	 * two STR records always compare as 0.
	 */
	public int compareTo(DataRecord aThat) {
	      if ( aThat == null ) return -1;

	      return this.toString().compareTo(aThat.toString());
	}
	
	/**
	 * The test_flg bits used in this class are 0 alarm, 2 not reliable, 3 timeout, 4 not executed,
	 * 5 aborted, 6 failed-invalid and 7 failed.
	 */
	public void setTestFailed(boolean failed) {
		test_flg = BitArray.setFlag(test_flg,7,failed);
	}
	
	public boolean isTestFailedInvalid() {
		return BitArray.getFlag(test_flg,6);
	}
	
	public void setTestFailedInvalid(boolean failedInvalid) {
		test_flg = BitArray.setFlag(test_flg, 6, failedInvalid);
	}
	
	public boolean isAlarmDetected() {
		return BitArray.getFlag(getTest_flg(),0);
	}
	
	public boolean isTestAborted() {
		return BitArray.getFlag(getTest_flg(),5);
	}
	
	public boolean isTimeoutOccurred() {
		return BitArray.getFlag(getTest_flg(),3);
	}
	
	/**
	 * Checks bits 0, 2, 3, 4 and 5, but not 6 or 7. For example, test_flg 8 (timeout) gives true,
	 * while 128 (failed) alone gives false.
	 */
	public boolean isCompleteResultNotValid() {
		return isAlarmDetected() || isResultNotReliable() || isTimeoutOccurred() || isTestNotExecuted() || isTestAborted();
	}
	
	public boolean isResultNotReliable() {
		return BitArray.getFlag(test_flg,2);
	}
	
	public boolean isTestNotExecuted() {
		return BitArray.getFlag(test_flg,4);
	}
	
	public boolean isTestFailed() {
		return BitArray.getFlag(test_flg,7);
	}
	
	/**
	 * This field is transient, so it is null again after the record is deserialized and has to be
	 * set anew.
	 */
	private transient DataFile sourceFile = null;
	
	static {
		// Registers the record type when the class is first loaded. STR_TYPE_NAME is declared
		// further down, but as a compile-time constant it is already set here. If it stopped being
		// one, addType would see null.
		addType();
	}
	
	@Override
	public DataFile getSourceFile() {
		return sourceFile;
	}

	@Override
	public void setSourceFile(DataFile newSource) {
		this.sourceFile = newSource;
	}

	/**
	 * Holds -1 until setPartIndex is called. Unlike sourceFile, it is serialized.
	 */
	private int partIndex = -1;
	public int getPartIndex() {
		return partIndex;
	}

	public void setPartIndex(int partIndex) {
		this.partIndex = partIndex;
	}

	/**
	 * This record carries no single low or high limit, so both methods always return null.
	 */
	public Float getLowLimit() {
		return null;
	}

	public Float getHighLimit() {
		return null;
	}
	
	/**
	 * Gives the same text for every instance, and compareTo depends on that.
	 */
	@Override
	public String toString() {
		StringBuffer value = new StringBuffer("Scan Test Record");
		return value.toString();
	}

    public static final String STR_TYPE_NAME = "STR";
    
    /**
     * The attribute names keep the order given here because the set is a LinkedHashSet.
     */
    public static void addType() {
    	LinkedHashSet<String> atts = new LinkedHashSet<String>();
    	atts.add("part");
    	atts.add("test");
    	atts.add("cont_flg");
    	atts.add("test_num");
    	atts.add("head_num");
    	atts.add("site_num");
    	atts.add("psr_ref");
    	atts.add("log_typ");
    	atts.add("test_txt");
    	atts.add("alarm_id");
    	atts.add("prog_txt");
    	atts.add("rslt_txt");
    	atts.add("z_val");
    	atts.add("fmu_flg");
    	atts.add("mask_map");
    	atts.add("fal_map");
    	atts.add("cyc_cnt");
    	atts.add("totf_cnt");
    	atts.add("totl_cnt");
    	atts.add("cyc_base");
    	atts.add("bit_base");
    	atts.add("cond_cnt");
    	atts.add("lim_cnt");
    	atts.add("cyc_size");
    	atts.add("pmr_size");
    	atts.add("chn_size");
    	atts.add("pat_size");
    	atts.add("bit_size");
    	atts.add("u1_size");
    	atts.add("u2_size");
    	atts.add("u3_size");
    	atts.add("utx_size");
    	atts.add("cap_bgn");
    	atts.add("lim_indx");
    	atts.add("lim_spec");
    	atts.add("cond_lst");
    	atts.add("cyco_cnt");
    	atts.add("cyc_ofst");
    	atts.add("pmr_cnt");
    	atts.add("pmr_indx");
    	atts.add("chn_cnt");
    	atts.add("chn_num");
    	atts.add("exp_cnt");
    	atts.add("exp_data");
    	atts.add("cap_cnt");
    	atts.add("cap_data");
    	atts.add("new_cnt");
    	atts.add("new_data");
    	atts.add("pat_cnt");
    	atts.add("pat_num");
    	atts.add("bpos_cnt");
    	atts.add("bit_pos");
    	atts.add("usr1_cnt");
    	atts.add("usr1");
    	atts.add("usr2_cnt");
    	atts.add("usr2");
    	atts.add("usr3_cnt");
    	atts.add("usr3");
    	atts.add("txt_cnt");
    	atts.add("user_txt");
    	atts.add("completeResultNotValid");
    	atts.add("testFailed");
    	atts.add("testFailedInvalid");
    	atts.add("resultNotValid");
    	atts.add("alarmDetected");
    	atts.add("resultNotReliable");
    	atts.add("testNotExecuted");
    	atts.add("testAborted");
    	atts.add("timeoutOccurred");
    	
    	// Maps each array attribute to the count attribute that gives its length. lim_indx and
    	// lim_spec share lim_cnt. The capacity of 4 is only a starting size, and the map grows to
    	// hold all fifteen entries.
    	HashMap<String,String> arrayIndexFields = new HashMap<String, String>(4);
    	arrayIndexFields.put("lim_indx","lim_cnt");
    	arrayIndexFields.put("lim_spec","lim_cnt");
    	arrayIndexFields.put("cond_lst","cond_cnt");
    	arrayIndexFields.put("cyc_ofst","cyco_cnt");
    	arrayIndexFields.put("pmr_indx","pmr_cnt");
    	arrayIndexFields.put("chn_num","chn_cnt");
    	arrayIndexFields.put("exp_data","exp_cnt");
    	arrayIndexFields.put("cap_data","cap_cnt");
    	arrayIndexFields.put("new_data","new_cnt");
    	arrayIndexFields.put("pat_num","pat_cnt");
    	arrayIndexFields.put("bit_pos","bpos_cnt");
    	arrayIndexFields.put("usr1","usr1_cnt");
    	arrayIndexFields.put("usr2","usr2_cnt");
    	arrayIndexFields.put("usr3","usr3_cnt");
    	arrayIndexFields.put("user_txt","txt_cnt");
    	
    	// Registering again under the same name depends on how the type list handles duplicates.
    	// Here it happens once per class load.
    	DataRecordTypeList.getInstance().addType(new DataRecordType(STR.class, STR_TYPE_NAME, "Scan Test Record","spry.ui.stdf.CreateSTR",atts,arrayIndexFields));
    }
}
