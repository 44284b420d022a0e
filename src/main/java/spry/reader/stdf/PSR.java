/*
 * Holds one pattern sequence record: readRecord decodes its fields from a ByteBuffer in a fixed
 * order, and writeRecord encodes them back in the same order after a two-byte type header.
 * loop_cnt is read before any array and sets the length of all seven arrays, and four of those
 * arrays are read only when opt_flg allows. Getters and setters expose each field, with indexed
 * variants for the arrays. A static initializer registers the field names, and the count field
 * each array depends on, with the shared DataRecordTypeList when the class loads.
 */
package spry.reader.stdf;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.util.BitArray;

public class PSR implements DataRecord {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient, so after deserialization this is 0 and has to be set again by whoever loaded the
	 * record.
	 */
	private transient int recordNumber;
	/**
	 * Returned by getRecordType; it is the same name that addType registers.
	 */
	private final String recordType = "PSR";
	
	private short cont_flg;
	private int psr_indx;
	
	private String psr_nam;
	private short opt_flg;
	
	private int totp_cnt;
	/**
	 * Element count for all seven arrays on both read and write, and addType maps each array
	 * attribute to this field.
	 */
	private int loop_cnt;

	private long[] pat_bgn;
	private long[] pat_end;
	private String[] pat_file;
	private String[] pat_lbl;
	private String[] file_uid;
	private String[] atpg_dsc;
	private String[] src_id;
	
	public int getRecordNumber() {
		return recordNumber;
	}
	
	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	/**
	 * Reading starts at the buffer's current position and no type header is consumed here, unlike
	 * writeRecord, which emits one. Each read advances the buffer, so the statement order must
	 * match the stream layout exactly.
	 */
	public void readRecord(final ByteBuffer bb) {
	   	try {
    		cont_flg = (short) bb.get();
    		psr_indx = FieldReader.readUnsignedShort(bb);
    		psr_nam = FieldReader.readVariableLengthString(bb);
    		opt_flg = (short) bb.get();
    		
    		totp_cnt = FieldReader.readUnsignedShort(bb);
    		// loop_cnt has to be read before the arrays because it sizes them. For example,
    		// loop_cnt 3 reads three begin values, three end values and three file names, then
    		// three of each optional array that is present.
    		loop_cnt = FieldReader.readUnsignedShort(bb);
    		
    		pat_bgn = FieldReader.readUnsignedLongArray(bb, loop_cnt);
    		pat_end = FieldReader.readUnsignedLongArray(bb, loop_cnt);
    		
    		pat_file = FieldReader.readVariableLengthStringArray(bb, loop_cnt);
    		
    		// a set bit in opt_flg means the matching optional array is absent
    		if (!BitArray.getFlag(opt_flg, 0)) {
                // When bit 0 is set, nothing is consumed and pat_lbl keeps its previous value
                // (null on a fresh record), so the next read starts on the following array.
                pat_lbl = FieldReader.readVariableLengthStringArray(bb, loop_cnt);
            }
    		
    		if (!BitArray.getFlag(opt_flg, 1)) {
    			file_uid = FieldReader.readVariableLengthStringArray(bb, loop_cnt);
    		}
    		if (!BitArray.getFlag(opt_flg, 2)) {
    			atpg_dsc = FieldReader.readVariableLengthStringArray(bb, loop_cnt);
    		}
    		
    		if (!BitArray.getFlag(opt_flg, 3)) {
                src_id = FieldReader.readVariableLengthStringArray(bb, loop_cnt);
            }
    		
    	} catch(BufferUnderflowException b) {
    	    // The underflow is only printed and the method returns normally. Fields read before
    	    // the buffer ran short hold their new values, and the rest keep whatever they held
    	    // before.
    	    System.out.println("underflowed PSR");
    	}
	}
	
	/**
	 * The field order mirrors readRecord, so the bytes written after the two header bytes can be
	 * read back by it.
	 */
	public void writeRecord(SaveInfo saveInfo, final ByteBuffer bb) {
        // record type 1, subtype 90
        bb.put((byte) 1);
        bb.put((byte) 90);

        FieldReader.writeUnsignedByte(bb, cont_flg);
        FieldReader.writeUnsignedShort(bb, psr_indx);
        FieldReader.writeVariableLengthString(bb, psr_nam);
        FieldReader.writeUnsignedByte(bb, opt_flg);
        
        FieldReader.writeUnsignedShort(bb, totp_cnt);
        FieldReader.writeUnsignedShort(bb, loop_cnt);

        FieldReader.writeUnsignedLongArray(bb, loop_cnt, pat_bgn);
        FieldReader.writeUnsignedLongArray(bb, loop_cnt, pat_end);
        
        FieldReader.writeVariableLengthStringArray(bb, loop_cnt, pat_file);
        FieldReader.writeVariableLengthStringArray(bb, loop_cnt, pat_lbl);
        FieldReader.writeVariableLengthStringArray(bb, loop_cnt, file_uid);
        FieldReader.writeVariableLengthStringArray(bb, loop_cnt, atpg_dsc);
        FieldReader.writeVariableLengthStringArray(bb, loop_cnt, src_id);
	}
	
	public short getCont_flg() {
        return cont_flg;
    }

    public void setCont_flg(short cont_flg) {
        this.cont_flg = cont_flg;
    }

    public int getPsr_indx() {
        return psr_indx;
    }

    public void setPsr_indx(int psr_indx) {
        this.psr_indx = psr_indx;
    }

    public String getPsr_nam() {
        return psr_nam;
    }

    public void setPsr_nam(String psr_nam) {
        this.psr_nam = psr_nam;
    }

    public short getOpt_flg() {
        return opt_flg;
    }

    public void setOpt_flg(short opt_flg) {
        this.opt_flg = opt_flg;
    }

    public int getTotp_cnt() {
        return totp_cnt;
    }

    public void setTotp_cnt(int totp_cnt) {
        this.totp_cnt = totp_cnt;
    }

    public int getLoop_cnt() {
        return loop_cnt;
    }

    public void setLoop_cnt(int loop_cnt) {
        this.loop_cnt = loop_cnt;
    }

    public long[] getPat_bgn() {
        return pat_bgn;
    }

    /**
     * Indexed getters throw ArrayIndexOutOfBoundsException outside 0..length-1, and
     * NullPointerException when the array was never read or set.
     */
    public long getPat_bgn(int index) {
        return pat_bgn[index];
    }

    public void setPat_bgn(long[] pat_bgn) {
        this.pat_bgn = pat_bgn;
    }

    /**
     * Indexed setters write into the existing array and never grow it, so the array must first be
     * sized through readRecord or the whole-array setter.
     */
    public void setPat_bgn(int index,long pat_bgn) {
        this.pat_bgn[index] = pat_bgn;
    }

    public long[] getPat_end() {
        return pat_end;
    }

    public long getPat_end(int index) {
        return pat_end[index];
    }

    public void setPat_end(long[] pat_end) {
        this.pat_end = pat_end;
    }

    public void setPat_end(int index,long pat_end) {
        this.pat_end[index] = pat_end;
    }

    public String getPat_file(int index) {
        return pat_file[index];
    }
    
    public String[] getPat_file() {
        return pat_file;
    }

    public void setPat_file(String[] pat_file) {
        this.pat_file = pat_file;
    }
    
    public void setPat_file(int index, String pat_file) {
        this.pat_file[index] = pat_file;
    }

    public String[] getPat_lbl() {
        return pat_lbl;
    }

    public String getPat_lbl(int index) {
        return pat_lbl[index];
    }

    public void setPat_lbl(String[] pat_lbl) {
        this.pat_lbl = pat_lbl;
    }
    
    public void setPat_lbl(int index,String pat_lbl) {
        this.pat_lbl[index] = pat_lbl;
    }


    public String[] getFile_uid() {
        return file_uid;
    }

    public String getFile_uid(int index) {
        return file_uid[index];
    }

    public void setFile_uid(String[] file_uid) {
        this.file_uid = file_uid;
    }
    
    public void setFile_uid(int index,String file_uid) {
        this.file_uid[index] = file_uid;
    }

    public String[] getAtpg_dsc() {
        return atpg_dsc;
    }

    public String getAtpg_dsc(int index) {
        return atpg_dsc[index];
    }

    public void setAtpg_dsc(String[] atpg_dsc) {
        this.atpg_dsc = atpg_dsc;
    }
    
    public void setAtpg_dsc(int index,String atpg_dsc) {
        this.atpg_dsc[index] = atpg_dsc;
    }

    public String[] getSrc_id() {
        return src_id;
    }

    public void setSrc_id(String[] src_id) {
        this.src_id = src_id;
    }

    public void setSrc_id(int index, String value) {
        src_id[index] = value;
    }
    
    public String getSrc_id(int index) {
        return src_id[index];
    }

    /**
     * Example: index 5 and name SEQ1 give "Pattern Sequence Record index=5 name=SEQ1"; a null name
     * appends the text "null".
     */
    public String getDescription() {
        StringBuffer sb = new StringBuffer("Pattern Sequence Record index=");
		sb.append(psr_indx);
		sb.append(" name=");
		sb.append(psr_nam);
		return sb.toString();
    }

    public String getRecordType() {
		return recordType;
	}
	
	/**
	 * Ordering is by toString text, so this record sorts before a null argument. Because
	 * PSR.toString is constant, any two PSR records compare as 0.
	 */
	public int compareTo(DataRecord o) {
		if (o == null)
			return -1;
			
		return this.toString().compareTo(o.toString());
	}

    /**
     * Transient like recordNumber, so the link to the originating file is lost on serialization
     * and reads as null afterwards.
     */
    private transient DataFile sourceFile = null;
	
	static {
		// Runs once when the class is initialized, so the type is registered as soon as PSR is
		// first used.
		addType();
	}

    public DataFile getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(DataFile newSource) {
        sourceFile = newSource;
    }
    
    public String toString() {
        return "PSR";
    }
    
    /**
     * A LinkedHashSet keeps the attribute names in insertion order, which here follows the stream
     * order readRecord uses. arrayIndexFields pairs each array attribute with the name of the
     * field holding its length.
     */
    public static void addType() {
        LinkedHashSet<String> atts = new LinkedHashSet<String>();

        atts.add("cont_flg");
        atts.add("psr_indx");
        atts.add("psr_nam");
        atts.add("opt_flg");
        atts.add("totp_cnt");
        atts.add("loop_cnt");
        atts.add("pat_bgn");
        atts.add("pat_end");
        atts.add("pat_file");
        atts.add("pat_lbl");
        atts.add("file_uid");
        atts.add("atpg_dsc");
        atts.add("src_id");
        
        HashMap<String,String> arrayIndexFields = new HashMap<String,String>(4);

        arrayIndexFields.put("pat_bgn", "loop_cnt");
        arrayIndexFields.put("pat_end", "loop_cnt");
        arrayIndexFields.put("pat_file", "loop_cnt");
        arrayIndexFields.put("pat_lbl", "loop_cnt");
        arrayIndexFields.put("file_uid", "loop_cnt");
        arrayIndexFields.put("atpg_dsc", "loop_cnt");
        arrayIndexFields.put("src_id", "loop_cnt");

        // Registers the class together with its short name, long name, a UI class name given as a
        // string, and both collections built above.
        DataRecordTypeList.getInstance().addType(new DataRecordType(PSR.class, "PSR",
			"Pattern Sequence Record", "spry.ui.stdf.CreatePSR",
			atts, arrayIndexFields));
            
    }
}
