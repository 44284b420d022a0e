package spry.ext.carsem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * InfStdfNamer: an STDF file is named from its MIR/MRR and TXT companion and packed with its info file in a
 * tar.gz inside the WR-FTSTDF tar; without a matching TXT file the MIR values alone are used.
 */
public class InfStdfNamerTest {
	private static final String BASE = "20231114151320000_AB-1234_B11P_N_SC123_PROG";
	private static final String WRAPPER = "WR-FTSTDF-AB1234-B11P_1.0_20231114151320000.tar";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File stage, txt, out;

	private File stdf() throws Exception {
		stage = tmp.newFolder("stage");
		txt = tmp.newFolder("txt");
		out = tmp.newFolder("out");
		CarsemStdf stdf = new CarsemStdf("AB-1234_x_y_P1", "SC123_PROG.v1");
		stdf.part((short) 1, "1", "T1", 1);
		return stdf.write(new File(stage, "ab.stdf"));
	}

	/** The entries of a tar (gzipped or not) by name. */
	private static Map<String, byte[]> untar(InputStream in) throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
			for (TarArchiveEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) {
				entries.put(e.getName(), tar.readAllBytes());
			}
		}
		return entries;
	}

	private List<String> renameAndReadInfo(File input) throws Exception {
		byte[] original = Files.readAllBytes(input.toPath());
		new InfStdfNamer(stage, txt, out).renameFile(input.toPath());

		assertFalse(input.exists());
		assertArrayEquals(new String[] { WRAPPER }, out.list());
		Map<String, byte[]> outer = untar(new BufferedInputStream(new FileInputStream(new File(out, WRAPPER))));
		assertEquals(Arrays.asList(BASE + ".tar.gz"), List.copyOf(outer.keySet()));
		Map<String, byte[]> inner = untar(new GZIPInputStream(new ByteArrayInputStream(outer.get(BASE + ".tar.gz"))));
		assertEquals(Arrays.asList(BASE + ".STD", "I_" + BASE), List.copyOf(inner.keySet()));
		assertArrayEquals(original, inner.get(BASE + ".STD"));
		return Arrays.asList(new String(inner.get("I_" + BASE), StandardCharsets.UTF_8).split("\\R"));
	}

	@Test
	public void namesAndPacks() throws Exception {
		File input = stdf();
		Files.write(new File(txt, "AB-1234_SC123_PROG_25_FT_1.txt").toPath(), Arrays.asList("PRODUCT_PART: DEV9",
				"TEMPERATURE: 25", "REVISION: B", "SALESCODE: SC999", "RETESTEDBINS: 3;4", "GDR: WL7"));

		List<String> info = renameAndReadInfo(input);

		assertEquals(Arrays.asList("LOTID:AB-1234", "TESTMODE:B11P", "TESTTYPE:N", "TEMPERATURE:+25", "PROGRAM:SC123_PROG",
				"REVISION:B", "PRODUCT_PART:DEV9", "RETESTEDBINS:3,4", "SALESCODE:SC999",
				"GDR:Infofile_ENV,TestLocation, EXAMPLEFAB_MY_S-Site", "GDR:Infofile_ENV,SourceLot1,WL7"), info);
	}

	@Test
	public void unmatchedTxtKeepsMirValues() throws Exception {
		File input = stdf();
		Files.write(new File(txt, "ZZ-999_SC123_PROG_25_FT_1.txt").toPath(), Arrays.asList("PRODUCT_PART: OTHER"));

		List<String> info = renameAndReadInfo(input);

		assertTrue(info.toString(), info.contains("PRODUCT_PART:") && info.contains("SALESCODE:SC123")
				&& info.contains("REVISION:"));
	}
}
