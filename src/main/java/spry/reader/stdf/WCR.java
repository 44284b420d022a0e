package spry.reader.stdf;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

/**
 * Wafer Configuration Record.
 */
@SuppressWarnings("unused")
public class WCR implements DataRecord {
    private static final long serialVersionUID = 0x1L;

    private final String recordType = "WCR";
    

    // General

    /**
     * WAFR_SIZ: Wafer Size
     * R*4
     */
    private float wafr_siz;

    /**
     * POS_X: Positive X Direction
     * C*1
     */
    private String pos_x;

    /**
     * DIE_HT: Die Height
     * R*4
     */
    private float die_ht;

    /**
     * CENTER_Y: Y Coordinate Of Center Die
     * I*2
     */
    private short center_y;

    /**
     * WF_FLAT: Orientation Of Wafer Flat
     * C*1
     */
    private String wf_flat;

    /**
     * DIE_WID: Die Width
     * R*4
     */
    private float die_wid;

    /**
     * WF_UNITS: Wafer Units
     * U*1
     */
    private short wf_units;
    
    /**
     * CENTER_X: X Coordinate Of Center Die
     * I*2
     */
    private short center_x;

    /**
     * POS_Y: Positive Y Direction
     * C*1
     */
    private String pos_y;

    private transient int recordNumber;


    /**
     * Get WAFR_SIZ: Wafer Size
     * @return wafr_siz
     */
    public float getWafr_siz() {
        return wafr_siz;
    }

    /**
     * Set WAFR_SIZ: Wafer Size
     * @param newValue
     */
    public void setWafr_siz(float newValue) {
        wafr_siz = newValue;
    }

    /**
     * Get POS_X: Positive X Direction
     * @return pos_x
     */
    public String getPos_x() {
        return pos_x;
    }

    /**
     * Set POS_X: Positive X Direction
     * @param newValue
     */
    public void setPos_x(String newValue) {
        pos_x = newValue;
    }

    /**
     * Get DIE_HT: Die Height
     * @return die_ht
     */
    public float getDie_ht() {
        return die_ht;
    }

    /**
     * Set DIE_HT: Die Height
     * @param newValue
     */
    public void setDie_ht(float newValue) {
        die_ht = newValue;
    }

    /**
     * Get CENTER_Y: Y Coordinate Of Center Die
     * @return center_y
     */
    public short getCenter_y() {
        return center_y;
    }

    /**
     * Set CENTER_Y: Y Coordinate Of Center Die
     * @param newValue
     */
    public void setCenter_y(short newValue) {
        center_y = newValue;
    }

    /**
     * Get WF_FLAT: Orientation Of Wafer Flat
     * @return wf_flat
     */
    public String getWf_flat() {
        return wf_flat;
    }

    /**
     * Set WF_FLAT: Orientation Of Wafer Flat
     * @param newValue
     */
    public void setWf_flat(String newValue) {
        wf_flat = newValue;
    }

    /**
     * Get DIE_WID: Die Width
     * @return die_wid
     */
    public float getDie_wid() {
        return die_wid;
    }

    /**
     * Set DIE_WID: Die Width
     * @param newValue
     */
    public void setDie_wid(float newValue) {
        die_wid = newValue;
    }

    /**
     * Get WF_UNITS: Wafer Units
     * @return wf_units
     */
    public short getWf_units() {
        return wf_units;
    }

    /**
     * Set WF_UNITS: Wafer Units
     * @param newValue
     */
    public void setWf_units(short newValue) {
        wf_units = newValue;
    }

    /**
     * Get CENTER_X: X Coordinate Of Center Die
     * @return center_x
     */
    public short getCenter_x() {
        return center_x;
    }

    /**
     * Set CENTER_X: X Coordinate Of Center Die
     * @param newValue
     */
    public void setCenter_x(short newValue) {
        center_x = newValue;
    }

    /**
     * Get POS_Y: Positive Y Direction
     * @return pos_y
     */
    public String getPos_y() {
        return pos_y;
    }

    /**
     * Set POS_Y: Positive Y Direction
     * @param newValue
     */
    public void setPos_y(String newValue) {
        pos_y = newValue;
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
        try {
            wafr_siz = buffer.getFloat();
            die_ht = buffer.getFloat();
            die_wid = buffer.getFloat();
            wf_units = FieldReader.readUnsignedByte(buffer);
            wf_flat = FieldReader.readFixedLengthString(buffer, 1);
            center_x = buffer.getShort();
            center_y = buffer.getShort();
            pos_x = FieldReader.readFixedLengthString(buffer, 1);
            pos_y = FieldReader.readFixedLengthString(buffer, 1);
            
        } catch (BufferUnderflowException e) {
        }  
    }

    public void writeRecord(SaveInfo saveInfo, ByteBuffer buffer) {
        buffer.put((byte) 2);
        buffer.put((byte) 30);
        
        buffer.putFloat(wafr_siz);
        buffer.putFloat(die_ht);
        buffer.putFloat(die_wid);
        
        FieldReader.writeUnsignedByte(buffer, wf_units);
        
        if (null == wf_flat) {
            wf_flat = " ";
        }
        FieldReader.writeFixedLengthString(buffer, wf_flat, 1);
        
        buffer.putShort(center_x);
        buffer.putShort(center_y);
        if (null == pos_x) {
            pos_x = " ";
        }
        FieldReader.writeFixedLengthString(buffer, pos_x, 1);
        if (null == pos_y) {
            pos_y = " ";
        }
        FieldReader.writeFixedLengthString(buffer, pos_y, 1);        
    }

    public String getDescription() {
        return "Wafer Configuration Record";
    }

    public String getRecordType() {
        return "WCR";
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
        return "WCR";
    }

    /**
     * Adds the type information for this type to the list of types.
     */
    public static void addType() {
        LinkedHashSet<String> atts = new LinkedHashSet<String>();
        atts.add("wafr_siz");
        atts.add("die_ht");
        atts.add("die_wid");
        atts.add("wf_units");
        atts.add("wf_flat");
        atts.add("center_x");
        atts.add("center_y");
        atts.add("pos_x");
        atts.add("pos_y");

        DataRecordTypeList.getInstance().addType(
                new DataRecordType(WCR.class, "WCR", "Wafer Configuration Record",
                        "spry.ui.stdf.CreateWCR", atts));
    }
}
