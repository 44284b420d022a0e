package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

public class MRR implements DataRecord {
  private static final long serialVersionUID = 1L;

  /** Name of the record type */
  private final String recordType = "MRR";

  /** Part disposition code */
  private String disp_cod;
  /** Supplementary error description */
  private String exc_desc;
  /** User description */
  private String usr_desc;
  /** Date and time last part tested */
  private long finish_t;
  private transient Date finishDate = null;

  /**
   * @return Returns the disp_cod.
   */
  public String getDisp_cod() {
    return disp_cod;
  }

  public void setDisp_cod(String newValue) {
    disp_cod = newValue;
  }

  /**
   * @return Returns the exc_desc.
   */
  public String getExc_desc() {
    return exc_desc;
  }

  public void setExc_desc(String newValue) {
    exc_desc = newValue;
  }

  /**
   * @return Returns the usr_desc.
   */
  public String getUsr_desc() {
    return usr_desc;
  }

  public void setUsr_desc(String newValue) {
    usr_desc = newValue;
  }

  /**
   * @return Returns the finish_t.
   */
  public long getFinish_t() {
    return finish_t;
  }

  public void setFinish_t(long newValue) {
    finish_t = newValue;
    // Clears the cache so the next getFinishDate reflects the new seconds value.
    finishDate = null;
  }
  
  /**
   * Returns null until getFinishDate or setFinishDate has filled the cache, and again after
   * deserialization, since finishDate is transient.
   */
  public Date getFinishDateWithoutDefault() {
    return finishDate;
  }
  
  /**
   * @return Returns the finishDate.
   */
  public Date getFinishDate() {
    // The Date is built lazily and cached. finish_t is a long, so the multiply cannot overflow
    // int: 1000 seconds becomes 1,000,000 ms.
    if (finishDate == null) {
      finishDate = new Date(finish_t * 1000); // convert seconds to ms
    }
    return finishDate;
  }

  /**
   * @param date The finishDate to set.
   */
  public void setFinishDate(Date date) {
    this.finishDate = date;
    if (date != null) {
      // Truncation loses milliseconds, so 1999 ms is stored as 1 s and reads back as 1000 ms. A
      // null date leaves finish_t unchanged, so the next getFinishDate rebuilds the date from the
      // old value.
      finish_t = date.getTime() / 1000; // convert ms to seconds and truncate
    }
  }

  
  /** Record number in the source file */
  private transient int recordNumber;
  
  /**
   * Record number for this record in the source document.
   */
  public int getRecordNumber() {
    return recordNumber;
  }

  /**
   * Sets the record number for this record.
   * 
   * @param recordNumber
   *          Record number in the source document.
   */
  public void setRecordNumber(int recordNumber) {
    this.recordNumber = recordNumber;
  }

  /* (non-Javadoc)
   * @see spry.input.DataRecord#readRecord(java.nio.ByteBuffer)
   */
  public void readRecord(ByteBuffer bb) {
    // Fields read before an IllegalArgumentException keep their new values.
    try {
      finish_t = FieldReader.readUnsignedInt(bb);
      // The disposition and description fields are read only when bytes remain after finish_t.
      // Otherwise they keep their previous values.
      if (bb.remaining() >0) {
        disp_cod = FieldReader.readFixedLengthString(bb, 1);
        usr_desc = FieldReader.readVariableLengthString(bb);
        exc_desc = FieldReader.readVariableLengthString(bb);
      }
    } catch (IllegalArgumentException e) {
    }
  }

  /* (non-Javadoc)
   * @see spry.input.DataRecord#writeRecord(spry.input.SaveInfo, java.nio.ByteBuffer)
   */
  public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
    bb.put((byte) 1); // REC_TYP
    bb.put((byte) 20); // REC_SUB
    // The field order here must match the order in readRecord.
    FieldReader.writeUnsignedInt(bb, finish_t);
    FieldReader.writeFixedLengthString(bb, disp_cod, 1);
    FieldReader.writeVariableLengthString(bb, usr_desc);
    FieldReader.writeVariableLengthString(bb, exc_desc);

  }

  public String getDescription() {
    return "Master Results Record";
  }

  public String getRecordType() {
    return recordType;
  }

  
  public int compareTo(DataRecord o) {
    if (o == null) {
      return -1;
    }
    // toString always returns "MRR", so two MRR records always compare equal, and a null argument
    // sorts after this record.
    return toString().compareTo(o.toString());
  }
  
  
  /** Source file */
  private transient DataFile sourceFile = null;

  /**
   * Static initializer makes sure this class is included in the registry of data
   * record types.
   */
  static {
    // Runs on class load, so the type is registered once the class is first used.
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

  @Override
  public String toString() {
    return "MRR";
  }

  /**
   * Put this record type in the class registry.
   */
  public static void addType() {
    LinkedHashSet<String> atts = new LinkedHashSet<String>();

    atts.add("finish_t");
    atts.add("finishDate");
    atts.add("disp_cod");
    atts.add("usr_desc");
    atts.add("exc_desc");

    DataRecordTypeList.getInstance().addType(
        new DataRecordType(MRR.class, "MRR", "Master Results Record",
            "spry.ui.stdf.CreateMRR", atts));
  }

}
