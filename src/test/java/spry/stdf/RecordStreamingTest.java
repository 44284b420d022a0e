package spry.stdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.model.part.PartInsertion;
import spry.ui.RecordCounter;

/**
 * Record users streamed a file (plain or gzip) by the reader see its records: the MIR reader its MIR and
 * MRR, the part finder its parts, the record counter every record.
 */
public class RecordStreamingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordUsersSeeTheRecords() throws Exception {
		File stdf = StdfTestFiles.write(tmp.newFile("lot.stdf"));
		DataFile gzip = new DataFile(StdfTestFiles.gzipCopy(stdf, tmp.newFile("lot.stdf.gz")));

		StdfMirReader mirReader = StdfMirReader.readFile(gzip);
		assertEquals(StdfTestFiles.LOT, mirReader.getMir().getLot_id());
		assertEquals("done", mirReader.getMrr().getUsr_desc());

		PartFinder finder = new PartFinder(List.of(new DataFile(stdf)));
		List<String> ids = new ArrayList<>();
		for (PartInsertion pi : finder.getParts()) {
			ids.add(pi.getId());
			assertEquals(StdfTestFiles.LOT, pi.getInsertion().getLot().getLotid());
		}
		assertEquals(List.of("1", "2", "3", "4"), ids);

		RecordCounter counter = new RecordCounter();
		assertTrue(DataFileIterator.readOneFile(gzip, counter));
		assertEquals(1, (int) counter.getCount("File Attributes Record"));
		assertEquals(2, (int) counter.getCount("Wafer Information Record"));
		assertEquals(4, (int) counter.getCount("Part Information Record"));
	}
}
