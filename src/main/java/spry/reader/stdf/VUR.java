package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

/**
 * Version Update Record.
 */
@SuppressWarnings("unused")
public class VUR implements DataRecord {
    private static final long serialVersionUID = 0x1L;

    private final String recordType = "VUR";


    // General

    /**
     * UPD_CNT: Update Acronym Count
     * U*1
     */
    private short upd_cnt;

    /**
     * UPD_NAM: Update Acronym Name
     * C*n
     */
    private String[] upd_nam;

    private int recordNumber;

    boolean draftFormat = false;



    /**
     * Get UPD_NAM: Update Acronym Name
     * @return upd_nam
     */
    public String getUpd_nam(int index) {
        return upd_nam[index];
    }

    public String[] getUpd_nam() {
        return upd_nam;
    }

    /**
     * Set UPD_NAM: Update Acronym Name
     * @param newValue
     */
    public void setUpd_nam(int index, String newValue) {
        upd_nam[index] = newValue;
    }

    public void setUpd_nam(String newValue[]) {
        upd_nam = newValue;
    }
    
    /**
     * Get UPD_CNT: Update Acronym Count
     * @return upd_cnt
     */
    public short getUpd_cnt() {
        return upd_cnt;
    }

    /**
     * Set UPD_CNT: Update Acronym Count
     * @param newValue
     */
    public void setUpd_cnt(short newValue) {
        upd_cnt = newValue;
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

        upd_cnt = FieldReader.readUnsignedByte(buffer);

        // Draft format is different, it's only the version string and doesn't
        // have the update count. We get around this by checking whether the
        // first byte, read as the update count, equals the length of the rest
        // of the buffer, i.e. it is really the string length.
        if (upd_cnt == buffer.limit() - 1) {
            draftFormat = true;
            readDraftFormatRecord(buffer);
            
        } else {
            draftFormat = false;
            upd_nam = new String[upd_cnt];
            for (int i = 0; i < upd_cnt; i++) {
                upd_nam[i] = FieldReader.readVariableLengthString(buffer);
            }
        }

    }

    /**
     * When the version update record was drafted, the record was just the version string, not the
     * update count (upd_cnt) and the version string (upd_nam).
     * 
     * We therefore need to set the update count to 1, then get the string
     * 
     * @param buffer
     * 
     */
    public void readDraftFormatRecord(ByteBuffer buffer) {
        upd_cnt = 1;
        buffer.position(0);
        
        upd_nam = new String[1];
        upd_nam[0] = FieldReader.readVariableLengthString(buffer);
    }

    public void writeRecord(SaveInfo saveInfo, ByteBuffer buffer) {
        buffer.put((byte) 0);
        buffer.put((byte) 30);
        if (draftFormat) {
            FieldReader.writeVariableLengthString(buffer, upd_nam[0]);
            
        } else {
            FieldReader.writeUnsignedByte(buffer, upd_cnt);
            for (int i = 0; i < upd_nam.length; i++) {

                FieldReader.writeVariableLengthString(buffer, upd_nam[i]);
            }
        }
    }

    public String getDescription() {
        StringBuffer sb = new StringBuffer("Version Update Record");
        if (upd_nam == null) return "";
        for (int i = 0; i < upd_nam.length; i++) {
            String name = upd_nam[i];
            if (name != null && name.length() > 0) sb.append(" ").append(name);
        }
        return sb.toString();
    }

    public String getRecordType() {
        return "VUR";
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

        value.append(" upd_nam=").append(Arrays.toString(upd_nam));

        return value.toString();
    }

    /**
     * Adds the type information for this type to the list of types.
     */
    public static void addType() {
        LinkedHashSet<String> atts = new LinkedHashSet<String>();
        atts.add("upd_cnt");
        atts.add("upd_nam");

        HashMap<String, String> arrayIndexFields = new HashMap<String, String>(4);
        arrayIndexFields.put("upd_nam", "upd_cnt");

        DataRecordTypeList.getInstance().addType(
                new DataRecordType(VUR.class, "VUR", "VersionUpdate Record",
                        "spry.ui.stdf.CreateVUR", atts, arrayIndexFields));
    }
}
