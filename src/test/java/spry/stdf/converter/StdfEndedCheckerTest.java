package spry.stdf.converter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.util.Counter;

/**
 * StdfEndedChecker's job behind its licence check: main reads each file with checkFile and mrrUser, and exits 0
 * only when the totals count as many MRRs as FARs.
 */
public class StdfEndedCheckerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void judgesTheEndOfEachFile() throws IOException {
		File complete = StdfTestFiles.write(folder.newFile("complete.stdf"));
		File cut = StdfTestFiles.truncatedCopy(complete, folder.newFile("cut.stdf"));
		Counter mrrSeen = new Counter();
		Counter filesRead = new Counter();
		for (File f : new File[] { complete, cut }) {
			StdfEndedChecker.checkFile(f, StdfEndedChecker.mrrUser(mrrSeen, filesRead, new Counter()));
		}
		// the cut file is read too: two FARs, one MRR, so main exits 1
		assertEquals(2, filesRead.getCount());
		assertEquals(1, mrrSeen.getCount());
	}
}
