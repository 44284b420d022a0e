package spry.reader.stdf;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

public class PLR implements DataRecord {
  private static final long serialVersionUID = 1L;
  /** Name of the record type */
  private final String recordType = "PLR";
  /** Return character */
  private String[] rtn_char;
  /** Group mode */
  private int[] grp_mode;
  /** Group index */
  private int[] grp_indx;
  /** Program channel */
  private String[] pgm_chal;
  /** Count (j) of pin groups specified in this record */
  private int grp_cnt;
  /** Program character */
  private String[] pgm_char;
  /** Return channel */
  private String[] rtn_chal;
  /** Group radix */
  private short[] grp_radx;

  /**
   * @param index The 0-based index of the rtn_char.
   * @return Returns the rtn_char.
   */
  public String getRtn_char(int index) {
    return rtn_char[index];
  }

  /**
   * @return Returns the rtn_char.
   */
  public String[] getRtn_char() {
    return rtn_char;
  }

  /**
   * @param index The 0-based index of the rtn_char.
   * @param newValue The rtn_char to set.
   */
  public void setRtn_char(int index, String newValue) {
    rtn_char[index] = newValue;
  }

  public void setRtn_char(String[] newValue) {
    rtn_char = newValue;
  }

  /**
   * @param index The 0-based index of the grp_mode.
   * @return Returns the grp_mode.
   */
  public int getGrp_mode(int index) {
    return grp_mode[index];
  }

  /**
   * @return Returns the grp_mode.
   */
  public int[] getGrp_mode() {
    return grp_mode;
  }

  /**
   * @param index The 0-based index of the grp_mode.
   * @param newValue The grp_mode to set.
   */
  public void setGrp_mode(int index, int newValue) {
    grp_mode[index] = newValue;
  }

  public void setGrp_mode(int[] newValue) {
    grp_mode = newValue;
  }

  /**
   * @param index The 0-based index of the grp_indx.
   * @return Returns the grp_indx.
   */
  public int getGrp_indx(int index) {
    return grp_indx[index];
  }

  /**
   * @return Returns the grp_indx.
   */
  public int[] getGrp_indx() {
    return grp_indx;
  }

  /**
   * @param index The 0-based index of the grp_indx.
   * @param newValue The grp_indx to set.
   */
  public void setGrp_indx(int index, int newValue) {
    grp_indx[index] = newValue;
  }

  public void setGrp_indx(int[] newValue) {
    grp_indx = newValue;
  }

  /**
   * @param index The 0-based index of the pgm_chal.
   * @return Returns the pgm_chal.
   */
  public String getPgm_chal(int index) {
    return pgm_chal[index];
  }

  /**
   * @return Returns the pgm_chal.
   */
  public String[] getPgm_chal() {
    return pgm_chal;
  }

  /**
   * @param index The 0-based index of the pgm_chal.
   * @param newValue The pgm_chal to set.
   */
  public void setPgm_chal(int index, String newValue) {
    pgm_chal[index] = newValue;
  }

  public void setPgm_chal(String[] newValue) {
    pgm_chal = newValue;
  }

  public int getGrp_cnt() {
    return grp_cnt;
  }

  /**
   * @param newValue The grp_cnt to set.
   */
  public void setGrp_cnt(int newValue) {
    grp_cnt = newValue;
  }

  /**
   * @param index The 0-based index of the pgm_char.
   * @return Returns the pgm_char.
   */
  public String getPgm_char(int index) {
    return pgm_char[index];
  }

  /**
   * @return Returns the pgm_char.
   */
  public String[] getPgm_char() {
    return pgm_char;
  }

  /**
   * @param index The 0-based index of the pgm_char.
   * @param newValue The pgm_char to set.
   */
  public void setPgm_char(int index, String newValue) {
    pgm_char[index] = newValue;
  }

  public void setPgm_char(String[] newValue) {
    pgm_char = newValue;
  }

  /**
   * @param index The 0-based index of the rtn_chal.
   * @return Returns the rtn_chal.
   */
  public String getRtn_chal(int index) {
    return rtn_chal[index];
  }

  /**
   * @return Returns the rtn_chal.
   */
  public String[] getRtn_chal() {
    return rtn_chal;
  }

  /**
   * @param index The 0-based index of the rtn_chal.
   * @param newValue The rtn_chal to set.
   */
  public void setRtn_chal(int index, String newValue) {
    rtn_chal[index] = newValue;
  }

  public void setRtn_chal(String[] newValue) {
    rtn_chal = newValue;
  }

  /**
   * @param index The 0-based index of the grp_radx.
   * @return Returns the grp_radx.
   */
  public short getGrp_radx(int index) {
    return grp_radx[index];
  }

  /**
   * @return Returns the grp_radx.
   */
  public short[] getGrp_radx() {
    return grp_radx;
  }

  /**
   * @param index The 0-based index of the grp_radx.
   * @param newValue The grp_radx to set.
   */
  public void setGrp_radx(int index, short newValue) {
    grp_radx[index] = newValue;
  }

  public void setGrp_radx(short[] newValue) {
    grp_radx = newValue;
  }

  /** Record number in the source file */
  private transient int recordNumber;

  public int getRecordNumber() {
    return recordNumber;
  }

  /* (non-Javadoc)
   * @see spry.input.DataRecord#setRecordNumber(int)
   */
  public void setRecordNumber(int recordNumber) {
    this.recordNumber = recordNumber;
  }

  /**
   * Reads the fields of this record.
   * 
   * @param bb
   *          Byte buffer to read from.
   */
  public void readRecord(ByteBuffer bb) {
    try {
      grp_cnt = FieldReader.readUnsignedShort(bb);
      grp_indx = FieldReader.readUnsignedShortArray(bb, grp_cnt);
      grp_mode = FieldReader.readUnsignedShortArray(bb, grp_cnt);
      grp_radx = FieldReader.readUnsignedByteArray(bb, grp_cnt);
      pgm_char = FieldReader.readVariableLengthStringArray(bb, grp_cnt);
      rtn_char = FieldReader.readVariableLengthStringArray(bb, grp_cnt);
      pgm_chal = FieldReader.readVariableLengthStringArray(bb, grp_cnt);
      rtn_chal = FieldReader.readVariableLengthStringArray(bb, grp_cnt);
    } catch (BufferUnderflowException e) {
      // Fields missing from a short record are left unchanged.
    }
  }

  /* (non-Javadoc)
   * @see spry.input.DataRecord#writeRecord(spry.input.SaveInfo, java.nio.ByteBuffer)
   */
  public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
    bb.put((byte) 1); // REC_TYP
    bb.put((byte) 63); // REC_SUB
    FieldReader.writeUnsignedShort(bb, grp_cnt);
    FieldReader.writeUnsignedShortArray(bb, grp_cnt, grp_indx);
    FieldReader.writeUnsignedShortArray(bb, grp_cnt, grp_mode);
    FieldReader.writeUnsignedByteArray(bb, grp_cnt, grp_radx);
    if (pgm_char != null) {
      FieldReader.writeVariableLengthStringArray(bb, grp_cnt, pgm_char);
    }
    if (rtn_char != null) {
      FieldReader.writeVariableLengthStringArray(bb, grp_cnt, rtn_char);
    }
    if (pgm_chal != null) {
      FieldReader.writeVariableLengthStringArray(bb, grp_cnt, pgm_chal);
    }
    if (rtn_chal != null) {
      FieldReader.writeVariableLengthStringArray(bb, grp_cnt, rtn_chal);   
    }
  }

  /* (non-Javadoc)
   * @see spry.input.DataRecord#getDescription()
   */
  public String getDescription() {
    return "Pin List Record";
  }

  /* (non-Javadoc)
   * @see spry.input.DataRecord#getRecordType()
   */
  public String getRecordType() {
    return recordType;
  }

  
  public int compareTo(DataRecord o) {
    if (o == null) {
      return -1;
    }
    return toString().compareTo(o.toString());
  }
  
  

  /** Source file */
  private transient DataFile sourceFile = null;

  /**
   * Static initializer makes sure this class is included in the registry of data
   * record types.
   */
  static {
    addType();
  }

  public DataFile getSourceFile() {
    return sourceFile;
  }

  public void setSourceFile(DataFile newSource) {
    sourceFile = newSource;
  }


  public String toString() {
    return "PLR";
  }

  
  /**
   * Put this record type in the class registry.
   */
  public static void addType() {
    LinkedHashSet<String> atts = new LinkedHashSet<String>();

    atts.add("grp_cnt");
    atts.add("grp_indx");
    atts.add("grp_mode");
    atts.add("grp_radx");
    atts.add("pgm_char");
    atts.add("rtn_char");
    atts.add("pgm_chal");
    atts.add("rtn_chal");

    // Set up array index field pointers.
    HashMap<String, String> arrayIndexFields = new HashMap<String, String>(4);
    arrayIndexFields.put("grp_indx", "grp_cnt");
    arrayIndexFields.put("grp_mode", "grp_cnt");
    arrayIndexFields.put("grp_radx", "grp_cnt");
    arrayIndexFields.put("pgm_char", "grp_cnt");
    arrayIndexFields.put("rtn_char", "grp_cnt");
    arrayIndexFields.put("pgm_chal", "grp_cnt");
    arrayIndexFields.put("rtn_chal", "grp_cnt");

    DataRecordTypeList.getInstance().addType(
        new DataRecordType(PLR.class, "PLR", "Pin List Record",
            "spry.ui.stdf.CreatePLR", atts, arrayIndexFields));
  }

}
