/*
 * Holds one test synopsis record, which carries the counts, timing and statistics of a single test
 * for one head and site. readRecord fills the fields from a ByteBuffer in a fixed order, and
 * writeRecord writes a two-byte header followed by the same fields in the same order. The opt_flag
 * byte is read and changed through paired bit accessors. When a Test is attached with setTest, the
 * number and name getters report that Test's values instead of the parsed ones. Loading the class
 * registers the record type and its ordered attribute names with the shared DataRecordTypeList
 * instance.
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
import spry.model.AbstractLotInsertionSummary;
import spry.model.Test;

public class TSR extends AbstractLotInsertionSummary implements DataRecord
{
	private static final long INVALID_VALUE = 4294967295L;
	private static final long serialVersionUID = 1L;
	/**
	 * Returned by getRecordType, and the same text as the type name registered in addType.
	 */
	private final String recordType = "TSR";
	
	private long fail_cnt;
	private float tst_sqrs;
	private float test_min;
	private float test_tim;
	private long test_num;
	private short opt_flag;
	private String test_nam;
	private long exec_cnt;
	private String test_lbl;
	private float test_max;
	private String test_typ;
	private long alrm_cnt;
	private short site_num;
	private float tst_sums;
	private String seq_name;
	private short head_num;


	/**
	 * Transient like the median, test and sourceFile fields, so Java serialization keeps only the
	 * parsed record fields.
	 */
	transient private int recordNumber;

	public long getFail_cnt() {
		return fail_cnt;
	}

	public void setFail_cnt(long newValue) {
		this.fail_cnt = newValue;
	}

	public float getTst_sqrs() {
		return tst_sqrs;
	}

	public void setTst_sqrs(float newValue) {
		this.tst_sqrs = newValue;
	}

	public float getTest_min() {
		return test_min;
	}

	public void setTest_min(float newValue) {
		this.test_min = newValue;
	}

	public float getTest_tim() {
		return test_tim;
	}

	public void setTest_tim(float newValue) {
		this.test_tim = newValue;
	}

	/**
	 * An attached Test takes precedence, so after setTest a later setTest_num is not seen here,
	 * although writeRecord and toString still use the stored field.
	 */
	public long getTest_num() {
		if (test != null) {
			return test.getNumber();
		}
		return test_num;
	}

	public void setTest_num(long newValue) {
		this.test_num = newValue;
	}

	public short getOpt_flag() {
		return opt_flag;
	}

	public void setOpt_flag(short newValue) {
		this.opt_flag = newValue;
	}

	/**
	 * Same precedence as getTest_num: the Test's name is returned while one is attached, and the
	 * parsed test_nam is returned otherwise.
	 */
	public String getTest_nam() {
		if (test != null) {
			return test.getName();
		}
		return test_nam;
	}

	public void setTest_nam(String newValue) {
		this.test_nam = newValue;
	}

	public long getExec_cnt() {
		return exec_cnt;
	}

	public void setExec_cnt(long newValue) {
		this.exec_cnt = newValue;
	}

	public String getTest_lbl() {
		return test_lbl;
	}

	public void setTest_lbl(String newValue) {
		this.test_lbl = newValue;
	}

	public float getTest_max() {
		return test_max;
	}

	public void setTest_max(float newValue) {
		this.test_max = newValue;
	}

	public String getTest_typ() {
		return test_typ;
	}

	public void setTest_typ(String newValue) {
		this.test_typ = newValue;
	}

	public long getAlrm_cnt() {
		return alrm_cnt;
	}

	public void setAlrm_cnt(long newValue) {
		this.alrm_cnt = newValue;
	}

	public short getSite_num() {
		return site_num;
	}

	public void setSite_num(short newValue) {
		this.site_num = newValue;
	}

	public float getTst_sums() {
		return tst_sums;
	}

	public void setTst_sums(float newValue) {
		this.tst_sums = newValue;
	}

	public String getSeq_name() {
		return seq_name;
	}

	public void setSeq_name(String newValue) {
		this.seq_name = newValue;
	}

	public short getHead_num() {
		return head_num;
	}

	public void setHead_num(short newValue) {
		this.head_num = newValue;
	}

	public int getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	/**
	 * Each flag pair tests and changes one bit of opt_flag; this pair uses bit 0.
	 */
	public boolean isTestMinInvalid() {
		return 0 != (opt_flag & 0x1);
	}
	
	public void setTestMinInvalid(boolean newValue) {
		if (newValue) {
			this.opt_flag |= 0x1;
		}
		else {
			// The 0xFE mask clears bit 0 and every bit above bit 7. For example, a flag read as
			// byte 0x81 is stored as -127, and clearing bit 0 leaves 0x80, which is 128.
			this.opt_flag &= 0xFE;
		}	
	}
	
	public boolean isTestSqrsInvalid() {
		return 0 != (opt_flag & 0x20);
	}
	
	public void setTestSqrsInvalid(boolean newValue) {
		if (newValue) {
			this.opt_flag |= 0x20;
		}
		else {
			this.opt_flag &= 0xDF;
		}
	}
	
	public boolean isReserved3() {
		return 0 != (opt_flag & 0x80);
	}
	
	public void setReserved3(boolean newValue) {
		if (newValue) {
			this.opt_flag |= 0x80;
		}
		else {
			this.opt_flag &= 0x7F;
		}
	}
	
	public boolean isTestSumsInvalid() {
		return 0 != (opt_flag & 0x10);
	}
	
	public void setTestSumsInvalid(boolean newValue) {
		if (newValue) {
			this.opt_flag |= 0x10;
		}
		else {
			this.opt_flag &= 0xEF;
		}
	}
	
	public boolean isTestMaxInvalid() {
		return 0 != (opt_flag & 0x2);
	}
	
	public void setTestMaxInvalid(boolean newValue) {
		if (newValue) {
			this.opt_flag |= 0x2;
		}
		else {
			this.opt_flag &= 0xFD;
		}
	}
	
	public boolean isTestTimeInvalidReserved() {
		return 0 != (opt_flag & 0x4);
	}
	
	public void setTestTimeInvalidReserved(boolean newValue) {
		if (newValue) {
			this.opt_flag |= 0x4;
		}
		else {
			this.opt_flag &= 0xFB;
		}
	}
	
	public boolean isReserved() {
		return 0 != (opt_flag & 0x8);
	}
	
	public void setReserved(boolean newValue) {
		if (newValue) {
			this.opt_flag |= 0x8;
		}
		else {
			this.opt_flag &= 0xF7;
		}
	}
	
	public boolean isReserved2() {
		return 0 != (opt_flag & 0x40);
	}
	
	public void setReserved2(boolean newValue) {
		if (newValue) {
			this.opt_flag |= 0x40;
		}
		else {
			this.opt_flag &= 0xBF;
		}
	}

	/**
	 * Median values are not part of readRecord or writeRecord, so they stay 0 and are marked
	 * invalid until a caller sets them.
	 */
	transient private float test_median = 0;
	transient private boolean test_median_invalid = true;
	
	/**
	 * @return float
	 */
	public float getTestMedian() {
		return test_median;
	}


	/**
	 * Sets the test_median.
	 * @param newValue The test_median to set
	 */
	public void setTestMedian(float newValue) {
		this.test_median = newValue;
	}


	/**
	 * @return boolean
	 */
	public boolean isTestMedianInvalid() {
		return test_median_invalid;
	}
	
	/**
	 * Sets the test_median_invalid.
	 * @param newValue The test_median_invalid to set
	 */
	public void setTestMedianInvalid(boolean newValue) {
		this.test_median_invalid = newValue;
	}	
	
	
	/**
	 * Not serialized. While it is non-null, getTest_num and getTest_nam delegate to it.
	 */
	transient private Test test;
	
	public Test getTest() {
		return this.test;
	}
	
	public void setTest(Test test) {
		this.test = test;
	}

	/* (non-Javadoc)
	 * @see spry.input.DataRecord#readRecord(java.nio.ByteBuffer)
	 */
	public void readRecord(ByteBuffer bb) {
		// Fields are read strictly in sequence, so the order here must match writeRecord and
		// addType. If the buffer ends early, every field read before that point keeps its new
		// value.
		try {
			head_num = FieldReader.readUnsignedByte(bb);
			site_num = FieldReader.readUnsignedByte(bb);
			// Test type is a single-character fixed-length string.
			test_typ = FieldReader.readFixedLengthString(bb, 1);
			test_num = FieldReader.readUnsignedInt(bb);
			exec_cnt = FieldReader.readUnsignedInt(bb);
			fail_cnt = FieldReader.readUnsignedInt(bb);
			alrm_cnt = FieldReader.readUnsignedInt(bb);
			test_nam = FieldReader.readVariableLengthString(bb);
			seq_name = FieldReader.readVariableLengthString(bb);
			test_lbl = FieldReader.readVariableLengthString(bb);
			// Casting the signed byte sign-extends it, so 0x80 through 0xFF become negative
			// shorts. The bit tests still work because every mask stays inside the low 8 bits.
			opt_flag = (short)bb.get();
			test_tim = bb.getFloat();
			test_min = bb.getFloat();
			test_max = bb.getFloat();
			tst_sums = bb.getFloat();
			tst_sqrs = bb.getFloat();
		}
		catch (BufferUnderflowException e) {
			// truncated record: optional trailing fields keep their defaults
		}
	}

	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// readRecord does not consume these two header bytes, so it expects a buffer already
		// positioned at head_num.
		bb.put((byte)10); // record type
		bb.put((byte)30); // TSR record sub-type
		FieldReader.writeUnsignedByte(bb, this.head_num);
		FieldReader.writeUnsignedByte(bb, this.site_num);
		FieldReader.writeFixedLengthString(bb, this.test_typ, 1);
		FieldReader.writeUnsignedInt(bb, this.test_num);
		FieldReader.writeUnsignedInt(bb, this.exec_cnt);
		FieldReader.writeUnsignedInt(bb, this.fail_cnt);
		FieldReader.writeUnsignedInt(bb, this.alrm_cnt);
		FieldReader.writeVariableLengthString(bb, this.test_nam);
		FieldReader.writeVariableLengthString(bb, this.seq_name);
		FieldReader.writeVariableLengthString(bb, this.test_lbl);
		FieldReader.writeUnsignedByte(bb, this.opt_flag);
		bb.putFloat(this.test_tim);
		bb.putFloat(this.test_min);
		bb.putFloat(this.test_max);
		bb.putFloat(this.tst_sums);
		bb.putFloat(this.tst_sqrs);
		
	}

	/* (non-Javadoc)
	 * @see spry.input.DataRecord#getDescription()
	 */
	public String getDescription() {
		// Only the test number and the stored name follow the prefix, because the text comes from
		// toString.
		return "Test Synopsis "+this.toString();
	}

	/* (non-Javadoc)
	 * @see spry.input.DataRecord#getRecordType()
	 */
	public String getRecordType() {
		return recordType;
	}

	/**
	 * A null argument returns -1, so this record orders before it. Otherwise records are compared
	 * as text, so test_num 10 orders before 9 because '1' is less than '9'.
	 */
	public int compareTo(DataRecord o) {
		if (o == null) return -1;
		
		return this.toString().compareTo(o.toString());
	}
	
	/**
	* sourceFile - DataFile that the record was read from
	*/
	transient private DataFile sourceFile = null;
	
	/**
	 * @return DataFile
	 */
	public DataFile getSourceFile() {
		return sourceFile;
	}

	/**
	 * Sets the sourceFile.
	 * @param newSource The sourceFile to set
	 */
	public void setSourceFile(DataFile newSource) {
		this.sourceFile = newSource;
	}
	
	/**
	 * Reads the fields directly rather than through the getters, so an attached Test does not
	 * change this text.
	 */
	public String toString() {
		StringBuffer value = new StringBuffer();
		
		value.append(" test_num=").append(this.test_num);
		value.append(" test_nam=").append(this.test_nam);
		
		return value.toString();
	}

	//-------------------------------------------------
	//Type Definitions
	//-------------------------------------------------
	
	/* Add a new record to the DataRecordTypeList
	 */
	static {
		// Runs once when the class is initialized, so the type is registered as soon as TSR is
		// first loaded.
		addType();		
	}
	
	/**
	 * Register the type with the DataRecordTypeList
	 */
	public static void addType() {
		// LinkedHashSet keeps insertion order, so the attribute list follows the same field order
		// as readRecord and writeRecord, and any repeated name would be kept only once.
		LinkedHashSet<String> atts = new LinkedHashSet<String>();
		
		// atts.add(String) for each attribute type in record
		atts.add("head_num");
		atts.add("site_num");
		atts.add("test_typ");
		atts.add("test_num");
		atts.add("exec_cnt");
		atts.add("fail_cnt");
		atts.add("alrm_cnt");
		atts.add("test_nam");
		atts.add("seq_name");
		atts.add("test_lbl");
		atts.add("opt_flag");
		atts.add("test_tim");
		atts.add("test_min");
		atts.add("test_max");
		atts.add("tst_sums");
		atts.add("tst_sqrs");
		
		// this attribute is used to show the new record type in the
		// save data dialog tree, create a new record dialog ,
		// and show the record names in the summary.
		// Create, update, and edit dialogs, and table properties must be
		// implemented in the UI tier
		DataRecordTypeList.getInstance().addType(
				new DataRecordType(
				TSR.class,  
				"TSR", 
				"Test Synopsis Record",
				"spry.ui.stdf.CreateTSR",
				atts));


	}	
	
}
