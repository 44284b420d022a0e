package spry.stdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.model.util.ScratchDirectory;

public class FixedRecordCacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void useTemporaryScratchDirectory() {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
	}

	private static int read(FixedRecordCache cache, long index) {
		byte[] record = new byte[4];
		assertTrue("record " + index, cache.getRecord(index, record));
		return ByteBuffer.wrap(record).getInt();
	}

	/** A writer appends through its own stream after the window was read: the new records are found. */
	@Test
	public void readsRecordsAppendedAfterTheWindowWasLoaded() throws Exception {
		FixedRecordCache cache = new FixedRecordCache(4, 10, "cachetest", ".tst", true);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(cache.getFile()))) {
			out.writeInt(10);
			out.writeInt(11);
			out.writeShort(0); // half of the next record
			out.flush();
			assertEquals(11, read(cache, 1));
			assertFalse(cache.getRecord(2, new byte[4]));

			out.writeShort(12);
			out.writeInt(13);
			out.flush();
			assertEquals(12, read(cache, 2));
			assertEquals(13, read(cache, 3));
			assertEquals(10, read(cache, 0));
		}
		cache.setRecord(1, ByteBuffer.allocate(4).putInt(21).array());
		assertEquals(21, read(cache, 1));
		cache.setRecord(4, ByteBuffer.allocate(4).putInt(14).array());
		assertEquals(14, read(cache, 4));
		cache.close();
		assertFalse(cache.getFile().exists());
	}

	/** Records beyond one window are read by moving the window. */
	@Test
	public void movesTheWindowOverALargeFile() throws Exception {
		FixedRecordCache cache = new FixedRecordCache(4, 3, "cachetest", ".tst", true);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(cache.getFile()))) {
			for (int i = 0; i < 10; i++) {
				out.writeInt(i * 2);
			}
		}
		for (int i : new int[] { 0, 9, 4, 3 }) {
			assertEquals(i * 2, read(cache, i));
		}
		ByteCache bytes = new ByteCache(8, "cachetest", ".bytes");
		try (FileOutputStream out = new FileOutputStream(bytes.getFile())) {
			out.write(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		}
		byte[] dest = new byte[3];
		assertTrue(bytes.getRecord(6, 3, dest));
		assertEquals(9, dest[2]);
		assertFalse(bytes.getRecord(7, 3, dest));
		cache.close();
		bytes.close();
	}
}
