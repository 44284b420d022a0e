package spry.ext.carsem;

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
import spry.reader.stdf.SDR;

/**
 * Small STDF files for the Carsem tool tests, written with the project's record classes: FAR, MIR, SDR, the
 * parts added by {@link #part}, MRR.
 */
class CarsemStdf {
	final List<DataRecord> records = new ArrayList<>();
	final MIR mir = new MIR();
	final MRR mrr = new MRR();
	private int partCount = 0;

	CarsemStdf(String lot, String program) {
		FAR far = new FAR();
		far.setCpu_type((short) 2);
		far.setStdf_ver((short) 4);
		records.add(far);
		mir.setLot_id(lot);
		mir.setSblot_id("S1");
		mir.setJob_nam(program);
		mir.setJob_rev("1");
		mir.setPart_typ("DEV1");
		mir.setNode_nam("TESTER1");
		mir.setTstr_typ("J750");
		mir.setOper_nam("OP");
		mir.setTst_temp("25");
		mir.setMode_cod("P");
		mir.setStat_num((short) 1);
		mir.setSetup_t(1700000000L);
		mir.setStart_t(1700000000L);
		records.add(mir);
		SDR sdr = new SDR();
		sdr.setHead_num((short) 1);
		sdr.setSite_grp((short) 1);
		sdr.setSite_cnt((short) 2);
		sdr.setSite_num(new short[] { 1, 2 });
		sdr.setHand_typ("HANDLER");
		sdr.setLoad_id("LB7");
		records.add(sdr);
		mrr.setFinish_t(1700003600L);
		mrr.setDisp_cod(" ");
	}

	/**
	 * Adds a part on a site: PIR, one PTR per name/value pair (test numbers 1, 2, ... in order; limits 0..100), PRR.
	 */
	PRR part(short site, String partId, Object... namesAndValues) {
		PIR pir = new PIR();
		pir.setHead_num((short) 1);
		pir.setSite_num(site);
		records.add(pir);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			PTR ptr = new PTR();
			ptr.setTest_num(i / 2 + 1);
			ptr.setTest_txt((String) namesAndValues[i]);
			ptr.setHead_num((short) 1);
			ptr.setSite_num(site);
			ptr.setTest_flg((short) 0);
			ptr.setResult(((Number) namesAndValues[i + 1]).floatValue());
			ptr.setLo_limit(0f);
			ptr.setHi_limit(100f);
			ptr.setUnits("V");
			ptr.setOpt_flag((short) 0x0E);
			records.add(ptr);
		}
		PRR prr = new PRR();
		prr.setHead_num((short) 1);
		prr.setSite_num(site);
		prr.setPart_id(partId);
		prr.setPart_flg((short) 0);
		prr.setNum_test(namesAndValues.length / 2);
		prr.setHard_bin(1);
		prr.setSoft_bin(1);
		prr.setX_coord((short) ++partCount);
		prr.setY_coord((short) 0);
		prr.setTest_t(100);
		records.add(prr);
		return prr;
	}

	File write(File file) throws IOException {
		List<DataRecord> all = new ArrayList<>(records);
		all.add(mrr);
		return StdfTestFiles.write(file, all);
	}
}
