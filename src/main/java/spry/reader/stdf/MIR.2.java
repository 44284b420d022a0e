/*
 * Holds one master information record: readRecord fills its fields from a ByteBuffer in a fixed
 * order, and writeRecord writes two leading bytes and then the same fields in the same order. The
 * two time fields are kept as whole seconds in longs, with Date views built lazily and cached in
 * transient fields that the setters clear or resync. getField gives access by name, using the same
 * names that the static initializer registers, in wire order, with the DataRecordTypeList
 * singleton when the class is first initialized. The record number, source file and Date caches
 * are transient, so they are not carried through Java serialization.
 */
package spry.reader.stdf;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

public class MIR implements DataRecord {

    /**
     * Constant returned by getRecordType; it matches the short name passed to DataRecordType in
     * addType.
     */
    private final String recordType = "MIR";
    
    private static final long serialVersionUID = 1L;
    
    private String node_nam;
    private String pkg_typ;
    private String proc_id;
    private String job_nam;
    private String floor_id;
    private String exec_ver;
    /**
     * Filled from an unsigned byte by readRecord; a short is wide enough for the whole 0 to 255
     * range.
     */
    private short stat_num;
    private String rtst_cod;
    private String sblot_id;
    private String setup_id;
    private String tst_temp;
    private String oper_frq;
    private String famly_id;
    private String prot_cod;
    private String supr_nam;
    private String date_cod;
    private String spec_ver;
    private String facil_id;
    private String job_rev;
    private String user_txt;
    private String dsgn_rev;
    private String lot_id;
    private String flow_id;
    private String mode_cod;
    private String aux_file;
    private String serl_num;
    private String rom_cod;
    private String part_typ;
    /**
     * Filled from an unsigned short by readRecord; an int holds the whole 0 to 65535 range without
     * going negative.
     */
    private int burn_tim;
    private String spec_nam;
    /**
     * Time in whole seconds, the unit that readRecord and writeRecord use; a long is wide enough
     * for any unsigned 32-bit value.
     */
    private long setup_t;
    /**
     * Lazily built Date view of setup_t; because it is transient it is null after deserialization,
     * and getSetupDate rebuilds it from setup_t.
     */
    private transient Date setupDate=null;
    private String oper_nam;
    private long start_t;
    private transient Date startDate=null;
    private String tstr_typ;
    private String exec_typ;
    private String test_cod;
    private String eng_id;
    private String cmod_cod;
    
    public String getNode_nam() {
        return node_nam;
    }
    
    public void setNode_nam(String newValue) {
        this.node_nam = newValue;
    }
    
    public String getPkg_typ() {
        return pkg_typ;
    }
    
    public void setPkg_typ(String newValue) {
        this.pkg_typ = newValue;
    }
    
    public String getProc_id() {
        return proc_id;
    }
    
    public void setProc_id(String newValue) {
        this.proc_id = newValue;
    }
    
    public String getJob_nam() {
        return job_nam;
    }
    
    public void setJob_nam(String newValue) {
        this.job_nam = newValue;
    }
    
    public String getFloor_id() {
        return floor_id;
    }
    
    public void setFloor_id(String newValue) {
        this.floor_id = newValue;
    }
    
    public String getExec_ver() {
        return exec_ver;
    }
    
    public void setExec_ver(String newValue) {
        this.exec_ver = newValue;
    }
    
    public short getStat_num() {
        return stat_num;
    }
    
    public void setStat_num(short newValue) {
        this.stat_num = newValue;
    }
    
    public String getRtst_cod() {
        return rtst_cod;
    }
    
    public void setRtst_cod(String newValue) {
        this.rtst_cod = newValue;
    }
    
    public String getSblot_id() {
        return sblot_id;
    }
    
    public void setSblot_id(String newValue) {
        this.sblot_id = newValue;
    }
    
    public String getSetup_id() {
        return setup_id;
    }
    
    public void setSetup_id(String newValue) {
        this.setup_id = newValue;
    }
    
    public String getTst_temp() {
        return tst_temp;
    }
    
    public void setTst_temp(String newValue) {
        this.tst_temp = newValue;
    }
    
    public String getOper_frq() {
        return oper_frq;
    }
    
    public void setOper_frq(String newValue) {
        this.oper_frq = newValue;
    }
    
    public String getFamly_id() {
        return famly_id;
    }
    
    public void setFamly_id(String newValue) {
        this.famly_id = newValue;
    }
    
    public String getProt_cod() {
        return prot_cod;
    }
    
    public void setProt_cod(String newValue) {
        this.prot_cod = newValue;
    }
    
    public String getSupr_nam() {
        return supr_nam;
    }
    
    public void setSupr_nam(String newValue) {
        this.supr_nam = newValue;
    }
    
    public String getDate_cod() {
        return date_cod;
    }
    
    public void setDate_cod(String newValue) {
        this.date_cod = newValue;
    }
    
    public String getSpec_ver() {
        return spec_ver;
    }
    
    public void setSpec_ver(String newValue) {
        this.spec_ver = newValue;
    }
    
    public String getFacil_id() {
        return facil_id;
    }
    
    public void setFacil_id(String newValue) {
        this.facil_id = newValue;
    }
    
    public String getJob_rev() {
        return job_rev;
    }
    
    public void setJob_rev(String newValue) {
        this.job_rev = newValue;
    }
    
    public String getUser_txt() {
        return user_txt;
    }
    
    public void setUser_txt(String newValue) {
        this.user_txt = newValue;
    }
    
    public String getDsgn_rev() {
        return dsgn_rev;
    }
    
    public void setDsgn_rev(String newValue) {
        this.dsgn_rev = newValue;
    }
    
    public String getLot_id() {
        return lot_id;
    }
    
    public void setLot_id(String newValue) {
        this.lot_id = newValue;
    }
    
    public String getFlow_id() {
        return flow_id;
    }
    
    public void setFlow_id(String newValue) {
        this.flow_id = newValue;
    }
    
    public String getMode_cod() {
        return mode_cod;
    }
    
    public void setMode_cod(String newValue) {
        this.mode_cod = newValue;
    }
    
    public String getAux_file() {
        return aux_file;
    }
    
    public void setAux_file(String newValue) {
        this.aux_file = newValue;
    }
    
    public String getSerl_num() {
        return serl_num;
    }
    
    public void setSerl_num(String newValue) {
        this.serl_num = newValue;
    }
    
    public String getRom_cod() {
        return rom_cod;
    }
    
    public void setRom_cod(String newValue) {
        this.rom_cod = newValue;
    }
    
    public String getPart_typ() {
        return part_typ;
    }
    
    public void setPart_typ(String newValue) {
        this.part_typ = newValue;
    }
    
    public int getBurn_tim() {
        return burn_tim;
    }
    
    public void setBurn_tim(int newValue) {
        this.burn_tim = newValue;
    }
    
    public String getSpec_nam() {
        return spec_nam;
    }
    
    public void setSpec_nam(String newValue) {
        this.spec_nam = newValue;
    }
    
    public long getSetup_t() {
        return setup_t;
    }
    
    public void setSetup_t(long newValue) {
        this.setup_t = newValue;
        // Dropping the cache makes the next getSetupDate rebuild from the new seconds instead of
        // returning a stale Date.
        setupDate = null;
    }

    /**
     * Returns only the cache, which is null until getSetupDate or setSetupDate fills it, so
     * callers can tell whether a Date was ever built or assigned.
     */
    public Date getSetupDateWithoutDefault() {
      return setupDate;
    }
    
    public Date getSetupDate() {
        if (setupDate==null) {
          // Seconds are scaled to milliseconds, e.g. setup_t 1000 gives a Date 1,000,000 ms after
          // the epoch; the long product cannot overflow for 32-bit second counts.
          setupDate = new Date(setup_t*1000);
        }
        return setupDate;
    }
    
    /**
     * The given Date object itself becomes the cache; a null clears the cache but leaves setup_t
     * alone, so getSetupDate later rebuilds from the old seconds.
     */
    public void setSetupDate(Date value) {
        this.setupDate = value;
        if(value!=null) {
          // Integer division drops milliseconds, e.g. 1,234,567 ms stores 1234 s; the cached Date
          // still shows 567 ms until setSetup_t clears it.
          setup_t=value.getTime()/1000;            
        }
    }
    
    public String getOper_nam() {
        return oper_nam;
    }
    
    public void setOper_nam(String newValue) {
        this.oper_nam = newValue;
    }
    
    public long getStart_t() {
        return start_t;
    }
    
    public void setStart_t(long newValue) {
        this.start_t = newValue;
        // Same cache reset as setSetup_t, so getStartDate reflects the new seconds.
        startDate = null;
    }
    
    /**
     * Returns only the start-time cache, null when nothing has built or set it.
     */
    public Date getStartDateWithoutDefault() {
      return startDate;
    }
    
    public Date getStartDate() {
        if (startDate==null) {
          // Same seconds-to-milliseconds scaling as the setup time, e.g. 60 s becomes 60,000 ms.
          startDate = new Date(start_t*1000);
        }
        return startDate;
    }
    
    /**
     * A null keeps start_t unchanged and only clears the cache; a non-null Date stores its time
     * truncated to whole seconds.
     */
    public void setStartDate(Date value) {
        this.startDate = value;
        if(value!=null) {
          start_t=value.getTime()/1000;            
        }
    }
    
    public String getTstr_typ() {
        return tstr_typ;
    }
    
    public void setTstr_typ(String newValue) {
        this.tstr_typ = newValue;
    }
    
    public String getExec_typ() {
        return exec_typ;
    }
    
    public void setExec_typ(String newValue) {
        this.exec_typ = newValue;
    }
    
    public String getTest_cod() {
        return test_cod;
    }
    
    public void setTest_cod(String newValue) {
        this.test_cod = newValue;
    }
    
    public String getEng_id() {
        return eng_id;
    }
    
    public void setEng_id(String newValue) {
        this.eng_id = newValue;
    }
    
    public String getCmod_cod() {
        return cmod_cod;
    }
    
    public void setCmod_cod(String newValue) {
        this.cmod_cod = newValue;
    }
    
    /**
     * Not read or written by readRecord or writeRecord; it stays 0 unless setRecordNumber is
     * called.
     */
    private transient int recordNumber;
    
    public int getRecordNumber() {
        return recordNumber;
    }
    
    public void setRecordNumber(int recordNumber) {
        this.recordNumber = recordNumber;
    }
    
    /**
     * Names are the ones registered in addType; primitive fields come back boxed, the two Date
     * names go through the lazy getters and so never return null, and an unknown name returns
     * null, the same as a string field that was never set. A null name throws
     * NullPointerException, as a switch on a null String does.
     */
    public Object getField(String name) {
        switch(name) {
        case "node_nam": return node_nam;
        case "pkg_typ": return pkg_typ;
        case "proc_id": return proc_id;
        case "job_nam": return job_nam;
        case "floor_id": return floor_id;
        case "exec_ver": return exec_ver;
        case "stat_num": return stat_num;
        case "rtst_cod": return rtst_cod;
        case "sblot_id": return sblot_id;
        case "setup_id": return setup_id;
        case "tst_temp": return tst_temp;
        case "oper_frq": return oper_frq;
        case "famly_id": return famly_id;
        case "prot_cod": return prot_cod;
        case "supr_nam": return supr_nam;
        case "date_cod": return date_cod;
        case "spec_ver": return spec_ver;
        case "facil_id": return facil_id;
        case "job_rev": return job_rev;
        case "user_txt": return user_txt;
        case "dsgn_rev": return dsgn_rev;
        case "lot_id": return lot_id;
        case "flow_id": return flow_id;
        case "mode_cod": return mode_cod;
        case "aux_file": return aux_file;
        case "serl_num": return serl_num;
        case "rom_cod": return rom_cod;
        case "part_typ": return part_typ;
        case "burn_tim": return burn_tim;
        case "spec_nam": return spec_nam;
        case "setup_t": return setup_t;
        case "setupDate": return getSetupDate();
        case "oper_nam": return oper_nam;
        case "start_t": return start_t;
        case "startDate": return getStartDate();
        case "tstr_typ": return tstr_typ;
        case "exec_typ": return exec_typ;
        case "test_cod": return test_cod;
        case "eng_id": return eng_id;
        case "cmod_cod": return cmod_cod;
        }
        return null;
    }
    
    /**
     * The order of reads defines the layout and must stay in step with writeRecord: four
     * fixed-size values and single-character codes first, then the variable-length strings. The
     * caller has to position the buffer past the two leading bytes that writeRecord puts in front,
     * because this method does not consume them.
     */
    public void readRecord(ByteBuffer bb) {
        try {
        // Both times are read before anything else, so a buffer that ends in the middle of a later
        // field still leaves them set.
        setup_t = FieldReader.readUnsignedInt(bb);
        start_t = FieldReader.readUnsignedInt(bb);
        // The unsigned byte result is assigned to a short, so values above 127 keep their positive
        // meaning.
        stat_num = FieldReader.readUnsignedByte(bb);
        mode_cod = FieldReader.readFixedLengthString(bb,1);
        rtst_cod = FieldReader.readFixedLengthString(bb,1);
        prot_cod = FieldReader.readFixedLengthString(bb,1);
        burn_tim = FieldReader.readUnsignedShort(bb);
        cmod_cod = FieldReader.readFixedLengthString(bb,1);
        // From here to the end each field is a variable-length string in fixed sequence; moving
        // one line changes how every field after it is decoded.
        lot_id = FieldReader.readVariableLengthString(bb);
        part_typ = FieldReader.readVariableLengthString(bb);
        node_nam = FieldReader.readVariableLengthString(bb);
        tstr_typ = FieldReader.readVariableLengthString(bb);
        job_nam = FieldReader.readVariableLengthString(bb);
        job_rev = FieldReader.readVariableLengthString(bb);
        sblot_id = FieldReader.readVariableLengthString(bb);
        oper_nam = FieldReader.readVariableLengthString(bb);
        exec_typ = FieldReader.readVariableLengthString(bb);
        exec_ver = FieldReader.readVariableLengthString(bb);
        test_cod = FieldReader.readVariableLengthString(bb);
        tst_temp = FieldReader.readVariableLengthString(bb);
        user_txt = FieldReader.readVariableLengthString(bb);
        aux_file = FieldReader.readVariableLengthString(bb);
        pkg_typ = FieldReader.readVariableLengthString(bb);
        famly_id = FieldReader.readVariableLengthString(bb);
        date_cod = FieldReader.readVariableLengthString(bb);
        facil_id = FieldReader.readVariableLengthString(bb);
        floor_id = FieldReader.readVariableLengthString(bb);
        proc_id = FieldReader.readVariableLengthString(bb);
        oper_frq = FieldReader.readVariableLengthString(bb);
        spec_nam = FieldReader.readVariableLengthString(bb);
        spec_ver = FieldReader.readVariableLengthString(bb);
        flow_id = FieldReader.readVariableLengthString(bb);
        setup_id = FieldReader.readVariableLengthString(bb);
        dsgn_rev = FieldReader.readVariableLengthString(bb);
        eng_id = FieldReader.readVariableLengthString(bb);
        rom_cod = FieldReader.readVariableLengthString(bb);
        serl_num = FieldReader.readVariableLengthString(bb);
        supr_nam = FieldReader.readVariableLengthString(bb);
        } catch (BufferUnderflowException e) {}
    }
    
    /**
     * Writes in exactly the order readRecord reads, so a record written here can be read back
     * field for field once the two leading bytes have been skipped. The buffer must have room for
     * every field; ByteBuffer.put throws BufferOverflowException when it is full.
     */
    public void writeRecord(SaveInfo saveInfo,ByteBuffer bb) {
        // These two bytes precede the fields and are not part of what readRecord parses.
        bb.put(((byte) 1));
        bb.put(((byte) 10));
        // The times go out as the stored seconds, so milliseconds dropped by setSetupDate or
        // setStartDate are not written.
        FieldReader.writeUnsignedInt(bb,setup_t);
        FieldReader.writeUnsignedInt(bb,start_t);
        FieldReader.writeUnsignedByte(bb,stat_num);
        FieldReader.writeFixedLengthString(bb,mode_cod,1);
        FieldReader.writeFixedLengthString(bb,rtst_cod,1);
        FieldReader.writeFixedLengthString(bb,prot_cod,1);
        FieldReader.writeUnsignedShort(bb,burn_tim);
        FieldReader.writeFixedLengthString(bb,cmod_cod,1);
        FieldReader.writeVariableLengthString(bb,lot_id);
        FieldReader.writeVariableLengthString(bb,part_typ);
        FieldReader.writeVariableLengthString(bb,node_nam);
        FieldReader.writeVariableLengthString(bb,tstr_typ);
        FieldReader.writeVariableLengthString(bb,job_nam);
        FieldReader.writeVariableLengthString(bb,job_rev);
        FieldReader.writeVariableLengthString(bb,sblot_id);
        FieldReader.writeVariableLengthString(bb,oper_nam);
        FieldReader.writeVariableLengthString(bb,exec_typ);
        FieldReader.writeVariableLengthString(bb,exec_ver);
        FieldReader.writeVariableLengthString(bb,test_cod);
        FieldReader.writeVariableLengthString(bb,tst_temp);
        FieldReader.writeVariableLengthString(bb,user_txt);
        FieldReader.writeVariableLengthString(bb,aux_file);
        FieldReader.writeVariableLengthString(bb,pkg_typ);
        FieldReader.writeVariableLengthString(bb,famly_id);
        FieldReader.writeVariableLengthString(bb,date_cod);
        FieldReader.writeVariableLengthString(bb,facil_id);
        FieldReader.writeVariableLengthString(bb,floor_id);
        FieldReader.writeVariableLengthString(bb,proc_id);
        FieldReader.writeVariableLengthString(bb,oper_frq);
        FieldReader.writeVariableLengthString(bb,spec_nam);
        FieldReader.writeVariableLengthString(bb,spec_ver);
        FieldReader.writeVariableLengthString(bb,flow_id);
        FieldReader.writeVariableLengthString(bb,setup_id);
        FieldReader.writeVariableLengthString(bb,dsgn_rev);
        FieldReader.writeVariableLengthString(bb,eng_id);
        FieldReader.writeVariableLengthString(bb,rom_cod);
        FieldReader.writeVariableLengthString(bb,serl_num);
        FieldReader.writeVariableLengthString(bb,supr_nam);
    }
    
    /**
     * Same text as toString, so only the lot and sublot values appear.
     */
    public String getDescription() {
        return toString();
    }
    
    public String getRecordType() {
        return recordType;
    }
    
    /**
     * Ordering follows the toString text, so only lot_id and then sblot_id decide it, e.g. "
     * lot_id=A sblot_id=1" sorts before " lot_id=B sblot_id=0", and two records with equal lot and
     * sublot compare as 0. A null argument returns -1, which places this record before the null.
     */
    public int compareTo(DataRecord o) {
        if(o==null) {
            return -1;
        }
        return toString().compareTo(o.toString());
    }
    
    /**
     * Transient like the other runtime links, so it is null after deserialization until
     * setSourceFile is called.
     */
    private transient DataFile sourceFile=null;
    
    public DataFile getSourceFile() {
        return sourceFile;
    }
    
    public void setSourceFile(DataFile newSource) {
        sourceFile=newSource;
    }
    
    /**
     * Starts with a space and prints unset fields as "null", e.g. lot_id "L1" with no sublot gives
     * " lot_id=L1 sblot_id=null".
     */
    public String toString() {
        StringBuffer value=new StringBuffer();
        value.append(" lot_id=").append(lot_id);
        value.append(" sblot_id=").append(sblot_id);
        return value.toString();
    }
    
    static {
        // Runs once when the class is initialized, so the type is registered before the first MIR
        // is built through normal class loading.
        addType();
    }
    
    /**
     * A LinkedHashSet keeps insertion order, which follows the wire order of readRecord, with each
     * Date name placed right after its seconds field. Every name here has a case in getField. The
     * method is public, so it can also be called again after class initialization.
     */
    public static void addType() {
        LinkedHashSet<String> atts=new LinkedHashSet<>();
        atts.add("setup_t");
        atts.add("setupDate");
        atts.add("start_t");
        atts.add("startDate");
        atts.add("stat_num");
        atts.add("mode_cod");
        atts.add("rtst_cod");
        atts.add("prot_cod");
        atts.add("burn_tim");
        atts.add("cmod_cod");
        atts.add("lot_id");
        atts.add("part_typ");
        atts.add("node_nam");
        atts.add("tstr_typ");
        atts.add("job_nam");
        atts.add("job_rev");
        atts.add("sblot_id");
        atts.add("oper_nam");
        atts.add("exec_typ");
        atts.add("exec_ver");
        atts.add("test_cod");
        atts.add("tst_temp");
        atts.add("user_txt");
        atts.add("aux_file");
        atts.add("pkg_typ");
        atts.add("famly_id");
        atts.add("date_cod");
        atts.add("facil_id");
        atts.add("floor_id");
        atts.add("proc_id");
        atts.add("oper_frq");
        atts.add("spec_nam");
        atts.add("spec_ver");
        atts.add("flow_id");
        atts.add("setup_id");
        atts.add("dsgn_rev");
        atts.add("eng_id");
        atts.add("rom_cod");
        atts.add("serl_num");
        atts.add("supr_nam");
        // Registers the class together with its short name, a display description, a fully
        // qualified class name given as a string, and the ordered attribute names.
        DataRecordTypeList.getInstance().addType(new DataRecordType(MIR.class,"MIR","Master Information Record",
         "spry.ui.stdf.CreateMIR",atts));
    }

}
