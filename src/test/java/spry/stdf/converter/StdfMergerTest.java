package spry.stdf.converter;

import static org.junit.Assert.assertEquals;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataRecord;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.model.part.PartInsertion;
import spry.reader.stdf.PRR;
import spry.reader.stdf.StdfDataStore;
import spry.util.ApplicationSettings;

/**
 * StdfMerger's job behind its licence check, with the calls of its main: the destination file afterwards
 * holds the parts of both files.
 */
public class StdfMergerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The test file with parts 5 to 8 instead of 1 to 4. */
	private File writeOtherParts(File file) throws Exception {
		List<DataRecord> records = StdfTestFiles.records((short) 2);
		for (DataRecord record : records) {
			if (record instanceof PRR) {
				PRR prr = (PRR) record;
				prr.setPart_id(Integer.toString(Integer.parseInt(prr.getPart_id()) + 4));
			}
		}
		return StdfTestFiles.write(file, records);
	}

	private Set<String> partIds(File f) throws Exception {
		Set<String> ids = new TreeSet<>();
		for (PartInsertion pi : DataStoreFactory.getInstance().loadDataFile(f).getPartResultHolder().getParts()) {
			ids.add(pi.getId());
		}
		return ids;
	}

	@Test
	public void mergedFileHoldsBothFilesParts() throws Exception {
		File dest = StdfTestFiles.write(folder.newFile("dest.stdf"));
		File source = writeOtherParts(folder.newFile("source.stdf"));

		Boolean originalMerge = ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files");
		ApplicationSettings.setOptionSafely("Merge Wafers When Merging Files", Boolean.TRUE);
		try {
			StdfDataStore destDs = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(dest);
			RecordBasedDataStore sourceDs = DataStoreFactory.getInstance().loadDataFile(source);
			destDs.mergeDataStore(sourceDs, true);
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
				destDs.save(out, destDs.getDataFile(0));
			}
		} finally {
			ApplicationSettings.setOptionSafely("Merge Wafers When Merging Files", originalMerge);
		}

		assertEquals(new TreeSet<>(List.of("1", "2", "3", "4", "5", "6", "7", "8")), partIds(dest));
	}
}
