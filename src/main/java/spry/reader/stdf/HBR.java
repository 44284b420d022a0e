/*
 * Holds one hardware bin summary: the part count for one bin number at one head and site, with its
 * pass/fail flag and name. readRecord fills the fields from a buffer in a fixed order. writeRecord
 * emits a type byte and a sub-type byte, then the same fields in the same order, so the two
 * methods must change together. The count is mirrored into the inherited bin total through
 * setTotalPartsInBin. Loading the class registers the record type and its attribute names with the
 * shared DataRecordTypeList.
 */
package spry.reader.stdf;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.bin.BinSummary;
import spry.model.bin.HardBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.equipment.TesterHeadSiteHolder;

/**
 * This Record contains a count of the number of parts that the tester
 * determines to be in a particular category, according to their hardware
 * attributes. Please see Part Information Records (PIR and PCR) for more
 * details on HBINs.
 * <p>
 * Example:<br>
 * Bin 1 Part count=100000<br>
 * .. bin name = Class 16pf, Mask ID = MXYZ, Class = Ram
 */
public class HBR extends BinSummary<HardBin, TesterHeadSite> implements
        DataRecord, TesterHeadSiteHolder {

    /**
     * Returned by getRecordType and matches the type name registered in addType.
     */
    private final String recordType = "HBR";

    private static final long serialVersionUID = 1L;

    /** HBIN number */
    private int hbin_num;

    /** HBIN definition. P = passing results */
    private String hbin_pf;

    /** site this hbin was observed at */
    private short site_num;

    /** human readable HBIN name */
    private String hbin_nam;

    /** the number of parts assigned to this hbin */
    private long hbin_cnt;

    /** head number */
    private short head_num;

    public int getHbin_num() {
        return hbin_num;
    }

    public void setHbin_num(final int newValue) {
        this.hbin_num = newValue;
    }

    public String getHbin_pf() {
        return hbin_pf;
    }

    public void setHbin_pf(final String newValue) {
        this.hbin_pf = newValue;
    }

    @Override
    public short getSite_num() {
        return site_num;
    }

    @Override
    public void setSite_num(final short newValue) {
        this.site_num = newValue;
    }

    public String getHbin_nam() {
        return hbin_nam;
    }

    public void setHbin_nam(final String newValue) {
        this.hbin_nam = newValue;
    }

    public long getHbin_cnt() {
        return hbin_cnt;
    }

    public void setHbin_cnt(final long newValue) {
        this.hbin_cnt = newValue;
    }

    @Override
    public short getHead_num() {
        return head_num;
    }

    @Override
    public void setHead_num(final short newValue) {
        this.head_num = newValue;
    }
    /**
     * Reads hbin_cnt, not the inherited total, so calling setHbin_cnt alone changes this result
     * without updating the superclass value.
     */
    @Override
    public long getTotalPartsInBin() {
        return getHbin_cnt();
    }

    /**
     * Writes both copies so hbin_cnt and the inherited total stay equal.
     */
    @Override
    public void setTotalPartsInBin(final long totalPartsInBin) {
        setHbin_cnt(totalPartsInBin);
        super.setTotalPartsInBin(totalPartsInBin);
    }

    /**
     * Transient, so it is not serialized and reads back as 0 after deserialization.
     */
    private transient int recordNumber;

    @Override
    public int getRecordNumber() {
        return recordNumber;
    }

    @Override
    public void setRecordNumber(final int recordNumber) {
        this.recordNumber = recordNumber;
    }

    @Override
    public void readRecord(final ByteBuffer bb) {
        try {
            // This order is the buffer layout and must match writeRecord; the buffer must already
            // be past the type bytes. If the buffer underflows, the fields not yet reached keep
            // their earlier values, which are zero or null on a new object.
            this.head_num = FieldReader.readUnsignedByte(bb);
            this.site_num = FieldReader.readUnsignedByte(bb);
            this.hbin_num = FieldReader.readUnsignedShort(bb);
            this.hbin_cnt = FieldReader.readUnsignedInt(bb);
            this.hbin_pf = FieldReader.readFixedLengthString(bb, 1);
            this.hbin_nam = FieldReader.readVariableLengthString(bb);
        } catch (BufferUnderflowException bue) {
            // record was truncated; fields read so far are kept
        }
        // Runs even after a truncated read, syncing the inherited total with whatever hbin_cnt
        // holds, for example zero on a new object whose buffer ended before the count.
        setTotalPartsInBin(hbin_cnt);
    }

    @Override
    public void writeRecord(final SaveInfo saveInfo, final ByteBuffer bb) {
        // These two bytes are written here but are not consumed by readRecord, which starts at
        // head_num.
        bb.put((byte) 1); // record type
        bb.put((byte) 40);// record sub-type
        FieldReader.writeUnsignedByte(bb, this.head_num);
        FieldReader.writeUnsignedByte(bb, this.site_num);
        FieldReader.writeUnsignedShort(bb, this.hbin_num);
        FieldReader.writeUnsignedInt(bb, this.hbin_cnt);
        // A null flag is replaced by a single space and kept in the field, so writing changes the
        // object itself.
        if (hbin_pf == null) {
            hbin_pf = " ";
        }
        FieldReader.writeFixedLengthString(bb, this.hbin_pf, 1);
        FieldReader.writeVariableLengthString(bb, this.hbin_nam);
    }

    @Override
    public String getDescription() {
        // For bin 1 named Class 16pf with count 100000 this yields "Hardware Bin Record bin=1
        // Class 16pf count=100000"; with a null name the name part is skipped.
        final StringBuffer sb = new StringBuffer("Hardware Bin Record bin=");
        sb.append(hbin_num);
        if (hbin_nam != null) {
            sb.append(" ").append(hbin_nam);
        }
        sb.append(" count=").append(hbin_cnt);
        return sb.toString();
    }

    @Override
    public String getRecordType() {
        return recordType;
    }

    /**
     * Orders by toString, which covers head, site, bin number and count but not the flag or name,
     * so records that differ only there compare as 0; a null argument gives -1.
     */
    public int compareTo(final DataRecord o) {
        if (o == null) {
            return -1;
        }
        return this.toString().compareTo(o.toString());
    }

    static {
        // Registers the type once when the class is loaded, before any instance is made.
        addType();
    }

    /**
     * Transient like recordNumber, so it is null after deserialization.
     */
    private transient DataFile sourceFile = null;

    @Override
    public DataFile getSourceFile() {
        return sourceFile;
    }

    @Override
    public void setSourceFile(final DataFile newSource) {
        this.sourceFile = newSource;
    }

    @Override
    public String toString() {
        // For head 1, site 0, bin 1, count 100000 this gives " head_num=1 site_num=0 hbin_num=1
        // hbin_cnt=100000", with a leading space.
        final StringBuffer value = new StringBuffer();
        value.append(" head_num=").append(head_num);
        value.append(" site_num=").append(site_num);
        value.append(" hbin_num=").append(hbin_num);
        value.append(" hbin_cnt=").append(hbin_cnt);
        return value.toString();
    }

    public static void addType() {
        // LinkedHashSet keeps insertion order, so the names are registered in the same order that
        // readRecord reads the fields.
        final LinkedHashSet<String> atts = new LinkedHashSet<String>();
        atts.add("head_num");
        atts.add("site_num");
        atts.add("hbin_num");
        atts.add("hbin_cnt");
        atts.add("hbin_pf");
        atts.add("hbin_nam");
        DataRecordTypeList.getInstance().addType(
                new DataRecordType(HBR.class, "HBR",
                        "Hardware Bin Record",
                        "spry.ui.stdf.CreateHBR", atts));
    }
}
