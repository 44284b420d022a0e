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

/**
 * Wafer Results Record.
 */
@SuppressWarnings("unused")
public class WRR implements DataRecord {
    private static final long serialVersionUID = 0x1L;
    
    private final String recordType = "WRR";    

    // General
    
    /**
     * FRAME_ID: Wafer Frame Identifier
     * C*n
     */
    private String frame_id;

    /**
     * RTST_CNT: Parts Regression Tested
     * U*4
     */
    private long rtst_cnt;

    /**
     * EXC_DESC: Exception description
     * C*n
     */
    private String exc_desc;

    /**
     * FUNC_CNT: Parts Functionally Tested
     * U*4
     */
    private long func_cnt;

    /**
     * GOOD_CNT: Good Parts Found
     * U*4
     */
    private long good_cnt;

    /**
     * FABWF_ID: Fab Wafer ID
     * C*n
     */
    private String fabwf_id;

    /**
     * USR_DESC: Wafer description by user
     * C*n
     */
    private String usr_desc;

    /**
     * PART_CNT: Number Of Parts Tested
     * U*4
     */
    private long part_cnt;

    /**
     * MASK_ID: Mask Identifier
     * C*n
     */
    private String mask_id;

    /**
     * ABRT_CNT: Parts Aborted During Test
     * U*4
     */
    private long abrt_cnt;

    /**
     * FINISH_T: Wafer Test Finish Time
     * U*4
     */
    private long finish_t;
    
    /**
     * SITE_GRP: Site Group Number
     * U*1
     */
    private short site_grp;
    
    /**
     * HEAD_NUM: Test Head Number
     * U*1
     */
    private short head_num;

    /**
     * WAFER_ID: Wafer ID
     * C*n
     */
    private String wafer_id;



    /**
     * Transient, so it is not serialized and comes back as 0 after deserialization.
     */
    private transient int recordNumber;

    /**
     * FINISH_DATE is a convenience accessor for the GMT wafer finish date/time.
     */
    private transient Date finishDate = null;


    /**
     * Get FRAME_ID: Wafer Frame Identifier
     * @return frame_id
     */
    public String getFrame_id() {
        return frame_id;
    }

    /**
     * Set FRAME_ID: Wafer Frame Identifier
     * @param newValue
     */
    public void setFrame_id(String newValue) {
        frame_id = newValue;
    }

    /**
     * Get RTST_CNT: Parts Regression Tested
     * @return rtst_cnt
     */
    public long getRtst_cnt() {
        return rtst_cnt;
    }

    /**
     * Set RTST_CNT: Parts Regression Tested
     * @param newValue
     */
    public void setRtst_cnt(long newValue) {
        rtst_cnt = newValue;
    }
    
    /**
     * Get EXC_DESC: Exception description
     * @return exc_desc
     */
    public String getExc_desc() {
        return exc_desc;
    }

    /**
     * Set EXC_DESC: Exception description
     * @param newValue
     */
    public void setExc_desc(String newValue) {
        exc_desc = newValue;
    }

    /**
     * Get FUNC_CNT: Parts Functionally Tested
     * @return func_cnt
     */
    public long getFunc_cnt() {
        return func_cnt;
    }

    /**
     * Set FUNC_CNT: Parts Functionally Tested
     * @param newValue
     */
    public void setFunc_cnt(long newValue) {
        func_cnt = newValue;
    }
    
    /**
     * Get GOOD_CNT: Good Parts Found
     * @return good_cnt
     */
    public long getGood_cnt() {
        return good_cnt;
    }

    /**
     * Set GOOD_CNT: Good Parts Found
     * @param newValue
     */
    public void setGood_cnt(long newValue) {
        good_cnt = newValue;
    }

    /**
     * Get FABWF_ID: Fab Wafer ID
     * @return fabwf_id
     */
    public String getFabwf_id() {
        return fabwf_id;
    }

    /**
     * Set FABWF_ID: Fab Wafer ID
     * @param newValue
     */
    public void setFabwf_id(String newValue) {
        fabwf_id = newValue;
    }    

    /**
     * Get USR_DESC: Wafer description by user
     * @return usr_desc
     */
    public String getUsr_desc() {
        return usr_desc;
    }

    /**
     * Set USR_DESC: Wafer description by user
     * @param newValue
     */
    public void setUsr_desc(String newValue) {
        usr_desc = newValue;
    }
    
    /**
     * Get PART_CNT: Number Of Parts Tested
     * @return part_cnt
     */
    public long getPart_cnt() {
        return part_cnt;
    }

    /**
     * Set PART_CNT: Number Of Parts Tested
     * @param newValue
     */
    public void setPart_cnt(long newValue) {
        part_cnt = newValue;
    }
    
    /**
     * Get MASK_ID: Mask Identifier
     * @return mask_id
     */
    public String getMask_id() {
        return mask_id;
    }

    /**
     * Set MASK_ID: Mask Identifier
     * @param newValue
     */
    public void setMask_id(String newValue) {
        mask_id = newValue;
    }    
    
    /**
     * Get ABRT_CNT: Parts Aborted During Test
     * @return abrt_cnt
     */
    public long getAbrt_cnt() {
        return abrt_cnt;
    }

    /**
     * Set ABRT_CNT: Parts Aborted During Test
     * @param newValue
     */
    public void setAbrt_cnt(long newValue) {
        abrt_cnt = newValue;
    }
    
    /**
     * Get FINISH_T: Wafer Test Finish Time
     * @return finish_t
     */
    public long getFinish_t() {
        return finish_t;
    }

    /**
     * Set FINISH_T: Wafer Test Finish Time
     * @param newValue
     */
    public void setFinish_t(long newValue) {
        finish_t = newValue;
        // Drops the cached Date so getFinishDate recomputes it from the new seconds value.
        finishDate = null;
    }
    
    /**
     * Get SITE_GRP: Site Group Number
     * @return site_grp
     */
    public short getSite_grp() {
        return site_grp;
    }

    /**
     * Set SITE_GRP: Site Group Number
     * @param newValue
     */
    public void setSite_grp(short newValue) {
        site_grp = newValue;
    }

    /**
     * Get HEAD_NUM: Test Head Number
     * @return head_num
     */
    public short getHead_num() {
        return head_num;
    }

    /**
     * Set HEAD_NUM: Test Head Number
     * @param newValue
     */
    public void setHead_num(short newValue) {
        head_num = newValue;
    }
    
    /**
     * Get WAFER_ID: Wafer ID
     * @return wafer_id
     */
    public String getWafer_id() {
        return wafer_id;
    }

    /**
     * Set WAFER_ID: Wafer ID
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

    /**
     * Fields are read in wire order, which writeRecord must mirror. A record that ends early stops
     * at the first missing field. The fields not yet read keep whatever values they held before,
     * and no error reaches the caller.
     */
    public void readRecord(ByteBuffer buffer) {
        try
        {
            // U*1 values run from 0 to 255, which does not fit a Java byte, so they are held in a
            // short. U*4 values run up to 4294967295, which does not fit an int, so they are held
            // in a long.
            head_num = FieldReader.readUnsignedByte(buffer);
            site_grp = FieldReader.readUnsignedByte(buffer);
            finish_t = FieldReader.readUnsignedInt(buffer);
            part_cnt = FieldReader.readUnsignedInt(buffer);
            rtst_cnt = FieldReader.readUnsignedInt(buffer);
            abrt_cnt = FieldReader.readUnsignedInt(buffer);
            good_cnt = FieldReader.readUnsignedInt(buffer);
            func_cnt = FieldReader.readUnsignedInt(buffer);
            wafer_id = FieldReader.readVariableLengthString(buffer);
            fabwf_id = FieldReader.readVariableLengthString(buffer);
            frame_id = FieldReader.readVariableLengthString(buffer);
            mask_id = FieldReader.readVariableLengthString(buffer);
            usr_desc = FieldReader.readVariableLengthString(buffer);
            exc_desc = FieldReader.readVariableLengthString(buffer);
        }
        catch(BufferUnderflowException e)
        {}
        
    }
    
    /**
     * Writes the record type 2 and sub-type 20 bytes, then the fields in the same order readRecord
     * consumes them.
     */
    public void writeRecord(SaveInfo saveInfo, ByteBuffer buffer) {
    	buffer.put((byte)2);
    	buffer.put((byte)20);
    	
        FieldReader.writeUnsignedByte(buffer, head_num);
        FieldReader.writeUnsignedByte(buffer, site_grp);
        FieldReader.writeUnsignedInt(buffer, finish_t);
        FieldReader.writeUnsignedInt(buffer, part_cnt);
        FieldReader.writeUnsignedInt(buffer, rtst_cnt);
        FieldReader.writeUnsignedInt(buffer, abrt_cnt);
        FieldReader.writeUnsignedInt(buffer, good_cnt);
        FieldReader.writeUnsignedInt(buffer, func_cnt);
        FieldReader.writeVariableLengthString(buffer, wafer_id);
        FieldReader.writeVariableLengthString(buffer, fabwf_id);
        FieldReader.writeVariableLengthString(buffer, frame_id);
        FieldReader.writeVariableLengthString(buffer, mask_id);
        FieldReader.writeVariableLengthString(buffer, usr_desc);
        FieldReader.writeVariableLengthString(buffer, exc_desc);
    }

    public String getDescription() {
        return "Wafer Results Record";
    }
    
    public String getRecordType() {
        return "WRR";
    }
    
    /**
     * Retrieves the finish date.
     * 
     * @return finish date
     * @see #getFinish_t
     */
    public java.util.Date getFinishDate() {
        // The cache is filled once from finish_t (seconds) and reused until setFinish_t or
        // setFinishDate replaces it. For example, finish_t 1000 gives a Date at 1000000 ms.
        // finish_t is a long, so the multiplication cannot overflow int.
        if (finishDate == null)
            finishDate = new Date(finish_t * 1000);
        
        return finishDate;
    }
    
    /**
     * Sets the finish date. The finish_t value is set from the specified
     * date, truncated from millisecond to second resolution.
     * 
     * @param value the date to store
     */
    public void setFinishDate(java.util.Date value) {
        // A null date clears the cache but leaves finish_t as it was. The next getFinishDate then
        // rebuilds a Date from the old seconds value. Milliseconds are dropped: 1500 ms stores
        // finish_t 1.
        finishDate = value;
        if (finishDate != null)
            finish_t = value.getTime() / 1000;
    	}
    
    /**
     * A null argument returns -1, so this record orders before null. Otherwise records order only
     * by toString, which holds just wafer_id. Two records with the same wafer_id therefore compare
     * as 0.
     */
    public int compareTo(DataRecord o) {
        if (o == null)
            return -1;

        return this.toString().compareTo(o.toString());
    }

    
    /**
     * Transient, so it comes back null after deserialization and must be set again.
     */
    private transient DataFile sourceFile = null;

    static {
        // Registers the type as soon as the class is loaded, before any instance exists.
        addType();
    }
    
    /**
     * Returns the source file.
     * @return source file
     */
    public DataFile getSourceFile() {
        return sourceFile;
    }
    
    /**
     * Sets the source file.
     * @param newSource  the new data file
     */
    public void setSourceFile(DataFile newSource) {
        sourceFile = newSource;
    }

    @Override
    public String toString() {
        // compareTo depends on this text. Adding fields here changes how records sort.
        StringBuffer value = new StringBuffer();
        
        value.append(" wafer_id=").append(wafer_id);
        
        return value.toString();
    }


    /**
     * Adds the type information for this type to the list of types.
     */
    public static void addType() {
        // LinkedHashSet keeps insertion order. The list follows the wire order, with finishDate
        // placed right after finish_t.
        LinkedHashSet<String> atts = new LinkedHashSet<String>();
        atts.add("head_num");
        atts.add("site_grp");
        atts.add("finish_t");
        atts.add("finishDate");
        atts.add("part_cnt");
        atts.add("rtst_cnt");
        atts.add("abrt_cnt");
        atts.add("good_cnt");
        atts.add("func_cnt");
        atts.add("wafer_id");
        atts.add("fabwf_id");
        atts.add("frame_id");
        atts.add("mask_id");
        atts.add("usr_desc");
        atts.add("exc_desc");

        
        DataRecordTypeList.getInstance().addType(
                new DataRecordType(WRR.class, "WRR", "Wafer Results Record",
                        "spry.ui.stdf.CreateWRR", atts));
    }
}
