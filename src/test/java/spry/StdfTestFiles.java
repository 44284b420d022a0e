package spry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import spry.input.DataRecord;
import spry.input.RecordSaver;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.model.util.BitArray;
import spry.reader.stdf.DTR;
import spry.reader.stdf.FAR;
import spry.reader.stdf.FTR;
import spry.reader.stdf.GDR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.TSR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;

/**
 * Small real STDF V4 files, written with the project's record classes and RecordSaver (full test info in
 * every record). Content, in file order (43 records):
 * <ul>
 * <li>FAR (cpu_type 2 = little-endian, or 1 = big-endian), MIR (lot LOT1, sublot SUB1, program PROG rev 1.0,
 * part type DEV1, node NODE1, operator OPER1, temperature 25, mode P, start 1600000000),
 * DTR "COND:VDD=1.8,FREQ=100", DTR "lot comment", GDR (C*n "GDR1", U*1 7, I*4 -5, R*8 2.5, D*n 101, N*1 3),
 * WIR head 1 and head 2 (wafer W01).</li>
 * <li>4 parts in 2 touchdowns on (head 1, site 1) and (head 2, site 2): PIR, PIR, then per part
 * PTR 100 VDD_CURRENT (limits 0..1 A), PTR 101 LEAKAGE (limits 0..10 uA), MPR 200 PIN_VOLTS (3 pins),
 * FTR 300 FUNC_PATTERN (3 return indexes, 2 program indexes, 10-bit fail_pin), then PRR, PRR.<br>
 * part "1" (1,1) x0 y0 pass hard/soft bin 1/1; part "2" (2,2) x1 y0 fails PTR 101: bins 2/20;
 * part "3" (1,1) x0 y1 pass 1/1; part "4" (2,2) x1 y1 pass 1/1.</li>
 * <li>WRR head 1 (2 parts, 2 good) and head 2 (2 parts, 1 good), TSR for each of the 4 tests, HBR 1 (3, P)
 * and 2 (1, F), SBR 1 (3, P) and 20 (1, F), PCR (4 parts, 3 good) - summaries on head 255 - and MRR.</li>
 * </ul>
 * Counts: FAR 1, MIR 1, DTR 2, GDR 1, WIR 2, PIR 4, PTR 8, MPR 4, FTR 4, PRR 4, WRR 2, TSR 4, HBR 2, SBR 2, PCR 1, MRR 1.
 * The gzip copy holds the same bytes; the truncated copy lacks the last 10 bytes, so it ends inside the MRR.
 */
public class StdfTestFiles {
	public static final int RECORD_COUNT = 43;
	public static final int PART_COUNT = 4;
	public static final int GOOD_COUNT = 3;
	public static final String LOT = "LOT1";
	public static final String SUBLOT = "SUB1";
	public static final String PROGRAM = "PROG";
	public static final String WAFER = "W01";
	public static final String CONDITION_DTR = "COND:VDD=1.8,FREQ=100";

	/** The records of the file, in order. */
	public static List<DataRecord> records(short cpuType) {
		List<DataRecord> records = new ArrayList<>();
		FAR far = new FAR();
		far.setCpu_type(cpuType);
		far.setStdf_ver((short) 4);
		records.add(far);

		MIR mir = new MIR();
		mir.setLot_id(LOT);
		mir.setSblot_id(SUBLOT);
		mir.setJob_nam(PROGRAM);
		mir.setJob_rev("1.0");
		mir.setPart_typ("DEV1");
		mir.setNode_nam("NODE1");
		mir.setOper_nam("OPER1");
		mir.setTst_temp("25");
		mir.setMode_cod("P");
		mir.setStat_num((short) 1);
		mir.setSetup_t(1600000000L);
		mir.setStart_t(1600000000L);
		records.add(mir);

		records.add(dtr(CONDITION_DTR));
		records.add(dtr("lot comment"));

		GDR gdr = new GDR();
		gdr.setFld_cnt(6);
		gdr.setValueTypes(new int[] { 10, 1, 6, 8, 12, 13 });
		gdr.setGen_data(new Object[] { "GDR1", (short) 7, -5, 2.5, BitArray.fromBinaryString("101"), (short) 3 });
		records.add(gdr);

		for (short head = 1; head <= 2; head++) {
			WIR wir = new WIR();
			wir.setHead_num(head);
			wir.setSite_grp((short) 255);
			wir.setWafer_id(WAFER);
			wir.setStart_t(1600000010L);
			records.add(wir);
		}

		int part = 1;
		for (short y = 0; y <= 1; y++) {
			for (short head = 1; head <= 2; head++) {
				records.add(pir(head));
			}
			for (short head = 1; head <= 2; head++) {
				boolean fail = part + head - 1 == 2;
				records.add(ptr(100, "VDD_CURRENT", head, 0.5f + y / 10f, 0f, 1f, "A"));
				records.add(ptr(101, "LEAKAGE", head, fail ? 12f : 3f, 0f, 10f, "uA"));
				records.add(mpr(head));
				records.add(ftr(head));
			}
			for (short head = 1; head <= 2; head++) {
				boolean fail = part == 2;
				PRR prr = new PRR();
				prr.setHead_num(head);
				prr.setSite_num(head);
				prr.setPart_id(Integer.toString(part++));
				prr.setPart_flg((short) (fail ? 0x08 : 0));
				prr.setNum_test(4);
				prr.setHard_bin(fail ? 2 : 1);
				prr.setSoft_bin(fail ? 20 : 1);
				prr.setX_coord((short) (head - 1));
				prr.setY_coord(y);
				prr.setTest_t(100);
				records.add(prr);
			}
		}

		for (short head = 1; head <= 2; head++) {
			WRR wrr = new WRR();
			wrr.setHead_num(head);
			wrr.setSite_grp((short) 255);
			wrr.setWafer_id(WAFER);
			wrr.setFinish_t(1600000100L);
			wrr.setPart_cnt(2);
			wrr.setGood_cnt(head == 1 ? 2 : 1);
			records.add(wrr);
		}
		records.add(tsr(100, "VDD_CURRENT", "P", 0));
		records.add(tsr(101, "LEAKAGE", "P", 1));
		records.add(tsr(200, "PIN_VOLTS", "M", 0));
		records.add(tsr(300, "FUNC_PATTERN", "F", 0));

		addBinSummaries(records, PART_COUNT, GOOD_COUNT);

		PCR pcr = new PCR();
		pcr.setHead_num((short) 255);
		pcr.setPart_cnt(PART_COUNT);
		pcr.setGood_cnt(GOOD_COUNT);
		pcr.setFunc_cnt(PART_COUNT);
		records.add(pcr);

		MRR mrr = new MRR();
		mrr.setFinish_t(1600000200L);
		mrr.setDisp_cod(" ");
		mrr.setUsr_desc("done");
		mrr.setExc_desc("");
		records.add(mrr);
		return records;
	}

	/** Writes the little-endian file. */
	public static File write(File file) throws IOException {
		return write(file, (short) 2);
	}

	/** Writes the file; cpuType 2 is little-endian, 1 big-endian. */
	public static File write(File file, short cpuType) throws IOException {
		return write(file, records(cpuType));
	}

	/** Writes the records to file with RecordSaver, full test info in every record. */
	public static File write(File file, List<DataRecord> records) throws IOException {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			RecordSaver saver = new RecordSaver(out);
			saver.setSaveAllInfo(true);
			for (DataRecord record : records) {
				saver.processRecord(record, 0);
			}
			saver.finish();
		}
		return file;
	}

	/** Loads an STDF file into a data store. */
	public static RecordBasedDataStore load(File file) throws Exception {
		return DataStoreFactory.getInstance().loadDataFile(file);
	}

	/**
	 * Adds the overall (head 255) bin summaries: HBR 1 GOOD (good, P), HBR 2 BAD (parts - good, F), SBR 1 GOOD
	 * (good, P), SBR 20 LEAKAGE_FAIL (parts - good, F).
	 */
	public static void addBinSummaries(List<DataRecord> records, int parts, int good) {
		HBR hbr1 = new HBR();
		hbr1.setHead_num((short) 255);
		hbr1.setHbin_num(1);
		hbr1.setHbin_cnt(good);
		hbr1.setHbin_pf("P");
		hbr1.setHbin_nam("GOOD");
		records.add(hbr1);
		HBR hbr2 = new HBR();
		hbr2.setHead_num((short) 255);
		hbr2.setHbin_num(2);
		hbr2.setHbin_cnt(parts - good);
		hbr2.setHbin_pf("F");
		hbr2.setHbin_nam("BAD");
		records.add(hbr2);
		SBR sbr1 = new SBR();
		sbr1.setHead_num((short) 255);
		sbr1.setSbin_num(1);
		sbr1.setSbin_cnt(good);
		sbr1.setSbin_pf("P");
		sbr1.setSbin_nam("GOOD");
		records.add(sbr1);
		SBR sbr20 = new SBR();
		sbr20.setHead_num((short) 255);
		sbr20.setSbin_num(20);
		sbr20.setSbin_cnt(parts - good);
		sbr20.setSbin_pf("F");
		sbr20.setSbin_nam("LEAKAGE_FAIL");
		records.add(sbr20);
	}

	/** Writes a gzip copy of source. */
	public static File gzipCopy(File source, File gzipFile) throws IOException {
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gzipFile))) {
			Files.copy(source.toPath(), out);
		}
		return gzipFile;
	}

	/** Writes source without its last 10 bytes: the copy ends inside the MRR. */
	public static File truncatedCopy(File source, File truncated) throws IOException {
		byte[] bytes = Files.readAllBytes(source.toPath());
		Files.write(truncated.toPath(), java.util.Arrays.copyOf(bytes, bytes.length - 10));
		return truncated;
	}

	private static DTR dtr(String text) {
		DTR dtr = new DTR();
		dtr.setText_dat(text);
		return dtr;
	}

	/** Adds a fifth part, id 5 on head 1 site 1, with the given hard and soft bin and coordinates, before the first WRR. */
	public static void addPart(List<DataRecord> records, int bin, short x, short y) {
		int firstWrr = 0;
		while (!(records.get(firstWrr) instanceof WRR)) {
			firstWrr++;
		}
		PRR prr = new PRR();
		prr.setHead_num((short) 1);
		prr.setSite_num((short) 1);
		prr.setPart_id("5");
		prr.setHard_bin(bin);
		prr.setSoft_bin(bin);
		prr.setX_coord(x);
		prr.setY_coord(y);
		records.add(firstWrr, prr);
		records.add(firstWrr, pir((short) 1));
	}

	private static PIR pir(short head) {
		PIR pir = new PIR();
		pir.setHead_num(head);
		pir.setSite_num(head);
		return pir;
	}

	private static PTR ptr(long number, String name, short head, float result, float lo, float hi, String units) {
		PTR ptr = new PTR();
		ptr.setTest_num(number);
		ptr.setTest_txt(name);
		ptr.setHead_num(head);
		ptr.setSite_num(head);
		ptr.setTest_flg((short) (result > hi || result < lo ? 0x80 : 0));
		ptr.setResult(result);
		ptr.setLo_limit(lo);
		ptr.setHi_limit(hi);
		ptr.setUnits(units);
		ptr.setOpt_flag((short) 0x0E);
		return ptr;
	}

	private static MPR mpr(short head) {
		MPR mpr = new MPR();
		mpr.setTest_num(200);
		mpr.setTest_txt("PIN_VOLTS");
		mpr.setHead_num(head);
		mpr.setSite_num(head);
		mpr.setRtn_icnt(3);
		mpr.setRslt_cnt(3);
		mpr.setRtn_stat(new short[] { 1, 2, 3 });
		mpr.setRtn_rslt(new float[] { 1.1f, 1.2f, 1.3f });
		mpr.setRtn_indx(new int[] { 1, 2, 3 });
		mpr.setLo_limit(0f);
		mpr.setHi_limit(2f);
		mpr.setUnits("V");
		mpr.setUnits_in("V");
		mpr.setOpt_flag((short) 0x0E);
		return mpr;
	}

	private static FTR ftr(short head) {
		FTR ftr = new FTR();
		ftr.setTest_num(300);
		ftr.setTest_txt("FUNC_PATTERN");
		ftr.setHead_num(head);
		ftr.setSite_num(head);
		ftr.setRtn_icnt(3);
		ftr.setRtn_indx(new int[] { 4, 5, 6 });
		ftr.setRtn_stat(new short[] { 7, 8, 9 });
		ftr.setPgm_icnt(2);
		ftr.setPgm_indx(new int[] { 11, 12 });
		ftr.setPgm_stat(new short[] { 3, 4 });
		ftr.setFail_pin(BitArray.fromBinaryString("1000000001"));
		ftr.setVect_nam("VEC1");
		return ftr;
	}

	private static TSR tsr(long number, String name, String type, long fails) {
		TSR tsr = new TSR();
		tsr.setHead_num((short) 255);
		tsr.setTest_num(number);
		tsr.setTest_nam(name);
		tsr.setTest_typ(type);
		tsr.setExec_cnt(PART_COUNT);
		tsr.setFail_cnt(fails);
		return tsr;
	}
}
