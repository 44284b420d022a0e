/*
 * Represents an end-of-program-section record that carries no fields. Reading consumes nothing
 * from the buffer, and writing emits only two constant bytes. Loading the class registers the type
 * with DataRecordTypeList, with an empty attribute set.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

public class EPS implements DataRecord {
    private final String recordType = "EPS";

    private static final long serialVersionUID = 1L;


    /**
     * Being transient, the position is skipped by Java serialization and reads 0 after
     * deserialization until it is set again.
     */
    private transient int recordNumber;

    @Override
    public int getRecordNumber() { return recordNumber; }

    @Override
    public void setRecordNumber(int recordNumber) { this.recordNumber = recordNumber; }

    @Override
    public void readRecord(ByteBuffer buffer) {
        // EPS has no fields
    }

    @Override
    public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
        bb.put((byte) 20);
        bb.put((byte) 20);
    }

    @Override
    public String getDescription() { return "End Program Section Record"; }

    @Override
    public String getRecordType() { return "EPS"; }

    public int compareTo(DataRecord o) {
        if (null == o) return -1;

        // Since toString is the constant "EPS", any two EPS records compare as 0, and only a null
        // argument differs, giving -1.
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
    public String toString() { return "EPS"; }

    // static methods:

    public static void addType() {
        // The attribute set stays empty, which matches the record having no fields.
        LinkedHashSet<String> atts = new LinkedHashSet<String>();
        DataRecordTypeList.getInstance().addType(new DataRecordType(EPS.class, "EPS", "End Program Section Record",
                "spry.ui.stdf.CreateEPS", atts));
    }
}
