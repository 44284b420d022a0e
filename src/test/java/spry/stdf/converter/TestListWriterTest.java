package spry.stdf.converter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.model.DataStoreFactory;
import spry.model.test.TestList;
import spry.reader.stdf.StdfDataStore;

/**
 * TestListWriter's job behind its licence check: the test list it writes reads back with TestList.readFromFile
 * (as ChartRunner -testfile does).
 */
public class TestListWriterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private List<String> numbersAndNames(TestList list) {
		List<String> result = new ArrayList<>();
		for (spry.model.Test t : list.getTests()) {
			result.add(t.getNumber() + ";;" + t.getName());
		}
		return result;
	}

	@Test
	public void writtenTestListReadsBack() throws Exception {
		File stdf = StdfTestFiles.write(folder.newFile("lot.stdf"));
		File dest = new File(folder.getRoot(), "tests.txt");

		StdfDataStore source = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(stdf);
		TestList written = source.getTestHolder().getTestList();
		written.writeToFile(dest);

		List<String> expected = numbersAndNames(written);
		assertEquals(4, expected.size());
		assertEquals(expected, numbersAndNames(TestList.readFromFile(dest)));
	}
}
