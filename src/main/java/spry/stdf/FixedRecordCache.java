package spry.stdf;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Logger;

import spry.model.util.ScratchDirectory;

/**
 * A file of fixed-size records in the {@link ScratchDirectory}, read through a window
 * of <code>cacheRecs</code> records held in memory. Writers usually append to the file
 * through their own stream (see {@link PartResultTable}), so the length of the file is
 * re-read whenever a record past the known end is asked for.
 */
public class FixedRecordCache {
	private static Logger logger = Logger.getLogger("spry.stdf");

	/** The window of cached records. */
	protected byte[] cache;
	/** Index of the first and last record held in {@link #cache}; -1 when nothing is cached. */
	protected long firstIndexCached = -1;
	protected long lastIndexCached = -1;
	/** Length of the file in bytes when last read; -1 when it must be re-read. */
	protected long cacheFileLength = -1;
	/** Number of whole records in the file when last read; -1 when it must be re-read. */
	protected long tableFileLength = -1;

	protected final int recordSize;
	private final int cacheRecs;
	private final File file;
	private final boolean nonPersistent;
	private transient RandomAccessFile raf;

	/**
	 * @param recSize size of one record in bytes
	 * @param cacheRecs number of records held in memory at a time
	 * @param srcName name of the source data file, used to name the cache file
	 * @param suffix suffix of the cache file, e.g. ".ptr"
	 * @param nonPersistent if true the file gets a unique name and is deleted on {@link #close()} and on exit
	 */
	public FixedRecordCache(int recSize, int cacheRecs, String srcName, String suffix, boolean nonPersistent) throws IOException {
		this.recordSize = recSize;
		this.cacheRecs = cacheRecs;
		this.nonPersistent = nonPersistent;
		this.cache = new byte[recSize * cacheRecs];
		File dir = ScratchDirectory.getInstance().getScratchDir();
		if (nonPersistent) {
			String prefix = srcName.length() < 3 ? srcName + "_qc" : srcName;
			file = File.createTempFile(prefix, suffix, dir);
			file.deleteOnExit();
		} else {
			file = new File(dir, srcName + suffix);
		}
	}

	public File getFile() {
		return file;
	}

	private RandomAccessFile open() throws IOException {
		if (raf == null) {
			raf = new RandomAccessFile(file, "rw");
		}
		return raf;
	}

	/** Re-reads the length of the file, which other streams may have appended to. */
	private long readRecordCount() throws IOException {
		cacheFileLength = file.length();
		tableFileLength = cacheFileLength / recordSize;
		return tableFileLength;
	}

	/**
	 * Copies record <code>index</code> into <code>dest</code>.
	 * @return false if the file holds no such record
	 */
	public synchronized boolean getRecord(long index, byte[] dest) {
		if (index < 0) {
			return false;
		}
		if (index < firstIndexCached || index > lastIndexCached) {
			if (!retrieveData(index, index, 1)) {
				return false;
			}
		}
		System.arraycopy(cache, (int) ((index - firstIndexCached) * recordSize), dest, 0, recordSize);
		return true;
	}

	/**
	 * Loads the window of records starting at <code>startIndex</code>.
	 * @return true if records <code>index</code> to <code>index + count - 1</code> are now cached
	 */
	protected synchronized boolean retrieveData(long startIndex, long index, int count) {
		try {
			long records = tableFileLength;
			if (records < 0 || index + count > records) {
				records = readRecordCount();
			}
			if (startIndex < 0 || startIndex >= records) {
				return false;
			}
			int n = (int) Math.min(cacheRecs, records - startIndex);
			RandomAccessFile f = open();
			f.seek(startIndex * recordSize);
			f.readFully(cache, 0, n * recordSize);
			firstIndexCached = startIndex;
			lastIndexCached = startIndex + n - 1;
		} catch (IOException e) {
			logger.warning("Could not read " + file + ": " + e);
			clearCache();
			return false;
		}
		return index >= firstIndexCached && index + count - 1 <= lastIndexCached;
	}

	/**
	 * Writes record <code>index</code> (replacing it, or appending when it is the next one)
	 * and keeps the cached window in step.
	 */
	public synchronized void setRecord(int index, byte[] record) {
		try {
			RandomAccessFile f = open();
			f.seek((long) index * recordSize);
			f.write(record, 0, recordSize);
		} catch (IOException e) {
			logger.warning("Could not write record " + index + " to " + file + ": " + e);
			return;
		}
		if (index >= firstIndexCached && index <= lastIndexCached) {
			System.arraycopy(record, 0, cache, (int) ((index - firstIndexCached) * recordSize), recordSize);
		}
		if (index >= tableFileLength) {
			tableFileLength = -1;
			cacheFileLength = -1;
		}
	}

	/** Forgets the cached window and the file length, e.g. after the file was appended to. */
	public synchronized void clearCache() {
		firstIndexCached = -1;
		lastIndexCached = -1;
		cacheFileLength = -1;
		tableFileLength = -1;
	}

	/** Brings the cache in step with the file after a writer has finished with it. */
	public synchronized void sync() {
		clearCache();
	}

	/** Closes the file; a non-persistent file is deleted. */
	public synchronized void close() {
		clearCache();
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				logger.info(e.toString());
			}
			raf = null;
		}
		if (nonPersistent) {
			file.delete();
		}
	}
}
