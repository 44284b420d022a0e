package spry.model.tables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import javax.swing.table.AbstractTableModel;

import spry.model.LotInsertion;
import spry.model.SummaryGroup;
import spry.model.util.ResultsSummary;
import spry.model.util.SummaryList;

/**
 * Base of the table models that summarize the summary lists (bins, tests...) of a set of lot
 * insertions, grouped by lot, sublot and/or site.
 * @param <S> the type of summary shown.
 */
public abstract class SummaryModel<S> extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	protected boolean useLot;
	protected boolean useSublot;
	protected boolean useSite;

	/**
	 * The summaries gathered by {@link #makeLists}, sorted by {@link #getComparator()}.
	 */
	protected List<S> bsList = new ArrayList<S>();

	public SummaryModel(boolean useLot, boolean useSublot, boolean useSite) {
		this.useLot = useLot;
		this.useSublot = useSublot;
		this.useSite = useSite;
	}

	/**
	 * Adds the summaries of every lot insertion into sl and fills bsList with them.
	 * @param sl the list receiving the summaries.
	 * @param liList the lot insertions.
	 * @param shouldInclude decides which summaries are taken.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void makeLists(SummaryList sl, List<LotInsertion> liList,
			Function<ResultsSummary<?, ?>, Boolean> shouldInclude) {
		bsList.clear();
		if (liList == null) {
			return;
		}
		for (LotInsertion li : liList) {
			if (li == null) {
				continue;
			}
			SummaryGroup group = new SummaryGroup();
			if (useLot) {
				group.setLot(li.getLot());
			}
			if (useSublot) {
				group.setSubLotLabel(li.getSubLotLabel());
			}
			addSummariesToList(group, getSummaryList(li), sl, useSite, shouldInclude);
		}
		Collection summaries = useSite ? sl.getAllSpecificSummaries() : sl.getCombinedSummaries().values();
		bsList.addAll(summaries);
		bsList.sort(getComparator());
	}

	/**
	 * Adds the summaries of one lot insertion's list to sl.
	 * @param group the lot/sublot group of the lot insertion.
	 * @param groupBsl the summary list of the lot insertion (may be null).
	 * @param sl the list receiving the summaries.
	 * @param includeSite true to add the per-site summaries, false for the combined ones.
	 * @param shouldInclude decides which summaries are taken.
	 */
	@SuppressWarnings("rawtypes")
	protected abstract void addSummariesToList(SummaryGroup group, SummaryList groupBsl, SummaryList sl,
			boolean includeSite, Function<ResultsSummary<?, ?>, Boolean> shouldInclude);

	/**
	 * @return the summary list of the lot insertion that this model shows.
	 */
	@SuppressWarnings("rawtypes")
	protected abstract SummaryList getSummaryList(LotInsertion li);

	/**
	 * @return the order of the rows.
	 */
	protected abstract Comparator<? super S> getComparator();
}
