package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

public class PGR implements DataRecord {
  private static final long serialVersionUID = 1L;

  /**
   * Name of the record type
   */
  private final String recordType = "PGR";

  /**
   * Group name
   */
  private String grp_nam;

  /**
   * @return Returns the grp_nam.
   */
  public String getGrp_nam() {
    return grp_nam;
  }

  public void setGrp_nam(String newValue) {
    grp_nam = newValue;
  }

  /**
   * Count (k) of indices linked to PMR indices
   */
  private int indx_cnt;

  /**
   * @return Returns the indx_cnt.
   */
  public int getIndx_cnt() {
    return indx_cnt;
  }

  public void setIndx_cnt(int newValue) {
    indx_cnt = newValue;
  }

  /**
   * Group index
   */
  private int grp_indx;

  /**
   * @return Returns the grp_indx.
   */
  public int getGrp_indx() {
    return grp_indx;
  }

  public void setGrp_indx(int newValue) {
    grp_indx = newValue;
  }

  /**
   * PMR index
   */
  private int[] pmr_indx;

  /**
   * @param index The 0-based index of the pmr_indx.
   * @return Returns the pmr_indx.
   */
  public int getPmr_indx(int index) {
    return pmr_indx[index];
  }

  /**
   * @return Returns the pmr_indx.
   */
  public int[] getPmr_indx() {
    return pmr_indx;
  }

  /**
   * @param index The 0-based index of the pmr_indx.
   * @param newValue The pmr_indx to set.
   */
  public void setPmr_indx(int index, int newValue) {
    pmr_indx[index] = newValue;
  }

  public void setPmr_indx(int[] newValue) {
    pmr_indx = newValue;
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

  /* (non-Javadoc)
   * @see spry.input.DataRecord#readRecord(java.nio.ByteBuffer)
   */
  public void readRecord(ByteBuffer buffer) {
    grp_indx = FieldReader.readUnsignedShort(buffer);
    grp_nam = FieldReader.readVariableLengthString(buffer);
    indx_cnt = FieldReader.readUnsignedShort(buffer);
    pmr_indx = FieldReader.readUnsignedShortArray(buffer, indx_cnt);
  }

  /* (non-Javadoc)
   * @see spry.input.DataRecord#writeRecord(spry.input.SaveInfo, java.nio.ByteBuffer)
   */
  public void writeRecord(SaveInfo saveInfo, ByteBuffer byteStream) {
    byteStream.put((byte) 1); // REC_TYP
    byteStream.put((byte) 62); // REC_SUB
    FieldReader.writeUnsignedShort(byteStream, grp_indx);
    FieldReader.writeVariableLengthString(byteStream, grp_nam);
    FieldReader.writeUnsignedShort(byteStream, indx_cnt);
    FieldReader.writeUnsignedShortArray(byteStream, indx_cnt, pmr_indx);
  }

  /* (non-Javadoc)
   * @see spry.input.DataRecord#getDescription()
   */
  public String getDescription() {
    StringBuffer sb = new StringBuffer("Pin Group Record");
    // if the group name has data then we will append it
    // to the description so that the user can identify
    // this record easily in the record list
    if (grp_nam != null && grp_nam.length() > 0) {
      sb.append(" ").append(grp_nam);
    }
    
    return sb.toString();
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

  /* (non-Javadoc)
   * @see spry.input.DataRecord#getSourceFile()
   */
  public DataFile getSourceFile() {
    return sourceFile;
  }

  /* (non-Javadoc)
   * @see spry.input.DataRecord#setSourceFile(spry.input.DataFile)
   */
  public void setSourceFile(DataFile newSource) {
    sourceFile = newSource;
  }

  public String toString() {
    return "PGR";
  }


  /**
   * Put this record type in the class registry.
   */
  public static void addType() {
    LinkedHashSet<String> atts = new LinkedHashSet<String>();

    atts.add("grp_indx");
    atts.add("grp_nam");
    atts.add("indx_cnt");
    atts.add("pmr_indx");

    // Set up array index field pointers.
    HashMap<String, String> arrayIndexFields = new HashMap<String, String>(4);
    arrayIndexFields.put("pmr_indx", "indx_cnt");

    DataRecordTypeList.getInstance()
        .addType(
            new DataRecordType(PGR.class, "PGR", "Pin Group Record",
                "spry.ui.stdf.CreatePGR", atts, arrayIndexFields));
  }

}
