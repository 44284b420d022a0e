package spry.stdf.converter;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.model.RecordBasedDataStore;

/**
 * RemoveAllTests's job behind its licence check, as its main calls it for each file: the file is saved in place,
 * gzipped as its name says, without any test.
 */
public class RemoveAllTestsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void removesEveryTestOfTheFile() throws Exception {
		File gz = StdfTestFiles.gzipCopy(StdfTestFiles.write(folder.newFile("lot.stdf")), folder.newFile("lot.stdf.gz"));

		RemoveAllTests.removeAllTests(gz);

		RecordBasedDataStore ds = StdfTestFiles.load(gz);
		// the 8 PTRs, 4 MPRs, 4 FTRs and 4 TSRs are gone, the parts stay
		assertEquals(StdfTestFiles.RECORD_COUNT - 20, ds.getRecordCount());
		assertEquals(StdfTestFiles.PART_COUNT, ds.getLotInsertions().get(0).getPartResultCount());
	}
}
