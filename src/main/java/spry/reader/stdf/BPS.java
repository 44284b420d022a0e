/*
 * Holds a record whose only field is a sequence name, read from and written to a ByteBuffer as one
 * variable-length string. writeRecord puts two constant bytes ahead of that string, while
 * readRecord starts directly at the string. Loading the class calls addType, which registers the
 * kind with DataRecordTypeList.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

public class BPS implements DataRecord {
    private final String recordType = "BPS";

    private static final long serialVersionUID = 1L;

    // seq_name
    private String seq_name;

    public String getSeq_name() { return seq_name; }
    public void setSeq_name(String newValue) { seq_name = newValue; }


    /**
     * Because this field is transient, Java serialization skips it and it reads 0 after
     * deserialization until setRecordNumber is called again.
     */
    private transient int recordNumber;

    @Override
    public int getRecordNumber() { return recordNumber; }

    @Override
    public void setRecordNumber(int recordNumber) { this.recordNumber = recordNumber; }

    @Override
    public void readRecord(ByteBuffer buffer) {
        seq_name = FieldReader.readVariableLengthString(buffer); // seq_name
    }

    @Override
    public void writeRecord(SaveInfo saveInfo, ByteBuffer byteStream) {
        byteStream.put((byte) 20);
        byteStream.put((byte) 10);

        FieldReader.writeVariableLengthString(byteStream, seq_name);
    }

    @Override
    public String getDescription() {
        StringBuffer sb = new StringBuffer("Begin Program Section");

        // A null or empty seq_name leaves just the title; otherwise the name follows after one
        // space, e.g. "Begin Program Section main".
        if (null != seq_name && seq_name.length() > 0) {
            sb.append(" ").append(seq_name);
        }

        return sb.toString();
    }

    @Override
    public String getRecordType() { return "BPS"; }

    public int compareTo(DataRecord o) {
        if (null == o) return -1;

        // Comparison is by toString, so records with equal seq_name compare as 0, and a null
        // argument yields -1.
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
        StringBuffer value = new StringBuffer();

        value.append(" seq_name=").append(seq_name);

        return value.toString();
    }

    public static void addType() {
        LinkedHashSet<String> atts = new LinkedHashSet<String>();

        atts.add("seq_name");

        // Registers seq_name as the only attribute under the type name BPS.
        DataRecordTypeList.getInstance().addType(new DataRecordType(BPS.class, "BPS",
                "Begin Program Section Record", "spry.ui.stdf.CreateBPS", atts));
    }
}
