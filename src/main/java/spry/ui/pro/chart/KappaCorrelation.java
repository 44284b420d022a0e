/*
 * Cross-tabulates each part's bin on a first test against its bin on a retest, taken from a store
 * of exactly two data files, and reports Cohen's kappa for how well the two runs agree. getTables
 * calls recreateModel, which checks the store, puts the files in start-time order and calls
 * getMatrix. getMatrix matches parts by wafer X/Y or by part id and fills the shared count fields,
 * the sorted bin set and the kappa text. recreateModel then wraps those fields in a read-only
 * table model, and getTables adds the kappa label and a table of bin changes. The fields stay set
 * between calls, so each model only reflects the last getMatrix run.
 */
package spry.ui.pro.chart;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.bin.Bin;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.util.Counter;
import spry.util.NewOptionsManager;

/**
 * Kappa correlation calculation and change matrix.
 */
public class KappaCorrelation extends AbstractTableBasedAnalysis {

    Logger logger = Logger.getLogger("spry.ui.pro.chart");
    /**
     * Set from an option on each rebuild; chooses hardware or software bins for matching and for
     * the change table headings.
     */
    boolean useHardBin;
	/**
	 * Row key is the first-test bin, column key the retest bin, and the value is how many parts
	 * made that move; cells with no parts are absent.
	 */
	Table<Bin, Bin, Counter> binToBinCounts;

    /**
     * Kappa at or above this value is called satisfactory in getMatrix.
     */
    double minSatisfactory = 0.9;
    String outputText = null;
    /**
     * Read once at construction; it only takes effect when parts are matched by X/Y location.
     */
    boolean assumeSameForMissingParts = NewOptionsManager.getInstance().optionIsTrue("Assume Missing Retest Point Matches Original in Kappa");
		/**
		 * Sorted union of the bins seen in either run; it fixes the row and column order of the
		 * main table. It is only assigned once getMatrix gets past its count check.
		 */
		Set<Bin> combinedBinSet;
		/**
		 * Per-bin totals of first-test parts that got a retest bin, and per-bin totals of retest
		 * parts, including implied ones.
		 */
		Map<Bin,Counter> oldCounts = Maps.newTreeMap();
		Map<Bin,Counter> newCounts = Maps.newTreeMap();
    /**
     * Common part count of both runs, shown in the bottom-right cell.
     */
    long totalCount=0;
    /**
     * First-test parts that had no retest at their location and were counted as staying in the
     * same bin.
     */
    long implicitCount=0;
    boolean mismatchedCounts = false;
    String warning = null;
    private String title = "Kappa Correlation";
    private String topTitle = null;


    public KappaCorrelation(DataStore dataStore) {
        super(dataStore, null);
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowOnePlotAtATime() {
        return false;
    }
    public boolean isLabelGroups() {
        return false;
    }

    public boolean isRequireGroups() {
        return true;
    }


		public String[] getDefaultGroups() {
			return null;
		}

    /**
     * Rebuilds mainModel from the given store. Each rejection path leaves mainModel null and sets
     * warning for getTables to show.
     */
    public void recreateModel(DataStore ds) {
        mainModel = null;
        if (ds == null) return;
    	if (!(ds instanceof MultiFileDataStore)) {
            warning = "Cannot construct Kappa Correlation from one file or merged files.";
            return;
        }

        MultiFileDataStore mds = (MultiFileDataStore) ds;

        // Kappa compares exactly one pair of runs, so any other file count is rejected.
        if (mds.getDataFileCount()!= 2) {
            warning = "Cannot construct Kappa Correlation from more than two data files.";
            return;
        }

        TableModel tm = null;
        RecordBasedDataStore older = (RecordBasedDataStore) mds.getDataStores().get(0);
        RecordBasedDataStore newer = (RecordBasedDataStore) mds.getDataStores().get(1);

        // Both files need a lot insertion, because the first insertion's start time sets the order
        // and the first insertion's wafers choose the matching mode.
        if (newer.getLotInsertions().isEmpty() || older.getLotInsertions().isEmpty()) {
            warning = "No data was found for one of the files.";
            return;
        }

        // swap pair if the second is older than the first
        if (newer.getLotInsertions().get(0).getStartTime().before(older.getLotInsertions().get(0).getStartTime())) {
            RecordBasedDataStore temp = older;
            older = newer;
            newer = temp;
        }

        // Gives, for example, "First Test: L1 P1    Retest: L2 P2" when each lot has a program.
        StringBuilder topTitle = new StringBuilder("First Test: ");
        topTitle.append(buildDsStr(older));
        topTitle.append("    Retest: ");
        topTitle.append(buildDsStr(newer));

        this.topTitle = topTitle.toString();

		useHardBin = NewOptionsManager.getInstance().optionIsTrue("Use Hard Bin in Summary and Wafer Map");
		// X/Y matching is used only when the first lot insertion of both files has wafers;
		// otherwise parts are matched by id.
		boolean useXY = (!older.getLotInsertions().get(0).getWafers().isEmpty() && !newer.getLotInsertions().get(0).getWafers().isEmpty());
		getMatrix(older.getPartResultHolder(), newer.getPartResultHolder(), !useXY); // match by part id when there is no wafer data
		if(binToBinCounts == null || combinedBinSet == null) return;

        // Copies the set into a list for index access, keeping the bins' natural sort order.
        final List<Bin> bins = new ArrayList<Bin>(combinedBinSet);

        // There is one row per bin plus a retest-total row, and one column per bin between a label
        // column and a first-test-total column. With 3 bins that is 4 rows by 5 columns.
        tm = new TableModel() {

            public int getRowCount() {
                return bins.size()+1;
            }

            public int getColumnCount() {
                return bins.size()+2;
            }

            public boolean isCellEditable(int row, int col) {
                return false;
            }

            public String getColumnName(int column) {
                if (column == 0) {
                    return "Retest->";
                }
                if (column == bins.size() + 1) {
                    return "First Test Total";
                }
                // Column j shows the bin at list index j-1.
                return bins.get(column - 1).getBinString(true);
            }

            public Class<?> getColumnClass(int column) {
                return String.class;
            }

            /**
             * The first column lists the bins in bin order; the columns in between list the same bins.
             * The value at (i, j) is the number of parts moving from first test bin i to retest bin j;
             * diagonal cells are returned as strings.
             * The right-most column holds the first test total per bin, the last row the retest total per bin.
             */

            public Object getValueAt(int row, int col) {
               // The last row is the totals row and has no bin.
               Bin rowBin = (row == bins.size()) ? null : bins.get(row);
                if(col==0) {
                    if(row == bins.size())
                        return "Retest total";

                    return rowBin.getBinString(true);
                }

                if(col == bins.size() + 1) {
                    if(row == bins.size())
                        return Long.toString(totalCount);
                    // only take the row count bin for this bin
                    Counter c = oldCounts.get(rowBin);
                    // Returned as a long so that empty cells match the Long counts in the rest of
                    // the column.
                    if(c==null) return (long)0;
                    return c.getCount();
                }

                Bin colBin = bins.get(col-1);

                if(row == bins.size()) {
                        Counter c = newCounts.get(colBin);
                        if(c==null) return (long)0;
                        return c.getCount();               
                }

                // An absent cell means no part made that move, so it shows 0.
                Counter c = binToBinCounts.get(rowBin, colBin);
                long value = c == null ? 0 : c.getCount();
                // Column col maps to bin col-1, so this test picks the diagonal: parts whose bin
                // did not change.
                if (row == col - 1) {
                    return Long.toString(value);
                }
                return value;
            }

            // The model is read-only: edits are ignored and listeners are never stored, since the
            // data is fixed once built.
            public void setValueAt(Object value, int row, int col) {
            }

            public void removeTableModelListener(TableModelListener l) {
            }

             public void addTableModelListener(TableModelListener l) {
             }

        };

        mainModel = tm;
    }

    /**
     * Lot id of the first lot insertion, followed by its program when it has one; empty when there
     * are no insertions.
     */
    private String buildDsStr(DataStore ds) {
        StringBuilder titleStr;
        if (ds.getLotInsertions() == null || ds.getLotInsertions().isEmpty()) return "";

        LotInsertion newerLi = ds.getLotInsertions().get(0);
        titleStr = new StringBuilder(newerLi.getLot().getLotid());
        if (newerLi.getProgram() != null) {
            titleStr.append(" ").append(newerLi.getProgram().toString());
        }
        return titleStr.toString();
    }

    /**
     * Builds the display components and, alongside them, the allModels list in the order header,
     * main, kappa, changes. On failure it stops after the header and the null main model and adds
     * only the explanatory labels. It calls recreateModel, so each call recomputes from the
     * current data store.
     */
    protected List<? extends JComponent> getTables() {
        allModels = Lists.newArrayList();
        List<JComponent> list = Lists.newArrayList();
        recreateModel(getDataStore());

        TableModel header = getHeaderModel();
        allModels.add(header);
        list.add(new JLabel(topTitle));

        allModels.add(mainModel);

        if (mainModel == null) {
            list.add(new JLabel("Unable to make Kappa correlation calculation."));
            if (warning != null) {
                list.add(new JLabel(warning));
            }
            if (mismatchedCounts) {
                list.add(new JLabel("The first and second files did not have matching part counts. You may want to try setting Options->Chart-> Assume Missing Retest..."));
            }
            return list;
        }

        // Bolds diagonal cells. The else branch resets to plain, because the renderer component is
        // reused for every cell.
        TableCellRenderer boldRenderer = new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component superRenderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (column == row + 1) {
                    superRenderer.setFont(superRenderer.getFont().deriveFont(Font.BOLD));
                } else {
                    superRenderer.setFont(superRenderer.getFont().deriveFont(Font.PLAIN));
                }
                return superRenderer;
            }
        };

        // Marks the retest-total row with red lines above and below. The empty inner border keeps
        // one pixel of padding at the sides.
        JTable mainTable = new JTable() {
        	private Border outside = new MatteBorder(1, 0, 1, 0, Color.RED);
        	private Border inside = new EmptyBorder(0, 1, 0, 1);
        	private Border highlight = new CompoundBorder(outside, inside);
        	@Override
        	public Component prepareRenderer(TableCellRenderer renderer,
        			int row, int column) {
        		Component c = super.prepareRenderer(renderer, row, column);
        		JComponent jc = (JComponent)c;
        		if(row==getRowCount()-1)
					jc.setBorder(highlight);
        		return c;
        	}
        };
        mainTable.setModel(mainModel);
        mainTable.setDefaultRenderer(String.class, boldRenderer);
        list.add(mainTable);

        // Shows the HTML kappa text set at the end of getMatrix.
        list.add(new JLabel(getAdditionalText()));
        allModels.add(getKModel());

        TableModel changeModel = getChangeModel();
        JTable changeTable = new JTable();
        changeTable.setModel(changeModel);
        changeTable.setCellSelectionEnabled(false);
        changeTable.setRowSelectionAllowed(false);
        changeTable.setColumnSelectionAllowed(false);
        changeTable.setShowGrid(true);
        list.add(changeTable);
        allModels.add(changeModel);
         return list;
    }

    private TableModel getKModel() {
        return getStringModel(kText);
    }

    private TableModel getHeaderModel() {
        return getStringModel(topTitle);
    }

    /**
     * Wraps one string in a one-cell table model with a blank column name.
     */
    private TableModel getStringModel(String value) {
        Vector<Vector<String>> outer = new Vector<Vector<String>>();
        Vector<String> rowVector = new Vector<String>(1);

        rowVector.addElement(value);
        outer.add(rowVector);
        Vector<String> colNames = new Vector<String>(1);
        colNames.add(" ");
        return new DefaultTableModel(outer, colNames);
    }

    /**
     * Lists every bin move that changed bin, one row per existing off-diagonal cell, in sorted
     * from/to order. For example, 3 parts going from bin 1 to bin 5 give the row "1, 5, 3" (as bin
     * strings).
     */
    private TableModel getChangeModel() {
        Vector<Vector<String>> outer = new Vector<Vector<String>>();

        for (Map.Entry<Bin, Map<Bin, Counter>> entry : binToBinCounts.rowMap().entrySet()) {
            Bin rowBin = entry.getKey();
             for (Map.Entry<Bin, Counter> colEntry : entry.getValue().entrySet()) {
                Bin colBin = colEntry.getKey();
                if (!rowBin.equals(colBin)) {
                   Vector<String> rowVector = new Vector<String>(3);
                    rowVector.addElement(rowBin.getBinString(true));
                    rowVector.addElement(colBin.getBinString(true));
		    rowVector.addElement(Long.toString(colEntry.getValue().getCount()));
                    outer.add(rowVector);
                }
            }
        }
        String binType = useHardBin ? "Hard" : "Soft";
        Vector<String> colNames = new Vector<String>();
        colNames.add("From " + binType + " Bin");
        colNames.addElement("To " + binType + " Bin");
        colNames.addElement("Qty");

        return new DefaultTableModel(outer, colNames);
    }

		/**
		 * Shared by all three count maps; the parameter hides the field of the same name, so the
		 * map passed in is the one updated.
		 */
		private void incrementOrCreateCounter(Bin bin, Map<Bin, Counter> newCounts) {
			Counter c = newCounts.get(bin);
			if(c==null)
				newCounts.put(bin, new Counter(1));
			else
				c.increment();
		}

		/**
		 * Works in two passes. It first indexes the retest bins by location or by id, then walks
		 * the first test and looks up each part's retest bin. From the matched pairs it fills the
		 * transition table, the per-bin totals and the agreement count, and then computes kappa.
		 */
		private void getMatrix(PartResultHolder old, PartResultHolder newPRH, boolean useIds) {
			Iterable<PartInsertion> oldIter = old.getParts();
			Iterable<PartInsertion> newIter = newPRH.getParts();
			// first lay out new section
			Table<Short, Short, Bin> newTable = TreeBasedTable.create();
			Map<String, Bin> newIdTable = null;
			if (useIds)
				newIdTable = Maps.newTreeMap();
			// Counts are rebuilt from scratch on each call, so repeated rebuilds do not add up.
			binToBinCounts = TreeBasedTable.create();
			oldCounts.clear();
			newCounts.clear();
			int oldCount = 0;
			int newCount = 0;
			for (PartInsertion pi : newIter) {
				// Superseded insertions are skipped, so only a part's latest result counts.
				if (pi.isSuperseded())
					continue;
				newCount++;
				Bin bin = useHardBin ? pi.getHardwareBin() : pi.getSoftwareBin();
				if(useIds) {
					// Parts without an id still add to newCount but cannot be matched later.
					if(pi.getId()!=null)
						newIdTable.put(pi.getId(), bin);
				} else
					newTable.put(pi.getXLocation(), pi.getYLocation(), bin);
				incrementOrCreateCounter(bin, newCounts);
			}
			// then compare new entries to older ones
			int agreements = 0;
			long oldBinCount, newBinCount;
			// Every non-superseded first-test part adds to oldCount, matched or not.
			for (PartInsertion pi : oldIter) {
				if (pi.isSuperseded())
					continue;
				Bin oldBin = useHardBin ? pi.getHardwareBin() : pi.getSoftwareBin();
				Bin newBin = null;
				if (useIds)
				{
					if (pi.getId()!=null)
						newBin = newIdTable.get(pi.getId());
				} else {
					newBin = newTable.get(pi.getXLocation(), pi.getYLocation());
				}
				oldCount++;
				// In X/Y mode with the option on, a missing retest is treated as a retest into the
				// same bin. This adds to both the retest count and the agreements.
				if (newBin == null && !useIds && assumeSameForMissingParts) {
					newBin = oldBin; // this gets processed in next if block
					newCount++;
					incrementOrCreateCounter(newBin, newCounts); 
					implicitCount++;
				}
				// Unmatched first-test parts stay out of the matrix and the totals but still count
				// in oldCount. This usually produces the mismatch below.
				if (newBin != null) {
					incrementOrCreateCounter(oldBin, oldCounts);
					Counter counter = binToBinCounts.get(oldBin, newBin);
					if (counter != null) {
						counter.increment();
					} else {
						counter = new Counter(1);
						binToBinCounts.put(oldBin, newBin, counter);
					}
					if (oldBin.equals(newBin))
						agreements++;
				}
			}
			// For example, 100 first-test parts against 98 retest parts stops here: no kappa is
			// computed and getTables shows the mismatch hint.
			if (newCount != oldCount) {
				logger.warning("File unit counts do not match, (" + oldCount + "," + newCount + ")");
				mismatchedCounts = true;
				return;
			}
			totalCount = newCount;

			/***
			 * Compute Kappa
			 */
			// Effective frequencies are summed for kappa but not output
			double efSum = 0;
			Map<Bin, Double> effectiveFreqs = Maps.newTreeMap();
			combinedBinSet = new TreeSet<Bin>(oldCounts.keySet());
			combinedBinSet.addAll(newCounts.keySet());

			for (Bin bin : combinedBinSet) {
				oldBinCount = oldCounts.get(bin)==null?0:oldCounts.get(bin).getCount();
				newBinCount = newCounts.get(bin)==null?0:newCounts.get(bin).getCount();
				// This is the number of agreements expected by chance in this bin. With 80
				// first-test parts and 70 retest parts in it out of 100, that is 80*70/100 = 56.
				double d = (1.0 * oldBinCount * newBinCount / oldCount);
				effectiveFreqs.put(bin, d);
				efSum += d;
			}

			// Cohen's kappa. With 90 agreements and efSum 60 out of 100 parts, it is
			// (90-60)/(100-60) = 0.75. If every part sits in one bin on both runs, the result is
			// 0/0, which gives NaN.
			double kappa = (agreements - efSum) / (oldCount - efSum);

			boolean satisfactory = kappa >= minSatisfactory;

			outputText = String.format("K= (%d - %f/ (%d - %f) = %f, which is %s compared to min satisfactory of %f\n", agreements, efSum, oldCount, efSum, kappa,
					satisfactory ? "satisfactory" : "unsatisfactory", minSatisfactory);
			 // The HTML form goes into the label under the main table; kText is the plain form
			 // used for the exported one-cell model.
			 outputText="<html><b>K=" + kappa + "</b></html>";
			 kText = "K="+kappa;
            logger.fine(kText);
		}

    /**
     * Empty until a kappa has been computed.
     */
    String kText = "";

    /**
     * Null until getMatrix has reached the kappa step.
     */
    protected String getAdditionalText() {
        return outputText;
    }

    public String getTypeName() {
        return "Kappa Correlation";
    }



}
