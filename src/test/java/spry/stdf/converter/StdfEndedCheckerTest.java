package spry.stdf.converter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataRecord;
import spry.reader.stdf.StdfUser;
import spry.util.Counter;

/**
 * StdfEndedChecker's job behind its licence check: checkFile with the FAR/MRR counting its main uses;
 * a file has ended when it has as many MRRs as FARs.
 */
public class StdfEndedCheckerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private long[] farAndMrrCounts(File f) {
		Counter fars = new Counter();
		Counter mrrs = new Counter();
		StdfEndedChecker.checkFile(f, new StdfUser() {
			public DataRecord processRecord(int length, short type, short subType, ByteBuffer buffer, long offset) {
				if (type == 1 && subType == 20)
					mrrs.increment();
				else if (type == 0 && subType == 10)
					fars.increment();
				return null;
			}

			public boolean isFinished() {
				return mrrs.getCount() > 0L;
			}

			public void finish() {
			}
		});
		return new long[] { fars.getCount(), mrrs.getCount() };
	}

	@Test
	public void tellsCompleteFromTruncatedFile() throws IOException {
		File complete = StdfTestFiles.write(folder.newFile("complete.stdf"));
		File truncated = StdfTestFiles.truncatedCopy(complete, folder.newFile("truncated.stdf"));

		long[] completeCounts = farAndMrrCounts(complete);
		assertEquals(1, completeCounts[0]);
		assertEquals(completeCounts[0], completeCounts[1]);

		long[] truncatedCounts = farAndMrrCounts(truncated);
		assertEquals(1, truncatedCounts[0]);
		assertEquals(0, truncatedCounts[1]);
	}
}
