/*
 * Builds a per-lot table of fail rates for each test. For every test the data store lists,
 * summarizeInsertion adds an insertion's executed and failed counts to running pairs kept in
 * lotCounts, then writes the percentage failed and raw counts as text through formatSummary.
 */
package spry.ui.pro;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

import javax.swing.event.TableModelListener;

import spry.model.BasicSummary;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.tables.LotSummaryModel;
import spry.util.Pair;

public class LotTestSummaryModel extends
		LotSummaryModel<Test, String, Pair<Long, Long>> {

	protected String getFirstColumnName() {
		return "Test Name";
	}

	protected void summarizeInsertion(Map<Test, Pair<Long, Long>> lotCounts,
			String slName, Map<Test, String> resultsForLot, LotInsertion li) {
		// Every known test gets a (0, 0) pair in lotCounts even if this insertion has no summary
		// for it.
		for (Test t : dataStore.getTestHolder().getTestList().getTests()) {
			long executed = 0;
			long failed = 0;
			// The pair holds executed first and failed second; starting from it makes the stored
			// text a running total over all insertions seen so far, not just this one.
			Pair<Long, Long> lotTestCount = lotCounts.get(t);
			if (lotTestCount != null) {
				executed = lotTestCount.first();
				failed = lotTestCount.second();
			}

			BasicSummary bs = li.getPartResultHolder().getBasicSummaryList()
					.getCompleteSummary(t);
			if (bs != null) {
				executed += bs.getN();
				failed += bs.getNumFailed();
			}
			// Tests never executed get no text, which also keeps formatSummary from dividing by
			// zero.
			if (executed > 0)
				resultsForLot.put(t, formatSummary(failed, executed));

			lotCounts.put(t, new Pair<Long, Long>(executed, failed));
		}
	}

	private String formatSummary(long failed, long executed) {
		// Example: 3 failed of 40 executed gives 7.5, shown as "007.500 (3/40)" under the format
		// below.
		float f = (float) 100 * failed / executed;
		StringBuilder sb = new StringBuilder(nf.format(f));
		sb.append(" (").append(failed).append("/").append(executed).append(")");
		return sb.toString();
	}

	public void removeTableModelListener(TableModelListener l) {
	}

	protected String getLabelColumnString(Test value) {
		return value.toString();
	}

	/**
	 * Three integer and three fraction digits make every percentage the same width, such as
	 * 100.000 or 012.345.
	 */
	private static NumberFormat nf = new DecimalFormat();

	static {
		nf.setMaximumFractionDigits(3);
		nf.setMinimumFractionDigits(3);
		nf.setMaximumIntegerDigits(3);
		nf.setMinimumIntegerDigits(3);
	}

}
