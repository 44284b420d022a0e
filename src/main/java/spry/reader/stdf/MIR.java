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
   * Returned by getRecordType. It must match the name given to addType.
   */
  private final String recordType = "MIR";
  private static final long serialVersionUID = 1;

  private String node_nam;
  private String pkg_typ;
  private String proc_id;
  private String job_nam;
  private String floor_id;
  private String exec_ver;
  /**
   * A short, so an unsigned byte from 0 to 255 fits without going negative.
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
   * An int, so an unsigned two-byte value from 0 to 65,535 fits without going negative.
   */
  private int burn_tim;
  private String spec_nam;
  /**
   * A long, wide enough for the unsigned four-byte value FieldReader reads, up to 4,294,967,295.
   */
  private long setup_t;
  /**
   * Transient, so after deserialization this is null and is rebuilt from setup_t on first use.
   */
  private transient Date setupDate = null;
  private String oper_nam;
  private long start_t;
  /**
   * Transient, so after deserialization this is null and is rebuilt from start_t on first use.
   */
  private transient Date startDate = null;
  private String tstr_typ;
  private String exec_typ;
  private String test_cod;
  private String eng_id;
  private String cmod_cod;

  /**
   * Getter for node_nam
   *
   * @return node_nam
   */
  public String getNode_nam() {
    return node_nam;
  }

  /**
   * Setter for node_nam
   *
   * @param newValue new value for node_nam
   */
  public void setNode_nam(String newValue) {
    node_nam = newValue;
  }

  /**
   * Getter for pkg_typ
   *
   * @return pkg_typ
   */
  public String getPkg_typ() {
    return pkg_typ;
  }

  /**
   * Setter for pkg_typ
   *
   * @param newValue new value for pkg_typ
   */
  public void setPkg_typ(String newValue) {
    pkg_typ = newValue;
  }

  /**
   * Getter for proc_id
   *
   * @return proc_id
   */
  public String getProc_id() {
    return proc_id;
  }

  /**
   * Setter for proc_id
   *
   * @param newValue new value for proc_id
   */
  public void setProc_id(String newValue) {
    proc_id = newValue;
  }

  /**
   * Getter for job_nam
   *
   * @return job_nam
   */
  public String getJob_nam() {
    return job_nam;
  }

  /**
   * Setter for job_nam
   *
   * @param newValue new value for job_nam
   */
  public void setJob_nam(String newValue) {
    job_nam = newValue;
  }

  /**
   * Getter for floor_id
   *
   * @return floor_id
   */
  public String getFloor_id() {
    return floor_id;
  }

  /**
   * Setter for floor_id
   *
   * @param newValue new value for floor_id
   */
  public void setFloor_id(String newValue) {
    floor_id = newValue;
  }

  /**
   * Getter for exec_ver
   *
   * @return exec_ver
   */
  public String getExec_ver() {
    return exec_ver;
  }

  /**
   * Setter for exec_ver
   *
   * @param newValue new value for exec_ver
   */
  public void setExec_ver(String newValue) {
    exec_ver = newValue;
  }

  /**
   * Getter for stat_num
   *
   * @return stat_num
   */
  public short getStat_num() {
    return stat_num;
  }

  /**
   * Setter for stat_num
   *
   * @param newValue new value for stat_num
   */
  public void setStat_num(short newValue) {
    stat_num = newValue;
  }

  /**
   * Getter for rtst_cod
   *
   * @return rtst_cod
   */
  public String getRtst_cod() {
    return rtst_cod;
  }

  /**
   * Setter for rtst_cod
   *
   * @param newValue new value for rtst_cod
   */
  public void setRtst_cod(String newValue) {
    rtst_cod = newValue;
  }

  /**
   * Getter for sblot_id
   *
   * @return sblot_id
   */
  public String getSblot_id() {
    return sblot_id;
  }

  /**
   * Setter for sblot_id
   *
   * @param newValue new value for sblot_id
   */
  public void setSblot_id(String newValue) {
    sblot_id = newValue;
  }

  /**
   * Getter for setup_id
   *
   * @return setup_id
   */
  public String getSetup_id() {
    return setup_id;
  }

  /**
   * Setter for setup_id
   *
   * @param newValue new value for setup_id
   */
  public void setSetup_id(String newValue) {
    setup_id = newValue;
  }

  /**
   * Getter for tst_temp
   *
   * @return tst_temp
   */
  public String getTst_temp() {
    return tst_temp;
  }

  /**
   * Setter for tst_temp
   *
   * @param newValue new value for tst_temp
   */
  public void setTst_temp(String newValue) {
    tst_temp = newValue;
  }

  /**
   * Getter for oper_frq
   *
   * @return oper_frq
   */
  public String getOper_frq() {
    return oper_frq;
  }

  /**
   * Setter for oper_frq
   *
   * @param newValue new value for oper_frq
   */
  public void setOper_frq(String newValue) {
    oper_frq = newValue;
  }

  /**
   * Getter for famly_id
   *
   * @return famly_id
   */
  public String getFamly_id() {
    return famly_id;
  }

  /**
   * Setter for famly_id
   *
   * @param newValue new value for famly_id
   */
  public void setFamly_id(String newValue) {
    famly_id = newValue;
  }

  /**
   * Getter for prot_cod
   *
   * @return prot_cod
   */
  public String getProt_cod() {
    return prot_cod;
  }

  /**
   * Setter for prot_cod
   *
   * @param newValue new value for prot_cod
   */
  public void setProt_cod(String newValue) {
    prot_cod = newValue;
  }

  /**
   * Getter for supr_nam
   *
   * @return supr_nam
   */
  public String getSupr_nam() {
    return supr_nam;
  }

  /**
   * Setter for supr_nam
   *
   * @param newValue new value for supr_nam
   */
  public void setSupr_nam(String newValue) {
    supr_nam = newValue;
  }

  /**
   * Getter for date_cod
   *
   * @return date_cod
   */
  public String getDate_cod() {
    return date_cod;
  }

  /**
   * Setter for date_cod
   *
   * @param newValue new value for date_cod
   */
  public void setDate_cod(String newValue) {
    date_cod = newValue;
  }

  /**
   * Getter for spec_ver
   *
   * @return spec_ver
   */
  public String getSpec_ver() {
    return spec_ver;
  }

  /**
   * Setter for spec_ver
   *
   * @param newValue new value for spec_ver
   */
  public void setSpec_ver(String newValue) {
    spec_ver = newValue;
  }

  /**
   * Getter for facil_id
   *
   * @return facil_id
   */
  public String getFacil_id() {
    return facil_id;
  }

  /**
   * Setter for facil_id
   *
   * @param newValue new value for facil_id
   */
  public void setFacil_id(String newValue) {
    facil_id = newValue;
  }

  /**
   * Getter for job_rev
   *
   * @return job_rev
   */
  public String getJob_rev() {
    return job_rev;
  }

  /**
   * Setter for job_rev
   *
   * @param newValue new value for job_rev
   */
  public void setJob_rev(String newValue) {
    job_rev = newValue;
  }

  /**
   * Getter for user_txt
   *
   * @return user_txt
   */
  public String getUser_txt() {
    return user_txt;
  }

  /**
   * Setter for user_txt
   *
   * @param newValue new value for user_txt
   */
  public void setUser_txt(String newValue) {
    user_txt = newValue;
  }

  /**
   * Getter for dsgn_rev
   *
   * @return dsgn_rev
   */
  public String getDsgn_rev() {
    return dsgn_rev;
  }

  /**
   * Setter for dsgn_rev
   *
   * @param newValue new value for dsgn_rev
   */
  public void setDsgn_rev(String newValue) {
    dsgn_rev = newValue;
  }

  /**
   * Getter for lot_id
   *
   * @return lot_id
   */
  public String getLot_id() {
    return lot_id;
  }

  /**
   * Setter for lot_id
   *
   * @param newValue new value for lot_id
   */
  public void setLot_id(String newValue) {
    lot_id = newValue;
  }

  /**
   * Getter for flow_id
   *
   * @return flow_id
   */
  public String getFlow_id() {
    return flow_id;
  }

  /**
   * Setter for flow_id
   *
   * @param newValue new value for flow_id
   */
  public void setFlow_id(String newValue) {
    flow_id = newValue;
  }

  /**
   * Getter for mode_cod
   *
   * @return mode_cod
   */
  public String getMode_cod() {
    return mode_cod;
  }

  /**
   * Setter for mode_cod
   *
   * @param newValue new value for mode_cod
   */
  public void setMode_cod(String newValue) {
    mode_cod = newValue;
  }

  /**
   * Getter for aux_file
   *
   * @return aux_file
   */
  public String getAux_file() {
    return aux_file;
  }

  /**
   * Setter for aux_file
   *
   * @param newValue new value for aux_file
   */
  public void setAux_file(String newValue) {
    aux_file = newValue;
  }

  /**
   * Getter for serl_num
   *
   * @return serl_num
   */
  public String getSerl_num() {
    return serl_num;
  }

  /**
   * Setter for serl_num
   *
   * @param newValue new value for serl_num
   */
  public void setSerl_num(String newValue) {
    serl_num = newValue;
  }

  /**
   * Getter for rom_cod
   *
   * @return rom_cod
   */
  public String getRom_cod() {
    return rom_cod;
  }

  /**
   * Setter for rom_cod
   *
   * @param newValue new value for rom_cod
   */
  public void setRom_cod(String newValue) {
    rom_cod = newValue;
  }

  /**
   * Getter for part_typ
   *
   * @return part_typ
   */
  public String getPart_typ() {
    return part_typ;
  }

  /**
   * Setter for part_typ
   *
   * @param newValue new value for part_typ
   */
  public void setPart_typ(String newValue) {
    part_typ = newValue;
  }

  /**
   * Getter for burn_tim
   *
   * @return burn_tim
   */
  public int getBurn_tim() {
    return burn_tim;
  }

  /**
   * Setter for burn_tim
   *
   * @param newValue new value for burn_tim
   */
  public void setBurn_tim(int newValue) {
    burn_tim = newValue;
  }

  /**
   * Getter for spec_nam
   *
   * @return spec_nam
   */
  public String getSpec_nam() {
    return spec_nam;
  }

  /**
   * Setter for spec_nam
   *
   * @param newValue new value for spec_nam
   */
  public void setSpec_nam(String newValue) {
    spec_nam = newValue;
  }

  /**
   * Getter for setup_t
   *
   * @return setup_t
   */
  public long getSetup_t() {
    return setup_t;
  }

  /**
   * Setter for setup_t
   *
   * @param newValue new value for setup_t
   */
  public void setSetup_t(long newValue) {
    setup_t = newValue;
    // Drops the cached Date so the next getSetupDate rebuilds it from the new seconds value.
    setupDate = null;
  }

  /**
   * Getter for setupDate
   *
   * @return setupDate
   */
  public Date getSetupDateWithoutDefault() {
    return setupDate;
  }

  /**
   * Getter for setupDate
   *
   * @return setupDate
   */
  public Date getSetupDate() {
    // Builds the Date lazily from setup_t and caches it. For example, setup_t = 1000 gives a Date
    // at 1,000,000 ms. The 1000L literal makes the multiplication run in long arithmetic.
    if (setupDate == null) {
      setupDate = new Date(setup_t * 1000L);
    }
    return setupDate;
  }

  /**
   * Setter for setupDate
   *
   * @param value new value for setupDate
   */
  public void setSetupDate(Date value) {
    // The Date is cached as given, but setup_t keeps only whole seconds. For example, 1,999 ms
    // stores setup_t = 1 while getSetupDate still returns 1,999 ms. A negative time truncates
    // toward zero, so -1,500 ms gives -1.
    setupDate = value;
    // A null value only clears the cache and leaves setup_t alone, so getSetupDate then rebuilds
    // the Date from the old seconds.
    if (value != null) {
      setup_t = value.getTime() / 1000L;
    }
  }

  /**
   * Getter for oper_nam
   *
   * @return oper_nam
   */
  public String getOper_nam() {
    return oper_nam;
  }

  /**
   * Setter for oper_nam
   *
   * @param newValue new value for oper_nam
   */
  public void setOper_nam(String newValue) {
    oper_nam = newValue;
  }

  /**
   * Getter for start_t
   *
   * @return start_t
   */
  public long getStart_t() {
    return start_t;
  }

  /**
   * Setter for start_t
   *
   * @param newValue new value for start_t
   */
  public void setStart_t(long newValue) {
    start_t = newValue;
    // Drops the cached Date so the next getStartDate rebuilds it from the new seconds value.
    startDate = null;
  }

  /**
   * Getter for startDate
   *
   * @return startDate
   */
  public Date getStartDateWithoutDefault() {
    return startDate;
  }

  /**
   * Getter for startDate
   *
   * @return startDate
   */
  public Date getStartDate() {
    // Builds the Date lazily from start_t in the same way as getSetupDate. For example, start_t =
    // 60 gives 60,000 ms.
    if (startDate == null) {
      startDate = new Date(start_t * 1000L);
    }
    return startDate;
  }

  /**
   * Setter for startDate
   *
   * @param value new value for startDate
   */
  public void setStartDate(Date value) {
    // Same rules as setSetupDate. Milliseconds survive only in the cached Date, and null leaves
    // start_t unchanged.
    startDate = value;
    if (value != null) {
      start_t = value.getTime() / 1000L;
    }
  }

  /**
   * Getter for tstr_typ
   *
   * @return tstr_typ
   */
  public String getTstr_typ() {
    return tstr_typ;
  }

  /**
   * Setter for tstr_typ
   *
   * @param newValue new value for tstr_typ
   */
  public void setTstr_typ(String newValue) {
    tstr_typ = newValue;
  }

  /**
   * Getter for exec_typ
   *
   * @return exec_typ
   */
  public String getExec_typ() {
    return exec_typ;
  }

  /**
   * Setter for exec_typ
   *
   * @param newValue new value for exec_typ
   */
  public void setExec_typ(String newValue) {
    exec_typ = newValue;
  }

  /**
   * Getter for test_cod
   *
   * @return test_cod
   */
  public String getTest_cod() {
    return test_cod;
  }

  /**
   * Setter for test_cod
   *
   * @param newValue new value for test_cod
   */
  public void setTest_cod(String newValue) {
    test_cod = newValue;
  }

  /**
   * Getter for eng_id
   *
   * @return eng_id
   */
  public String getEng_id() {
    return eng_id;
  }

  /**
   * Setter for eng_id
   *
   * @param newValue new value for eng_id
   */
  public void setEng_id(String newValue) {
    eng_id = newValue;
  }

  /**
   * Getter for cmod_cod
   *
   * @return cmod_cod
   */
  public String getCmod_cod() {
    return cmod_cod;
  }

  /**
   * Setter for cmod_cod
   *
   * @param newValue new value for cmod_cod
   */
  public void setCmod_cod(String newValue) {
    cmod_cod = newValue;
  }

  /**
   * Transient, so the value resets to 0 after deserialization.
   */
  private transient int recordNumber;

  public int getRecordNumber() {
    return recordNumber;
  }

  public void setRecordNumber(int recordNumber) {
    this.recordNumber = recordNumber;
  }

  /**
   * Looks up a value by attribute name. The names match those registered in addType. Primitive
   * fields come back boxed, and an unknown name returns null rather than throwing.
   */
  public Object getField(String name) {
    switch (name) {
      case "setup_t":
        return setup_t;
      case "setupDate":
        // Goes through the getter so a caller always gets a Date built from setup_t, never the raw
        // null cache.
        return getSetupDate();
      case "start_t":
        return start_t;
      case "startDate":
        // Goes through the getter so a caller always gets a Date built from start_t, never the raw
        // null cache.
        return getStartDate();
      case "stat_num":
        return stat_num;
      case "mode_cod":
        return mode_cod;
      case "rtst_cod":
        return rtst_cod;
      case "prot_cod":
        return prot_cod;
      case "burn_tim":
        return burn_tim;
      case "cmod_cod":
        return cmod_cod;
      case "lot_id":
        return lot_id;
      case "part_typ":
        return part_typ;
      case "node_nam":
        return node_nam;
      case "tstr_typ":
        return tstr_typ;
      case "job_nam":
        return job_nam;
      case "job_rev":
        return job_rev;
      case "sblot_id":
        return sblot_id;
      case "oper_nam":
        return oper_nam;
      case "exec_typ":
        return exec_typ;
      case "exec_ver":
        return exec_ver;
      case "test_cod":
        return test_cod;
      case "tst_temp":
        return tst_temp;
      case "user_txt":
        return user_txt;
      case "aux_file":
        return aux_file;
      case "pkg_typ":
        return pkg_typ;
      case "famly_id":
        return famly_id;
      case "date_cod":
        return date_cod;
      case "facil_id":
        return facil_id;
      case "floor_id":
        return floor_id;
      case "proc_id":
        return proc_id;
      case "oper_frq":
        return oper_frq;
      case "spec_nam":
        return spec_nam;
      case "spec_ver":
        return spec_ver;
      case "flow_id":
        return flow_id;
      case "setup_id":
        return setup_id;
      case "dsgn_rev":
        return dsgn_rev;
      case "eng_id":
        return eng_id;
      case "rom_cod":
        return rom_cod;
      case "serl_num":
        return serl_num;
      case "supr_nam":
        return supr_nam;
      default:
        return null;
    }
  }

  /**
   * Parses the record body in wire order. Each read consumes bytes from bb, so moving one line
   * shifts every later field. If the buffer ends early, the fields already read keep their new
   * values and the rest keep what they held before. On a fresh object those are null or zero.
   */
  public void readRecord(ByteBuffer bb) {
    try {
      // Setup and start times are read straight into the seconds fields. The cached Date objects
      // are not touched here.
      setup_t = FieldReader.readUnsignedInt(bb);
      start_t = FieldReader.readUnsignedInt(bb);
      stat_num = FieldReader.readUnsignedByte(bb);
      mode_cod = FieldReader.readFixedLengthString(bb, 1);
      rtst_cod = FieldReader.readFixedLengthString(bb, 1);
      prot_cod = FieldReader.readFixedLengthString(bb, 1);
      burn_tim = FieldReader.readUnsignedShort(bb);
      cmod_cod = FieldReader.readFixedLengthString(bb, 1);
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
    } catch (BufferUnderflowException e) {
      // noop; reached end of buffer, remaining fields keep their values
    }
  }

  /**
   * Writes two leading bytes and then the fields in the same order readRecord reads them. The two
   * methods must stay in step for a written record to read back unchanged.
   */
  public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
    bb.put((byte) 1);
    bb.put((byte) 10);
    // Only setup_t and start_t are written. A date set through setSetupDate reaches the output
    // only as whole seconds.
    FieldReader.writeUnsignedInt(bb, setup_t);
    FieldReader.writeUnsignedInt(bb, start_t);
    FieldReader.writeUnsignedByte(bb, stat_num);
    FieldReader.writeFixedLengthString(bb, mode_cod, 1);
    FieldReader.writeFixedLengthString(bb, rtst_cod, 1);
    FieldReader.writeFixedLengthString(bb, prot_cod, 1);
    FieldReader.writeUnsignedShort(bb, burn_tim);
    FieldReader.writeFixedLengthString(bb, cmod_cod, 1);
    FieldReader.writeVariableLengthString(bb, lot_id);
    FieldReader.writeVariableLengthString(bb, part_typ);
    FieldReader.writeVariableLengthString(bb, node_nam);
    FieldReader.writeVariableLengthString(bb, tstr_typ);
    FieldReader.writeVariableLengthString(bb, job_nam);
    FieldReader.writeVariableLengthString(bb, job_rev);
    FieldReader.writeVariableLengthString(bb, sblot_id);
    FieldReader.writeVariableLengthString(bb, oper_nam);
    FieldReader.writeVariableLengthString(bb, exec_typ);
    FieldReader.writeVariableLengthString(bb, exec_ver);
    FieldReader.writeVariableLengthString(bb, test_cod);
    FieldReader.writeVariableLengthString(bb, tst_temp);
    FieldReader.writeVariableLengthString(bb, user_txt);
    FieldReader.writeVariableLengthString(bb, aux_file);
    FieldReader.writeVariableLengthString(bb, pkg_typ);
    FieldReader.writeVariableLengthString(bb, famly_id);
    FieldReader.writeVariableLengthString(bb, date_cod);
    FieldReader.writeVariableLengthString(bb, facil_id);
    FieldReader.writeVariableLengthString(bb, floor_id);
    FieldReader.writeVariableLengthString(bb, proc_id);
    FieldReader.writeVariableLengthString(bb, oper_frq);
    FieldReader.writeVariableLengthString(bb, spec_nam);
    FieldReader.writeVariableLengthString(bb, spec_ver);
    FieldReader.writeVariableLengthString(bb, flow_id);
    FieldReader.writeVariableLengthString(bb, setup_id);
    FieldReader.writeVariableLengthString(bb, dsgn_rev);
    FieldReader.writeVariableLengthString(bb, eng_id);
    FieldReader.writeVariableLengthString(bb, rom_cod);
    FieldReader.writeVariableLengthString(bb, serl_num);
    FieldReader.writeVariableLengthString(bb, supr_nam);
  }

  public String getDescription() {
    return toString();
  }

  public String getRecordType() {
    return recordType;
  }

  /**
   * Orders records by their toString text, so two MIRs with equal lot_id and sblot_id compare as 0
   * even if other fields differ. A record of another type is compared by its own toString.
   */
  public int compareTo(DataRecord o) {
    // A null argument makes this record sort before it.
    if (o == null) {
      return -1;
    }
    return toString().compareTo(o.toString());
  }

  /**
   * Transient, so the value is null after deserialization until setSourceFile is called again.
   */
  private transient DataFile sourceFile = null;

  public DataFile getSourceFile() {
    return sourceFile;
  }

  public void setSourceFile(DataFile newSource) {
    sourceFile = newSource;
  }

  /**
   * Only lot_id and sblot_id appear here, and a null field prints as "null". Any change to this
   * text also changes compareTo ordering and getDescription.
   */
  public String toString() {
    StringBuffer value = new StringBuffer();
    value.append(" lot_id=").append(lot_id);
    value.append(" sblot_id=").append(sblot_id);
    return value.toString();
  }

  /**
   * Registers MIR with its attribute names. The LinkedHashSet keeps insertion order, which follows
   * the field order of readRecord. Every name here must also be a case in getField, or lookups for
   * it return null.
   */
  public static void addType() {
    LinkedHashSet<String> atts = new LinkedHashSet<String>();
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
    // The editor class is passed by name as a string, so renaming it will not be caught at compile
    // time.
    DataRecordTypeList.getInstance().addType(new DataRecordType(MIR
            .class, "MIR", "Master Information Record",
            "spry.ui.stdf.CreateMIR", atts));
  }

  static {
    // Runs once when the class is loaded, so the type is registered before any MIR is used.
    addType();
  }
}
