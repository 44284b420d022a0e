/*
 * Holds a datalog text record whose single field is a variable-length string, and exposes that
 * string through DataHolder as well as the DataRecord read and write cycle. readRecord takes the
 * string straight from the buffer, and writeRecord puts two constant bytes ahead of it. Through
 * DataHolder only the value name text_dat is offered. The key, parent and sub-list methods return
 * null, and the setters do nothing. Loading the class registers the type through addType.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.DataHolder;

public class DTR implements DataRecord, DataHolder {
    public static final String DTR_TYPE_NAME = "DTR";

    private final String recordType = DTR_TYPE_NAME;

    private static final long serialVersionUID = 1L;

    // text_dat
    private String text_dat;

    public String getText_dat() { return text_dat; }
    public void setText_dat(String newValue) { text_dat = newValue; }


    private transient int recordNumber;

    @Override
    public int getRecordNumber() { return recordNumber; }

    @Override
    public void setRecordNumber(int recordNumber) { this.recordNumber = recordNumber; }

    @Override
    public void readRecord(ByteBuffer buffer) {
        text_dat = FieldReader.readVariableLengthString(buffer);
    }

    @Override
    public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
        bb.put((byte) 50);
        bb.put((byte) 30);

        FieldReader.writeVariableLengthString(bb, text_dat);
    }

    @Override
    public String getDescription() {
        // The description is the toString text, so it begins with a space, e.g. " text_dat=hello".
        return toString();
    }

    @Override
    public String getRecordType() { return DTR_TYPE_NAME; }

    public int compareTo(DataRecord o) {
        if (null == o) return -1;

        // Two DTRs with the same text compare as 0, and a null argument gives -1.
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

        value.append(" text_dat=").append(text_dat);

        return value.toString();
    }

    // method implementations for interface DataHolder:

    @Override
    public Iterator<String> getKeyNames() throws UnsupportedOperationException {
        // No keys exist, and callers get null rather than an empty iterator, so they must check
        // for null.
        return null;
    }

    @Override
    public Object getKey(String name) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public void setKey(String name, String stringValue) throws UnsupportedOperationException {
    }

    @Override
    public Iterator<String> getValueNames() throws UnsupportedOperationException {
        // Each call builds a fresh list holding the one value name.
        List<String> l = new ArrayList<String>(1);
        l.add("text_dat");

        return l.iterator();
    }

    @Override
    public Object getValue(String valueName) throws UnsupportedOperationException {
        // The name is matched case-sensitively, so any other name returns null, and a null name
        // throws NullPointerException from equals.
        if (valueName.equals("text_dat")) {
            return text_dat;
        }

        return null;
    }

    /**
     * Writes through DataHolder are ignored, so text_dat changes only through setText_dat or
     * readRecord.
     */
    @Override
    public void setValue(String valueName, String stringValue) throws UnsupportedOperationException {
    }

    @Override
    public Iterator<String> getParentNames() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public DataHolder getParent(String parentName) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException {
    }

    @Override
    public List<String> getSubListNames() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public List<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
        return null;
    }

    // static methods:

    public static void addType() {
        LinkedHashSet<String> atts = new LinkedHashSet<String>();

        // recordNumber is added before text_dat, so the registered attribute order is
        // recordNumber, then text_dat.
        atts.add("recordNumber");

        atts.add("text_dat");

        DataRecordTypeList.getInstance().addType(new DataRecordType(DTR.class, DTR_TYPE_NAME, "Datalog Text Record",
                "spry.ui.stdf.CreateDTR", atts));
    }
}
