package spry.ext.idt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.ext.ExtStdf;

/**
 * Rs3Writer (no licence check, as in the first commit): main watches its folder until a "stop" file; a watched
 * wafer STDF file gives an .rs3 text file and is archived, a file that does not load yet stays for its next change,
 * a file whose name would leave the rs3 directory is refused, and a "stop" file ends watching.
 */
public class Rs3WriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainConvertsWatchedFileUntilStop() throws Exception {
		File watch = tmp.newFolder("watch"), rs3 = tmp.newFolder("rs3"), archive = tmp.newFolder("archive");
		new ExtStdf("LOTC", "S1", "PROGC", 1700000000L).part(1, 3, 4, 1).write(new File(watch, "c.stdf"));
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Rs3Writer.class.getName(), watch.getPath(), rs3.getPath(),
				archive.getPath()).redirectErrorStream(true).redirectOutput(tmp.newFile("out.txt")).start();
		for (int i = 0; i < 600 && p.isAlive() && archive.list().length == 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(new File(watch, "stop").createNewFile());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());

		assertArrayEquals(new String[] { "c.stdf" }, archive.list());
		List<String> lines = Files.readAllLines(rs3.listFiles()[0].toPath());
		assertEquals("lot_id: LOTC", lines.get(7));
		assertEquals(Arrays.asList("      3;   4;   1; P;  1 ;  1 ;+3.40000010e+00;+1.00000000e+00", "end;"),
				lines.subList(lines.size() - 2, lines.size()));
	}

	@Test
	public void leavesFileThatDoesNotLoadYetForItsNextChange() throws Exception {
		File watch = tmp.newFolder("watch"), rs3 = tmp.newFolder("rs3"), archive = tmp.newFolder("archive");
		File input = new File(watch, "c.stdf");
		assertTrue(input.createNewFile()); // its copy has just begun
		Rs3Writer writer = new Rs3Writer(watch.getPath(), rs3.getPath(), archive.getPath());

		assertFalse(writer.processFile(input.toPath()));
		assertTrue(input.exists());
		assertEquals(0, rs3.list().length + archive.list().length);

		new ExtStdf("LOTC", "S1", "PROGC", 1700000000L).part(1, 3, 4, 1).write(input);
		assertFalse(writer.processFile(input.toPath()));
		assertArrayEquals(new String[] { "c.stdf" }, archive.list());
		List<String> lines = Files.readAllLines(rs3.listFiles()[0].toPath());
		assertEquals("      3;   4;   1; P;  1 ;  1 ;+3.40000010e+00;+1.00000000e+00", lines.get(lines.size() - 2));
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
