package spry.stdf.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataRecord;
import spry.reader.stdf.MRR;

/**
 * StdfValidationMonitor's job behind its licence check: a good and a bad file in the watched folder are moved
 * to their folders, the bad one's problem is logged, and a file named stop ends the watch.
 */
public class StdfValidationMonitorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File writeWithoutMrr(File file) throws Exception {
		List<DataRecord> records = StdfTestFiles.records((short) 2);
		records.removeIf(record -> record instanceof MRR);
		return StdfTestFiles.write(file, records);
	}

	@Test
	public void movesGoodAndBadFilesAndLogsTheBadOne() throws Exception {
		File watch = folder.newFolder("watch");
		File good = folder.newFolder("good");
		File bad = folder.newFolder("invalid");
		File log = folder.newFolder("log");
		File config = folder.newFile("config.txt");
		Files.write(config.toPath(), "MissingSummariesDetector\n".getBytes(StandardCharsets.UTF_8));
		StdfTestFiles.write(new File(watch, "complete.stdf"));
		writeWithoutMrr(new File(watch, "nomrr.stdf"));

		StdfValidationMonitor monitor = new StdfValidationMonitor(watch, good, bad, log, config);
		Thread watcher = new Thread(monitor::run);
		watcher.start();
		File movedGood = new File(good, "complete.stdf");
		File movedBad = new File(bad, "nomrr.stdf");
		for (int i = 0; i < 300 && !(movedGood.exists() && movedBad.exists()); i++) {
			Thread.sleep(100);
		}
		Files.write(new File(watch, "stop").toPath(), new byte[0]);
		watcher.join(20000);

		assertFalse("the stop file ends the watch", watcher.isAlive());
		assertTrue(movedGood.isFile());
		assertTrue(movedBad.isFile());
		assertEquals(0, watch.list().length);
		assertEquals("", new String(Files.readAllBytes(new File(log, "complete_fail.log").toPath())));
		List<String> badLog = Files.readAllLines(new File(log, "nomrr_fail.log").toPath());
		assertEquals(1, badLog.size());
		assertTrue(badLog.get(0), badLog.get(0).endsWith(";nomrr.stdf;No MRR seen"));
	}
}
