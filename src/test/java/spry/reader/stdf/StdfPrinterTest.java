package spry.reader.stdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataRecord;
import spry.stdf.converter.StdfPrinter;

public class StdfPrinterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsEveryRecord() throws Exception {
		File stdf = StdfTestFiles.write(tmp.newFile("lot.stdf"));
		File names = tmp.newFile("names.txt");
		File full = tmp.newFile("full.txt");

		StdfPrinter.main(new String[] { "-r", "-output", names.getPath(), stdf.getPath() });
		StdfPrinter.main(new String[] { "-output", full.getPath(), stdf.getPath() });

		List<String> expected = StdfTestFiles.records((short) 2).stream().map(DataRecord::getRecordType)
				.collect(Collectors.toList());
		assertEquals(expected, Files.readAllLines(names.toPath()));
		List<String> lines = Files.readAllLines(full.toPath());
		assertEquals(expected, lines.stream().filter(l -> !l.contains(": ")).collect(Collectors.toList()));
		assertTrue(lines.contains("lot_id: " + StdfTestFiles.LOT));
		assertTrue(lines.contains("text_dat: " + StdfTestFiles.CONDITION_DTR));
		assertTrue(lines.contains("rtn_stat: 1 2 3"));
		assertTrue(lines.contains("test_txt: LEAKAGE"));
		assertTrue(lines.contains("hbin_cnt: 3"));
	}
}
