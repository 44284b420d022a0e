package spry.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import spry.input.RecordSaver;
import spry.model.Program;
import spry.model.test.ParametricTest;
import spry.reader.stdf.FAR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.TSR;
import spry.reader.stdf.WCR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;

/**
 * Writes an STDF file of random parametric data: one part per X/Y point, each part tested by the same set of
 * parametric tests with random limits, followed by test, bin and part count summaries. Wafer sort data has
 * wafer records and die coordinates; final test data has neither.
 */
public class DataGenerator
{
	private static final Random random = new Random();
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final short ALL = 255;
	private static final short HEAD = 1;
	private static final short SITE = 1;

	private Program program = null;
	private File outputFile = null;
	private String lotid = null;
	private String sublot = null;
	private boolean waferSort = true;
	/** per row: x, lowest y, highest y */
	private short[][] xyVals = null;

	public void setProgram(Program program)
	{
		this.program = program;
	}

	public void setOutputFile(File outputFile)
	{
		this.outputFile = outputFile;
	}

	/**
	 * @param lotid the lot, random when null
	 * @param sublot the sublot (also the wafer id), random when null
	 */
	public void setLotid(String lotid, String sublot)
	{
		this.lotid = lotid;
		this.sublot = sublot;
	}

	public void setWaferSort(boolean waferSort)
	{
		this.waferSort = waferSort;
	}

	/**
	 * @param xyVals one row per column of dies: {x, lowest y, highest y}. When not set, a 10 by 10 square is used.
	 */
	public void setXyVals(short[][] xyVals)
	{
		this.xyVals = xyVals;
	}

	/**
	 * @return a random string of capital letters and digits, of length min to max
	 */
	public static String randomString(int min, int max)
	{
		int length = min + random.nextInt(max - min + 1);
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
		{
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/** Writes the file. */
	public void createData() throws IOException
	{
		Program prog = program != null ? program : Program.getProgram(randomString(5, 10), "1");
		String lot = lotid != null ? lotid : randomString(5, 15);
		String sub = sublot != null ? sublot : randomString(1, 3);
		List<ParametricTest> tests = makeTests(prog);
		long[] execs = new long[tests.size()];
		long[] fails = new long[tests.size()];
		double[][] stats = new double[tests.size()][];
		TreeMap<Integer, long[]> softBins = new TreeMap<Integer, long[]>();
		long[] hardBins = new long[3];
		long partCount = 0;
		Date now = new Date();

		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(outputFile)))
		{
			RecordSaver saver = new RecordSaver(os);
			FAR far = new FAR();
			far.setCpu_type((short) 2);
			far.setStdf_ver((short) 4);
			saver.processRecord(far, 0);

			MIR mir = new MIR();
			mir.setSetupDate(now);
			mir.setStartDate(now);
			mir.setStat_num((short) 1);
			mir.setMode_cod("P");
			mir.setRtst_cod("N");
			mir.setProt_cod(" ");
			mir.setCmod_cod(" ");
			mir.setLot_id(lot);
			mir.setSblot_id(sub);
			mir.setPart_typ("DEMO");
			mir.setNode_nam("generator");
			mir.setTstr_typ("generated");
			mir.setJob_nam(prog.getName());
			mir.setJob_rev(prog.getRevision());
			mir.setTest_cod(waferSort ? "WS" : "FT");
			saver.processRecord(mir, 0);

			if (waferSort)
			{
				WCR wcr = new WCR();
				wcr.setWf_units((short) 0);
				wcr.setWf_flat("D");
				wcr.setCenter_x(Short.MIN_VALUE);
				wcr.setCenter_y(Short.MIN_VALUE);
				wcr.setPos_x("R");
				wcr.setPos_y("D");
				saver.processRecord(wcr, 0);

				WIR wir = new WIR();
				wir.setHead_num(HEAD);
				wir.setSite_grp(ALL);
				wir.setStart_t(now.getTime() / 1000);
				wir.setWafer_id(sub);
				saver.processRecord(wir, 0);
			}

			for (short[] column : getXyVals())
			{
				for (int y = column[1]; y <= column[2]; y++)
				{
					partCount++;
					PIR pir = new PIR();
					pir.setHead_num(HEAD);
					pir.setSite_num(SITE);
					saver.processRecord(pir, 0);

					int firstFail = -1;
					for (int t = 0; t < tests.size(); t++)
					{
						ParametricTest test = tests.get(t);
						float lo = test.getLowLimit();
						float hi = test.getHighLimit();
						float result = (float) ((lo + hi) / 2 + random.nextGaussian() * (hi - lo) / 6);
						boolean failed = result < lo || result > hi;
						PTR ptr = new PTR();
						ptr.setTest(test);
						ptr.setTest_num(test.getNumber());
						ptr.setHead_num(HEAD);
						ptr.setSite_num(SITE);
						ptr.setTestFailed(failed);
						ptr.setResult(result);
						ptr.setTest_txt(test.getName());
						ptr.setOpt_flag((short) 0x0e); // no spec limits
						ptr.setLo_limit(lo);
						ptr.setHi_limit(hi);
						ptr.setUnits(test.getUnits());
						saver.processRecord(ptr, 0);

						execs[t]++;
						if (failed)
						{
							fails[t]++;
							if (firstFail < 0)
							{
								firstFail = t;
							}
						}
						double[] s = stats[t];
						if (s == null)
						{
							s = stats[t] = new double[] { result, result, 0, 0 };
						}
						s[0] = Math.min(s[0], result);
						s[1] = Math.max(s[1], result);
						s[2] += result;
						s[3] += (double) result * result;
					}

					boolean partFailed = firstFail >= 0;
					int softBin = partFailed ? 2 + firstFail % 4 : 1;
					int hardBin = partFailed ? 2 : 1;
					softBins.computeIfAbsent(softBin, b -> new long[1])[0]++;
					hardBins[hardBin]++;

					PRR prr = new PRR();
					prr.setHead_num(HEAD);
					prr.setSite_num(SITE);
					prr.setPartFailed(partFailed);
					prr.setNum_test(tests.size());
					prr.setHard_bin(hardBin);
					prr.setSoft_bin(softBin);
					prr.setX_coord(waferSort ? column[0] : Short.MIN_VALUE);
					prr.setY_coord(waferSort ? (short) y : Short.MIN_VALUE);
					prr.setTest_t(100 + random.nextInt(200));
					prr.setPart_id(Long.toString(partCount));
					saver.processRecord(prr, 0);
				}
			}

			Date finish = new Date();
			if (waferSort)
			{
				WRR wrr = new WRR();
				wrr.setHead_num(HEAD);
				wrr.setSite_grp(ALL);
				wrr.setFinishDate(finish);
				wrr.setPart_cnt(partCount);
				wrr.setGood_cnt(hardBins[1]);
				wrr.setWafer_id(sub);
				saver.processRecord(wrr, 0);
			}

			for (int t = 0; t < tests.size(); t++)
			{
				TSR tsr = new TSR();
				tsr.setHead_num(ALL);
				tsr.setSite_num(ALL);
				tsr.setTest_typ("P");
				tsr.setTest_num(tests.get(t).getNumber());
				tsr.setExec_cnt(execs[t]);
				tsr.setFail_cnt(fails[t]);
				tsr.setTest_nam(tests.get(t).getName());
				tsr.setOpt_flag((short) 0x04); // no test time
				if (stats[t] != null)
				{
					tsr.setTest_min((float) stats[t][0]);
					tsr.setTest_max((float) stats[t][1]);
					tsr.setTst_sums((float) stats[t][2]);
					tsr.setTst_sqrs((float) stats[t][3]);
				}
				saver.processRecord(tsr, 0);
			}

			for (int bin = 1; bin < hardBins.length; bin++)
			{
				if (hardBins[bin] > 0)
				{
					HBR hbr = new HBR();
					hbr.setHead_num(ALL);
					hbr.setSite_num(ALL);
					hbr.setHbin_num(bin);
					hbr.setHbin_cnt(hardBins[bin]);
					hbr.setHbin_pf(bin == 1 ? "P" : "F");
					hbr.setHbin_nam(bin == 1 ? "PASS" : "FAIL");
					saver.processRecord(hbr, 0);
				}
			}
			for (Integer bin : softBins.keySet())
			{
				SBR sbr = new SBR();
				sbr.setHead_num(ALL);
				sbr.setSite_num(ALL);
				sbr.setSbin_num(bin);
				sbr.setSbin_cnt(softBins.get(bin)[0]);
				sbr.setSbin_pf(bin == 1 ? "P" : "F");
				sbr.setSbin_nam(bin == 1 ? "PASS" : "FAIL_" + bin);
				saver.processRecord(sbr, 0);
			}

			PCR pcr = new PCR();
			pcr.setHead_num(ALL);
			pcr.setSite_num(ALL);
			pcr.setPart_cnt(partCount);
			pcr.setGood_cnt(hardBins[1]);
			saver.processRecord(pcr, 0);

			MRR mrr = new MRR();
			mrr.setFinishDate(finish);
			mrr.setDisp_cod(" ");
			saver.processRecord(mrr, 0);
			saver.finish();
		}
	}

	private short[][] getXyVals()
	{
		if (xyVals != null)
		{
			return xyVals;
		}
		short[][] square = new short[10][];
		for (short x = 0; x < 10; x++)
		{
			square[x] = new short[] { (short) (x + 1), 1, 10 };
		}
		return square;
	}

	private List<ParametricTest> makeTests(Program prog)
	{
		int count = 10 + random.nextInt(31);
		List<ParametricTest> tests = new ArrayList<ParametricTest>(count);
		for (int i = 0; i < count; i++)
		{
			long number = 1000 + i;
			ParametricTest test = new ParametricTest(number, "TEST_" + number);
			test.setProgram(prog);
			float low = (float) (random.nextGaussian() * 5);
			test.setLowLimit(low);
			test.setHighLimit(low + 0.5f + random.nextFloat() * 5);
			test.setUnits(i % 2 == 0 ? "V" : "A");
			tests.add(test);
		}
		return tests;
	}
}
