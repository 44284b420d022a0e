/*
 * Builds one StdfLotInsertion summary from a stream of STDF records and writes it as JSON in
 * finish. processRecord dispatches on record type: an MIR sets up the insertion and its program;
 * PTR, FTR and MPR records are matched to or registered as Test objects and added as results; a
 * PRR gets an index, head/site, wafer and insertion; WIR and WRR open and close the current wafer;
 * an SDR sets equipment; SBR and HBR fill the bin summaries. Head/site pairs are shared through a
 * table.
 */
package spry.stdf;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Logger;

import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.Program;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.Equipment;
import spry.model.equipment.EquipmentType;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.output.JsonExport;
import spry.reader.stdf.FTR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.util.DescriptiveStatsGenerator;

public class StdfSummarizer implements RecordUser {


	Logger logger = Logger.getLogger("spry.filemanager");


	/**
	 * Single insertion that every record in this pass feeds, created up front.
	 */
	StdfLotInsertion lotIns = new StdfLotInsertion();

	/**
	 * Set by a WIR and cleared by a WRR, so parts read outside that bracket get a null wafer.
	 */
	private Wafer currentWafer = null;

	/**
	 * Taken from lotIns when the MIR arrives; until then it is null and addTest does nothing.
	 */
	Program program = null;

	private File outputFile;
	/**
	 * Running count of PRR records, used as each part's index.
	 */
	private int partsSeen = 0;

	/**
	 * With a null output file, finish returns at once and the summary stays in memory only.
	 */
	public StdfSummarizer(File of, boolean calcAllStats) {
		outputFile = of;
	}

	public StdfLotInsertion getLotInsertion() {
		return lotIns;
	}
	
	/**
	 * Looks up a known test by number, name and expected class; a null result makes the caller
	 * create a new test.
	 */
	private Test getTest(long testNumber, String testName, Class<? extends Test> expectedTestClass) {
		if (lotIns == null) return null;
		return lotIns.getTestList().getTest(testNumber, testName, expectedTestClass, null);
	}

	private void addTest(Test test) {
		if (program != null && program.getTestList() != null) {
			program.getTestList().addTest(test);
		}
	}

	@Override
	public void processRecord(DataRecord record, long offset) {

		if (record instanceof PTR) {
			PTR ptr = (PTR) record;

			// Repeated PTRs for the same test share one Test object; only a first sighting creates
			// and registers a ParametricTest.
			Test test = getTest(ptr.getTest_num(), ptr.getTest_txt(), ParametricTest.class);
			if (test == null) {
				test = new ParametricTest(ptr);
				addTest(test);
			}
			ptr.setTest(test);

			TesterHeadSite ths = getHeadSite(ptr.getHead_num(), ptr.getSite_num());

			if (lotIns != null) {
				lotIns.addResult(ptr, ths);
			}
		} 
		else if (record instanceof FTR) {
			FTR ftr = (FTR) record;

			// Same lookup-or-create step as for PTR, with FunctionalTest.
			Test test = getTest(ftr.getTest_num(), ftr.getTest_txt(), FunctionalTest.class);
			if (test == null) {
				test = new FunctionalTest(ftr);
				addTest(test);
			}
			ftr.setTest(test);

			TesterHeadSite ths = getHeadSite(ftr.getHead_num(), ftr.getSite_num());

			if (lotIns != null) {
				lotIns.addResult(ftr, ths);
			}
		} 
		else if (record instanceof MPR) {
			MPR mpr = (MPR) record;

			// Same lookup-or-create step, with MultipleParametricTest.
			Test test = getTest(mpr.getTest_num(), mpr.getTest_txt(), MultipleParametricTest.class);
			if (test == null) {
				test = new MultipleParametricTest(mpr);
				addTest(test);
			}
			mpr.setTest(test);

			TesterHeadSite ths = getHeadSite(mpr.getHead_num(), mpr.getSite_num());

			if (lotIns != null) {
				lotIns.addResult(mpr, ths);
			}

		}
		else if (record instanceof PRR) {
			PRR prr = (PRR) record;

			TesterHeadSite ths = getHeadSite(prr.getHead_num(), prr.getSite_num());
			prr.setHeadSite(ths);

			// Post-increment gives the first part index 0, the second 1, and so on, in file order.
			prr.setIndex(partsSeen++); // maybe should move this to end of processing?

			if (lotIns != null) {
				lotIns.addPartResult(prr);
			}
			// The wafer is whichever one a WIR opened most recently and no WRR has yet closed.
			prr.setWafer(currentWafer);
			prr.setInsertion(lotIns);
		} 
		else if (record instanceof MRR) {
			lotIns.setMrr((MRR)record);
		}
		else if (record instanceof MIR) {
			lotIns.setMir((MIR)record);
			program = lotIns.getProgram();
			lotIns.setSourceFile(record.getSourceFile());
			lotIns.getPartResultHolder().getBasicSummaryList().setCombinedSummaryGenerator(new DescriptiveStatsGenerator());
		} 
		else if (record instanceof WIR) {
			WIR wir = (WIR)record;
			currentWafer = new Wafer(lotIns.getLot(),wir.getWafer_id());  
		} 
		else if (record instanceof WRR) {
			WRR wrr = (WRR)record;
			// A WIR with a null or empty wafer id takes its id from the WRR; a non-empty WIR id is
			// kept even if the WRR gives another.
			if (currentWafer != null && (currentWafer.getId() == null || currentWafer.getId().isEmpty())) {
				currentWafer.setId(wrr.getWafer_id());
			}
			currentWafer = null;
		} 
		else if (record instanceof SDR) {
			SDR sdr = (SDR)record; 
			lotIns.setHandler(Equipment.make(sdr.getHand_typ(),sdr.getHand_id(),EquipmentType.handler));
			lotIns.setProbeCard(Equipment.make(sdr.getCard_typ(),sdr.getCard_id(),EquipmentType.probeCard));
			lotIns.setLoadBoard(Equipment.make(sdr.getLoad_typ(),sdr.getLoad_id(),EquipmentType.loadBoard));
			lotIns.setDib(Equipment.make(sdr.getDib_typ(),sdr.getDib_id(),EquipmentType.dib));
			lotIns.setCable(Equipment.make(sdr.getCabl_typ(),sdr.getCabl_id(),EquipmentType.cable));
			lotIns.setContactor(Equipment.make(sdr.getCont_typ(),sdr.getCont_id(),EquipmentType.contactor));
			lotIns.setLaser(Equipment.make(sdr.getLasr_typ(),sdr.getLasr_id(),EquipmentType.laser));
		}

		else if (record instanceof SBR) {
			SBR sbr = (SBR) record;
			TesterHeadSite ths = getHeadSite(sbr.getHead_num(), sbr.getSite_num());

			if (lotIns != null) {
				// The program's soft bin is populated with this record's name and pass/fail flag,
				// linked to the record, and summarized per head/site.
				SoftBin bin = lotIns.getProgram().getBinList().getSoftwareBin(sbr.getSbin_num(), true);
				bin.populate(sbr.getSbin_nam(), sbr.getSbin_pf());
				sbr.setBin(bin);
				lotIns.getSoftBinSummaries().addValue(sbr.getBin(), ths, sbr);
			}
		}

		else if (record instanceof HBR) {
			HBR hbr = (HBR) record;
			TesterHeadSite ths = getHeadSite(hbr.getHead_num(), hbr.getSite_num());

			if (lotIns != null) {
				// Same steps as for SBR, on the hardware bin.
				HardBin bin = lotIns.getProgram().getBinList().getHardwareBin(hbr.getHbin_num(), true);
				bin.populate(hbr.getHbin_nam(), hbr.getHbin_pf());
				hbr.setBin(bin);
				lotIns.getHardBinSummaries().addValue(hbr.getBin(), ths, hbr);
			}
		}

	}

	/**
	 * Keyed by head then site, so every record with the same pair shares one TesterHeadSite
	 * instance.
	 */
	Table<Short,Short,TesterHeadSite> ths = TreeBasedTable.create();

	private TesterHeadSite getHeadSite(Short headNum, Short siteNum) {
		// A record lacking a head or site number gets null and adds no table entry.
		if (headNum == null || siteNum == null) return null;
		TesterHeadSite value = ths.get(headNum, siteNum);

		if (value == null) {
			value = new TesterHeadSite(headNum, siteNum);
			ths.put(headNum, siteNum, value);
		}

		return value;
	}

	@Override
	public void finish() {
		if (outputFile == null) {
			return;

		}
		// Any existing output file is deleted before the new one is written.
		if (outputFile.exists()) outputFile.delete();

		try {
			lotIns.getAvgTestTime();
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile));
			JsonExport.exportLi(ImmutableList.of(lotIns), bw);
			bw.close();
		} catch (IOException io) {
			io.printStackTrace();
			logger.warning(io.toString());
		} catch( StackOverflowError se ) {
			se.printStackTrace();
		}
	}


}
