package spry.ui.pro.chart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import spry.StdfTestFiles;
import spry.input.DataRecord;
import spry.reader.stdf.FAR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;

/**
 * STDF files for the chart tests beyond spry.StdfTestFiles (which has 4 dies): a round wafer of 32 dies
 * on 2 sites with spread results, and a gauge study in which each part is tested several times on each of
 * two testers. Tests 100 VDD_CURRENT (0..1 A) and 101 LEAKAGE (0..10 uA); a LEAKAGE fail gets hard/soft bin 2/20,
 * a pass 1/1.
 */
public class ChartTestData {

	public static final String WAFER = "W02";

	/** The dies of the round wafer: x and y from -3 to 2 without the 4 corners. */
	public static List<short[]> dies() {
		List<short[]> dies = new ArrayList<>();
		for (short y = -3; y <= 2; y++) {
			for (short x = -3; x <= 2; x++) {
				boolean corner = (x == -3 || x == 2) && (y == -3 || y == 2);
				if (!corner) {
					dies.add(new short[] { x, y });
				}
			}
		}
		return dies;
	}

	/** VDD_CURRENT of the die at x, y on site (1 or 2). */
	public static float vdd(int x, int y, int site) {
		return 0.4f + 0.02f * x + 0.01f * y + (site == 2 ? 0.05f : 0f);
	}

	/** LEAKAGE of the die at x, y: over 10 (failing) at the edge. */
	public static float leakage(int x, int y) {
		return 1f + x * x + y * y / 2f;
	}

	/** Writes the round wafer: die i is tested on site i % 2 + 1. */
	public static File writeWafer(File file) throws IOException {
		List<DataRecord> records = header("NODE1", 1600000000L, "1.0");
		List<short[]> dies = dies();
		int good = 0;
		for (int i = 0; i < dies.size(); i++) {
			short x = dies.get(i)[0];
			short y = dies.get(i)[1];
			short site = (short) (i % 2 + 1);
			float leak = leakage(x, y);
			boolean fail = leak > 10f;
			good += fail ? 0 : 1;
			addPart(records, Integer.toString(i + 1), site, x, y, vdd(x, y, site), leak);
		}
		return StdfTestFiles.write(file, footer(records, dies.size(), good));
	}

	/**
	 * Writes a gauge study: one file per tester (appraiser 1 or 2, MIR node "TESTER1" or "TESTER2") and
	 * trial, each testing parts 1 to parts once on site 1, all with the same start time (so a part is the
	 * same part in every file). VDD_CURRENT = 0.3 + 0.05 * part, plus bias on
	 * tester 2, plus noise on even trials and minus noise on odd ones.
	 *
	 * @return the files, tester 1 first
	 */
	public static List<File> writeGauge(File dir, int parts, int trials, float bias, float noise) throws IOException {
		List<File> files = new ArrayList<>();
		for (int tester = 1; tester <= 2; tester++) {
			for (int t = 0; t < trials; t++) {
				// all files share one program, so MultiFileDataStore must map the shared tests of every file
				List<DataRecord> records = header("TESTER" + tester, 1600000000L, "1.0");
				for (int p = 1; p <= parts; p++) {
					float value = 0.3f + 0.05f * p + (tester == 2 ? bias : 0f) + (t % 2 == 0 ? noise : -noise);
					addPart(records, Integer.toString(p), (short) 1, (short) p, (short) 0, value, 1f);
				}
				File file = new File(dir, "gauge_" + tester + "_" + t + ".stdf");
				files.add(StdfTestFiles.write(file, footer(records, parts, parts)));
			}
		}
		return files;
	}

	private static List<DataRecord> header(String tester, long start, String revision) {
		List<DataRecord> records = new ArrayList<>();
		FAR far = new FAR();
		far.setCpu_type((short) 2);
		far.setStdf_ver((short) 4);
		records.add(far);
		MIR mir = new MIR();
		mir.setLot_id("LOT2");
		mir.setSblot_id("SUB2");
		mir.setJob_nam("PROG");
		mir.setJob_rev(revision);
		mir.setPart_typ("DEV1");
		mir.setNode_nam(tester);
		mir.setMode_cod("P");
		mir.setStat_num((short) 1);
		mir.setSetup_t(start);
		mir.setStart_t(start);
		records.add(mir);
		WIR wir = new WIR();
		wir.setHead_num((short) 1);
		wir.setSite_grp((short) 255);
		wir.setWafer_id(WAFER);
		wir.setStart_t(1600000010L);
		records.add(wir);
		return records;
	}

	private static void addPart(List<DataRecord> records, String id, short site, short x, short y, float vdd,
			float leakage) {
		PIR pir = new PIR();
		pir.setHead_num((short) 1);
		pir.setSite_num(site);
		records.add(pir);
		records.add(ptr(100, "VDD_CURRENT", site, vdd, 0f, 1f, "A"));
		records.add(ptr(101, "LEAKAGE", site, leakage, 0f, 10f, "uA"));
		boolean fail = leakage > 10f;
		PRR prr = new PRR();
		prr.setHead_num((short) 1);
		prr.setSite_num(site);
		prr.setPart_id(id);
		prr.setPart_flg((short) (fail ? 0x08 : 0));
		prr.setNum_test(2);
		prr.setHard_bin(fail ? 2 : 1);
		prr.setSoft_bin(fail ? 20 : 1);
		prr.setX_coord(x);
		prr.setY_coord(y);
		prr.setTest_t(100);
		records.add(prr);
	}

	private static List<DataRecord> footer(List<DataRecord> records, int parts, int good) {
		WRR wrr = new WRR();
		wrr.setHead_num((short) 1);
		wrr.setSite_grp((short) 255);
		wrr.setWafer_id(WAFER);
		wrr.setFinish_t(1600000100L);
		wrr.setPart_cnt(parts);
		wrr.setGood_cnt(good);
		records.add(wrr);
		StdfTestFiles.addBinSummaries(records, parts, good);
		MRR mrr = new MRR();
		mrr.setFinish_t(1600000200L);
		mrr.setDisp_cod(" ");
		mrr.setUsr_desc("");
		mrr.setExc_desc("");
		records.add(mrr);
		return records;
	}

	private static PTR ptr(long number, String name, short site, float result, float lo, float hi, String units) {
		PTR ptr = new PTR();
		ptr.setTest_num(number);
		ptr.setTest_txt(name);
		ptr.setHead_num((short) 1);
		ptr.setSite_num(site);
		ptr.setTest_flg((short) (result > hi || result < lo ? 0x80 : 0));
		ptr.setResult(result);
		ptr.setLo_limit(lo);
		ptr.setHi_limit(hi);
		ptr.setUnits(units);
		ptr.setOpt_flag((short) 0x0E);
		return ptr;
	}
}
