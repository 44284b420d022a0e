package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.DataHolder;
import spry.model.util.BitArray;

/**
 * Generic Data Record (50/10): FLD_CNT, then for each field a U*1 type code and the value.
 * Codes: 0 pad, 1 U*1, 2 U*2, 3 U*4, 4 I*1, 5 I*2, 6 I*4, 7 R*4, 8 R*8, 10 C*n, 11 B*n, 12 D*n, 13 N*1.
 * Values read are Short (U*1, I*2, N*1), Integer (U*2, I*4), Long (U*4), Byte (I*1), Float, Double,
 * String and BitArray (B*n, D*n); a pad field has a null value.
 */
public class GDR implements DataRecord, DataHolder {
    public static final String GDR_TYPE_NAME = "GDR";

    private final String recordType = GDR_TYPE_NAME;

    private static final long serialVersionUID = 1L;

    private int fld_cnt;
    private int[] valueTypes = new int[0];
    private Object[] gen_data = new Object[0];

    public int getFld_cnt() { return fld_cnt; }

    /** Sets the field count; the type and value arrays keep their first entries. */
    public void setFld_cnt(int newValue) {
        fld_cnt = newValue;
        valueTypes = Arrays.copyOf(valueTypes, newValue);
        gen_data = Arrays.copyOf(gen_data, newValue);
    }

    public int[] getValueTypes() { return valueTypes; }
    public void setValueTypes(int[] newValue) { valueTypes = newValue; }

    public Object[] getGen_data() { return gen_data; }
    public void setGen_data(Object[] newValue) { gen_data = newValue; }

    public Object getGen_data(int index) { return gen_data[index]; }
    public void setGen_data(int index, Object newValue) { gen_data[index] = newValue; }

    /** Sets a field from text, converted to the field's type (C*n when it has none). */
    public void setGen_data(int index, String text) {
        if (valueTypes[index] == 0) {
            valueTypes[index] = 10;
        }
        gen_data[index] = fromText(valueTypes[index], text);
    }

    /** Sets the values and their type codes, taken from each value's Java class. */
    public void setValues(Object[] values) {
        gen_data = values;
        fld_cnt = values.length;
        valueTypes = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            valueTypes[i] = typeOf(values[i]);
        }
    }

    private static int typeOf(Object value) {
        if (value instanceof Byte) return 4;
        if (value instanceof Short) return 5;
        if (value instanceof Integer) return 6;
        if (value instanceof Long) return 3;
        if (value instanceof Float) return 7;
        if (value instanceof Double) return 8;
        if (value instanceof BitArray) return 12;
        if (value == null) return 0;
        return 10;
    }

    private static Object fromText(int type, String text) {
        String t = text.trim();
        switch (type) {
        case 1: case 5: case 13: return Short.valueOf(t);
        case 2: case 6: return Integer.valueOf(t);
        case 3: return Long.valueOf(t);
        case 4: return Byte.valueOf(t);
        case 7: return Float.valueOf(t);
        case 8: return Double.valueOf(t);
        case 11: case 12: return BitArray.fromBinaryString(t);
        case 0: return null;
        default: return text;
        }
    }

    private transient int recordNumber;

    @Override
    public int getRecordNumber() { return recordNumber; }

    @Override
    public void setRecordNumber(int recordNumber) { this.recordNumber = recordNumber; }

    @Override
    public void readRecord(ByteBuffer bb) {
        setFld_cnt(FieldReader.readUnsignedShort(bb));
        for (int i = 0; i < fld_cnt; i++) {
            int type = FieldReader.readUnsignedByte(bb);
            valueTypes[i] = type;
            switch (type) {
            case 1: gen_data[i] = FieldReader.readUnsignedByte(bb); break;
            case 2: gen_data[i] = FieldReader.readUnsignedShort(bb); break;
            case 3: gen_data[i] = FieldReader.readUnsignedInt(bb); break;
            case 4: gen_data[i] = bb.get(); break;
            case 5: gen_data[i] = bb.getShort(); break;
            case 6: gen_data[i] = bb.getInt(); break;
            case 7: gen_data[i] = bb.getFloat(); break;
            case 8: gen_data[i] = bb.getDouble(); break;
            case 10: gen_data[i] = FieldReader.readVariableLengthString(bb); break;
            case 11: {
                byte[] bytes = new byte[FieldReader.readUnsignedByte(bb)];
                bb.get(bytes);
                gen_data[i] = new BitArray(bytes, bytes.length * 8);
                break;
            }
            case 12: gen_data[i] = FieldReader.readVariableLengthBitArray(bb, 2); break;
            case 13: gen_data[i] = (short) (bb.get() & 0x0F); break;
            default: gen_data[i] = null; break;
            }
        }
    }

    @Override
    public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
        bb.put((byte) 50);
        bb.put((byte) 10);

        FieldReader.writeUnsignedShort(bb, fld_cnt);
        for (int i = 0; i < fld_cnt; i++) {
            int type = i < valueTypes.length ? valueTypes[i] : 0;
            Object value = i < gen_data.length ? gen_data[i] : null;
            if (value == null && type != 0 && type != 10) {
                type = 0;
            }
            bb.put((byte) type);
            switch (type) {
            case 1: case 4: case 13: bb.put(((Number) value).byteValue()); break;
            case 2: case 5: bb.putShort(((Number) value).shortValue()); break;
            case 3: case 6: bb.putInt((int) ((Number) value).longValue()); break;
            case 7: bb.putFloat(((Number) value).floatValue()); break;
            case 8: bb.putDouble(((Number) value).doubleValue()); break;
            case 10: FieldReader.writeVariableLengthString(bb, value == null ? null : value.toString()); break;
            case 11: {
                byte[] bytes = ((BitArray) value).getBytes();
                bb.put((byte) bytes.length);
                bb.put(bytes);
                break;
            }
            case 12: FieldReader.writeTwoByteLengthVariableLengthBitArray(bb, (BitArray) value); break;
            default: break;
            }
        }
    }

    @Override
    public String getDescription() {
        return toString();
    }

    @Override
    public String getRecordType() { return GDR_TYPE_NAME; }

    public int compareTo(DataRecord o) {
        if (null == o) return -1;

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

        value.append(" fld_cnt=").append(fld_cnt);
        value.append(" gen_data=").append(Arrays.toString(gen_data));

        return value.toString();
    }

    // method implementations for interface DataHolder: the values are "Field 1" to "Field <fld_cnt>"

    @Override
    public Iterator<String> getKeyNames() throws UnsupportedOperationException {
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
        List<String> l = new ArrayList<String>(fld_cnt);
        for (int i = 1; i <= fld_cnt; i++) {
            l.add("Field " + i);
        }

        return l.iterator();
    }

    @Override
    public Object getValue(String valueName) throws UnsupportedOperationException {
        if (valueName.startsWith("Field ")) {
            int index = Integer.parseInt(valueName.substring(6)) - 1;
            if (index >= 0 && index < fld_cnt) {
                return gen_data[index];
            }
        }

        return null;
    }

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

        atts.add("recordNumber");

        atts.add("fld_cnt");
        atts.add("gen_data");

        HashMap<String, String> arrayIndexFields = new HashMap<>(2);
        arrayIndexFields.put("gen_data", "fld_cnt");
        DataRecordTypeList.getInstance().addType(new DataRecordType(GDR.class, GDR_TYPE_NAME, "Generic Data Record",
                "spry.ui.stdf.CreateGDR", atts, arrayIndexFields));
    }
}
