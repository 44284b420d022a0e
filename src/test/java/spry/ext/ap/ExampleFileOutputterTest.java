package spry.ext.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.ext.ExtStdf;

/**
 * ExampleFileOutputter watches an STDF directory (its constructor polls for good, so it runs in a daemon thread):
 * a file of 7 final-test parts gives one CSV row per part with the MIR/SDR fields and the bin in its site's
 * column; a file of 5 parts or fewer gets its rows when the file ends.
 */
public class ExampleFileOutputterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesCsvPerFile() throws Exception {
		File stdfDir = tmp.newFolder("stdf");
		File outDir = new File(tmp.getRoot(), "out");
		ExtStdf big = new ExtStdf("LOTE", "S1", "PROGE", 1700000000L);
		for (int i = 0; i < 7; i++) {
			big.part(1 + i % 2, -32768, -32768, i == 3 ? 5 : 1);
		}
		big.write(new File(stdfDir, "e.stdf"));
		ExtStdf small = new ExtStdf("LOTE", "S2", "PROGE2", 1700000000L);
		for (int i = 0; i < 5; i++) {
			small.part(1, -32768, -32768, 1);
		}
		small.write(new File(stdfDir, "small.stdf"));

		Thread watcher = new Thread(() -> {
			try {
				new ExampleFileOutputter(stdfDir.getPath(), outDir.getPath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		// it sleeps only once a pass finds no new file, that is once both files are written
		for (int i = 0; i < 300 && watcher.getState() != Thread.State.TIMED_WAITING; i++) {
			Thread.sleep(100);
		}
		assertEquals(Thread.State.TIMED_WAITING, watcher.getState());

		List<String> rows = Files.readAllLines(new File(outDir, "e.stdf.csv").toPath());
		assertEquals(7, rows.size());
		String prefix = "192.168.0.1,PROGE,LOTE,,NODE1,25,HANDLER1,,P,S1,";
		for (int i = 0; i < 7; i++) {
			String row = rows.get(i);
			assertTrue(row, row.startsWith(prefix));
			// after the date: part time, time since start, 8, NONE, NONE, then the bins of sites 0..8
			String[] fields = row.substring(prefix.length()).split(",");
			assertTrue(row, fields[0].matches("\\d{4}/\\d{2}/\\d{2} .*"));
			String bin = i == 3 ? "5" : "1";
			String expected = i % 2 == 0 ? "0," + bin + ",0" : "0,0," + bin;
			assertEquals(row, "8,NONE,NONE," + expected + ",0,0,0,0,0,0", String.join(",",
					List.of(fields).subList(3, fields.length)));
		}
		assertEquals(5, Files.readAllLines(new File(outDir, "small.stdf.csv").toPath()).size());
	}
}
