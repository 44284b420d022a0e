package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

/**
 * Wafer Information Record.
 */
@SuppressWarnings("unused")
public class WIR implements DataRecord {
    private static final long serialVersionUID = 0x1L;

    private final String recordType = "WIR";

    // General

    /**
     * START_T: Date And Time First Part Tested
     * U*4
     */
    private long start_t;

    /**
     * SITE_GRP: Site group number
     * U*1
     */
    private short site_grp;

    /**
     * HEAD_NUM:Test Head Number
     * U*1
     */
    private short head_num;

    /**
     * WAFER_ID: Wafer Id
     * C*n
     */
    private String wafer_id;

    private transient int recordNumber;



    /**
     * Get START_T: Date And Time First Part Tested
     * @return start_t
     */
    public long getStart_t() {
        return start_t;
    }

    /**
     * Set START_T: Date And Time First Part Tested
     * @param newValue
     */
    public void setStart_t(long newValue) {
        start_t = newValue;
    }

    /**
     * Get SITE_GRP: Site group number
     * @return site_grp
     */
    public short getSite_grp() {
        return site_grp;
    }
    
    /**
     * Set SITE_GRP: Site group number
     * @param newValue
     */
    public void setSite_grp(short newValue) {
        site_grp = newValue;
    }

    /**
     * Get HEAD_NUM:Test Head Number
     * @return head_num
     */
    public short getHead_num() {
        return head_num;
    }
    
    /**
     * Set HEAD_NUM:Test Head Number
     * @param newValue
     */
    public void setHead_num(short newValue) {
        head_num = newValue;
    }

    /**
     * Get WAFER_ID: Wafer Id
     * @return wafer_id
     */
    public String getWafer_id() {
        return wafer_id;
    }
    
    /**
     * Set WAFER_ID: Wafer Id
     * @param newValue
     */
    public void setWafer_id(String newValue) {
        wafer_id = newValue;
    }



    /**
     * Get the record index number of this record
     */
    public int getRecordNumber() {
        return recordNumber;
    }

    /**
     * Set the record index number of this record.
     */
    public void setRecordNumber(int recordNumber) {
        this.recordNumber = recordNumber;
    }

    public void readRecord(ByteBuffer buffer) {
        head_num = FieldReader.readUnsignedByte(buffer);
        site_grp = FieldReader.readUnsignedByte(buffer);
        start_t = FieldReader.readUnsignedInt(buffer);
        wafer_id = FieldReader.readVariableLengthString(buffer);        
    }

    public void writeRecord(SaveInfo saveInfo, ByteBuffer buffer) {
        buffer.put((byte) 2);
        buffer.put((byte) 10);
        
        FieldReader.writeUnsignedByte(buffer, head_num);
        FieldReader.writeUnsignedByte(buffer, site_grp);
        FieldReader.writeUnsignedInt(buffer, start_t);
        FieldReader.writeVariableLengthString(buffer, wafer_id);
    }

    public String getDescription() {
        return "Wafer Information Record";
    }

    public String getRecordType() {
        return "WIR";
    }

    public int compareTo(DataRecord o) {
        if (o == null)
            return -1;

        return this.toString().compareTo(o.toString());
    }


    private transient DataFile sourceFile = null;

    static {
        addType();
    }

    /**
     * Returns the source file.
     * 
     * @return source file
     */
    public DataFile getSourceFile() {
        return sourceFile;
    }

    /**
     * Sets the source file.
     * 
     * @param newSource the new data file
     */
    public void setSourceFile(DataFile newSource) {
        sourceFile = newSource;
    }
    
    @Override
    public String toString() {
        StringBuffer value = new StringBuffer();
        
        value.append(" wafer_id=").append(wafer_id);
        
        return value.toString();
    }


    /**
     * Adds the type information for this type to the list of types.
     */
    public static void addType() {
        LinkedHashSet<String> atts = new LinkedHashSet<String>();
        atts.add("head_num");
        atts.add("site_grp");
        atts.add("start_t");
        atts.add("wafer_id");
        
        DataRecordTypeList.getInstance().addType(
                new DataRecordType(WIR.class, "WIR", "Wafer Information Record",
                        "spry.ui.stdf.CreateWIR", atts));
    }
}
