package spry.ext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import spry.StdfTestFiles;
import spry.input.DataRecord;
import spry.reader.stdf.DTR;
import spry.reader.stdf.FAR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;

/**
 * Small STDF files for the eTrendTech, IDT and AP tool tests, written with the project's record classes:
 * FAR, MIR (tester TT1, node NODE1), SDR (handler HANDLER1), WIR if a wafer is set, the parts added by
 * {@link #part}, WRR if a wafer is set, MRR.
 */
public class ExtStdf {
	public final MIR mir = new MIR();
	private final List<DataRecord> parts = new ArrayList<>();
	private String wafer = null;
	private int partCount = 0;

	public ExtStdf(String lot, String sublot, String program, long start) {
		mir.setLot_id(lot);
		mir.setSblot_id(sublot);
		mir.setJob_nam(program);
		mir.setJob_rev("1");
		mir.setPart_typ("DEV1");
		mir.setNode_nam("NODE1");
		mir.setTstr_typ("TT1");
		mir.setOper_nam("OP");
		mir.setTst_temp("25");
		mir.setMode_cod("P");
		mir.setStat_num((short) 1);
		mir.setSetup_t(start);
		mir.setStart_t(start);
	}

	/** Makes it wafer data: WIR and WRR with this wafer id. */
	public ExtStdf wafer(String waferId) {
		wafer = waferId;
		return this;
	}

	/**
	 * Adds a part on head 1: PIR, PTR 1 "VOUT@PIN1[0]" (result x + y/10 V) and PTR 2 "IDD" (result bin mA), both
	 * with limits 0..10, a DTR per text, PRR (hard and soft bin = bin, failed unless bin 1).
	 */
	public ExtStdf part(int site, int x, int y, int bin, String... dtrs) {
		PIR pir = new PIR();
		pir.setHead_num((short) 1);
		pir.setSite_num((short) site);
		parts.add(pir);
		parts.add(ptr(1, "VOUT@PIN1[0]", site, x + y / 10f, "V"));
		parts.add(ptr(2, "IDD", site, bin, "mA"));
		for (String text : dtrs) {
			DTR dtr = new DTR();
			dtr.setText_dat(text);
			parts.add(dtr);
		}
		PRR prr = new PRR();
		prr.setHead_num((short) 1);
		prr.setSite_num((short) site);
		prr.setPart_id(Integer.toString(++partCount));
		prr.setPartFailed(bin != 1);
		prr.setNum_test(2);
		prr.setHard_bin(bin);
		prr.setSoft_bin(bin);
		prr.setX_coord((short) x);
		prr.setY_coord((short) y);
		prr.setTest_t(100);
		parts.add(prr);
		return this;
	}

	private static PTR ptr(long number, String name, int site, float result, String units) {
		PTR ptr = new PTR();
		ptr.setTest_num(number);
		ptr.setTest_txt(name);
		ptr.setHead_num((short) 1);
		ptr.setSite_num((short) site);
		ptr.setTest_flg((short) (result > 10 ? 0x80 : 0));
		ptr.setResult(result);
		ptr.setLo_limit(0f);
		ptr.setHi_limit(10f);
		ptr.setUnits(units);
		ptr.setOpt_flag((short) 0x0E);
		return ptr;
	}

	public File write(File file) throws IOException {
		List<DataRecord> records = new ArrayList<>();
		FAR far = new FAR();
		far.setCpu_type((short) 2);
		far.setStdf_ver((short) 4);
		records.add(far);
		records.add(mir);
		SDR sdr = new SDR();
		sdr.setHead_num((short) 1);
		sdr.setSite_grp((short) 1);
		sdr.setSite_cnt((short) 2);
		sdr.setSite_num(new short[] { 1, 2 });
		sdr.setHand_id("HANDLER1");
		records.add(sdr);
		if (wafer != null) {
			WIR wir = new WIR();
			wir.setHead_num((short) 1);
			wir.setSite_grp((short) 255);
			wir.setWafer_id(wafer);
			wir.setStart_t(mir.getStart_t());
			records.add(wir);
		}
		records.addAll(parts);
		if (wafer != null) {
			WRR wrr = new WRR();
			wrr.setHead_num((short) 1);
			wrr.setSite_grp((short) 255);
			wrr.setWafer_id(wafer);
			wrr.setFinish_t(mir.getStart_t() + 100);
			wrr.setPart_cnt(partCount);
			records.add(wrr);
		}
		MRR mrr = new MRR();
		mrr.setFinish_t(mir.getStart_t() + 100);
		mrr.setDisp_cod(" ");
		records.add(mrr);
		return StdfTestFiles.write(file, records);
	}
}
