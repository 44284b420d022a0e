/*
 * Holds one audit-trail record with a modification time and a command line, and moves them between
 * a ByteBuffer and these fields. readRecord fills the two fields in a fixed order. writeRecord
 * emits two constant bytes and then the same fields in the same order, so the two methods must
 * stay in step. Loading the class runs addType, which registers the record kind and its attribute
 * names with the shared DataRecordTypeList.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

public class ATR implements DataRecord {
    private final String recordType = "ATR";

    private static final long serialVersionUID = 1L;

    // mod_tim
    private long mod_tim;

    public long getMod_tim() { return mod_tim; }
    public void setMod_tim(long newValue) { mod_tim = newValue; }

    // cmd_line
    private String cmd_line;

    public String getCmd_line() { return cmd_line; }
    public void setCmd_line(String newValue) { cmd_line = newValue; }


    private transient int recordNumber;

    @Override
    public int getRecordNumber() { return recordNumber; }

    @Override
    public void setRecordNumber(int recordNumber) { this.recordNumber = recordNumber; }

    @Override
    public void readRecord(ByteBuffer buffer) {
        // The unsigned int is read first and the variable-length string second, the same order
        // writeRecord uses.
        mod_tim = FieldReader.readUnsignedInt(buffer);

        cmd_line = FieldReader.readVariableLengthString(buffer);
    }

    @Override
    public void writeRecord(SaveInfo saveInfo, ByteBuffer byteStream) {
        // These two constant bytes go out ahead of every field, so a reader of the output meets
        // them before mod_tim.
        byteStream.put((byte) 0);
        byteStream.put((byte) 20);

        FieldReader.writeUnsignedInt(byteStream, mod_tim);

        FieldReader.writeVariableLengthString(byteStream, cmd_line);
    }

    @Override
    public String getDescription() {
        StringBuffer sb = new StringBuffer("Audit Trail Record");

        if (null != cmd_line && cmd_line.length() > 0) {
            String usePart = cmd_line;
            // Long command lines are clipped, so a 55-character line contributes only its first 40
            // characters. A null or empty line adds nothing, which leaves just the title.
            if (usePart.length() > 40) {
                usePart = usePart.substring(0, 40);
            }

            sb.append(" ").append(usePart);
        }

        return sb.toString();
    }

    @Override
    public String getRecordType() { return "ATR"; }

    public int compareTo(DataRecord o) {
        if (null == o) return -1;

        // Ordering goes by toString, which shows only cmd_line, so two records with equal command
        // lines compare as 0 whatever their mod_tim. A null argument gives -1.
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
    public void setSourceFile(DataFile newSource) { sourceFile = newSource; }

    @Override
    public String toString() {
        StringBuffer value = new StringBuffer();

        value.append(" cmd_line=").append(cmd_line);

        return value.toString();
    }

    public static void addType() {
        LinkedHashSet<String> atts = new LinkedHashSet<String>();

        atts.add("mod_tim");
        atts.add("cmd_line");

        DataRecordTypeList.getInstance().addType(new DataRecordType(ATR.class, "ATR", "Audit Trail Record",
                "spry.ui.stdf.CreateATR", atts));
    }
}
