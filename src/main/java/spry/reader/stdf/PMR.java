/*
 * Maps a pin's index, channel type, names, head and site to and from a binary record, and
 * describes itself in the global record type list when the class is loaded. readRecord and
 * writeRecord handle the same fields in the same order: index, channel type, channel name,
 * physical name, logical name, head byte, site byte. Sorting and toString both rely on the channel
 * name.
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
import spry.model.Pin;
import spry.model.equipment.TesterHeadSiteHolder;
import spry.util.StringUtils;

public class PMR implements DataRecord, Pin, TesterHeadSiteHolder {

	private static final long serialVersionUID = 1L;

	private final String recordType = "PMR";
	private int chan_typ;
	private int pmr_indx;
	/**
	 * Head and site start at 1 and keep that value unless a setter or a complete readRecord
	 * replaces it.
	 */
	private short site_num = 1;
	private String log_nam;
	private String chan_nam;
	private String phy_nam;
	private short head_num = 1;
	/**
	 * Transient, so this and sourceFile come back as 0 and null after deserialization.
	 */
	private transient int recordNumber;
	


	public int getChan_typ() {
		return chan_typ;
	}
	public void setChan_typ(int newValue) {
		this.chan_typ = newValue;
	}
	
	public int getPmr_indx() {
		return pmr_indx;
	}
	public void setPmr_indx(int newValue) {
		this.pmr_indx = newValue;
	}
	
	public short getSite_num() {
		return site_num;
	}
	public void setSite_num(short newValue) {
		this.site_num = newValue;
	}
	
	public String getLog_nam() {
		return log_nam;
	}
	public void setLog_nam(String newValue) {
		this.log_nam = newValue;
	}
	
	public String getChan_nam() {
		return chan_nam;
	}
	public void setChan_nam(String newValue) {
		this.chan_nam = newValue;
	}
	
	public String getPhy_nam() {
		return phy_nam;
	}
	public void setPhy_nam(String newValue) {
		this.phy_nam = newValue;
	}
	
	public short getHead_num() {
		return head_num;
	}
	public void setHead_num(short newValue) {
		this.head_num = newValue;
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
		// On underflow the fields already read keep their new values and the rest stay as they
		// were; a buffer that ends after chan_nam leaves phy_nam and log_nam null and head and
		// site at 1.
		try {
			this.pmr_indx = FieldReader.readUnsignedShort(bb);
			this.chan_typ = FieldReader.readUnsignedShort(bb);
			this.chan_nam = FieldReader.readVariableLengthString(bb);
			this.phy_nam = FieldReader.readVariableLengthString(bb);
			this.log_nam = FieldReader.readVariableLengthString(bb);
			this.head_num = FieldReader.readUnsignedByte(bb);
			this.site_num = FieldReader.readUnsignedByte(bb);
		} catch (BufferUnderflowException bue) {
		}
	}
	

	
	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// readRecord does not read these two header bytes, so its caller must position the buffer
		// past them.
		bb.put((byte)1); //record type
		bb.put((byte)60); //record sub-type
		FieldReader.writeUnsignedShort(bb, this.pmr_indx);
		FieldReader.writeUnsignedShort(bb, this.chan_typ);
		FieldReader.writeVariableLengthString(bb, this.chan_nam);
		FieldReader.writeVariableLengthString(bb, this.phy_nam);
		FieldReader.writeVariableLengthString(bb, this.log_nam);
		FieldReader.writeUnsignedByte(bb, this.head_num);
		FieldReader.writeUnsignedByte(bb, this.site_num);
	}
	
	@Override
	public String getDescription() {
		// With pmr_indx 5 this yields "Pin 5 " followed by the formatted pin name.
		StringBuffer sb = new StringBuffer("Pin ");
		sb.append(pmr_indx).append(" ");
		sb.append(StringUtils.formatPinName(this));
		return sb.toString();
	}
	
	@Override
	public String getRecordType() {
		return this.recordType;
	}
	
	/**
	 * Compares toString values, which is chan_nam here; a null argument or a null name on the
	 * other side puts this record first, and equal names compare as 0.
	 */
	public int compareTo(DataRecord o) {
		if (o == null) return -1;
		String mine = this.toString();
		String theirs = o.toString();
		if (mine == null) return theirs == null ? 0 : 1;
		if (theirs == null) return -1;
		return mine.compareTo(theirs);
	}

	private transient DataFile sourceFile = null;
	@Override
	public DataFile getSourceFile() {
		return this.sourceFile;
	}

	
	@Override
	public void setSourceFile(DataFile newSource) {
		this.sourceFile = newSource;
	}

	
	@Override
	public String toString() {
		return this.chan_nam;
	}
	
	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<String>();
		// LinkedHashSet keeps these names in the order the fields are read and written.
		atts.add("pmr_indx");atts.add("chan_typ");atts.add("chan_nam");atts.add("phy_nam");
		atts.add("log_nam");atts.add("head_num");atts.add("site_num");
		DataRecordTypeList.getInstance().addType(new DataRecordType(
				PMR.class, "PMR","Pin Map Record","spry.ui.stdf.CreatePMR",atts));
	}
	
	static {addType();};
	
}
