package spry.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void namesLookUnderGz() {
		File gz = new File("/data/lot.1.stdf.gz");
		assertEquals("stdf", FileUtils.getOriginalExtension(gz));
		assertEquals("lot.1", FileUtils.getBaseName(gz));
		assertEquals("gz", FileUtils.getExtension(gz));
		assertTrue(FileUtils.isGzipped(gz));

		File plain = new File("/data/lot.STD");
		assertEquals("STD", FileUtils.getOriginalExtension(plain));
		assertEquals("lot", FileUtils.getBaseName(plain));
		assertFalse(FileUtils.isGzipped(plain));

		assertNull(FileUtils.getOriginalExtension(new File("/data/lot.gz")));
		assertEquals("", FileUtils.getExtension(new File("/data.d/lot")));
		assertEquals("none", FileUtils.getOriginalExtension("dir.d/lot", "none"));
		assertEquals("stdf", FileUtils.getOriginalExtension("dir\\lot.stdf", null));
	}

	@Test
	public void zipStdfEntriesAreTheStdFiles() throws Exception {
		File zipFile = folder.newFile("lots.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (String name : new String[] { "a/", "a/one.stdf", "a/readme.txt", "two.std.gz", "three.csv" }) {
				out.putNextEntry(new ZipEntry(name));
				out.closeEntry();
			}
		}
		try (ZipFile zip = new ZipFile(zipFile)) {
			List<ZipEntry> entries = FileUtils.getZipStdfEntries(zip);
			assertEquals(2, entries.size());
			assertEquals("a/one.stdf", entries.get(0).getName());
			assertEquals("two.std.gz", entries.get(1).getName());
		}
	}
}
