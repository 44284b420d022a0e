/*
 * Holds one site description record: a head number, a site group, a counted list of site numbers
 * and sixteen variable-length strings. readRecord decodes these from a ByteBuffer in a fixed
 * order. writeRecord writes two header bytes and then the same fields in the same order, so any
 * change to one order must be made in the other. When the class loads, a static initializer
 * registers the type's attribute names in the shared DataRecordTypeList, with site_num tied to
 * site_cnt as its count.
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

public class SDR implements spry.input.DataRecord {
	private static final long serialVersionUID = 1L;
	/**
	 * Constant value returned by getRecordType.
	 */
	private final  String recordType = "SDR";
	private java.lang.String extr_typ;
	private java.lang.String lasr_typ;
	private java.lang.String card_typ;
	private java.lang.String cabl_typ;
	private java.lang.String card_id;
	private java.lang.String load_id;
	private java.lang.String dib_id;
	private java.lang.String hand_id;
	private java.lang.String lasr_id;
	/**
	 * Stays null until readRecord or a setter fills it; readRecord sizes it from site_cnt.
	 */
	private short[] site_num;
	private java.lang.String cabl_id;
	private java.lang.String dib_typ;
	private java.lang.String hand_typ;
	/**
	 * Count read just before site_num; it sets how many entries readRecord reads, writeRecord
	 * writes and getDescription prints.
	 */
	private short site_cnt;
	private java.lang.String extr_id;
	private java.lang.String cont_id;
	private java.lang.String cont_typ;
	private java.lang.String load_typ;
	private short site_grp;
	private short head_num;

public java.lang.String getExtr_typ() {
return extr_typ;
}
public void setExtr_typ ( java.lang.String newValue){
	 extr_typ = newValue;
}
public java.lang.String getLasr_typ() {
return lasr_typ;
}
public void setLasr_typ ( java.lang.String newValue){
	 lasr_typ = newValue;
}
public java.lang.String getCard_typ() {
return card_typ;
}
public void setCard_typ ( java.lang.String newValue){
	 card_typ = newValue;
}
public java.lang.String getCabl_typ() {
return cabl_typ;
}
public void setCabl_typ ( java.lang.String newValue){
	 cabl_typ = newValue;
}
public java.lang.String getCard_id() {
return card_id;
}
public void setCard_id ( java.lang.String newValue){
	 card_id = newValue;
}
public java.lang.String getLoad_id() {
return load_id;
}
public void setLoad_id ( java.lang.String newValue){
	 load_id = newValue;
}
public java.lang.String getDib_id() {
return dib_id;
}
public void setDib_id ( java.lang.String newValue){
	 dib_id = newValue;
}
public java.lang.String getHand_id() {
return hand_id;
}
public void setHand_id ( java.lang.String newValue){
	 hand_id = newValue;
}
public java.lang.String getLasr_id() {
return lasr_id;
}
public void setLasr_id ( java.lang.String newValue){
	 lasr_id = newValue;
}
/**
 * Throws if site_num is still null or the index is outside the array.
 */
public short getSite_num(final int index) {
return site_num[index];
}
/**
 * Returns the array itself, so changes made by a caller change this record.
 */
public short[] getSite_num() { return site_num;}
public void setSite_num(final int index,  short newValue){
	 site_num[index] = newValue;
}
/**
 * Does not update site_cnt, which writeRecord and getDescription use as the length, so set both
 * together.
 */
public void setSite_num( short[] newValue){
	 site_num = newValue;
}
public java.lang.String getCabl_id() {
return cabl_id;
}
public void setCabl_id ( java.lang.String newValue){
	 cabl_id = newValue;
}
public java.lang.String getDib_typ() {
return dib_typ;
}
public void setDib_typ ( java.lang.String newValue){
	 dib_typ = newValue;
}
public java.lang.String getHand_typ() {
return hand_typ;
}
public void setHand_typ ( java.lang.String newValue){
	 hand_typ = newValue;
}
public short getSite_cnt() {
return site_cnt;
}
public void setSite_cnt ( short newValue){
	 site_cnt = newValue;
}
public java.lang.String getExtr_id() {
return extr_id;
}
public void setExtr_id ( java.lang.String newValue){
	 extr_id = newValue;
}
public java.lang.String getCont_id() {
return cont_id;
}
public void setCont_id ( java.lang.String newValue){
	 cont_id = newValue;
}
public java.lang.String getCont_typ() {
return cont_typ;
}
public void setCont_typ ( java.lang.String newValue){
	 cont_typ = newValue;
}
public java.lang.String getLoad_typ() {
return load_typ;
}
public void setLoad_typ ( java.lang.String newValue){
	 load_typ = newValue;
}
public short getSite_grp() {
return site_grp;
}
public void setSite_grp ( short newValue){
	 site_grp = newValue;
}
public short getHead_num() {
return head_num;
}
public void setHead_num ( short newValue){
	 head_num = newValue;
}

/**
 * Transient, so it is not kept when the object is serialized.
 */
private transient int recordNumber;
public int getRecordNumber() { return recordNumber;}
public void setRecordNumber(final int recordNumber) { this.recordNumber = recordNumber;}
/**
 * Only the string fields can be looked up by name; the numeric fields, site_num and unknown names
 * fall to default and give null.
 */
public Object getField(final String name) {
switch (name) {
	case "extr_typ": return extr_typ;
	case "lasr_typ": return lasr_typ;
	case "card_typ": return card_typ;
	case "cabl_typ": return cabl_typ;
	case "card_id": return card_id;
	case "load_id": return load_id;
	case "dib_id": return dib_id;
	case "hand_id": return hand_id;
	case "lasr_id": return lasr_id;
	case "cabl_id": return cabl_id;
	case "dib_typ": return dib_typ;
	case "hand_typ": return hand_typ;
	case "extr_id": return extr_id;
	case "cont_id": return cont_id;
	case "cont_typ": return cont_typ;
	case "load_typ": return load_typ;
	default: return null;
}
}

/**
 * Fields are read in the same order writeRecord writes them. If a read throws
 * BufferUnderflowException, the fields already read keep their new values and the rest keep their
 * earlier values, which are null or zero on a fresh record.
 */
public void readRecord(final ByteBuffer bb) {
try {
	head_num = FieldReader.readUnsignedByte(bb);
	site_grp = FieldReader.readUnsignedByte(bb);
	site_cnt = FieldReader.readUnsignedByte(bb);
	// Depends on site_cnt being read first, since that value gives the number of entries.
	site_num = FieldReader.readUnsignedByteArray(bb, site_cnt);
	hand_typ = FieldReader.readVariableLengthString(bb);
	hand_id = FieldReader.readVariableLengthString(bb);
	card_typ = FieldReader.readVariableLengthString(bb);
	card_id = FieldReader.readVariableLengthString(bb);
	load_typ = FieldReader.readVariableLengthString(bb);
	load_id = FieldReader.readVariableLengthString(bb);
	dib_typ = FieldReader.readVariableLengthString(bb);
	dib_id = FieldReader.readVariableLengthString(bb);
	cabl_typ = FieldReader.readVariableLengthString(bb);
	cabl_id = FieldReader.readVariableLengthString(bb);
	cont_typ = FieldReader.readVariableLengthString(bb);
	cont_id = FieldReader.readVariableLengthString(bb);
	lasr_typ = FieldReader.readVariableLengthString(bb);
	lasr_id = FieldReader.readVariableLengthString(bb);
	extr_typ = FieldReader.readVariableLengthString(bb);
	extr_id = FieldReader.readVariableLengthString(bb);
} catch (BufferUnderflowException e) {
	// buffer was not large enough to read all of the fields, so we just return
}
}

public void writeRecord(final spry.input.SaveInfo saveInfo, final ByteBuffer bb) {
	bb.put((byte)1);
	bb.put((byte)80); //  record type and subtype
	FieldReader.writeUnsignedByte(bb, head_num);
	FieldReader.writeUnsignedByte(bb, site_grp);
	FieldReader.writeUnsignedByte(bb, site_cnt);
	// When site_num was never set, a zeroed array of site_cnt entries is stored and written, so
	// the output still holds as many entries as the count says; a negative count leaves it null.
	if (site_num==null && site_cnt >= 0)
		site_num = new short[site_cnt];
	FieldReader.writeUnsignedByteArray(bb, site_cnt, site_num);
	FieldReader.writeVariableLengthString(bb, hand_typ);
	FieldReader.writeVariableLengthString(bb, hand_id);
	FieldReader.writeVariableLengthString(bb, card_typ);
	FieldReader.writeVariableLengthString(bb, card_id);
	FieldReader.writeVariableLengthString(bb, load_typ);
	FieldReader.writeVariableLengthString(bb, load_id);
	FieldReader.writeVariableLengthString(bb, dib_typ);
	FieldReader.writeVariableLengthString(bb, dib_id);
	FieldReader.writeVariableLengthString(bb, cabl_typ);
	FieldReader.writeVariableLengthString(bb, cabl_id);
	FieldReader.writeVariableLengthString(bb, cont_typ);
	FieldReader.writeVariableLengthString(bb, cont_id);
	FieldReader.writeVariableLengthString(bb, lasr_typ);
	FieldReader.writeVariableLengthString(bb, lasr_id);
	FieldReader.writeVariableLengthString(bb, extr_typ);
	FieldReader.writeVariableLengthString(bb, extr_id);
}

/**
 * Loops to site_cnt, not to the array length. For example, head_num 1, site_cnt 2 and site_num
 * {0,3} give "Site Description Record head=1 sites 0,3".
 */
public String getDescription() {
	StringBuffer sb = new StringBuffer("Site Description Record head=");
	sb.append(this.head_num);
	sb.append(" sites ");
	for (int i=0; i < this.site_cnt; i++) {
		if (i > 0) sb.append(",");
		sb.append(this.site_num[i]);
	}
	return sb.toString();
}

public String getRecordType() { return recordType;}


/**
 * Orders by toString text and sorts a null argument first. Because toString is the constant "SDR",
 * any two SDR records compare as equal.
 */
public int compareTo(final DataRecord o) {
	if (o == null)
		return -1;
	return toString().compareTo(o.toString());
}

/**
 * Transient like recordNumber, so the link to the source file is not serialized.
 */
private transient DataFile sourceFile = null;
static { addType(); }


public DataFile getSourceFile() { return sourceFile;}

public void setSourceFile(final DataFile newSource) { this.sourceFile = newSource;}

public String toString() { return "SDR"; }

/**
 * Runs once from the static initializer when the class is initialized. The attribute names are
 * added in read order, and LinkedHashSet keeps that order for whoever lists them. The map names
 * site_cnt as the field that gives site_num's length.
 */
public static void addType() {
	LinkedHashSet<String> atts = new LinkedHashSet<String>();
	atts.add("head_num");
	atts.add("site_grp");
	atts.add("site_cnt");
	atts.add("site_num");
	atts.add("hand_typ");
	atts.add("hand_id");
	atts.add("card_typ");
	atts.add("card_id");
	atts.add("load_typ");
	atts.add("load_id");
	atts.add("dib_typ");
	atts.add("dib_id");
	atts.add("cabl_typ");
	atts.add("cabl_id");
	atts.add("cont_typ");
	atts.add("cont_id");
	atts.add("lasr_typ");
	atts.add("lasr_id");
	atts.add("extr_typ");
	atts.add("extr_id");
	
	HashMap<String, String> arrayIndexFields = new HashMap<>(4); arrayIndexFields.put("site_num", "site_cnt");
	DataRecordTypeList.getInstance().addType(new DataRecordType(SDR.class, "SDR", "Site Description Record",  
	 "spry.ui.stdf.CreateSDR", atts, arrayIndexFields));
}
}
