package spry.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.model.util.ScratchDirectory;

/**
 * The command-line mains of spry.ui, each run in its own JVM as from the shell (they end with System.exit).
 */
public class CommandLineMainsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the main class with the arguments; returns its exit code, its output in out[0]. */
	private int run(String[] out, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-Djava.awt.headless=true");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		assertTrue(mainClass + " ended", p.waitFor(120, TimeUnit.SECONDS));
		out[0] = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.exitValue();
	}

	@Test
	public void dataFileFilterReplacesARecordField() throws Exception {
		File first = StdfTestFiles.write(tmp.newFile("first.stdf"));
		File file = StdfTestFiles.write(tmp.newFile("lot.stdf"));
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
		String units = unitsOfEveryResult(file);
		String[] out = new String[1];
		assertEquals(out[0], 0, run(out, "spry.ui.DataFileFilter", "--replace:MIR.lot_id=NEWLOT", first.getPath(),
				file.getPath()));

		// the records are written again without their tests: each PTR keeps its own test information
		assertEquals(units, unitsOfEveryResult(file));
		RecordBasedDataStore ds = DataStoreFactory.getInstance().loadDataFile(new DataFile(file), null, null, true,
				true);
		assertEquals("NEWLOT", ds.getLotInsertions().get(0).getLot().getLotid());
		assertEquals(StdfTestFiles.RECORD_COUNT, ds.getRecordCount());
		assertEquals(StdfTestFiles.PART_COUNT, ds.getLotInsertions().get(0).getPartResultCount());
		assertTrue(!new File(file.getPath() + ".temp").exists());
		assertEquals("NEWLOT", DataStoreFactory.getInstance().loadDataFile(first).getLotInsertions().get(0).getLot().getLotid());
	}

	private static String unitsOfEveryResult(File file) throws Exception {
		StringBuilder units = new StringBuilder();
		spry.reader.stdf.StdfReader reader = new spry.reader.stdf.StdfReader();
		reader.addRecordUser(new spry.input.RecordUser() {
			@Override
			public void processRecord(spry.input.DataRecord record, long offset) {
				if (record instanceof spry.reader.stdf.PTR) {
					units.append(((spry.reader.stdf.PTR) record).getUnits()).append(',');
				}
			}

			@Override
			public void finish() {
			}
		});
		try (java.io.InputStream in = new java.io.FileInputStream(file)) {
			reader.readFile(in, new DataFile(file));
		}
		return units.toString();
	}

	@Test
	public void loadedDataDumperNeedsATableFile() throws Exception {
		String[] out = new String[1];
		assertEquals(1, run(out, "spry.ui.LoadedDataDumper"));
		assertTrue(out[0], out[0].startsWith("Usage: java spry.ui.LoadedDataDumper"));
		assertEquals(3, run(out, "spry.ui.LoadedDataDumper", "--verbose"));
		assertTrue(out[0], out[0].contains("No table file provided"));
		assertEquals(0, run(out, "spry.ui.LoadedDataDumper", "--tablefile", "tables.txt"));
	}
}
