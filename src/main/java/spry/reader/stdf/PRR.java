package spry.reader.stdf;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.DataHolder;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.AbstractPartInsertion;
import spry.model.util.SiteMatchPredicate;

/** Part Results Record. */
public class PRR extends AbstractPartInsertion implements DataRecord, SiteTaggedRecord {

	private static final long serialVersionUID = 1L;
	public static final String TEST_PLAN_DELIMITER = "Test Plan Delimiter";

	/** The type for STDF parts. */
	private final String recordType = "PRR";

	/** Part X coordinate. */
	private short x_coord;

	/** Software bin. */
	private int soft_bin;

	/** Hardware bin. */
	private int hard_bin;

	/** Part text. */
	private String part_txt;

	/**
	 * Part flags: 8 flag bits are defined as follows:
	 *
	 * <Table border=1 cellspacing=0 cellpadding=2 width=600>
	 * <tr><td width="15%" align=center><b>b7</b></td><td refw="85%">Reserved 3</td></tr>
	 * <tr><td align=center><b>b6</b></td><td refw="85%">Reserved 2</td></tr>
	 * <tr><td align=center><b>b5</b></td><td refw="85%">Reserved 1</td></tr>
	 * <tr><td align=center><b>b4</b></td><td refw="85%">Invalid part flag.</td></tr>
	 * <tr><td align=center><b>b3</b></td><td refw="85%">Part failed flag.</td></tr>
	 * <tr><td align=center><b>b2</b></td><td refw="85%">Abnormal test ending.</td></tr>
	 * <tr><td align=center><b>b1</b></td><td refw="85%">Retested part by X, Y coordinates.</td></tr>
	 * <tr><td align=center><b>b0</b></td><td refw="85%">Retested part by PART_ID.</td></tr>
	 * </table>
	 */
	private short part_flg;

	/** Unique part identifier. */
	private String part_id;

	/** Part repair information. */
	private String part_fix;

	/** Logical site number where this part was tested. Relates to PIR. */
	private short site_num;

	/** Number of tests executed. */
	private int num_test;

	/** Logical head number where this part was tested. Relates to PIR. */
	private short head_num;

	/** Part Y coordinate. */
	private short y_coord;

	/** Cache wafer lot for this Part. */
	private transient String waferLot = null;

	/** The stdf record number assigned to this PRR. */
	private transient int recordNumber;

	/** The PIR associated with this PRR. */
	private transient PIR matchedPir = null;

	/**
	 * Retrieves the X coordinate.
	 * @return Short Value
	 */
	public short getX_coord() {
		return x_coord;
	}

	/**
	 * Gets the X coordinate.
	 * @see #getX_coord()
	 */
	@Override
	public short getXLocation() {
		return getX_coord();
	}

	/**
	 * Sets the X coordinate. See x_coord.
	 * @param value the X coordinate
	 */
	public void setX_coord(final short value) {
		x_coord = value;
		determineValidXY();
		hashCode = -1;
	}

	/**
	 * Sets the X coordinate.
	 * @see #setX_coord(short)
	 */
	@Override
	public void setXLocation(final short newValue) {
		setX_coord(newValue);
	}

	/**
	 * gets the Software Bin information.
	 * @return Integer Value
	 */
	public int getSoft_bin() {
		return soft_bin;
	}

	/**
	 * Helper function regarding the setting of the software bin.
	 */
	public void setSoft_bin(final int value) {
		soft_bin = value;
		determineSoftBin();
	}

	/**
	 * Helper function regarding the setting of the hard bin.
	 */
	public void setHard_bin(final int value) {
		hard_bin = value;
		determineHardBin();
	}

	/**
	 * Retrieves information on the Part text.
	 * @return String containing the part text.
	 */
	public String getPart_txt() {
		return part_txt;
	}

	/**
	 * Sets the part_txt.
	 * @param value the part_txt to set.
	 */
	public void setPart_txt(final String value) {
		part_txt = value;
	}

	/** Physical 8 bit flags.
	 * @return value of the flags
	 */
	public short getPart_flg() {
		return part_flg;
	}

	/**
	 * Physical 8 bit flags. manual setter of this value.
	 * @param value
	 */
	public void setPart_flg(final short value) {
		part_flg = value;
	}

	/**
	 * part pass/fail flag.
	 * @return true if the part failed.
	 */
	@Override
	public boolean isPartFailed() {
		return 0 != (part_flg & 8);
	}

	/**
	 * Set the part failed on the STDF flag.
	 * @param value
	 */
	@Override
	public void setPartFailed(final boolean value) {
		if (value) {
			part_flg |= 8;
		} else {
			part_flg &= 0xf7;
		}
	}

	/**
	 * Invalid part flag.
	 * @return true if the invalid part flag is set.
	 */
	public boolean isPartFailedInvalid() {
		return 0 != (part_flg & 0x10);
	}

	/**
	 * Set the invalid part flag. See part_flg.
	 * @param value  Part Flag Value
	 */
	public void setPartFailedInvalid(final boolean value) {
		if (value) {
			part_flg |= 0x10;
		} else {
			part_flg &= 0xef;
		}
	}

	/**
	 * Invalid part flag.
	 * @return true if the invalid part flag is set.
	 */
	@Override
	public boolean isFailedInvalid() {
		return isPartFailedInvalid();
	}

	/**
	 * abnormal test ending.
	 * @return true if abnormal testing end, false if normal ending
	 */
	public boolean isAbnormalTestingEnd() {
		return 0 != (part_flg & 4);
	}

	/**
	 * Set the abormal test end on the STDF flag.
	 * @param value
	 */
	public void setAbnormalTestingEnd(final boolean value) {
		if (value) {
			part_flg |= 4;
		} else {
			part_flg &= 0xfb;
		}
	}

	/**
	 * Should this part be treated as a test problem.
	 * @return true if the test ended abnormally
	 */
	@Override
	public boolean isPartTestingAborted() {
		return isAbnormalTestingEnd();
	}

	/**
	 * Sets the mark for a test problem.
	 * @param value
	 */
	@Override
	public void setPartTestingAborted(final boolean value) {
		setAbnormalTestingEnd(value);
	}

	/**
	 * Given the part was retested, was the retest at the same X/Y location.
	 * @return true if retested by x/y
	 */
	public boolean isRetestedPartByXY() {
		return 0 != (part_flg & 2);
	}

	/**
	 * Sets the flag if this is a re-test by XY
	 * @param value
	 */
	public void setRetestedPartByXY(final boolean value) {
		if (value) {
			part_flg |= 2;
		} else {
			part_flg &= 0xfd;
		}
	}

	/**
	 * Is this a retested part by Partid
	 * @return true if retested by part id
	 */
	public boolean isRetestedPartByPartid() {
		return 0 != (part_flg & 1);
	}

	/**
	 * Sets the flag if this is a re-test by partid
	 * @param value
	 */
	public void setRetestedPartByPartid(final boolean value) {
		if (value) {
			part_flg |= 1;
		} else {
			part_flg &= 0xfe;
		}
	}

	/**
	 * Is this a retested part by Partid, XY or parent
	 */
	@Override
	public boolean isRetestedPart() {
		return isRetestedPartByXY() || isRetestedPartByPartid() || super.isRetestedPart();
	}

	/**
	 * Used to calculate the field reserved2 from stdf.
	 * @return diagnostic field 2
	 */
	public boolean isReserved2() {
		return 0 != (part_flg & 0x40);
	}

	/**
	 * See isReserved2.
	 *
	 * @param value
	 */
	public void setReserved2(final boolean value) {
		if (value) {
			part_flg |= 0x40;
		} else {
			part_flg &= 0xbf;
		}
	}

	/**
	 * Used to calculate the field reserved3 from stdf.
	 * @return diagnostic field 3
	 */
	public boolean isReserved3() {
		return 0 != (part_flg & 0x80);
	}

	/**
	 * See isReserved3.
	 *
	 * @param value
	 */
	public void setReserved3(final boolean value) {
		if (value) {
			part_flg |= 0x80;
		} else {
			part_flg &= 0x7f;
		}
	}

	/**
	 * Used to calculate the field reserved1 from stdf.
	 * @return diagnostic field 1
	 */
	public boolean isReserved1() {
		return 0 != (part_flg & 0x20);
	}

	/**
	 * See isReserved1.
	 *
	 * @param value
	 */
	public void setReserved1(final boolean value) {
		if (value) {
			part_flg |= 0x20;
		} else {
			part_flg &= 0xdf;
		}
	}

	/** Part unique identifier. */
	public String getPart_id() {
		return part_id;
	}

	/**
	 * Set the part_id value, which is the uniqueness id for a part.
	 * @param value as new uniqueness id. {@link #part_id getPart} for more info.
	 */
	public void setPart_id(final String value) {
		part_id = value;
	}

	/**
	 * Return the part_id.
	 */
	@Override
	public String getId() {
		return getPart_id();
	}

	@Override
	public void setId(final String id) {
		setPart_id(id);
	}

	/** Part repair information. */
	public String getPart_fix() {
		return part_fix;
	}

	/**
	 * Set the part_fix value, which describes repair information.
	 * @param value the new repair information. {@link #part_fix getPart} for more info.
	 */
	public void setPart_fix(final String value) {
		part_fix = value;
	}

	/**
	 * Physical bin number associated with the part's testing history.
	 * @return Value of the physical bin number
	 */
	public int getHard_bin() {
		return hard_bin;
	}

	/**
	 * Looks up the hardware bin for the hard bin number in the program's bin list.
	 */
	public HardBin determineHardBin() {
		if ((null != getInsertion()) && (null != getInsertion().getProgram())) {
			setHardwareBin(getInsertion().getProgram().getBinList().getHardwareBin(getHard_bin(), true));
			return getHardwareBin();
		} else {
			return null;
		}
	}

	/**
	 * Looks up the software bin for the soft bin number in the program's bin list.
	 */
	public SoftBin determineSoftBin() {
		if ((null != getInsertion()) && (null != getInsertion().getProgram())) {
			setSoftwareBin(getInsertion().getProgram().getBinList().getSoftwareBin(getSoft_bin(), true));
			return getSoftwareBin();
		} else {
			return null;
		}
	}

	/**
	 * Test site number where part was tested.
	 * @return test site number
	 */
	@Override
	public short getSite_num() {
		return site_num;
	}

	/**
	 * Set the site number.
	 */
	@Override
	public void setSite_num(final short value) {
		site_num = value;
	}

	/**
	 * Testing time for the tests run on this part.
	 * @return the testing time
	 */
	public long getTest_t() {
		return getTestTime();
	}

	/**
	 * Set the testing time.
	 * @param value
	 */
	public void setTest_t(final long value) {
		setTestTime(value);
	}

	/**
	 * Number of tests executed.
	 * @return count of tests executed.
	 */
	public int getNum_test() {
		return num_test;
	}

	/**
	 * Set the number of tests executed.
	 * @param value
	 */
	public void setNum_test(final int value) {
		num_test = value;
	}

	/**
	 * The tester head number for this test.
	 * @return the head number
	 */
	@Override
	public short getHead_num() {
		return head_num;
	}

	/**
	 * Set the tester head number for this test.
	 * @param value the head number
	 */
	@Override
	public void setHead_num(final short value) {
		head_num = value;
	}

	/**
	 * gets the Y coordinate.
	 * @return Short Value
	 */
	public short getY_coord() {
		return y_coord;
	}

	/**
	 * gets the Y coordinate.
	 */
	@Override
	public short getYLocation() {
		return getY_coord();
	}

	/**
	 * Sets the Y coordinate. See y_coord.
	 * @param value the Y coordinate
	 */
	public void setY_coord(final short value) {
		y_coord = value;
		determineValidXY();
		hashCode = -1;
	}

	/**
	 * Sets the Y coordinate.
	 */
	@Override
	public void setYLocation(final short newValue) {
		setY_coord(newValue);
	}

	@Override
	public int getRecordNumber() {
		return recordNumber;
	}

	@Override
	public void setRecordNumber(final int recordNumber) {
		this.recordNumber = recordNumber;
	}

	public String getWaferLot() {
		return waferLot;
	}

	public void setWaferLot(final String waferLot) {
		this.waferLot = waferLot;
	}

	/** Binary read of this class. */
	@Override
	public void readRecord(final ByteBuffer rawDataBuffer) {
		try {
			head_num = FieldReader.readUnsignedByte(rawDataBuffer);
			site_num = FieldReader.readUnsignedByte(rawDataBuffer);
			part_flg = rawDataBuffer.get();
			num_test = FieldReader.readUnsignedShort(rawDataBuffer);
			hard_bin = FieldReader.readUnsignedShort(rawDataBuffer);
			soft_bin = FieldReader.readUnsignedShort(rawDataBuffer);
			x_coord = rawDataBuffer.getShort();
			y_coord = rawDataBuffer.getShort();
			setTestTime(FieldReader.readUnsignedInt(rawDataBuffer));
			part_id = FieldReader.readVariableLengthString(rawDataBuffer);
			setPart_txt(FieldReader.readVariableLengthString(rawDataBuffer));
			part_fix = FieldReader.readVariableLengthString(rawDataBuffer);
		} catch (final BufferUnderflowException ex) {
			// Not enough data
		}
	}

	/**
	 * Writes itself to output.
	 */
	@Override
	public void writeRecord(final SaveInfo saveInfo, final ByteBuffer rawDataBuffer) {
		rawDataBuffer.put((byte) 5);
		rawDataBuffer.put((byte) 20);
		FieldReader.writeUnsignedByte(rawDataBuffer, head_num);
		FieldReader.writeUnsignedByte(rawDataBuffer, site_num);
		rawDataBuffer.put((byte) part_flg);
		FieldReader.writeUnsignedShort(rawDataBuffer, num_test);
		FieldReader.writeUnsignedShort(rawDataBuffer, hard_bin);
		FieldReader.writeUnsignedShort(rawDataBuffer, soft_bin);
		rawDataBuffer.putShort(x_coord);
		rawDataBuffer.putShort(y_coord);
		FieldReader.writeUnsignedInt(rawDataBuffer,  getTestTime());
		FieldReader.writeVariableLengthString(rawDataBuffer, part_id);
		FieldReader.writeVariableLengthString(rawDataBuffer, getPart_txt());
		FieldReader.writeVariableLengthString(rawDataBuffer, part_fix);
	}

	/**
	 * Retrieves the record type for this stdf object.
	 * @return String value- PRR
	 */
	@Override
	public String getRecordType() {
		return recordType;
	}

	private transient DataFile sourceFile = null;

	@Override
	public DataFile getSourceFile() {
		return sourceFile;
	}

	@Override
	public void setSourceFile(final DataFile newSource) {
		sourceFile = newSource;
	}

	@Override
	public int getResultCount() {
		return getNum_test();
	}

	@Override
	public String getComment() {
		return getPart_txt();
	}
	
	@Override
	public void setComment(final String value) {
		setPart_txt(value);
	}

	@Override
	public String getDescription() {
		if ((null != part_txt) && (!part_txt.isEmpty())) {
			return part_txt;
		} else {
			return super.getDescription();
		}
	}

	@Override
	public Iterable<? extends DataHolder> getSubList(final String listName) throws UnsupportedOperationException {
		//If we don't have a matched PIR record then return an empty list or else null pointer exception happens
		if (matchedPir == null) {
			return new LinkedList<DataHolder>();
		}
		
		// reach back to the pir records before us
		final Iterable<DataRecord> records = getPartResultList().getSubList(
				matchedPir.getRecordNumber(), getRecordNumber() - 1);
		if (listName.equals("Raw Records")) {
			return Iterables.filter(Iterables.filter(records, Predicates.or(new SiteMatchPredicate(this),
					Predicates.not(Predicates.instanceOf(SiteTaggedRecord.class)))), DataHolder.class);
		} else if (listName.equals("DTR Records")) {
			return Iterables.filter(records, DTR.class);
		}

		return super.getSubList(listName);
	}

	public void setMatchedPIR(final PIR value) {
		matchedPir = value;
	}

	/**
	 * @return the matchedPIR
	 */
	public PIR getMatchedPIR() {
		return matchedPir;
	}

	@Override
	public void setHeadSite(final TesterHeadSite headSite) {
		super.setHeadSite(headSite);

		// apply the site info to the record
		if (null != headSite) {
			site_num = headSite.getSiteNumber().shortValue();
			head_num = headSite.getHeadNumber().shortValue();
		}
	}
	
	public static void addType() {
		final LinkedHashSet<String> atts = new LinkedHashSet<>();

		atts.add("recordNumber");
		atts.add("head_num");
		atts.add("site_num");
		atts.add("part_flg");
		atts.add("hard_bin");
		atts.add("soft_bin");
		atts.add("x_coord");
		atts.add("y_coord");
		atts.add("test_t");
		atts.add("part_id");
		atts.add("part_txt");
		atts.add("partFailed");
		atts.add("partFailedInvalid");
		atts.add("retestedPart");
		atts.add("num_test");
		atts.add("observedTests");
		atts.add("part_fix");

		DataRecordTypeList.getInstance().addType(new DataRecordType(PRR.class, "PRR", "Part Results Record",
				"spry.ui.stdf.CreatePRR", atts));
	}

	static {
		addType();
	}
}
