/*
 * Counts parts and superseded parts for one bin within one summary group. The class exposes the
 * bin as the summary key and the group through ResultsSummary. It reports failure from the bin's
 * pass state and sorts by bin and then by group.
 */
package spry.model.bin;

import java.io.Serializable;

import spry.model.PassFailHolder;
import spry.model.util.ResultsSummary;

public class BinSummary<B extends Bin, C extends Comparable<C>> implements Comparable<BinSummary<B,C>>, Serializable, PassFailHolder, ResultsSummary<B, C> {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field is transient, so default Java serialization writes none of them and a
	 * deserialized copy has null references and zero counts.
	 */
	transient B bin;
	transient long totalPartsInBin = 0;
	transient long supersededPartsInBin = 0;
	transient C summaryGroup;

	public BinSummary(C summaryGroup, B bin) {
		this.summaryGroup = summaryGroup;
		this.bin = bin;
	}

	protected BinSummary() {
		this.bin = null;
		this.summaryGroup = null;
	}

	public B getBin() {
		return bin;
	}

	public void setBin(B bin) {
		this.bin = bin;
	}

	public long getTotalPartsInBin() {
		return totalPartsInBin;
	}

	public void setTotalPartsInBin(long totalPartsInBin) {
		this.totalPartsInBin = totalPartsInBin;
	}

	public void increaseTotalPartsInBin(long increaseValue) {
		this.totalPartsInBin += increaseValue;
	}
	
	/**
	 * Adds both of the other summary's counts and ignores its bin and group.
	 */
	public void add(BinSummary<?, ?> other) {
		this.totalPartsInBin += other.totalPartsInBin;
		this.supersededPartsInBin += other.supersededPartsInBin;
	}

	public long getSupersededPartsInBin() {
		return supersededPartsInBin;
	}

	public void setSupersededPartsInBin(long l) {
		supersededPartsInBin = l;
	}

	@Override
	public C getSummaryGroup() {
		return summaryGroup;
	}

	@Override
	public void setSummaryGroup(C headSite) {
		this.summaryGroup = headSite;
	}

	@Override
	public B getSummaryKey() {
		return getBin();
	}

	@Override
	public void setSummaryKey(B newValue) {
		setBin(newValue);
	}

	@Override
	public boolean isFailed() {
		if (bin == null)
			return true;
		else if (bin.isPassing() == null)
			return false;
		else
			return !bin.isPassing();
	}
	
	@Override
	public boolean isFailedInvalid() {
		if (bin == null)
			return true;
		else
			return false;
	}

	@Override
	public int compareTo(BinSummary<B, C> otherBinSumm) {
		if (otherBinSumm == null)
			return -1;
		
		int comparison = bin.compareTo(otherBinSumm.bin);
		if (comparison == 0) {
			comparison = summaryGroup.compareTo(otherBinSumm.summaryGroup);
		}
		return comparison;
	}

}
