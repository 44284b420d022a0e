/*
 * Builds a read-only Swing table of bin counts per tester head/site, using hard or soft bins as
 * chosen. The constructor fills a BinSummaryList from the lot insertions, totals each site's
 * parts, and indexes each bin's summary by bin and site in a sorted table. Rows are the sorted
 * distinct bins. Columns are the bin, its name, then a count and a percentage column for each
 * site. getValueAt looks up the indexed summary and divides its count by the site total.
 */
package spry.model.tables;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.event.TableModelListener;

import spry.model.LotInsertion;
import spry.model.SummaryGroup;
import spry.model.bin.Bin;
import spry.model.bin.BinHardnessMatcher;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.equipment.TesterHeadSite;
import spry.model.util.ResultsSummary;
import spry.model.util.SummaryList;
import spry.util.Counter;
import spry.util.NewOptionsManager;

public class BinSiteSummaryModel<B extends Bin<B>> extends SummaryModel<BinSummary<B, ?>> {
    /**
     * Sorted distinct sites; the site at index i supplies columns 2+2i (count) and 3+2i
     * (percentage).
     */
    private List<TesterHeadSite> usableGroups;

    private BinSummaryList<TesterHeadSite, B> bsl;

    /**
     * Per-site sum of getCount over every specific summary; this is the denominator of the
     * percentage columns.
     */
    private Map<TesterHeadSite, Counter> groupCounts;

    /**
     * Keyed by bin and site, and the inner map is keyed by that same site, so each cell holds one
     * summary into which later duplicates are merged.
     */
    private Table<B, TesterHeadSite, Map<TesterHeadSite, BinSummary<B, ?>>> binGroupCounts;

    private List<B> rows;

    private boolean useHardBin;

    /**
     * Fixed at construction; getCount reads it for every count and total.
     */
    boolean excludeSuperseded;

    public BinSiteSummaryModel(List<LotInsertion> liList, boolean useLot,
                               boolean useSublot, boolean useSite,
                               boolean useHardBin) {
        super(useLot, useSublot, useSite);
        // Must be set before the loops below, because they call getCount.
        excludeSuperseded = !NewOptionsManager.getInstance()
                                              .optionIsTrue("Include Original Results of Retested Parts in Counts");
        this.useHardBin = useHardBin;
        bsl = new BinSummaryList<>();
        //this fills bsl
        makeLists(bsl, liList, new BinHardnessMatcher(useHardBin));
        // First pass: accumulates each site's total before any percentage is computed; the tree
        // map keeps sites in natural order.
        groupCounts = Maps.newTreeMap();
        for (BinSummary<B, TesterHeadSite> bs : bsl.getAllSpecificSummaries()) {
            Counter c = groupCounts.get(bs.getSummaryGroup());
            if (c == null) {
                c = new Counter();
                groupCounts.put(bs.getSummaryGroup(), c);
            }
            c.increase(getCount(bs));
        }

        Set<TesterHeadSite> uniqueGroupsSet = Sets.newTreeSet();
        binGroupCounts = (Table) TreeBasedTable.create();
        rows = Lists.newArrayList();
        // Tree set sorts and removes duplicate bins; a bin is added only when its first cell is
        // created.
        Set<B> rowSet = Sets.newTreeSet();
        for (BinSummary<B, TesterHeadSite> bs : bsl.getAllSpecificSummaries()) {
            TesterHeadSite useGroup = bs.getSummaryGroup();
            uniqueGroupsSet.add(useGroup);
            Map<TesterHeadSite, BinSummary<B, ?>> bsCountsEntry = binGroupCounts.get(bs.getBin(), useGroup);
            if (bsCountsEntry == null) {
                bsCountsEntry = Maps.newTreeMap();
                binGroupCounts.put(bs.getBin(), useGroup, bsCountsEntry);
                rowSet.add(bs.getBin());
            }
            // When a second summary arrives for the same bin and site, its getCount is added to
            // the stored summary's total. For example, 10 then 4 gives a stored total of 14. The
            // summary object from bsl is changed in place.
            BinSummary<B, ?> oldBs = bsCountsEntry.get(useGroup);
            if (oldBs == null) {
                bsCountsEntry.put(useGroup, bs);
            } else {
                oldBs.increaseTotalPartsInBin(getCount(bs));
            }
        }
        // Copied to lists so that row and column indexes can address them directly.
        this.usableGroups = new ArrayList<>(uniqueGroupsSet);
        this.rows = new ArrayList<>(rowSet);
        // Empties the inherited bsList; rows and cells are read from binGroupCounts instead.
        bsList.clear();
    }

    public void configColumns(JTable table) {
        if (table == null) {
            return;
        }
        // Pins the last column at its current preferred width; a null table is ignored.
        TableUtils.fixColumn(table, getColumnCount() - 1, table.getColumnModel().getColumn(getColumnCount() - 1).getPreferredWidth());
    }

    @Override
    protected void addSummariesToList(SummaryGroup group, SummaryList groupBsl, SummaryList sl, boolean includeSite,
                                      Function<ResultsSummary<?, ?>, Boolean> shouldInclude) {
        // includeSite picks the per-site specific summaries; otherwise the combined summaries are
        // used. Only summaries accepted by shouldInclude are added.
        if (groupBsl != null) {
            //when counting bin summaries use either combined or specific depending on the selection
            if (includeSite) {
                Collection<ResultsSummary<?, TesterHeadSite>> summaries = groupBsl.getAllSpecificSummaries();
                for (ResultsSummary<?, TesterHeadSite> oldBs : summaries) {
                    if (shouldInclude.apply(oldBs).booleanValue()) {
                        try {
                            // A NullPointerException here is printed and skipped, so the remaining
                            // summaries are still added.
                            sl.addValue(oldBs.getSummaryKey(), oldBs.getSummaryGroup(), oldBs);
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }
                    }
                }
            } else {
                Collection<ResultsSummary> summaries = groupBsl.getCombinedSummaries().values();
                for (ResultsSummary oldCombinedBs : summaries) {
                    if (shouldInclude.apply(oldCombinedBs).booleanValue()) {
                        sl.addValue(oldCombinedBs.getSummaryKey(), oldCombinedBs.getSummaryGroup(), oldCombinedBs);
                    }
                }
            }
        }
    }

    @Override
    protected SummaryList getSummaryList(LotInsertion li) {
        if (li == null) {
            return null;
        }
        // Picks hard or soft bin summaries to match the bin type this model was built for.
        return useHardBin ? li.getHardBinSummaries() : li.getSoftBinSummaries();
    }

    @Override
    protected Comparator getComparator() {
        //summaries without a bin sort last
        return new Comparator<BinSummary<B, ? extends Object>>() {
            @Override
            public int compare(BinSummary<B, ? extends Object> t1, BinSummary<B, ? extends Object> t2) {
                // Null summaries or summaries without a bin sort after all others, and two such
                // entries compare equal.
                if (t1 == null || t1.getBin() == null) {
                    if (t2 == null || t2.getBin() == null) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    if (t2 == null || t2.getBin() == null) {
                        return -1;
                    } else {
                        return t1.getBin().compareTo(t2.getBin());
                    }
                }
            }
        };
    }

    @Override
    public Class<?> getColumnClass(int col) {
        if (col == 0) {
            return Bin.class;
        } else if (col == 1) {
            return String.class;
        }
        // From column 2 on, even columns are counts and odd columns are percentages; column 4
        // gives Long and column 5 gives Double.
        if (col % 2 == 0) {
            return Long.class;
        }
        return Double.class;
    }

    @Override
    public int getColumnCount() {
        if (this.usableGroups == null) {
            return 0;
        }
        // Two fixed columns plus two per site; for example, three sites give 8 columns.
        int count = 2 * this.usableGroups.size() + 2;
        return count;
    }

    @Override
    public String getColumnName(int col) {
        if (col == 0 || col == 1) {
            String baseName = (this.useHardBin == Boolean.TRUE) ? "Hard Bin" : "Soft Bin";
            if (col == 1) {
                baseName += " Name";
            }
            return baseName;
        }
        // Maps a column to its site index; column 5 gives (5-2)/2 = 1, the second site, with the "
        // %" suffix.
        int hsNum = (col - 2) / 2;
        StringBuilder sb = new StringBuilder();
        TesterHeadSite ths = this.usableGroups.get(hsNum);
        if (ths != null) {
            sb.append(ths.toString());
        }
        sb.append((col % 2 == 0) ? " Count" : " %");
        return sb.toString();
    }

    @Override
    public int getRowCount() {
        return this.rows.size();
    }

    @Override
    public Object getValueAt(int rowNum, int col) {
        Bin bin = this.rows.get(rowNum);
        if (bin == null) {
            return null;
        }
        if (col == 0) {
            return bin;
        } else if (col == 1) {
            return bin.getName();
        }
        int hsNum = (col - 2) / 2;
        // Logs a warning when the column lies past the last site's pair.
        if (hsNum >= this.usableGroups.size()) {
            Logger.getLogger("spry.ui")
                  .warning("Unexpected column for bin site summary");
        }
        TesterHeadSite hs = this.usableGroups.get(hsNum);
        BinSummary<B, TesterHeadSite> summary = null;
        Map<TesterHeadSite, BinSummary<B, ?>> groupMap = binGroupCounts.get(bin, hs);
        if (groupMap != null) {
            summary = (BinSummary<B, TesterHeadSite>) groupMap.get(hs);
        }
        // A bin with no parts at this site shows a count of 0.
        if (col % 2 == 0) {
            if (summary == null) {
                return Long.valueOf(0);
            }
            return getCount(summary);
        }
        // The percentage is a fraction, not scaled by 100: 25 parts of a 200-part site gives
        // 0.125. It stays 0 when the count or the site total is zero, which avoids dividing by
        // zero.
        double pctInBin = 0;
        if (summary != null) {
            Counter siteCount = this.groupCounts.get(summary.getSummaryGroup());
            if (getCount(summary) > 0 && siteCount != null && siteCount.getCount() > 0) {
                pctInBin = (double) getCount(summary) / (double) siteCount.getCount();
            }
        }
        return Double.valueOf(pctInBin);
    }

    /**
     * When superseded parts are excluded, a bin with 12 parts, 2 of them superseded, counts as 10.
     */
    private long getCount(BinSummary<B, ?> bs) {
        if (this.excludeSuperseded) {
            return bs.getTotalPartsInBin() - bs.getSupersededPartsInBin();
        } else {
            return bs.getTotalPartsInBin();
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Every cell is read-only.
        return false;
    }

    /**
     * Listener removal does nothing.
     */
    @Override
    public void removeTableModelListener(TableModelListener listener) {
    }

    /**
     * Ignores writes, consistent with no cell being editable.
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
    }
}
