package spry.input;

import java.nio.ByteBuffer;
import java.util.TreeSet;

/**
 * This represents all the records that have been skipped due to a {@link RecordFilter}. It is basically a counter of the number of records seen. The number of records and the length of the skipped records is kept track of.
 */
public class SkippedDataRecord implements DataRecord, Comparable<DataRecord> {
	/** Need this for the serialVersionUID in {@link DataRecord}. */
	private static final long serialVersionUID = 1L;
	private int recordNumber;
	private long startOffset;
	private long dataLength;
	private DataFile dataFile;
	int recordsSkipped;

	static {
		final DataRecordType skippedRecord = new DataRecordType(SkippedDataRecord.class, "Skipped Records",
		    "Skipped Records in Data File", null, new TreeSet<>());
		skippedRecord.setUserCreatable(false);
		DataRecordTypeList.getInstance().addType(skippedRecord);
	}

	/**
	 * Construct a filtered data record with the passed start.
	 *
	 * @param offset
	 *          the start offset for the filtered data.
	 */
	public SkippedDataRecord(long offset) {
		startOffset = offset;
		recordNumber = 0;
		dataLength = 0;
		recordsSkipped = 0;
	}

	@Override
	public int getRecordNumber() {
		return recordNumber;
	}

	@Override
	public void setRecordNumber(int value) {
		recordNumber = value;
	}

	@Override
	public String getRecordType() {
		return "FilteredData";
	}

	@Override
	public String getDescription() {
		return "Filtered Data";
	}

	@Override
	public DataFile getSourceFile() {
		return dataFile;
	}

	@Override
	public void setSourceFile(DataFile newSourceFile) {
		this.dataFile = newSourceFile;
	}

	/**
	 * Add to the number of bytes in the skipped records.
	 *
	 * @param bytesToSkip
	 *          the number of bytes to add.
	 */
	public void addBytes(int bytesToSkip) {
		dataLength += bytesToSkip;
		recordsSkipped++;
	}

	@Override
	public void readRecord(ByteBuffer bb) {
		// Does nothing
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Does nothing
	}

	@Override
	public int compareTo(DataRecord record) {
		if ((record == null) || !(record instanceof SkippedDataRecord)) {
			return 0;
		} else {
			SkippedDataRecord other = (SkippedDataRecord) record;
			if (this.dataFile == other.dataFile) {
				if (startOffset < other.startOffset) {
					return -1;
				} else if (startOffset == other.startOffset) {
					return 0;
				} else {
					return 1;
				}
			}
			return dataFile.compareTo(other.dataFile);
		}
	}

	@Override
	public String toString() {
		return "Skipped " + recordsSkipped + " records and " + dataLength + " bytes.";
	}
}
