package spry.model.bin;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import spry.model.equipment.TesterHeadSite;
import spry.model.util.SummaryList;

public class BinSummaryList<C extends Comparable<C>, B extends Bin<B>> extends SummaryList<B, C, BinSummary<B, C>> {

    public Set<B> getAllBins() {
        return getAllRows();
    }

    public Set<C> getAllTesterHeadSites() {
        return getAllColumns();
    }

    @Override
    protected BinSummary<B, C> makeNewValue(B bin, C ths, BinSummary<B, C> oldValue) {
        // this must make a copy which is added to map
        BinSummary<B, C> bsCopy = new BinSummary<>(ths, bin);

        // need to copy in the values from the oldValue
        if(oldValue != null) {
            bsCopy.setTotalPartsInBin(oldValue.getTotalPartsInBin());
            bsCopy.setSupersededPartsInBin(oldValue.getSupersededPartsInBin());
        }

        // is this really a value to put in the table?
        if (ths != null) {
            if (bin != null) {
                if (bsCopy.getBin() != null) {
                    if (bin.getNumber() != null) {
                        if (specificSummaries != null) {
                            try {
                                specificSummaries.put(bsCopy.getBin(), ths, bsCopy);
                            }
                            catch(NullPointerException npe) {
                                npe.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return bsCopy;
    }

    @Override
    protected void increaseSpecificValue(B row, C col, BinSummary<B,C> newValueToInclude, BinSummary<B, C> existingValue) {
        existingValue.add(newValueToInclude);
    }

    /**
     * This is the final total for the bins
     */
    @Override
    protected void increaseCombined(B bin, BinSummary<B, C> addedValue) {
        BinSummary<B, C> currentCombined = getOrMakeCombined(bin);
        currentCombined.add(addedValue);
    }
    private BinSummary<B,C> getOrMakeCombined(B bin) {
        BinSummary<B, C> all = combinedSummaries.get(bin);
        if(all == null) {
            // The combined summary has no column, so its ths is null.
            all = new BinSummary<>((C)null, bin);
            combinedSummaries.put(bin, all);
        }
        return all;
    }

    private void increaseCombined(B bin, long amount, long superseded) {
        // A null bin is never added to the combined totals.
        if (bin == null) return;

        BinSummary<B,C> all = getOrMakeCombined(bin);
        all.increaseTotalPartsInBin(amount);
        all.setSupersededPartsInBin(all.getSupersededPartsInBin() + superseded);
    }

    /**
     * Adds the given info to the appropriate values in the table, if there is a value for the given bin and ths already
     * then the bs will be added to that. Otherwise it is just inserted. the final totals row/column are updated with
     * the amount of the given bs.
     */
    @Override
    public synchronized void addValue(B bin, C ths, BinSummary<B, C> bs) {
        if (bs == null) return;
        BinSummary<B,C> existing = specificSummaries.get(bs.getBin(), ths);

        // A null ths still counts toward the combined totals but creates no cell. The cell key
        // comes from bs.getBin(), not the bin argument.
        if (ths != null) {
            if (existing == null) {
                makeNewValue(bs.getBin(), ths, bs);
            } else {
                existing.add(bs);
            }
        }

        increaseCombined(bs.getBin(), bs.getTotalPartsInBin(), bs.getSupersededPartsInBin());
    }

    /**
     * This makes either a new table cell or replaces the current one when the given total is greater
     */

    public synchronized void addValueIfGreater(B bin, C ths, BinSummary<B, C> bs) {
        // A summary whose total equals 4294967295 is dropped without touching either table.
        if (bs == null || bs.getTotalPartsInBin() == 4294967295L) {
            return;
        }

        BinSummary<B, C> existing = specificSummaries.get(bs.getBin(), ths);
        if (existing == null && ths != null ) {
            BinSummary<B, C> all = combinedSummaries.get(bin);
            if (all != null) {
                // A new cell is not made when the bin's combined total already equals this total.
                if (all.getTotalPartsInBin() == bs.getTotalPartsInBin()) {
                    return;
                }
            }

            // skip if another entry for the same site number already holds this total
            if(ths instanceof TesterHeadSite) {
                Map<C, BinSummary<B, C>> row = specificSummaries.row(bin);
                for (Map.Entry<C, BinSummary<B, C>> other : row.entrySet()) {
                    // When ths is a TesterHeadSite, every column key in this row must also be one,
                    // or this cast throws.
                    TesterHeadSite otherThs = (TesterHeadSite) other.getKey();
                    if (otherThs != null && otherThs.getSiteNumber().equals(((TesterHeadSite) ths).getSiteNumber())) {
                        if (other.getValue().getTotalPartsInBin() == bs.getTotalPartsInBin())
                            return;
                    }
                }
            }

            makeNewValue(bs.getBin(), ths, bs);

            increaseCombined(bs.getBin(), bs.getTotalPartsInBin(), bs.getSupersededPartsInBin());
        } else if (existing != null) {
            long deprecations = existing.getSupersededPartsInBin();
            // A cell is replaced only when the new total exceeds the stored total plus its
            // superseded count. The combined total grows by the difference: stored 10, superseded
            // 2, new 15 gives a combined increase of 3 and no change to combined superseded.
            if (bs.getTotalPartsInBin() > (existing.getTotalPartsInBin() + deprecations)) {
                specificSummaries.put(bs.getBin(), ths, bs); //Does this even make any sense?
                increaseCombined(bs.getBin(), bs.getTotalPartsInBin() - (existing.getTotalPartsInBin() + deprecations), 0);
            }
        }
    }

    /**
     * Basic get, decrement, set method for table cells based on bin and ths.
     */
    public synchronized void decrementBin(C ths, B bin){
        change(ths, bin, bs-> bs.increaseTotalPartsInBin(-1));
    }

    /**
     * Basic get, increment, set method for table cells based on bin and ths.
     */
    public synchronized void incrementBin(C ths, B bin){
        change(ths, bin, bs-> bs.increaseTotalPartsInBin(1));
    }

    /**
     * Basic get, increment, set method for table cells based on bin and ths.
     */
    public synchronized void incrementSuperseded(C ths, B bin){
        change(ths, bin, bs-> bs.setSupersededPartsInBin( bs.getSupersededPartsInBin() + 1));
    }

    /**
     * this method searches through the table for an existing value to already be in there based on bin and ths
     *
     * If no existing entry is found then a new entry is made
     */
    private void change(C ths, B bin, Consumer<BinSummary<B,?>> changer) {
        if (ths == null || bin == null) {
            logger.finer("Hit null ths or bin");
            return;
        }

        BinSummary<B,C> bs = specificSummaries.get(bin, ths);

        if (bs == null) {
            bs = makeNewValue(bin, ths, null);
        }

        // The same change goes to the cell and the combined summary so they stay in step. A cell
        // created just above starts at zero.
        changer.accept(bs);

        BinSummary<B,?> combined = getOrMakeCombined(bin);

        changer.accept(combined);
    }
}
