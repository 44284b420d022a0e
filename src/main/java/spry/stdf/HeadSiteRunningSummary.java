/*
 * Accumulates part results for one tester head/site and turns them into summary records: a PCR
 * with part counts, plus HBR and SBR lists per bin. Each addPartInsertion call updates the
 * counters and the hard and soft bin tallies, so the getters reflect only parts added before they
 * are called. Good parts are counted either by recomputing pass/fail from failed tests or from the
 * hard bin's passing flag, chosen once at construction.
 */
package spry.stdf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.reader.stdf.HBR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.SBR;
import spry.util.NewOptionsManager;

public class HeadSiteRunningSummary {
	private int allPartsTested = 0;
	private int allPartsRetested = 0;
	private int allPartsAborted = 0;
	private int allGoodParts = 0;
	private int allFunctionalParts = 0;
	private BinSummaryList<TesterHeadSite, HardBin> hardBinSummaries = new BinSummaryList<TesterHeadSite, HardBin>();
	private BinSummaryList<TesterHeadSite, SoftBin> softBinSummaries = new BinSummaryList<TesterHeadSite, SoftBin>();
	private TesterHeadSite headSite = null;
	/**
	 * When true, each added part's pass/fail is recomputed from its failed tests and written back
	 * to the part.
	 */
	private boolean updatePartPf = false;
	
	public HeadSiteRunningSummary(TesterHeadSite headSite, LotInsertion l) {
		this.headSite = headSite;
		
		// The option is read only here, so later changes to it do not affect this instance.
		updatePartPf = NewOptionsManager.getInstance().optionIsTrue("Use Current Limits When Recreating Summaries");

	}
	
	public void addPartInsertion(PartInsertion part) {
		if (part != null) {
			HardBin hBin = part.getHardwareBin();
			
			
			if (updatePartPf) {
				Collection<Test> failedTests = part.getFailedTests();
				
				// only failed tests that affect the part's pass/fail state count
				boolean failedCountingTests = false;
				if (failedTests != null) {
					for (Test t : failedTests) {
						// Tests flagged as not affecting part fail are ignored: a part whose only
						// failed test carries that flag counts as passed, as does a part with a
						// null failed-test collection.
						if (t.isDoesNotAffectPartFail() == false) failedCountingTests = true;
					}
				}


				boolean passed = !failedCountingTests;
				
				part.setPartFailed(!passed);
				if (passed) allGoodParts++;


			} else {
				try {
					// isPassing yields a Boolean that may be null; unboxing null here throws, and
					// the catch logs it and leaves the part uncounted as good.
					if (hBin != null && hBin.isPassing()) {
						allGoodParts++;
					}
				} catch (java.lang.NullPointerException n) {
					n.printStackTrace();
				}
			}
			
			allPartsTested++;
			
			if (part.isPartTestingAborted()) allPartsAborted++;
			
			if (part.isRetestedPart()) allPartsRetested++;
			
			
			// Tallies are keyed by the part's own head/site, not by this summary's headSite.
			softBinSummaries.incrementBin(part.getHeadSite(), part.getSoftwareBin());
			hardBinSummaries.incrementBin(part.getHeadSite(), part.getHardwareBin());
			
			// A superseded part is counted both in the bin total and in the bin's superseded
			// count; the getters subtract the latter when needed.
			if (part.isSuperseded()) {
				softBinSummaries.incrementSuperseded(part.getHeadSite(), part.getSoftwareBin());
				hardBinSummaries.incrementSuperseded(part.getHeadSite(), part.getHardwareBin());
			}
		}
	}
	
	public PCR getPcr() {
		PCR pcr = new PCR();
		
		if (headSite != null) {
			pcr.setHead_num(headSite.getHeadNumber().shortValue());
			pcr.setSite_num(headSite.getSiteNumber().shortValue());
		}
		
		pcr.setAbrt_cnt(allPartsAborted);
		pcr.setFunc_cnt(allFunctionalParts);
		pcr.setGood_cnt(allGoodParts);
		pcr.setRtst_cnt(allPartsRetested);
		pcr.setPart_cnt(allPartsTested);
		
		return pcr;
	}
	
	public List<HBR> getHardBinSummaries() {
		List<HBR> hbrs = new ArrayList<HBR>();
		
		
		for (BinSummary<HardBin, TesterHeadSite> tempBS : hardBinSummaries.getCombinedSummaries().values()) {
			HardBin bin = tempBS.getBin();
			
			// Bins numbered 0x8000 or -0x8000 produce no record.
			if (bin != null && bin instanceof HardBin && bin.getNumber() != 0x8000 && bin.getNumber() != -0x8000) {
				HBR h = new HBR();
				h.setHbin_num(bin.getNumber());
				h.setHbin_nam(bin.getName());
				if (headSite != null) {
					h.setHead_num(headSite.getHeadNumber().shortValue());
					h.setSite_num(headSite.getSiteNumber().shortValue());
				}
				
				// Reference comparison against the Boolean constants gives three states: TRUE
				// gives "P", FALSE gives "F", and null or any other value gives a blank.
				if (bin.isPassing() == Boolean.TRUE) {
					h.setHbin_pf("P");
				} else if (bin.isPassing() == Boolean.FALSE) {
					h.setHbin_pf("F");
				} else {
					h.setHbin_pf(" ");
				}

				h.setBin(bin);
				h.setSummaryGroup(headSite);
				
				// The option is read on every call; when it is off, superseded parts are removed,
				// so a bin with 10 parts, 3 of them superseded, reports 7.
				if (NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts")) {
					h.setTotalPartsInBin(tempBS.getTotalPartsInBin());
				} else {
					h.setTotalPartsInBin(tempBS.getTotalPartsInBin() - tempBS.getSupersededPartsInBin());
				}
				
				h.setSupersededPartsInBin(tempBS.getSupersededPartsInBin());
				
				hbrs.add(h);
			}
		}
		
		return hbrs;
	}
	
	public List<SBR> getSoftBinSummaries() {
		List<SBR> sbrs = new ArrayList<SBR>();
		
		
		for (BinSummary<SoftBin, TesterHeadSite> tempBS : softBinSummaries.getCombinedSummaries().values()) {
			SoftBin bin = tempBS.getBin();
			
			// Same filter as for hard bins, applied to software bin numbers.
			if (bin != null && bin instanceof SoftBin && bin.getNumber() != 0x8000 && bin.getNumber() != -0x8000) {
				SBR s = new SBR();
				s.setSbin_num(bin.getNumber());
				s.setSbin_nam(bin.getName());
				if (headSite != null) {
					s.setHead_num(headSite.getHeadNumber().shortValue());
					s.setSite_num(headSite.getSiteNumber().shortValue());
				}

				if (bin.isPassing() == Boolean.TRUE) {
					s.setSbin_pf("P");
				} else if (bin.isPassing() == Boolean.FALSE) {
					s.setSbin_pf("F");
				} else {
					s.setSbin_pf(" ");
				}

				s.setBin(bin);
				s.setSummaryGroup(headSite);
			
				// As for hard bins: 10 parts with 3 superseded report 10 when the option is on,
				// otherwise 7.
				if (NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts")) {
					s.setTotalPartsInBin(tempBS.getTotalPartsInBin());
				} else {
					s.setTotalPartsInBin(tempBS.getTotalPartsInBin() - tempBS.getSupersededPartsInBin());
				}
				
				s.setSupersededPartsInBin(tempBS.getSupersededPartsInBin());
				
				sbrs.add(s);
			}
		}
		
		return sbrs;
	}
}
