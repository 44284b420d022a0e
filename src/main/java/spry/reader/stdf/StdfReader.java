package spry.reader.stdf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.DataFileReaderFactory;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.util.ErrorStore;
import spry.util.TooManyErrorsException;

/**
 * Reads an STDF V4 file record by record: the header (U*2 length, type, subtype) and then the body,
 * in the byte order given by FAR.CPU_TYPE (2 little-endian, otherwise big-endian, as RecordSaver writes).
 * Each record goes to the StdfUser (by default a SimpleStdfUser), and each record it returns,
 * numbered from 1 in file order, to every RecordUser. Reading stops at the end of the file, when the
 * StdfUser is finished or when reading is aborted; then every finish() is called.
 * Headers of unknown record types are taken as corrupt bytes and skipped a byte at a time; a file
 * that ends inside a record is logged as a parse error. Both set getBytesSkipped().
 * Progress listeners get "bytesRead" (Long) while reading and "finished" at the end.
 */
public class StdfReader implements DataFileReader {
	private static final Logger logger = Logger.getLogger("spry.reader.stdf");
	private static final long PROGRESS_STEP = 1 << 16;
	private static BigInteger apiKey = null;

	static {
		DataFileReaderFactory.getInstance().registerReader(StdfReader.class, "stdf");
		DataFileReaderFactory.getInstance().registerReader(StdfReader.class, "std");
	}

	private StdfUser user = null;
	private final List<RecordUser> recordUsers = new ArrayList<>();
	private final PropertyChangeSupport progressSupport = new PropertyChangeSupport(this);
	private ErrorStore parseErrors = new ErrorStore(logger);
	private boolean bytesSkipped = false;
	private volatile boolean aborted = false;

	public StdfReader() {
	}

	/** Keeps the licence key of the API. */
	public static void setApiKey(BigInteger key) {
		apiKey = key;
	}

	public static void setApiKey(long key) {
		apiKey = BigInteger.valueOf(key);
	}

	/** @return true for the suffixes of STDF files ("std", "stdf", ...) */
	public static boolean isStdfSuffix(String suffix) {
		return suffix != null && suffix.toLowerCase().startsWith("std");
	}

	public void setUser(StdfUser user) {
		this.user = user;
	}

	@Override
	public void addRecordUser(RecordUser recordUser) {
		recordUsers.add(recordUser);
	}

	public void addProgressListener(PropertyChangeListener listener) {
		progressSupport.addPropertyChangeListener(listener);
	}

	public ErrorStore getParseErrors() {
		return parseErrors;
	}

	/** @return true when corrupt or incomplete bytes were skipped in the last file read */
	public boolean getBytesSkipped() {
		return bytesSkipped;
	}

	@Override
	public void abortReading() {
		aborted = true;
	}

	@Override
	public void readFile(InputStream is, DataFile dataFile) throws IOException, InvalidKeyException, TooManyErrorsException {
		InputStream in = new BufferedInputStream(is);
		StdfUser stdfUser = user != null ? user : new SimpleStdfUser();
		parseErrors = new ErrorStore(logger);
		bytesSkipped = false;
		aborted = false;

		ByteOrder order = ByteOrder.LITTLE_ENDIAN;
		byte[] header = new byte[4];
		long offset = 0;
		long corruptStart = -1;
		long nextProgress = PROGRESS_STEP;
		int recordNumber = 0;
		int headerBytes = readFully(in, header, 0, 4);
		while (headerBytes > 0 && !aborted && !stdfUser.isFinished()) {
			if (headerBytes < 4) {
				incomplete(dataFile, offset, "record header", headerBytes, 4);
				break;
			}
			short type = (short) (header[2] & 0xFF);
			short subType = (short) (header[3] & 0xFF);
			if (StdfRecordTypes.getId(type, subType) == StdfRecordTypes.UNKNOWN_TYPE && type != 180 && type != 181) {
				// not a record header: skip one byte and look again
				if (corruptStart < 0) {
					corruptStart = offset;
				}
				bytesSkipped = true;
				System.arraycopy(header, 1, header, 0, 3);
				offset++;
				if (readFully(in, header, 3, 1) < 1) {
					offset += 3;
					break;
				}
				continue;
			}
			if (corruptStart >= 0) {
				parseErrors.addError(String.format("Skipped %d corrupt bytes at offset %d of %s", offset - corruptStart,
						corruptStart, dataFile));
				corruptStart = -1;
			}

			byte[] body;
			int length;
			int bodyBytes;
			if (type == 0 && subType == 10) {
				// FAR: its first byte, CPU_TYPE, gives the byte order of the file
				byte[] cpuType = new byte[1];
				if (readFully(in, cpuType, 0, 1) < 1) {
					incomplete(dataFile, offset, "FAR", 0, 2);
					break;
				}
				order = cpuType[0] == 2 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
				length = ByteBuffer.wrap(header, 0, 2).order(order).getShort() & 0xFFFF;
				body = new byte[Math.max(length, 1)];
				body[0] = cpuType[0];
				bodyBytes = length < 1 ? 1 : 1 + readFully(in, body, 1, length - 1);
			} else {
				length = ByteBuffer.wrap(header, 0, 2).order(order).getShort() & 0xFFFF;
				body = new byte[length];
				bodyBytes = readFully(in, body, 0, length);
			}
			if (bodyBytes < length) {
				incomplete(dataFile, offset, "record " + type + "/" + subType, bodyBytes, length);
				break;
			}

			ByteBuffer bb = ByteBuffer.wrap(body, 0, length).order(order);
			DataRecord record = null;
			try {
				record = stdfUser.processRecord(length, type, subType, bb, offset);
			} catch (RuntimeException e) {
				parseErrors.addError(String.format("Cannot read record %d/%d at offset %d of %s: %s", type, subType,
						offset, dataFile, e));
			}
			if (record != null) {
				record.setRecordNumber(++recordNumber);
				record.setSourceFile(dataFile);
				for (RecordUser recordUser : recordUsers) {
					recordUser.processRecord(record, offset);
				}
			}

			offset += 4 + length;
			if (offset >= nextProgress) {
				progressSupport.firePropertyChange("bytesRead", null, Long.valueOf(offset));
				nextProgress = offset + PROGRESS_STEP;
			}
			headerBytes = readFully(in, header, 0, 4);
		}
		if (corruptStart >= 0) {
			parseErrors.addError(String.format("Skipped %d corrupt bytes at the end of %s", offset - corruptStart, dataFile));
		}

		stdfUser.finish();
		for (RecordUser recordUser : recordUsers) {
			recordUser.finish();
		}
		progressSupport.firePropertyChange("bytesRead", null, Long.valueOf(offset));
		progressSupport.firePropertyChange("finished", false, true);
	}

	private void incomplete(DataFile dataFile, long offset, String what, int read, int expected) {
		bytesSkipped = true;
		parseErrors.addError(String.format("%s ends inside a %s at offset %d: %d of %d bytes", dataFile, what, offset,
				read, expected));
	}

	/** Reads up to length bytes; fewer only at the end of the stream. */
	private static int readFully(InputStream in, byte[] buffer, int start, int length) throws IOException {
		int total = 0;
		while (total < length) {
			int count = in.read(buffer, start + total, length - total);
			if (count < 0) {
				break;
			}
			total += count;
		}
		return total;
	}
}
