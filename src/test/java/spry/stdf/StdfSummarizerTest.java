package spry.stdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import spry.StdfTestFiles;
import spry.input.DataFile;
import spry.input.DataFileIterator;

/**
 * The summarizer streams a file into a light lot insertion and writes it as JSON; the demo program does
 * so for each file named on its command line.
 */
public class StdfSummarizerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static JsonObject readLotInsertion(File json) throws Exception {
		try (Reader reader = new FileReader(json)) {
			return JsonParser.parseReader(reader).getAsJsonArray().get(0).getAsJsonObject();
		}
	}

	@Test
	public void summarizerWritesJson() throws Exception {
		File stdf = StdfTestFiles.write(tmp.newFile("lot.stdf"));
		File json = new File(tmp.getRoot(), "lot.json");
		StdfSummarizer summarizer = new StdfSummarizer(json, true);
		assertTrue(DataFileIterator.readOneFile(new DataFile(stdf), summarizer));

		JsonObject li = readLotInsertion(json);
		assertEquals(StdfTestFiles.LOT, li.getAsJsonObject("lot").get("lotid").getAsString());
		assertEquals(StdfTestFiles.PROGRAM, li.getAsJsonObject("program").get("name").getAsString());
		assertEquals(StdfTestFiles.PART_COUNT, li.getAsJsonObject("partResultHolder").getAsJsonArray("parts").size());
		assertEquals(4, li.getAsJsonObject("partResultHolder").getAsJsonArray("basicSummaries").size());
		assertEquals(StdfTestFiles.GOOD_COUNT, li.getAsJsonObject("testedCounts").get("good").getAsInt());
		assertEquals(100.0, li.get("avgTestTime").getAsDouble(), 0.0);
	}

	@Test
	public void demoWritesJsonPerFile() throws Exception {
		File stdf = StdfTestFiles.write(tmp.newFile("demo.stdf"));
		File outDir = tmp.newFolder("out");
		Process demo = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + outDir.getPath(),
				"spry.ext.demo.StdfSummarizerDemo", stdf.getPath()).inheritIO().start();
		assertTrue(demo.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, demo.exitValue());
		assertEquals(StdfTestFiles.LOT,
				readLotInsertion(new File(outDir, "demo.stdf.json")).getAsJsonObject("lot").get("lotid").getAsString());
	}
}
