/*
 * Builds Pareto chart datasets of part counts per hardware or software bin from a data store's bin
 * summaries. makeDatasets takes either each file's store or the single store, reduces each bin's
 * counts by the parts excluded through the filter on a copy of the summary map, and passes the
 * summaries to the inherited makeDs with a filter and an ordering. Each non-empty result is added
 * to datasets, and a label is added to labels for every store. The useHard and includePassing
 * flags, fixed at construction, choose which bins are kept and how axes are labelled.
 */
package spry.ui.pro.chart;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.jfree.data.category.CategoryDataset;

import spry.model.DataStore;
import spry.model.MultiFileDataStore;
import spry.model.bin.Bin;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryHolder;
import spry.model.bin.HardBin;
import spry.util.Counter;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.StringUtils;

public class BinPareto extends Pareto<BinSummary<?,?>> {

    private boolean useHard;

    private boolean includePassing;

    private DataStore ds = null;

    public BinPareto(DataStore ds, boolean useHard, boolean includePassing) {
        super();
        this.useHard = useHard;
        this.includePassing = includePassing;
        setDataStore(ds);
    }

    @Override
    public void setDataStore(DataStore dataStore) {
        // A null store is ignored, so the previous store stays; a constructor given null leaves ds
        // null and makeDatasets then returns at once.
        if (dataStore != null) {
            ds = dataStore;
            ChartHelper.makeLabel(dataStore, false);
        }
    }

    @Override
    public DataStore getDataStore() {
        return ds;
    }

    @Override
    protected long getValue(BinSummary<?, ?> item) {

        if (item == null) return 0;
        // With the option on, every part in the bin counts; otherwise retested originals are
        // dropped, so a bin with 10 parts, 3 of them superseded, yields 7.
        if (!NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts"))
            return item.getTotalPartsInBin() - item.getSupersededPartsInBin();
        else
            return item.getTotalPartsInBin();
    }

    @Override
    protected String getSummaryName(Object summary) {
        return StringUtils.formatBinName((Bin) summary);
    }

    @Override
    protected void makeDatasets() {

        if (ds == null) return;

        // Orders bins by total parts, largest first: totals 5 and 12 give 12 − 5 = 7 when the 5 is
        // the first argument, so the 12 bin sorts ahead.
        Comparator<BinSummary<?, ?>> failCompare = new Comparator<BinSummary<?, ?>>() {
            @Override
            public int compare(BinSummary<?, ?> one, BinSummary<?, ?> two) {
                return (int) (two.getTotalPartsInBin() - one.getTotalPartsInBin());
            }
        };
        // Keeps only bins with at least one part, skips passing bins unless includePassing is set,
        // and keeps only HardBin summaries when useHard is set (and only non-HardBin ones
        // otherwise).
        Predicate<BinSummary<?, ?>> toUse = new Predicate<BinSummary<?, ?>>() {

            public boolean equals(Object other) {
                return other == this;
            }

            @Override
            public boolean apply(BinSummary<?, ?> bs) {

                return (bs.getTotalPartsInBin() > 0L)
                        && (includePassing || !bs.getBin().isPassing())
                        && useHard == (bs.getBin() instanceof HardBin);
            }
        };

        // Called before the excluded parts are read below.
        updateExcludedPartsFromFilter();

        List<? extends DataStore> allDs = null;

        // With the option on and a multi-file store, each file gets its own dataset; if the file
        // list is null, allDs stays null and nothing is added.
        if (NewOptionsManager.getInstance().optionIsTrue("Generate Separate Pareto Per File")
                && ds instanceof MultiFileDataStore) {

            MultiFileDataStore mds = (MultiFileDataStore) ds;

            if (mds.getDataStores() != null) {

                allDs = mds.getDataStores();
            }
        } else {
            allDs = ImmutableList.of(ds);
        }

        // For each bin, the first counter counts excluded parts and the second counts those of
        // them that are superseded; keys use the same bin kind as the summaries.
        Map<Bin,Pair<Counter,Counter>> excludeCounts = Maps.newHashMap();

        if (getExcludedParts() != null && !getExcludedParts().isEmpty()) {

            getExcludedParts().forEach(pi-> {

                if (pi == null) return;

                Pair<Counter,Counter> values =
                        excludeCounts.computeIfAbsent(useHard
                                ? pi.getHardwareBin()
                                        : pi.getSoftwareBin(),
                                        b->new Pair<Counter,Counter>(
                                                new Counter(),
                                                new Counter()));

                values.first.increment();

                if (pi.isSuperseded()) {
                    values.second.increment();
                }
            });
        }

        if (allDs != null) {

            for (DataStore nextDs : allDs) {

                BinSummaryHolder bsh = nextDs.getBinSummaryHolder();
                Map<Bin, BinSummary<?, ?>> combined = useHard ? (Map) bsh.getHardBinSummaries()
                        .getCombinedSummaries() : (Map) bsh.getSoftBinSummaries().getCombinedSummaries();

                Map<Bin, BinSummary<?, ?>> combinedFinal = combined;

                if (!excludeCounts.isEmpty()) {

                    // Works on a TreeMap copy so the holder's summary map is left unchanged;
                    // combinedFinal gives the lambda an effectively final reference.
                    Map<Bin, BinSummary<?, ?>> combinedCopy = new TreeMap<Bin, BinSummary<?, ?>>(combined);

                    excludeCounts.entrySet().forEach(ec -> {

                        BinSummary<?, ?> fullBs = combinedFinal.get(ec.getKey());

                        if (fullBs != null) {

                            // A bin with 10 parts (2 superseded) and 3 excluded parts (1
                            // superseded) is replaced by a summary with 7 parts, 1 superseded;
                            // excluded bins with no summary are skipped.
                            BinSummary<?, ?> included = new BinSummary
                            (fullBs.getSummaryGroup(), fullBs.getBin());

                            included.setTotalPartsInBin(fullBs.getTotalPartsInBin() - ec.getValue().first.getCount());

                            included.setSupersededPartsInBin(fullBs.getSupersededPartsInBin() -  ec.getValue().second.getCount());

                            combinedCopy.put(included.getBin(), included);
                        }
                    });

                    combined = combinedCopy;
                }

                CategoryDataset[] nextCDS = makeDs(combined.values(),
                        toUse, failCompare, "Bin Counts",
                        "Cumulative Bin Counts");

                // An empty first dataset means no bins survived, so the user is warned and nothing
                // is added for this store.
                if (nextCDS[0].getRowCount() == 0) {

                    String message = String.format(
                            "No summary bins detected in %s.  You may need to run File Menu->Recreate summary records",
                            nextDs.toString());
                    Logger.getLogger("spry.ui").warning(message);
                    JOptionPane.showMessageDialog(null, message);


                } else {
                    datasets.add(nextCDS);
                }

                // Labels name the file only when more than one store is charted.
                labels.add(ChartHelper.makeLabel(nextDs, allDs.size() > 1));
            }
        }
    }

    @Override
    protected String getCategoryAxisLabel() {
        return useHard ? "Hardware_Bin" : "Software_Bin";
    }

    @Override
    protected String getValueAxisLabel() {
        return "Bin Count";
    }

    @Override
    protected String getSubtitle() {
        return "Bin Summary Pareto";
    }

    public boolean needsTests() {
        return false;
    }

    @Override
    public boolean allowsGroupByTest() {
        return false;
    }

    @Override
    protected String getSecondAxisLabel() {
        // The second axis gets its own label when passing bins are part of the totals.
        if (includePassing) {
            return "Cumulative Percent Included";
        } else {
            return super.getSecondAxisLabel();
        }
    }

    @Override
    public String getTypeName() {
        return "Bin Pareto";
    }

}
