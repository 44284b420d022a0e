package spry.ext.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.ext.ExtStdf;
import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.reader.stdf.DTR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfReader;

/**
 * DtrPtrReplacer (default DTR map, no ./dtr_tests.properties): each DTR "key,_,site,value" of a known key is
 * followed in the copy by a PTR of its test number and name (value divided by the divisor, if any); other DTRs and
 * unparsable values give no PTR; a missing input file is refused.
 */
public class DtrPtrReplacerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The DTRs, the PTRs made from them (test numbers from 4000) and the PRRs of an STDF file. */
	private static List<String> describe(File stdf) throws Exception {
		List<String> seen = new ArrayList<>();
		StdfReader reader = new StdfReader();
		reader.addRecordUser(new RecordUser() {
			@Override
			public void processRecord(DataRecord record, long offset) {
				if (record instanceof DTR) {
					seen.add("DTR " + ((DTR) record).getText_dat());
				} else if (record instanceof PTR && ((PTR) record).getTest_num() >= 4000) {
					PTR ptr = (PTR) record;
					seen.add("PTR " + ptr.getTest_num() + " " + ptr.getTest_txt() + " site " + ptr.getSite_num() + " = "
							+ ptr.getResult());
				} else if (record instanceof PRR) {
					seen.add("PRR");
				}
			}

			@Override
			public void finish() {
			}
		});
		try (InputStream in = new BufferedInputStream(new FileInputStream(stdf))) {
			reader.readFile(in, new DataFile(stdf));
		}
		return seen;
	}

	@Test
	public void addsPtrsForDtrs() throws Exception {
		File input = new ExtStdf("LOTD", "S1", "PROGD", 1700000000L)
				.part(1, 0, 0, 1, "TSEN,x,1,25.5", "other text", "TSEN,x,1,abc")
				.part(2, 0, 0, 1, "OTP_read_fpmark50_minvdd,x,2,850")
				.write(new File(tmp.getRoot(), "d.stdf"));

		assertTrue(new DtrPtrReplacer(input.getPath(), "_ptr").run());

		List<String> records = describe(new File(tmp.getRoot(), "d_ptr.stdf"));
		assertEquals("[DTR TSEN,x,1,25.5, PTR 4001 tsen:TSEN@JTAG_TDO[1] site 1 = 25.5, DTR other text, "
				+ "DTR TSEN,x,1,abc, PRR, DTR OTP_read_fpmark50_minvdd,x,2,850, "
				+ "PTR 4021 otp_parametrics_read:OTP_read_fpmark50_minvdd@JTAG_TDO[1] site 2 = 0.85, PRR]",
				records.toString());
	}

	@Test
	public void refusesMissingInput() {
		assertFalse(new DtrPtrReplacer(new File(tmp.getRoot(), "none.stdf").getPath(), "_ptr").run());
		assertEquals(0, tmp.getRoot().list().length);
	}
}
