/*
 * Builds a per-lot table of part counts by bin, using either soft or hard bin summaries according
 * to a shared option. For each lot insertion, summarizeInsertion adds each bin's part total into
 * running lot-wide counts and records that insertion's own totals, while getLabelColumnString
 * turns each bin into its row label. A change to the bin option switches the summary source and
 * rebuilds the table.
 */
package spry.ui.pro;

import java.util.Map;

import spry.model.LotInsertion;
import spry.model.bin.Bin;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.equipment.TesterHeadSite;
import spry.model.tables.LotSummaryModel;
import spry.util.NewOptionChangeListener;
import spry.util.NewOptionsManager;

public class LotBinSummaryModel<B extends Bin<B>> extends
		LotSummaryModel<B, Long, Long> implements NewOptionChangeListener{
	/**
	 * Chooses which summaries summarizeInsertion reads; it is cleared when the hard-bin option is
	 * true and restored when it changes back.
	 */
	private boolean useSoft = true;
	/**
	 * Read once when the object is built; getTotal uses it to decide whether retested parts'
	 * earlier results are subtracted.
	 */
	boolean excludeSuperseded = !NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts");
	
	public LotBinSummaryModel() {
		if (NewOptionsManager.getInstance().getOption("Use Hard Bin in Summary and Wafer Map").equals(true))
			useSoft = false;
		// Registering here lets later option edits reach optionValueChanged without rebuilding the
		// model by hand.
		NewOptionsManager.getInstance().addListener(this);
	}

	public void optionValueChanged(String optionName, Object newValue) {
		if ("Use Hard Bin in Summary and Wafer Map".equals(optionName)) {
			if (newValue.equals(true)) {
				useSoft = false;
			} else
				useSoft = true;
			// The table is rebuilt because counts already gathered came from the other bin kind.
			recreateTable();			
		}

	}
	
	protected String getFirstColumnName() {
		return "Bin Name"; 
	}

	protected void summarizeInsertion(Map<B, Long> lotCounts, String slName,
			Map<B, Long> resultsForLot, LotInsertion li) {
		// The raw casts let either summary list be handled as one bin type B.
		BinSummaryList<TesterHeadSite, B> summaries = (useSoft
				? (BinSummaryList<TesterHeadSite, B>) (BinSummaryList) li.getSoftBinSummaries()
				: (BinSummaryList<TesterHeadSite, B>) (BinSummaryList) li.getHardBinSummaries());
		for (BinSummary<B,?> bs : summaries.getCombinedSummaries()
				.values()) {
			B b = bs.getBin();
			// Counts add up across insertions: a bin with 4 parts in one insertion and 6 in the
			// next ends at 10.
			Long currentCount = lotCounts.get(b);
			if (currentCount == null) {
				lotCounts.put(b, getTotal(bs));
			} else {
				lotCounts.put(b, currentCount + getTotal(bs));
			}

			// Unlike lotCounts, this holds only the current insertion's total for the bin.
			resultsForLot.put(b, getTotal(bs));
		}
	}

	/**
	 * With superseded parts excluded, a bin with 10 parts of which 2 were superseded counts as 8.
	 */
	private long getTotal(BinSummary bs) {
		if (bs == null)
			return 0;
		if (excludeSuperseded) {
			return bs.getTotalPartsInBin()-bs.getSupersededPartsInBin();
		}
		return (bs == null ? 0 : bs.getTotalPartsInBin()); 
	}

	/**
	 * A bin numbered 5 with no name shows as "5"; named "Pass" it shows as "5 Pass".
	 */
	protected String getLabelColumnString(B value) {
		if (value.getName() == null) {
			return Integer.toString(value.getNumber().intValue());
		}else {
			StringBuilder sb = new StringBuilder();
			sb.append(value.getNumber());
			sb.append(" ").append(value.getName());
			return sb.toString();
		}
	}

}
