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
 Scan Test Result.
 */
public class STR extends AbstractTestResult implements DataRecord,
        SiteTaggedRecord {
    private static final long serialVersionUID = 1L;

    /**
     * STR_TYPE_NAME is a compile-time constant, so using it here, before its declaration, still
     * yields "STR".
     */
    private final String recordType = STR_TYPE_NAME;

    private int recordNumber;
    /**
     * Unsigned file values are held in the next wider Java type. An unsigned byte 0xFF reads as
     * 255 in a short, not -1. An unsigned short fits an int, up to 65535.
     */
    private short cont_flg;
    /**
     * A long holds the full unsigned 32-bit range, up to 4294967295.
     */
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
    /**
     * A BigInteger holds the full unsigned 64-bit range, up to 18446744073709551615. That is above
     * Long.MAX_VALUE, which is 9223372036854775807.
     */
    private BigInteger cyc_cnt;
    private long totf_cnt;
    private long totl_cnt;
    private BigInteger cyc_base;
    private long bit_base;
    /**
     * Each *_cnt field pairs with one array, and writeRecord writes count elements from that
     * array. The array setters do not update the counts, so the two must be kept in step by hand.
     */
    private int cond_cnt;
    private int lim_cnt;
    /**
     * Each *_size field is passed as the element size when reading and writing one array: cyc_size
     * for cyc_ofst, pmr_size for pmr_indx, chn_size for chn_num, pat_size for pat_num, bit_size
     * for bit_pos, and u1_size to u3_size for usr1 to usr3.
     */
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
    private int lim_indx[];
    private long lim_spec[];
    private String cond_lst[];
    private int cyco_cnt;
    private long cyc_ofst[];
    private int pmr_cnt;
    private long pmr_indx[];
    private int chn_cnt;
    private long chn_num[];
    private int exp_cnt;
    private short exp_data[];
    private int cap_cnt;
    private short cap_data[];
    private int new_cnt;
    private short new_data[];
    private int pat_cnt;
    private long pat_num[];
    private int bpos_cnt;
    private long bit_pos[];
    private int usr1_cnt;
    private long usr1[];
    private int usr2_cnt;
    private long usr2[];
    private int usr3_cnt;
    private long usr3[];
    private int txt_cnt;
    private String user_txt[];

    /**
     * The value stays -1 until setPartIndex is called.
     */
    private int partIndex = -1;

    public static final String STR_TYPE_NAME = "STR";

    public STR() {
    }

    /**
     * Constructor for STR Record (sets test, part and record number and
     * reads the record from the buffer).
     *
     * @param part
     *            , PartInsertion, the Part that the record belongs to.
     * @param ref
     *            , Test, the Test that the record belongs to.
     * @param recordNumber
     *            , int, the record number in the file.
     * @param data
     *            , ByteBuffer, the buffer that will be used to set the
     *            values of the Scan Test Record (STR)
     */
    public STR(PartInsertion part, Test ref, int recordNumber, ByteBuffer data) {

        // Test, part and record number are assigned before parsing, so they are present even when
        // the buffer turns out to be short.
        setTest(ref);

        setPart(part);

        this.recordNumber = recordNumber;
        readRecord(data);
    }

    /*
     * (non-Javadoc)
     *
     * @see spry.model.test.TestResult#getLightweightCopy()
     */
    @Override
    public TestResult getLightweightCopy() {
        // This returns the same instance, not a copy, so changes made through the result change
        // this record.
        return this;
    }

    /**
     * @return Returns the cont_flg.
     */
    public short getCont_flg() {
        return cont_flg;
    }

    /**
     * @param cont_flg
     *            The cont_flg to set.
     */
    public void setCont_flg(short cont_flg) {
        this.cont_flg = cont_flg;

    }

    /**
     * @return Returns the test_num.
     */
    public long getTest_num() {
        return test_num;
    }

    /**
     * @param test_num
     *            The test_num to set.
     */
    public void setTest_num(long test_num) {
        this.test_num = test_num;

    }

    /**
     * @return Returns the head_num.
     */
    @Override
    public short getHead_num() {
        return head_num;
    }

    /**
     * @param head_num
     *            The head_num to set.
     */
    public void setHead_num(short head_num) {
        this.head_num = head_num;

    }

    /**
     * @return Returns the site_num.
     */
    @Override
    public short getSite_num() {
        return site_num;
    }

    /**
     * @param site_num
     *            The site_num to set.
     */
    public void setSite_num(short site_num) {
        this.site_num = site_num;

    }

    /**
     * @return Returns the psr_ref.
     */
    public int getPsr_ref() {
        return psr_ref;
    }

    /**
     * @param psr_ref
     *            The psr_ref to set.
     */
    public void setPsr_ref(int psr_ref) {
        this.psr_ref = psr_ref;

    }

    /**
     * @return Returns the test_flg.
     */
    public short getTest_flg() {
        return test_flg;
    }

    /**
     * @param test_flg
     *            The test_flg to set.
     */
    public void setTest_flg(short test_flg) {
        this.test_flg = test_flg;

    }

    /**
     * @return Returns the log_typ.
     */
    public String getLog_typ() {
        return log_typ;
    }

    /**
     * @param log_typ
     *            The log_typ to set.
     */
    public void setLog_typ(String log_typ) {
        this.log_typ = log_typ;

    }

    /**
     * @return Returns the test_txt.
     */
    public String getTest_txt() {
        return test_txt;
    }

    /**
     * @param test_txt
     *            The test_txt to set.
     */
    public void setTest_txt(String test_txt) {
        this.test_txt = test_txt;

    }

    /**
     * @return Returns the alarm_id.
     */
    public String getAlarm_id() {
        return alarm_id;
    }

    /**
     * @param alarm_id
     *            The alarm_id to set.
     */
    public void setAlarm_id(String alarm_id) {
        this.alarm_id = alarm_id;

    }

    /**
     * @return Returns the prog_txt.
     */
    public String getProg_txt() {
        return prog_txt;
    }

    /**
     * @param prog_txt
     *            The prog_txt to set.
     */
    public void setProg_txt(String prog_txt) {
        this.prog_txt = prog_txt;

    }

    /**
     * @return Returns the rslt_txt.
     */
    public String getRslt_txt() {
        return rslt_txt;
    }

    /**
     * @param rslt_txt
     *            The rslt_txt to set.
     */
    public void setRslt_txt(String rslt_txt) {
        this.rslt_txt = rslt_txt;
    }

    /**
     * @return Returns the z_val.
     */
    public short getZ_val() {
        return z_val;
    }

    /**
     * @param z_val
     *            The z_val to set.
     */
    public void setZ_val(short z_val) {
        this.z_val = z_val;
    }

    /**
     * @return Returns the fmu_flg.
     */
    public short getFmu_flg() {
        return fmu_flg;
    }

    /**
     * @param fmu_flg
     *            The fmu_flg to set.
     */
    public void setFmu_flg(short fmu_flg) {
        this.fmu_flg = fmu_flg;

    }

    /**
     * @return Returns the mask_map.
     */
    public BitArray getMask_map() {
        return mask_map;
    }

    /**
     * @param mask_map
     *            The mask_map to set.
     */
    public void setMask_map(BitArray mask_map) {
        this.mask_map = mask_map;

    }

    /**
     * @return Returns the fal_map.
     */
    public BitArray getFail_map() {
        // getFail_map and getFal_map, and both setters, share the single fal_map field.
        return fal_map;
    }

    /**
     * @param fal_map
     *            The fal_map to set.
     */
    public void setFail_map(BitArray fal_map) {
        this.fal_map = fal_map;

    }

    /**
     * @return Returns the cyc_cnt.
     */
    public BigInteger getCyc_cnt() {
        return cyc_cnt;
    }

    /**
     * @param cyc_cnt
     *            The cyc_cnt to set.
     */
    public void setCyc_cnt(BigInteger cyc_cnt) {
        this.cyc_cnt = cyc_cnt;

    }

    /**
     * @return Returns the totf_cnt.
     */
    public long getTotf_cnt() {
        return totf_cnt;
    }

    /**
     * @param totf_cnt
     *            The totf_cnt to set.
     */
    public void setTotf_cnt(long totf_cnt) {
        this.totf_cnt = totf_cnt;

    }

    /**
     * @return Returns the totl_cnt.
     */
    public long getTotl_cnt() {
        return totl_cnt;
    }

    /**
     * @param totl_cnt
     *            The totl_cnt to set.
     */
    public void setTotl_cnt(long totl_cnt) {
        this.totl_cnt = totl_cnt;

    }

    /**
     * @return Returns the cyc_base.
     */
    public BigInteger getCyc_base() {
        return cyc_base;
    }

    /**
     * @param cyc_base
     *            The cyc_base to set.
     */
    public void setCyc_base(BigInteger cyc_base) {
        this.cyc_base = cyc_base;

    }

    /**
     * @return Returns the bit_base.
     */
    public long getBit_base() {
        return bit_base;
    }

    /**
     * @param bit_base
     *            The bit_base to set.
     */
    public void setBit_base(long bit_base) {
        this.bit_base = bit_base;

    }

    /**
     * @return Returns the cond_cnt.
     */
    public int getCond_cnt() {
        return cond_cnt;
    }

    /**
     * @param cond_cnt
     *            The cond_cnt to set.
     */
    public void setCond_cnt(int cond_cnt) {
        this.cond_cnt = cond_cnt;

    }

    /**
     * @return Returns the lim_cnt.
     */
    public int getLim_cnt() {
        return lim_cnt;
    }

    /**
     * @param lim_cnt
     *            The lim_cnt to set.
     */
    public void setLim_cnt(int lim_cnt) {
        this.lim_cnt = lim_cnt;

    }

    /**
     * @return Returns the cyc_size.
     */
    public short getCyc_size() {
        return cyc_size;
    }

    /**
     * @param cyc_size
     *            The cyc_size to set.
     */
    public void setCyc_size(short cyc_size) {
        this.cyc_size = cyc_size;

    }

    /**
     * @return Returns the pmr_size.
     */
    public short getPmr_size() {
        return pmr_size;
    }

    /**
     * @param pmr_size
     *            The pmr_size to set.
     */
    public void setPmr_size(short pmr_size) {
        this.pmr_size = pmr_size;

    }

    /**
     * @return Returns the chn_size.
     */
    public short getChn_size() {
        return chn_size;
    }

    /**
     * @param chn_size
     *            The chn_size to set.
     */
    public void setChn_size(short chn_size) {
        this.chn_size = chn_size;

    }

    /**
     * @return Returns the pat_size.
     */
    public short getPat_size() {
        return pat_size;
    }

    /**
     * @param pat_size
     *            The pat_size to set.
     */
    public void setPat_size(short pat_size) {
        this.pat_size = pat_size;

    }

    /**
     * @return Returns the bit_size.
     */
    public short getBit_size() {
        return bit_size;
    }

    /**
     * @param bit_size
     *            The bit_size to set.
     */
    public void setBit_size(short bit_size) {
        this.bit_size = bit_size;

    }

    /**
     * @return Returns the u1_size.
     */
    public short getU1_size() {
        return u1_size;
    }

    /**
     * @param u1_size
     *            The u1_size to set.
     */
    public void setU1_size(short u1_size) {
        this.u1_size = u1_size;

    }

    /**
     * @return Returns the u2_size.
     */
    public short getU2_size() {
        return u2_size;
    }

    /**
     * @param u2_size
     *            The u2_size to set.
     */
    public void setU2_size(short u2_size) {
        this.u2_size = u2_size;

    }

    /**
     * @return Returns the u3_size.
     */
    public short getU3_size() {
        return u3_size;
    }

    /**
     * @param u3_size
     *            The u3_size to set.
     */
    public void setU3_size(short u3_size) {
        this.u3_size = u3_size;

    }

    /**
     * @return Returns the utx_size.
     */
    public short getUtx_size() {
        return utx_size;
    }

    /**
     * @param utx_size
     *            The utx_size to set.
     */
    public void setUtx_size(short utx_size) {
        this.utx_size = utx_size;

    }

    /**
     * @return Returns the cap_bgn.
     */
    public int getCap_bgn() {
        return cap_bgn;
    }

    /**
     * @param cap_bgn
     *            The cap_bgn to set.
     */
    public void setCap_bgn(int cap_bgn) {
        this.cap_bgn = cap_bgn;

    }

    /**
     * @return Returns the lim_indx.
     */
    public int[] getLim_indx() {
        return lim_indx;
    }

    /**
     *
     * @param i
     * @return Returns the lim_indx.
     */
    public int getLim_indx(int i) {
        // The indexed getters and setters throw ArrayIndexOutOfBoundsException for an index
        // outside the array. They throw NullPointerException when the array was never read, for
        // example after a truncated record.
        return lim_indx[i];
    }

    /**
     * @param lim_indx
     *            The lim_indx to set.
     */
    public void setLim_indx(int[] lim_indx) {
        this.lim_indx = lim_indx;

    }

    /**
     *
     * @param index
     * @param lim_indx
     */
    public void setLim_indx(int index, int lim_indx) {
        // This writes into the existing array. It never resizes the array or changes lim_cnt. The
        // same holds for every indexed setter below.
        this.lim_indx[index] = lim_indx;

    }

    /**
     * @return Returns the lim_spec.
     */
    public long[] getLim_spec() {
        return lim_spec;
    }

    /**
     * @return Returns the lim_spec.
     */
    public long getLim_spec(int i) {
        return lim_spec[i];
    }

    /**
     * @param lim_spec
     *            The lim_spec to set.
     */
    public void setLim_spec(long[] lim_spec) {
        this.lim_spec = lim_spec;

    }

    public void setLim_spec(int index, long lim_spec) {
        this.lim_spec[index] = lim_spec;

    }

    /**
     * @return Returns the cond_lst.
     */
    public String[] getCond_lst() {
        return cond_lst;
    }

    public String getCond_lst(int i) {
        return cond_lst[i];
    }

    /**
     * @param cond_lst
     *            The cond_lst to set.
     */
    public void setCond_lst(String[] cond_lst) {
        this.cond_lst = cond_lst;

    }

    public void setCond_lst(int index, String cond_lst) {
        this.cond_lst[index] = cond_lst;

    }

    /**
     * @return Returns the cyco_cnt.
     */
    public int getCyco_cnt() {
        return cyco_cnt;
    }

    /**
     * @param cyco_cnt
     *            The cyco_cnt to set.
     */
    public void setCyco_cnt(int cyco_cnt) {
        this.cyco_cnt = cyco_cnt;

    }

    /**
     * @return Returns the cyc_ofst.
     */
    public long[] getCyc_ofst() {
        return cyc_ofst;
    }

    /**
     *
     * @param i
     * @return Returns the cyc_ofst.

     */
    public long getCyc_ofst(int i) {
        return cyc_ofst[i];
    }

    /**
     * @param cyc_ofst
     *            The cyc_ofst to set.
     */
    public void setCyc_ofst(long[] cyc_ofst) {
        this.cyc_ofst = cyc_ofst;

    }

    public void setCyc_ofst(int index, long cyc_ofst) {
        this.cyc_ofst[index] = cyc_ofst;

    }

    /**
     * @return Returns the pmr_cnt.
     */
    public int getPmr_cnt() {
        return pmr_cnt;
    }

    /**
     * @param pmr_cnt
     *            The pmr_cnt to set.
     */
    public void setPmr_cnt(int pmr_cnt) {
        this.pmr_cnt = pmr_cnt;

    }

    /**
     * @return Returns the pmr_indx.
     */
    public long[] getPmr_indx() {
        return pmr_indx;
    }

    /**
     *
     * @param i
     * @return Returns the pmr_index
     */
    public long getPmr_indx(int i) {
        return pmr_indx[i];
    }

    /**
     * @param pmr_indx
     *            The pmr_indx to set.
     */
    public void setPmr_indx(long[] pmr_indx) {
        this.pmr_indx = pmr_indx;

    }

    public void setPmr_indx(int index, long pmr_indx) {
        this.pmr_indx[index] = pmr_indx;

    }

    /**
     * @return Returns the chn_cnt.
     */
    public int getChn_cnt() {
        return chn_cnt;
    }

    /**
     * @param chn_cnt
     *            The chn_cnt to set.
     */
    public void setChn_cnt(int chn_cnt) {
        this.chn_cnt = chn_cnt;

    }

    /**
     * @return Returns the chn_num.
     */
    public long[] getChn_num() {
        return chn_num;
    }

    /**
     *
     * @param i
     * @return Returns the chn_num
     */
    public long getChn_num(int i) {
        return chn_num[i];
    }

    /**
     * @param chn_num
     *            The chn_num to set.
     */
    public void setChn_num(long[] chn_num) {
        this.chn_num = chn_num;

    }

    public void setChn_num(int indx, long chn_num) {
        this.chn_num[indx] = chn_num;

    }

    /**
     * @return Returns the exp_cnt.
     */
    public int getExp_cnt() {
        return exp_cnt;
    }

    /**
     * @param exp_cnt
     *            The exp_cnt to set.
     */
    public void setExp_cnt(int exp_cnt) {
        this.exp_cnt = exp_cnt;

    }

    /**
     * @return Returns the exp_data.
     */
    public short[] getExp_data() {
        return exp_data;
    }

    /**
     * @return Returns the exp_data.
     */
    public short getExp_data(int i) {
        return exp_data[i];
    }

    /**
     * @param exp_data
     *            The exp_data to set.
     */
    public void setExp_data(short[] exp_data) {
        this.exp_data = exp_data;

    }

    public void setExp_data(int index, short exp_data) {
        this.exp_data[index] = exp_data;

    }

    /**
     * @return Returns the cap_cnt.
     */
    public int getCap_cnt() {
        return cap_cnt;
    }

    /**
     * @param cap_cnt
     *            The cap_cnt to set.
     */
    public void setCap_cnt(int cap_cnt) {
        this.cap_cnt = cap_cnt;

    }

    /**
     * @return Returns the cap_data.
     */
    public short[] getCap_data() {
        return cap_data;
    }

    /**
     * @return Returns the cap_data.
     */
    public short getCap_data(int i) {
        return cap_data[i];
    }

    /**
     * @param cap_data
     *            The cap_data to set.
     */
    public void setCap_data(short[] cap_data) {
        this.cap_data = cap_data;

    }

    public void setCap_data(int index, short cap_data) {
        this.cap_data[index] = cap_data;

    }

    /**
     * @return Returns the new_cnt.
     */
    public int getNew_cnt() {
        return new_cnt;
    }

    /**
     * @param new_cnt
     *            The new_cnt to set.
     */
    public void setNew_cnt(int new_cnt) {
        this.new_cnt = new_cnt;

    }

    /**
     * @return Returns the new_data.
     */
    public short[] getNew_data() {
        return new_data;
    }

    /**
     * @return Returns the new_data.
     */
    public short getNew_data(int i) {
        return new_data[i];
    }

    /**
     * @param new_data
     *            The new_data to set.
     */
    public void setNew_data(short[] new_data) {
        this.new_data = new_data;

    }

    public void setNew_data(int index, short new_data) {
        this.new_data[index] = new_data;

    }

    /**
     * @return Returns the pat_cnt.
     */
    public int getPat_cnt() {
        return pat_cnt;
    }

    /**
     * @param pat_cnt
     *            The pat_cnt to set.
     */
    public void setPat_cnt(int pat_cnt) {
        this.pat_cnt = pat_cnt;

    }

    /**
     * @return Returns the pat_num.
     */
    public long[] getPat_num() {
        return pat_num;
    }

    /**
     * @return Returns the pat_num.
     */
    public long getPat_num(int i) {
        return pat_num[i];
    }

    /**
     * @param pat_num
     *            The pat_num to set.
     */
    public void setPat_num(long[] pat_num) {
        this.pat_num = pat_num;

    }

    public void setPat_num(int index, long pat_num) {
        this.pat_num[index] = pat_num;

    }

    /**
     * @return Returns the bpos_cnt.
     */
    public int getBpos_cnt() {
        return bpos_cnt;
    }

    /**
     * @param bpos_cnt
     *            The bpos_cnt to set.
     */
    public void setBpos_cnt(int bpos_cnt) {
        this.bpos_cnt = bpos_cnt;

    }

    /**
     * @return Returns the bit_pos.
     */
    public long[] getBit_pos() {
        return bit_pos;
    }

    /**
     * @return Returns the bit_pos.
     */
    public long getBit_pos(int i) {
        return bit_pos[i];
    }

    /**
     * @param bit_pos
     *            The bit_pos to set.
     */
    public void setBit_pos(long[] bit_pos) {
        this.bit_pos = bit_pos;

    }

    public void setBit_pos(int index, long bit_pos) {
        this.bit_pos[index] = bit_pos;

    }

    /**
     * @return Returns the usr1_cnt.
     */
    public int getUsr1_cnt() {
        return usr1_cnt;
    }

    /**
     * @param usr1_cnt
     *            The usr1_cnt to set.
     */
    public void setUsr1_cnt(int usr1_cnt) {
        this.usr1_cnt = usr1_cnt;

    }

    /**
     * @return Returns the usr1.
     */
    public long[] getUsr1() {
        return usr1;
    }

    /**
     * @return Returns the usr1.
     */
    public long getUsr1(int i) {
        return usr1[i];
    }

    /**
     * @param usr1
     *            The usr1 to set.
     */
    public void setUsr1(long[] usr1) {
        this.usr1 = usr1;

    }

    public void setUsr1(int index, long usr1) {
        this.usr1[index] = usr1;

    }

    /**
     * @return Returns the usr2_cnt.
     */
    public int getUsr2_cnt() {
        return usr2_cnt;
    }

    /**
     * @param usr2_cnt
     *            The usr2_cnt to set.
     */
    public void setUsr2_cnt(int usr2_cnt) {
        this.usr2_cnt = usr2_cnt;

    }

    /**
     * @return Returns the usr2.
     */
    public long[] getUsr2() {
        return usr2;
    }

    /**
     * @param usr2
     *            The usr2 to set.
     */
    public void setUsr2(long[] usr2) {
        this.usr2 = usr2;

    }

    public void setUsr2(int index, long usr2) {
        this.usr2[index] = usr2;

    }

    /**
     * @return Returns the usr3_cnt.
     */
    public int getUsr3_cnt() {
        return usr3_cnt;
    }

    public long getUsr2(int i) {
        return usr2[i];
    }

    /**
     * @param usr3_cnt
     *            The usr3_cnt to set.
     */
    public void setUsr3_cnt(int usr3_cnt) {
        this.usr3_cnt = usr3_cnt;

    }

    /**
     * @return Returns the usr3.
     */
    public long[] getUsr3() {
        return usr3;
    }

    /**
     * @return Returns the usr3.
     */
    public long getUsr3(int i) {
        return usr3[i];
    }

    /**
     * @param usr3
     *            The usr3 to set.
     */
    public void setUsr3(long[] usr3) {
        this.usr3 = usr3;

    }

    public void setUsr3(int index, long usr3) {
        this.usr3[index] = usr3;

    }

    /**
     * @return Returns the fal_map.
     */
    public BitArray getFal_map() {
        return fal_map;
    }

    /**
     * @param fal_map
     *            The fal_map to set.
     */
    public void setFal_map(BitArray fal_map) {
        this.fal_map = fal_map;

    }

    /**
     * @return Returns the txt_cnt.
     */
    public int getTxt_cnt() {
        return txt_cnt;
    }

    /**
     * @param txt_cnt
     *            The txt_cnt to set.
     */
    public void setTxt_cnt(int txt_cnt) {
        this.txt_cnt = txt_cnt;

    }

    /**
     * @return Returns the user_txt.
     */
    public String[] getUser_txt() {
        return user_txt;
    }

    /**
     * @return Returns the user_txt.
     * @param i
     */
    public String getUser_txt(int i) {
        return user_txt[i];
    }

    /**
     * @param user_txt
     *            The user_txt to set.
     */
    public void setUser_txt(String[] user_txt) {
        this.user_txt = user_txt;

    }

    public void setUser_txt(int i, String user_txt) {
        this.user_txt[i] = user_txt;

    }

    /*
     * (non-Javadoc)
     *
     * @see spry.input.DataRecord#getRecordNumber()
     */
    @Override
    public int getRecordNumber() {
        return recordNumber;
    }

    /*
     * (non-Javadoc)
     *
     * @see spry.input.DataRecord#setRecordNumber(int)
     */
    @Override
    public void setRecordNumber(int n) {
        recordNumber = n;
    }

    /*
     * (non-Javadoc)
     *
     * @see spry.input.DataRecord#readRecord(java.nio.ByteBuffer)
     */
    @Override
    public void readRecord(ByteBuffer bb) {

        // On a short buffer, parsing stops at the first field that does not fit, and no error
        // reaches the caller. The fields after it keep what they already held: zero or null on a
        // fresh object, or earlier values if readRecord is called again on the same object.
        try {

            // The read order must match writeRecord field for field. Each count is read before the
            // array it sizes, and each size byte is read before the arrays whose element size it
            // gives. Moving one read shifts every later field to the wrong bytes.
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

            // the mask and fail maps are only present when their flags are set
            if (BitArray.getFlag(fmu_flg, 0)
                    && !BitArray.getFlag(fmu_flg, 1)) {
                // The 2 here pairs with writeTwoByteLengthVariableLengthBitArray in writeRecord.
                // Changing one side alone breaks reading back a written record.
                mask_map = FieldReader.readVariableLengthBitArray(bb, 2);
            } else {
                // The map is set to null explicitly, so a second readRecord on the same object
                // does not keep a map from the earlier record.
                mask_map = null;
            }

            if (BitArray.getFlag(fmu_flg, 2)
                    && !BitArray.getFlag(fmu_flg, 3)) {
                fal_map = FieldReader.readVariableLengthBitArray(bb, 2);
            } else {
                fal_map = null;
            }

            // Where cyc_cnt starts depends on fmu_flg. When a map is skipped, its bytes are absent
            // and every later field starts earlier, so the two map conditions must stay identical
            // in readRecord and writeRecord.
            cyc_cnt = FieldReader.readUnsignedLong(bb);
            totf_cnt = FieldReader.readUnsignedInt(bb);
            totl_cnt = FieldReader.readUnsignedInt(bb);
            cyc_base = FieldReader.readUnsignedLong(bb);
            bit_base = FieldReader.readUnsignedInt(bb);
            // cond_cnt is read here, but cond_lst is read only after the lim arrays. lim_cnt sizes
            // both lim_indx and lim_spec.
            cond_cnt = FieldReader.readUnsignedShort(bb);
            lim_cnt = FieldReader.readUnsignedShort(bb);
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
            // With lim_cnt of 3, this reads 3 unsigned shorts, and the next line reads 3 unsigned
            // ints.
            lim_indx = FieldReader.readUnsignedShortArray(bb, lim_cnt);
            lim_spec = FieldReader.readUnsignedIntArray(bb, lim_cnt);
            cond_lst = FieldReader.readVariableLengthStringArray(bb, cond_cnt);
            cyco_cnt = FieldReader.readUnsignedShort(bb);
            // cyco_cnt gives the number of elements, and cyc_size, read earlier, is passed as the
            // size of each element. The other variable-size arrays follow the same pattern with
            // their own count and size.
            cyc_ofst = FieldReader.readVariableSizeNumberArray(bb, cyco_cnt,
                    cyc_size);
            pmr_cnt = FieldReader.readUnsignedShort(bb);
            pmr_indx = FieldReader.readVariableSizeNumberArray(bb, pmr_cnt,
                    pmr_size);
            chn_cnt = FieldReader.readUnsignedShort(bb);
            chn_num = FieldReader
                    .readVariableSizeNumberArray(bb, chn_cnt, chn_size);
            exp_cnt = FieldReader.readUnsignedShort(bb);
            exp_data = FieldReader.readUnsignedByteArray(bb, exp_cnt);
            cap_cnt = FieldReader.readUnsignedShort(bb);
            cap_data = FieldReader.readUnsignedByteArray(bb, cap_cnt);
            new_cnt = FieldReader.readUnsignedShort(bb);
            new_data = FieldReader.readUnsignedByteArray(bb, new_cnt);
            pat_cnt = FieldReader.readUnsignedShort(bb);
            pat_num = FieldReader.readVariableSizeNumberArray(bb, pat_cnt,
                    pat_size);
            bpos_cnt = FieldReader.readUnsignedShort(bb);
            bit_pos = FieldReader
                    .readVariableSizeNumberArray(bb, bpos_cnt, bit_size);
            usr1_cnt = FieldReader.readUnsignedShort(bb);
            usr1 = FieldReader.readVariableSizeNumberArray(bb, usr1_cnt,
                    u1_size);
            usr2_cnt = FieldReader.readUnsignedShort(bb);
            usr2 = FieldReader.readVariableSizeNumberArray(bb, usr2_cnt,
                    u2_size);
            usr3_cnt = FieldReader.readUnsignedShort(bb);
            usr3 = FieldReader.readVariableSizeNumberArray(bb, usr3_cnt,
                    u3_size);
            txt_cnt = FieldReader.readUnsignedShort(bb);
            user_txt = FieldReader.readVariableLengthStringArray(bb, txt_cnt);

        } catch (BufferUnderflowException e) {
            // a truncated record keeps the fields read so far
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see spry.input.DataRecord#writeRecord(spry.input.SaveInfo, java.nio.ByteBuffer)
     */
    @Override
    public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {

        // These two bytes come before the fields. readRecord starts directly at cont_flg and never
        // consumes them.
        bb.put((byte) 0x0F);
        bb.put((byte) 0x1E);

        try {

            // The field order mirrors readRecord exactly, so that a written record parses back the
            // same way.
            FieldReader.writeUnsignedByte(bb, cont_flg);
            FieldReader.writeUnsignedInt(bb, test_num);
            FieldReader.writeUnsignedByte(bb, head_num);
            FieldReader.writeUnsignedByte(bb, site_num);
            FieldReader.writeUnsignedShort(bb, psr_ref);
            FieldReader.writeUnsignedByte(bb, test_flg);
            FieldReader.writeVariableLengthString(bb, log_typ);
            FieldReader.writeVariableLengthString(bb, test_txt);
            FieldReader.writeVariableLengthString(bb, alarm_id);
            FieldReader.writeVariableLengthString(bb, prog_txt);
            FieldReader.writeVariableLengthString(bb, rslt_txt);
            FieldReader.writeUnsignedByte(bb, z_val);
            FieldReader.writeUnsignedByte(bb, fmu_flg);

            // the mask and fail maps are only written when their flags are set
            if (BitArray.getFlag(fmu_flg, 0)
                    && !BitArray.getFlag(fmu_flg, 1)
                    ) {
                // A map is written only under the same flag test used when reading. After
                // setFmu_flg turns a map's bits on, the matching map field should be set before
                // writing.
                FieldReader.writeTwoByteLengthVariableLengthBitArray(bb,
                        mask_map);
            }

            if (BitArray.getFlag(fmu_flg, 2)
                    && !BitArray.getFlag(fmu_flg, 3)
                    ) {
                FieldReader.writeTwoByteLengthVariableLengthBitArray(bb,
                        fal_map);
            }
            FieldReader.writeUnsignedLong(bb, cyc_cnt);
            FieldReader.writeUnsignedInt(bb, totf_cnt);
            FieldReader.writeUnsignedInt(bb, totl_cnt);
            FieldReader.writeUnsignedLong(bb, cyc_base);
            FieldReader.writeUnsignedInt(bb, bit_base);
            FieldReader.writeUnsignedShort(bb, cond_cnt);
            FieldReader.writeUnsignedShort(bb, lim_cnt);
            FieldReader.writeUnsignedByte(bb, cyc_size);
            FieldReader.writeUnsignedByte(bb, pmr_size);
            FieldReader.writeUnsignedByte(bb, chn_size);
            FieldReader.writeUnsignedByte(bb, pat_size);
            FieldReader.writeUnsignedByte(bb, bit_size);
            FieldReader.writeUnsignedByte(bb, u1_size);
            FieldReader.writeUnsignedByte(bb, u2_size);
            FieldReader.writeUnsignedByte(bb, u3_size);
            FieldReader.writeUnsignedByte(bb, utx_size);
            FieldReader.writeUnsignedShort(bb, cap_bgn);
            // Exactly lim_cnt elements are taken from lim_indx and from lim_spec. Both arrays must
            // therefore hold at least lim_cnt entries once they are replaced through their
            // setters.
            FieldReader.writeUnsignedShortArray(bb, lim_cnt, lim_indx);
            FieldReader.writeUnsignedIntArray(bb, lim_cnt, lim_spec);
            FieldReader.writeVariableLengthStringArray(bb, cond_cnt, cond_lst);
            FieldReader.writeUnsignedShort(bb, cyco_cnt);
            FieldReader.writeVariableSizeNumberArray(bb, cyco_cnt, cyc_size,
                    cyc_ofst);
            FieldReader.writeUnsignedShort(bb, pmr_cnt);
            FieldReader.writeVariableSizeNumberArray(bb, pmr_cnt, pmr_size,
                    pmr_indx);
            FieldReader.writeUnsignedShort(bb, chn_cnt);
            FieldReader.writeVariableSizeNumberArray(bb, chn_cnt, chn_size,
                    chn_num);
            FieldReader.writeUnsignedShort(bb, exp_cnt);
            FieldReader.writeUnsignedByteArray(bb, exp_cnt, exp_data);
            FieldReader.writeUnsignedShort(bb, cap_cnt);
            FieldReader.writeUnsignedByteArray(bb, cap_cnt, cap_data);
            FieldReader.writeUnsignedShort(bb, new_cnt);
            FieldReader.writeUnsignedByteArray(bb, new_cnt, new_data);
            FieldReader.writeUnsignedShort(bb, pat_cnt);
            FieldReader.writeVariableSizeNumberArray(bb, pat_cnt, pat_size,
                    pat_num);
            FieldReader.writeUnsignedShort(bb, bpos_cnt);
            FieldReader.writeVariableSizeNumberArray(bb, bpos_cnt, bit_size,
                    bit_pos);
            FieldReader.writeUnsignedShort(bb, usr1_cnt);
            FieldReader.writeVariableSizeNumberArray(bb, usr1_cnt, u1_size,
                    usr1);
            FieldReader.writeUnsignedShort(bb, usr2_cnt);
            FieldReader.writeVariableSizeNumberArray(bb, usr2_cnt, u2_size,
                    usr2);
            FieldReader.writeUnsignedShort(bb, usr3_cnt);
            FieldReader.writeVariableSizeNumberArray(bb, usr3_cnt, u3_size,
                    usr3);
            FieldReader.writeUnsignedShort(bb, txt_cnt);
            FieldReader.writeVariableLengthStringArray(bb, txt_cnt, user_txt);

        } catch (BufferUnderflowException e) {
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see spry.input.DataRecord#getDescription()
     */
    @Override
    public String getDescription() {
        // With no test set, the description is just "Test ".
        String s = (getTest() == null) ? "" : getTest().toString();
        StringBuilder buf = new StringBuilder(80);
        buf.append("Test ");
        buf.append(s);
        return buf.toString();
    }

    @Override
    public String getRecordType() {
        return this.recordType;
    }

    public int compareTo(DataRecord o) {
        // A null argument gives -1, so this record sorts before null. Other records compare by
        // toString(). Since toString() is the same for every STR, two STRs always compare as 0.
        if (o == null)
            return -1;
        else
            return this.toString().compareTo(o.toString());
    }

    /*
     * (non-Javadoc)
     *
     * @see spry.model.test.TestResult#setTestFailed(boolean)
     */
    @Override
    public void setTestFailed(boolean passed) {
        // The argument is stored as bit 7 as given. True sets the bit that isTestFailed reads
        // back, and false clears it.
        test_flg = (short) BitArray.setFlag(test_flg, 7, passed);
    }

    /*
     * (non-Javadoc)
     *
     * @see spry.model.test.TestResult#isTestFailedInvalid()
     */
    @Override
    public boolean isTestFailedInvalid() {
        // The failed-invalid state lives in bit 6 of test_flg, separate from the failed bit.
        return BitArray.getFlag(test_flg, 6);
    }

    /*
     * (non-Javadoc)
     *
     * @see spry.model.test.TestResult#setTestFailedInvalid(boolean)
     */
    @Override
    public void setTestFailedInvalid(boolean failedInvald) {
        test_flg = (short) BitArray.setFlag(test_flg, 6, failedInvald);
    }

    /**
     * @return Returns the alarmDetected.
     */
    public boolean isAlarmDetected() {
        // In test_flg, bit 0 is read as alarm, 2 as not reliable, 3 as timeout, 4 as not executed
        // and 5 as aborted. There are no separate fields for these states.
        return BitArray.getFlag(getTest_flg(), 0);
    }

    /**
     * @return Returns the testAborted.
     */
    public boolean isTestAborted() {
        return BitArray.getFlag(getTest_flg(), 5);
    }

    /**
     * @return Returns the timeoutOccurred.
     */
    public boolean isTimeoutOccurred() {
        return BitArray.getFlag(getTest_flg(), 3);
    }

    /**
     * @return Returns the result not valid.
     */
    @Override
    public boolean isCompleteResultNotValid() {
        // This combines bits 0, 2, 3, 4 and 5 of test_flg. The failed bit (7) and the
        // failed-invalid bit (6) do not count, so a record with only bit 7 set returns false here.
        return (isAlarmDetected() || isResultNotReliable()
                || isTimeoutOccurred() || isTestNotExecuted() || isTestAborted());
    }

    /**
     * @return Returns the resultNotReliable.
     */
    public boolean isResultNotReliable() {
        return BitArray.getFlag(test_flg, 2);
    }

    /**
     * @return Returns the testNotExecuted.
     */
    @Override
    public boolean isTestNotExecuted() {
        return BitArray.getFlag(test_flg, 4);
    }

    /**
     * @return Returns the testFailed.
     */
    @Override
    public boolean isTestFailed() {
        return BitArray.getFlag(test_flg, 7);
    }

    /**
     * Being transient, this field is not serialized, and a deserialized record has no source file
     * until setSourceFile is called.
     */
    private transient DataFile sourceFile = null;

    @Override
    public DataFile getSourceFile() {
        return sourceFile;
    }

    @Override
    public void setSourceFile(DataFile newSource) {
        sourceFile = newSource;
    }

    /**
     * @return Returns the index.
     */
    public int getPartIndex() {
        return partIndex;
    }

    /**
     * @param index
     *            The index to set.
     */
    public void setPartIndex(int index) {
        partIndex = index;
    }

    /*
     * (non-Javadoc)
     *
     * @see spry.model.test.TestResult#getLowLimit()
     */
    @Override
    public Float getLowLimit() {
        // A scan result has no scalar limits here, so both limit getters always return null.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see spry.model.test.TestResult#getHighLimit()
     */
    @Override
    public Float getHighLimit() {
        return null;
    }

    @Override
    public String toString() {
        // This text is the same for every instance, and compareTo depends on it.
        StringBuffer value = new StringBuffer("Scan Test Record");

        return value.toString();
    }

    static {
        // Registration runs once, when the class is initialized, so the type is known to
        // DataRecordTypeList only after STR has been loaded.
        addType();
    }

    public static void addType() {

        // A LinkedHashSet keeps insertion order, so the attributes are kept in exactly the order
        // added here.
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

        // Each array attribute maps to the name of the count attribute that gives its length. The
        // map grows past its initial capacity as the entries are added.
        HashMap<String, String> arrayIndexFields = new HashMap<String, String>(
                4);

        // lim_indx and lim_spec both map to lim_cnt, matching how both are read and written with
        // that one count.
        arrayIndexFields.put("lim_indx", "lim_cnt");

        arrayIndexFields.put("lim_spec", "lim_cnt");

        arrayIndexFields.put("cond_lst", "cond_cnt");

        arrayIndexFields.put("cyc_ofst", "cyco_cnt");

        arrayIndexFields.put("pmr_indx", "pmr_cnt");

        arrayIndexFields.put("chn_num", "chn_cnt");

        arrayIndexFields.put("exp_data", "exp_cnt");

        arrayIndexFields.put("cap_data", "cap_cnt");

        arrayIndexFields.put("new_data", "new_cnt");

        arrayIndexFields.put("pat_num", "pat_cnt");

        arrayIndexFields.put("bit_pos", "bpos_cnt");

        arrayIndexFields.put("usr1", "usr1_cnt");

        arrayIndexFields.put("usr2", "usr2_cnt");

        arrayIndexFields.put("usr3", "usr3_cnt");

        arrayIndexFields.put("user_txt", "txt_cnt");

        // The creator class is named only by a string. Renaming that class will not cause a
        // compile error here.
        DataRecordTypeList.getInstance().addType(
                new DataRecordType(STR.class, STR_TYPE_NAME,
                        "Scan Test Record", "spry.ui.stdf.CreateSTR", atts,
                        arrayIndexFields));
    }
}
