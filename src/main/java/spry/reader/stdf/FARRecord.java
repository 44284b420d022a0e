/*
 * Holds a file-attributes record of two unsigned single-byte values, a CPU type and a format
 * version. They are kept in shorts so that values from 0 to 255 fit without sign wrap. readRecord
 * reads them in order, and writeRecord emits two constant bytes followed by the same two values in
 * the same order. Loading the class registers the type under the name FARRecord.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

public class FARRecord implements DataRecord {
    private static final long serialVersionUID = 1L;

    // cpu_type
    private short cpu_type;

    public short getCpu_type() { return cpu_type; }

    public void setCpu_type(short newValue) { cpu_type = newValue; }

    // stdf_ver
    private short stdf_ver;

    public short getStdf_ver() { return stdf_ver; }

    public void setStdf_ver(short newValue) { stdf_ver = newValue; }


    private transient int recordNumber;

    @Override
    public int getRecordNumber() { return recordNumber; }

    @Override
    public void setRecordNumber(int recordNumber) { this.recordNumber = recordNumber; }

    @Override
    public void readRecord(ByteBuffer buffer) {
        cpu_type = FieldReader.readUnsignedByte(buffer); // cpu_type
        stdf_ver = FieldReader.readUnsignedByte(buffer); // stdf_ver
    }

    @Override
    public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
        bb.put((byte) 0);
        bb.put((byte) 10);

        // The field order must match readRecord, with cpu_type before stdf_ver.
        FieldReader.writeUnsignedByte(bb, cpu_type);
        FieldReader.writeUnsignedByte(bb, stdf_ver);
    }

    @Override
    public String getDescription() {
        return "File Attributes Record";
    }

    /**
     * The type name is the full string FARRecord rather than a three-letter code, and addType
     * registers the same string.
     */
    private final String recordType = "FARRecord";

    @Override
    public String getRecordType() { return recordType; }

    public int compareTo(DataRecord o) {
        if (null == o) return -1;

        // toString is the constant "FARRecord", so any two instances compare as 0 regardless of
        // their field values, and null gives -1.
        return toString().compareTo(o.toString());
    }

    // non-persistent methods

    static {
        addType();
    }

    private transient DataFile sourceFile = null;

    @Override
    public DataFile getSourceFile() { return sourceFile; }

    @Override
    public void setSourceFile(DataFile newSource) {sourceFile = newSource; }

    @Override
    public String toString() {
        return "FARRecord";
    }

    // static methods:

    public static void addType() {
        LinkedHashSet<String> atts = new LinkedHashSet<String>();

        atts.add("cpu_type");
        atts.add("stdf_ver");

        // The shared DataRecordTypeList instance receives both attribute names in insertion order.
        DataRecordTypeList drtl = DataRecordTypeList.getInstance();
        drtl.addType(new DataRecordType(FARRecord.class, "FARRecord", "File Attributes Record",
                "spry.ui.stdf.CreateFARRecord", atts));
    }
}
