package spry.model.bin;

/**
 * Gives access to separate summary lists for hard bins and soft bins.
 */
public interface BinSummaryHolder {
	public BinSummaryList<?, HardBin> getHardBinSummaries();
	public BinSummaryList<?, SoftBin> getSoftBinSummaries();
}
