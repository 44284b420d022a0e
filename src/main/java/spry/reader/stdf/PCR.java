package spry.reader.stdf;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.AbstractLotInsertionSummary;

public class PCR extends AbstractLotInsertionSummary implements DataRecord {
  private static final long serialVersionUID = 1L;
  
  /**
   * Name of the record type
   */
  private final String recordType = "PCR";

  /**
   * Number of parts retested
   */
  private long rtst_cnt;
  /**
   * Number of functional parts
   */
  private long func_cnt;

  public long getRtst_cnt() {
    return rtst_cnt;
  }

  public void setRtst_cnt(long newValue) {
    rtst_cnt = newValue;
  }

  /**
   * @return Returns the func_cnt.
   */
  public long getFunc_cnt() {
    return func_cnt;
  }

  public void setFunc_cnt(long newValue) {
    func_cnt = newValue;
  }

  /**
   * Number of good (passing) parts
   */
  private long good_cnt;
  /**
   * Number of parts tested
   */
  private long part_cnt;

  /**
   * @return Returns the good_cnt.
   */
  public long getGood_cnt() {
    return good_cnt;
  }

  public void setGood_cnt(long newValue) {
    good_cnt = newValue;
  }

  /**
   * @return Returns the part_cnt.
   */
  public long getPart_cnt() {
    return part_cnt;
  }

  public void setPart_cnt(long newValue) {
    part_cnt = newValue;
  }

  /**
   * Site number
   */
  private short site_num;

  
  /**
   * Number of aborted parts
   */
  private long abrt_cnt;
  /**
   * Head number
   */
  private short head_num;

  public short getSite_num() {
    return site_num;
  }


  public void setSite_num(short newValue) {
    site_num = newValue;
  }


  public long getAbrt_cnt() {
    return abrt_cnt;
  }


  public void setAbrt_cnt(long newValue) {
    abrt_cnt = newValue;
  }

  /**
   * @return Returns the head_num.
   */
  public short getHead_num() {
    return head_num;
  }


  public void setHead_num(short newValue) {
    head_num = newValue;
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
  public void readRecord(ByteBuffer bb) {
    try {
      head_num = FieldReader.readUnsignedByte(bb);
      site_num = FieldReader.readUnsignedByte(bb);
      part_cnt = FieldReader.readUnsignedInt(bb);
      rtst_cnt = FieldReader.readUnsignedInt(bb);
      abrt_cnt = FieldReader.readUnsignedInt(bb);
      good_cnt = FieldReader.readUnsignedInt(bb);
      func_cnt = FieldReader.readUnsignedInt(bb);
    } catch (BufferUnderflowException e) {
      // Fields missing from a short record are left unchanged.
    }
  }


  /* (non-Javadoc)
   * @see spry.input.DataRecord#writeRecord(spry.input.SaveInfo, java.nio.ByteBuffer)
   */
  public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
    bb.put((byte) 1); // REC_TYP
    bb.put((byte) 30); // REC_SUB
    FieldReader.writeUnsignedByte(bb, head_num);
    FieldReader.writeUnsignedByte(bb, site_num);
    FieldReader.writeUnsignedInt(bb, part_cnt);
    FieldReader.writeUnsignedInt(bb, rtst_cnt);
    FieldReader.writeUnsignedInt(bb, abrt_cnt);
    FieldReader.writeUnsignedInt(bb, good_cnt);
    FieldReader.writeUnsignedInt(bb, func_cnt);
  }

  /* (non-Javadoc)
   * @see spry.input.DataRecord#getDescription()
   */
  public String getDescription() {
    return toString();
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
    StringBuffer value = new StringBuffer();
    value.append(" part_cnt=").append(part_cnt);
    value.append(" good_cnt=").append(good_cnt);
    return value.toString();
  }

  /**
   * Put this record type in the class registry.
   */
  public static void addType() {
    LinkedHashSet<String> atts = new LinkedHashSet<String>();

    atts.add("head_num");
    atts.add("site_num");
    atts.add("part_cnt");
    atts.add("rtst_cnt");
    atts.add("abrt_cnt");
    atts.add("good_cnt");
    atts.add("func_cnt");
    
    DataRecordTypeList.getInstance().addType(
        new DataRecordType(PCR.class, "PCR", "Part Count Record",
            "spry.ui.stdf.CreatePCR", atts));
  }


}
