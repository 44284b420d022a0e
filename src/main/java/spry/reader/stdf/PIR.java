package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.equipment.TesterHeadSite;
import spry.model.equipment.TesterHeadSiteHolder;

public class PIR implements DataRecord, TesterHeadSiteHolder, SiteTaggedRecord {
  private static final long serialVersionUID = 1L;

  /** Name of the record type */
  private final String recordType = "PIR";

  /** Site number */
  private short site_num; 

  /** Head number */
  private short head_num; 

  private transient TesterHeadSite headSite;
  
  public TesterHeadSite getHeadSite() {
    return headSite;
  }
  
  public void setHeadSite(TesterHeadSite headSite) {
    this.headSite = headSite;
    if (headSite != null) {
      site_num = headSite.getSiteNumber().shortValue();
      head_num = headSite.getHeadNumber().shortValue();
    }
  }
  
  /**
   * @return Returns the site_num.
   */
  public short getSite_num() {
    return site_num;
  }

  public void setSite_num(short newValue) {
    site_num = newValue;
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
    head_num = FieldReader.readUnsignedByte(bb);
    site_num = FieldReader.readUnsignedByte(bb);
  }

  /* (non-Javadoc)
   * @see spry.input.DataRecord#writeRecord(spry.input.SaveInfo, java.nio.ByteBuffer)
   */
  public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
    bb.put((byte) 5); // REC_TYP
    bb.put((byte) 10); // REC_SUB
    FieldReader.writeUnsignedByte(bb, head_num);
    FieldReader.writeUnsignedByte(bb, site_num);
  }

  /* (non-Javadoc)
   * @see spry.input.DataRecord#getDescription()
   */
  public String getDescription() {
    return "Part Information Record";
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
    return "PIR";
  }

  // Information from associated PRR Record.
  private transient PRR matchedPrr = null;

  /**
   * @return Returns the matchedPrr.
   */
  public PRR getMatchedPrr() {
    return matchedPrr;
  }

  /**
   * @param matchedPrr The matchedPrr to set.
   */
  public void setMatchedPrr(PRR matchedPrr) {
    this.matchedPrr = matchedPrr;
  }

  /**
   * Put this record type in the class registry.
   */
  public static void addType() {
    LinkedHashSet<String> atts = new LinkedHashSet<String>();

    atts.add("head_num");
    atts.add("site_num");

    DataRecordTypeList.getInstance().addType(
        new DataRecordType(PIR.class, "PIR", "Part Information Record",
            "spry.ui.stdf.CreatePIR", atts));
  }

}
