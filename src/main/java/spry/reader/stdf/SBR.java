/*
 * Represents a software bin summary record that is decoded from and encoded to a ByteBuffer.
 * readRecord and writeRecord handle the same six fields in the same order: head, site, bin number,
 * part count, a one-character pass/fail flag and a variable-length name. The part count is held by
 * the BinSummary superclass rather than in a field here. A static initializer registers the record
 * type and its ordered attribute names with DataRecordTypeList when the class is initialized.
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
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.equipment.TesterHeadSiteHolder;

public class SBR extends BinSummary<SoftBin, TesterHeadSite> implements DataRecord, TesterHeadSiteHolder {

    static {
        // Runs once at class initialization, so the type is registered before any SBR is used
        // through the type list.
        addType();
    }

    private static final long serialVersionUID = 1L;
    private final String recordType = "SBR";

    private String sbin_nam;
    private int sbin_num;
    private short site_num;
    private String sbin_pf; // one-character pass/fail indication
    private short head_num;
    /**
     * Transient, so it is not serialized and reads back as 0 after deserialization.
     */
    private transient int recordNumber;

    public String getSbin_nam() {
        return sbin_nam;
    }

    public void setSbin_nam(String newValue) {
        sbin_nam = newValue;
    }

    public int /*U2*/ getSbin_num() {
        return sbin_num;
    }

    public void setSbin_num(int newValue) {
        sbin_num = newValue;
    }

    @Override
    public short /*U1*/ getSite_num() {
        return site_num;
    }

    @Override
    public void setSite_num(short newValue) {
        site_num = newValue;
    }

    /**
     * The count lives in the superclass's total-parts value, so these accessors and the BinSummary
     * API see the same number.
     */
    public long getSbin_cnt() {
        return getTotalPartsInBin();
    }

    public void setSbin_cnt(long newValue) {
        setTotalPartsInBin(newValue);
    }

    public String getSbin_pf() {
        return sbin_pf;
    }

    public void setSbin_pf(String newValue) {
        sbin_pf = newValue;
    }

    @Override
    public short /*U1*/ getHead_num() {
        return head_num;
    }

    @Override
    public void setHead_num(short newValue) {
        head_num = newValue;
    }

    @Override
    public int getRecordNumber() { 
        return recordNumber;
    }

    @Override
    public void setRecordNumber(int recordNumber) {
        this.recordNumber = recordNumber;
    }

    @Override
    public void readRecord(ByteBuffer bb) {
        // Unsigned values widen one size: U1 to short, U2 to int, U4 to long. If the buffer runs
        // out, the underflow is swallowed; fields already read keep their new values and the rest
        // keep their old ones.
        try {
            this.head_num = FieldReader.readUnsignedByte(bb);
            this.site_num = FieldReader.readUnsignedByte(bb);
            this.sbin_num = FieldReader.readUnsignedShort(bb);
            this.setTotalPartsInBin(FieldReader.readUnsignedInt(bb));
            this.sbin_pf = FieldReader.readFixedLengthString(bb, 1);
            this.sbin_nam = FieldReader.readVariableLengthString(bb);
        } catch (BufferUnderflowException ofb) {
        }
    }

    @Override
    public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
        // Two fixed bytes precede the fields on write; readRecord starts reading at head_num and
        // does not consume them.
        bb.put((byte) 1);
        bb.put((byte) 50);
        FieldReader.writeUnsignedByte(bb, head_num);
        FieldReader.writeUnsignedByte(bb, site_num);

        FieldReader.writeUnsignedShort(bb, sbin_num);
        FieldReader.writeUnsignedInt(bb, this.getTotalPartsInBin());

        // A null flag is replaced by a single space and stored back, so getSbin_pf returns " "
        // afterwards.
        if (sbin_pf == null) {
            sbin_pf = " ";
        }

        FieldReader.writeFixedLengthString(bb, sbin_pf, 1);
        FieldReader.writeVariableLengthString(bb, sbin_nam);
    }

    @Override
    public String getDescription() {
        // For bin 3 named FAIL with count 12 this gives "Software Bin Record bin=3 FAIL count=12".
        // A null name adds nothing, not even the space.
        StringBuffer sb = new StringBuffer("Software Bin Record bin=");

        sb.append(sbin_num);

        if (this.sbin_nam != null) 
            sb.append(" ").append(this.sbin_nam);
        
        sb.append(" count=").append(getTotalPartsInBin());
        
        return sb.toString();
    }

    @Override
    public String getRecordType() {
        return recordType;
    }

    public int compareTo(DataRecord o) {
        // Ordering uses toString, which omits the flag and the name, so records differing only in
        // those compare as 0.
        if (o == null) return -1;
        return this.toString().compareTo(o.toString());
    }

    // transient: the data file this record was read from
    private transient DataFile sourceFile = null;

    @Override
    public DataFile getSourceFile() {
        return this.sourceFile;
    }

    @Override
    public void setSourceFile(DataFile newSource) {
        this.sourceFile = newSource;
    }

    public String toString() {
        StringBuffer value = new StringBuffer();
        value.append(" head_num=").append(head_num);
        value.append(" site_num=").append(site_num);
        value.append(" sbin_num=").append(sbin_num);
        value.append(" sbin_cnt=").append(getTotalPartsInBin());
        return value.toString();
    }

    /**
     * LinkedHashSet keeps these names in insertion order, which matches the order of the fields in
     * the binary layout.
     */
    public static void addType() {
        LinkedHashSet<String> atts = new LinkedHashSet<String>();

        atts.add("head_num");
        atts.add("site_num");
        atts.add("sbin_num");
        atts.add("sbin_cnt");
        atts.add("sbin_pf");
        atts.add("sbin_nam");

        DataRecordTypeList.getInstance().addType(new DataRecordType(SBR.class, "SBR", "Software Bin Record", "spry.ui.stdf.CreateSBR", atts));
    }
}
