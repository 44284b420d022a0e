/*
 * Exposes separate hardware and software bin summary lists from one holder.
 */
package spry.model.bin;

public interface BinSummaryListHolder {
    public BinSummaryList getHardwareBinSummaryList();

    public BinSummaryList getSoftwareBinSummaryList();
}
