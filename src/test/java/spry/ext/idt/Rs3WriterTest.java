package spry.ext.idt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.ext.ExtStdf;

/**
 * Rs3Writer: main refuses without a licence; behind the check, a watched wafer STDF file gives an .rs3 text file
 * and is archived, a file whose name would leave the rs3 directory is refused, and a "stop" file ends watching.
 */
public class Rs3WriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainRefusesWithoutLicence() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Rs3Writer.class.getName(), "w", "r", "a")
						.directory(tmp.getRoot()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(3, p.waitFor());
		assertTrue(out, out.contains("You do not have a valid license so Rs3Writer will not run."));
		assertEquals(0, tmp.getRoot().list().length);
	}

	@Test
	public void writesRs3AndArchives() throws Exception {
		File watch = tmp.newFolder("watch"), rs3 = tmp.newFolder("rs3"), archive = tmp.newFolder("archive");
		File input = new ExtStdf("LOTC", "S1", "PROGC X", 1700000000L).wafer("W3").part(1, 3, 4, 1).part(2, 5, 6, 2)
				.write(new File(watch, "c.stdf"));
		Rs3Writer writer = new Rs3Writer(watch.getPath(), rs3.getPath(), archive.getPath());

		assertFalse(writer.processFile(input.toPath()));

		assertFalse(input.exists());
		assertArrayEquals(new String[] { "c.stdf" }, archive.list());
		String[] names = rs3.list();
		assertEquals(1, names.length);
		assertTrue(names[0], names[0].matches("vvLOTCvW3vPROGCvNODE1v\\d{6}v\\d{4}\\.rs3"));
		List<String> lines = Files.readAllLines(new File(rs3, names[0]).toPath());
		assertEquals(Arrays.asList("device: DEV1", "infile: c.stdf", "file:   " + names[0], "prog:   PROGC X",
				"testst: NODE1"), lines.subList(0, 5));
		assertEquals(Arrays.asList("lot_id: LOTC", "waf_id: W3"), lines.subList(7, 9));
		assertEquals(Arrays.asList("Dev_idx;_idy;Site;PF;Hbin;Sbin; parameters ... ;",
				"parametername;;  ;  ;    ;    ;VOUT@PIN1[0];IDD",
				"pins   ;    ;    ;  ;    ;    ;        PIN1;  2",
				"Low-Lim;    ;    ;  ;    ;    ;+0.00000000e+00;+0.00000000e+00",
				"Up-Lim ;    ;    ;  ;    ;    ;+1.00000000e+01;+1.00000000e+01",
				"Unit   ;    ;    ;  ;    ;    ;           V; mA",
				"      3;   4;   1; P;  1 ;  1 ;+3.40000010e+00;+1.00000000e+00",
				"      5;   6;   2; F;  2 ;  2 ;+5.59999990e+00;+2.00000000e+00",
				"end;"), lines.subList(14, lines.size()));
	}

	@Test
	public void refusesNameOutsideRs3DirAndStops() throws Exception {
		File watch = tmp.newFolder("watch"), rs3 = tmp.newFolder("rs3"), archive = tmp.newFolder("archive");
		File input = new ExtStdf("A/../../B", "S1", "PROGC2", 1700000000L).wafer("W3").part(1, 3, 4, 1)
				.write(new File(watch, "c.stdf"));
		Rs3Writer writer = new Rs3Writer(watch.getPath(), rs3.getPath(), archive.getPath());

		assertFalse(writer.processFile(input.toPath()));

		assertTrue(input.exists());
		assertEquals(0, rs3.list().length + archive.list().length);
		assertArrayEquals(new String[] { "archive", "rs3", "watch" }, sorted(tmp.getRoot().list()));

		File stop = new File(watch, "stop");
		assertTrue(stop.createNewFile());
		assertTrue(writer.processFile(stop.toPath()));
		assertFalse(stop.exists());
	}

	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}
}
