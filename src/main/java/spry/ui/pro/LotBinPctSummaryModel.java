/*
 * Table model that turns bin part counts into percentage strings, per insertion and accumulated
 * over a lot. For each insertion it takes either the soft or the hard bin summaries and adds each
 * bin's part count into the lot's running counts. It then rewrites the lot's results as each bin's
 * share of the lot total. The soft/hard choice is read from an option at construction. The options
 * listener updates that choice and rebuilds the table when the option changes.
 */
package spry.ui.pro;

import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import spry.model.LotInsertion;
import spry.model.bin.Bin;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.tables.LotSummaryModel;
import spry.util.NewOptionChangeListener;
import spry.util.NewOptionsManager;

public class LotBinPctSummaryModel<B extends Bin<B>>
		extends LotSummaryModel<B, String, Long>
		implements NewOptionChangeListener {
	/**
	 * Shared formatter with two to three integer digits and exactly two decimals; for example 7.5
	 * prints as 07.50 and 100 as 100.00.
	 */
	private static NumberFormat nf = new DecimalFormat();
	/**
	 * True means soft bins are summarized; false when the hard-bin option is Boolean.TRUE.
	 */
	private boolean useSoft = true;
	static {
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumIntegerDigits(3);
		nf.setMinimumIntegerDigits(2);
	}

	public LotBinPctSummaryModel() {
		// Only Boolean.TRUE selects hard bins; any other value keeps soft bins.
		if (NewOptionsManager.getInstance()
				.getOption("Use Hard Bin in Summary and Wafer Map").equals(Boolean.TRUE)) {
			useSoft = false;
		}
		NewOptionsManager.getInstance().addListener(this);
	}

	/**
	 * Other options are ignored. For this option, any value other than Boolean.TRUE switches back
	 * to soft bins, and the table is rebuilt either way.
	 */
	public void optionValueChanged(String optionName,  Object newValue) {
		if ("Use Hard Bin in Summary and Wafer Map".equals(optionName)) {
			if (newValue.equals(Boolean.TRUE)) {
				useSoft = false;
			} else {
				useSoft = true;
			}
			recreateTable();
		}
	}

	protected String getFirstColumnName() {
		return "Bin Name";
	}

	protected void summarizeInsertion(Map<B, Long> lotCounts,
			String slName, Map<B, String> resultsForLot, LotInsertion li) {
		Map<B, Long> binCounts = new HashMap<B, Long>();
		// Raw casts let both soft and hard summary lists be used with this model's bin type B.
		BinSummaryList<?, B> summaries = useSoft ?
					(BinSummaryList<?, B>) (BinSummaryList) li.getSoftBinSummaries()
				: (BinSummaryList<?,  B>) (BinSummaryList) li.getHardBinSummaries();

		long liTotal = 0;
		Map<B, String> liPct = Maps.newTreeMap();
		// Each bin's parts are added to the lot's running count, which is created the first time
		// the bin is seen. For example, a lot holding 40 parts in bin 1 plus an insertion with 10
		// in bin 1 gives 50.
		for (BinSummary<B,?> bs : summaries.getCombinedSummaries().values()) {
			B b = bs.getBin();
			Long currentCount = lotCounts.get(b);
			long binCount = bs.getTotalPartsInBin();
			if (currentCount == null) {
				lotCounts.put(b, binCount);
			} else {
				lotCounts.put(b, currentCount + binCount);
			}
			liTotal += binCount;
			binCounts.put(b, binCount);
		}
		if (liPct != null) {
			finishResults(binCounts, liPct, liTotal);
		}
		// The lot total is recomputed over all accumulated bins, so every bin's lot share is
		// rewritten after each insertion. For example, bin 1 at 50 and bin 2 at 150 give 25.00 and
		// 75.00.
		long lotTotal = 0;
		for (Map.Entry<B, Long> e : lotCounts.entrySet()) {
			lotTotal += e.getValue();
		}
		finishResults(lotCounts, resultsForLot, lotTotal);
	}

	private void finishResults(Map<B, Long> counts,
			Map<B, String> results, long total) {
		for (Map.Entry<B, Long> e : counts.entrySet()) {
			results.put(e.getKey(),
					formatPercent(e.getValue(), total));
		}
	}
	
	private String formatPercent(long count, long total) {
		// A zero total returns "0" instead of dividing by zero. The share is computed in float, so
		// 1 of 3 formats as 33.33.
		if (total == 0)
			return "0";
		return nf.format((100.0f * count) / total);
	}

	protected String getLabelColumnString(B value) {
		// Unnamed bins show only their number, such as 5; named bins show the number, a space and
		// the name, such as "5 Good".
		if (value.getName() == null) {
			return Integer.toString(value.getNumber().intValue());
		} else {
		StringBuilder sb = new StringBuilder();
		sb.append(value.getNumber());
		sb.append(" ").append(value.getName());
		return sb.toString();
		}
	}
}
