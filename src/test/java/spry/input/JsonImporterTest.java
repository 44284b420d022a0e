package spry.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.model.RecordBasedDataStore;
import spry.model.util.ScratchDirectory;
import spry.output.JsonExport;
import spry.reader.stdf.JsonStdfImporter;

/**
 * The JSON that JsonExport writes of an STDF file converts back to an STDF file with the same tests, parts
 * and results.
 */
public class JsonImporterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
	}

	@Test
	public void createDataFromJson() throws Exception {
		RecordBasedDataStore original = StdfTestFiles.load(StdfTestFiles.write(tmp.newFile("lot.stdf")));
		File json = tmp.newFile("lot.json");
		try (OutputStream out = new FileOutputStream(json)) {
			JsonExport export = new JsonExport();
			export.setOutputStream(out);
			export.start();
			export.outputAllData(original);
			export.finish(json);
		}
		File dir = tmp.newFolder("out");

		assertNotNull(JsonStdfImporter.createDataFromJson(json, dir));
		RecordBasedDataStore ds = StdfTestFiles.load(new File(dir, "lot.stdf"));
		assertEquals(original.getRecordCount(), ds.getRecordCount());
		assertEquals(LoadedParts.tests(original), LoadedParts.tests(ds));
		assertEquals(LoadedParts.parts(original), LoadedParts.parts(ds));
	}
}
