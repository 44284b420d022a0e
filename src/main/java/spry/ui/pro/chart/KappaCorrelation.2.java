/*
 * Compares the bin each part received in a first test and in a retest, computes a kappa agreement
 * statistic from the pairs and shows the results as Swing tables. recreateModel accepts only a
 * multi-file data store with exactly two files and orders them by the start time of their first
 * lot insertion. It then calls getMatrix, which pairs parts by X/Y location or by part id and
 * fills the shared counts, totals and kappa text. getTables calls recreateModel first and builds
 * every table from that shared state. When no model can be built, warning and mismatchedCounts
 * supply the explanation shown instead.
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

public class KappaCorrelation extends AbstractTableBasedAnalysis {
	
	Logger logger = Logger.getLogger("spry.ui.pro.chart");
	
	/**
	 * Read from an option in recreateModel; getMatrix uses it to pick hardware or software bins,
	 * and the change table uses it in its column headers.
	 */
	boolean useHardBin;
	/**
	 * Cross-tab keyed by first-test bin (row) and retest bin (column); only first-test parts that
	 * found a retest bin are counted here.
	 */
	Table<Bin, Bin, Counter> binToBinCounts;
	
	double minSatisfactory = 0.9;
	String outputText = null;
	/**
	 * Read once when the object is built. When true, a first-test part with no retest at the same
	 * X/Y is treated as retested into its original bin.
	 */
	boolean assumeSameForMissingParts = NewOptionsManager.getInstance().optionIsTrue("Assume Missing Retest Point Matches Original in Kappa");
	
	/**
	 * Sorted union of the bins seen in either test, which indexes the rows and columns of the main
	 * model; assigned only when the unit counts match.
	 */
	Set<Bin> combinedBinSet;
	/**
	 * Per-bin totals of first-test parts, counting only parts that were paired with a retest bin.
	 */
	Map<Bin, Counter> oldCounts = Maps.newTreeMap();
	/**
	 * Per-bin totals of retest parts, including the implicit ones added under the missing-part
	 * assumption.
	 */
	Map<Bin, Counter> newCounts = Maps.newTreeMap();
	/**
	 * Number of paired units used as the grand total; set only when both unit counts agree.
	 */
	long totalCount = 0;
	/**
	 * Counts first-test parts whose retest bin was assumed rather than found.
	 */
	long implicitCount = 0;
	/**
	 * Set when the two unit counts differ; getTables then shows a hint about the missing-retest
	 * option.
	 */
	boolean mismatchedCounts = false;
	String warning = null;
	
	private String title = "Kappa Correlation";
	private String topTitle = null;
	
	public KappaCorrelation(DataStore ds) {
		super(ds, null);
		
		
	}

	@Override
	public String getTitle () {
		return title;
	}

	@Override
	public boolean isShowOnePlotAtATime() {
		return false;
	} 

	@Override
	public boolean isLabelGroups() {
		return false;
	}

	@Override
	public boolean isRequireGroups() {
		return true;
	}
	
	@Override
	public String[] getDefaultGroups() {
		return null;
	}

	@Override
	public void recreateModel (DataStore ds) {
		// Cleared first so that every early return leaves getTables on its "unable" branch.
		mainModel = null;
		if (ds == null) {
			return;
		}
		
		if (!(ds instanceof MultiFileDataStore)) {
			warning = "Cannot construct Kappa Correlation from one file or merged files.";
			return;
		}
		
		MultiFileDataStore mds = (MultiFileDataStore) ds;
		if (mds.getDataFileCount() != 2) {
			warning = "Cannot construct Kappa Correlation from more than two data files.";
			return;
		}

		TableModel tm = null;
		
		// Both sub-stores are cast to RecordBasedDataStore, so any other store type throws
		// ClassCastException here.
		RecordBasedDataStore older = (RecordBasedDataStore) mds.getDataStores().get(0);
		RecordBasedDataStore newer = (RecordBasedDataStore) mds.getDataStores().get(1);
		
		// Check for presence of part information for both
		
		if (newer.getLotInsertions().isEmpty() || older.getLotInsertions().isEmpty()) {
			warning = "No data was found for one of the files.";
			
		} else {
			
			// Ensures older holds the file whose first lot insertion started earlier, whatever
			// order the files were loaded in.
			if (newer.getLotInsertions().get(0).getStartTime().before(older.getLotInsertions().get(0).getStartTime())) {
				RecordBasedDataStore temp = older;
				older = newer;
				newer = temp;
			}
			
			StringBuilder topTitle = new StringBuilder("First Test: ");
			topTitle.append(buildDsStr(older));
			topTitle.append("    Retest: ");
			topTitle.append(buildDsStr(newer));
			
			this.topTitle = topTitle.toString();
			
			useHardBin = NewOptionsManager.getInstance().optionIsTrue("Use Hard Bin in Summary and Wafer Map");

			// Check for presence of wafer info for both
			
			boolean useXY = !older.getLotInsertions().get(0).getWafers().isEmpty() &&
						!newer.getLotInsertions().get(0).getWafers().isEmpty();

			// Parts are matched by X/Y when the first lot insertion of both files has wafers, and
			// by part id otherwise.
			getMatrix(older.getPartResultHolder(), newer.getPartResultHolder(), !useXY);
			
			// combinedBinSet is left unassigned when getMatrix returns early on mismatched unit
			// counts.
			if (binToBinCounts != null && combinedBinSet != null) {

				// Fixed, sorted copy so that model indexes map steadily to bins.
				final List<Bin> bins = new ArrayList<Bin>(combinedBinSet);
				
				tm = new TableModel() {

					@Override
					public void addTableModelListener(TableModelListener l) {
						// no-op
					}

					@Override
					public Class<?> getColumnClass(int columnIndex) {
						return String.class;
					}

					@Override
					public int getColumnCount() {
						// Column 0 holds row headers, columns 1..n the bins, and column n+1 the
						// first-test totals; for example, 3 bins give 5 columns.
						return bins.size() +2;
					}

					@Override
					public String getColumnName(int columnIndex) {
						if (columnIndex == 0) {
							return "Retest->";
						}

						if (columnIndex == bins.size() + 1) {
							return "First Test Total";
						}

						return bins.get(columnIndex - 1).getBinString(true);
					}

					@Override
					public int getRowCount() {
						// One row per bin plus a final retest-total row.
						return bins.size() +1;
					}

					@Override
					public Object getValueAt(int rowIndex, int columnIndex) {

						// Null for the total row; it is dereferenced only on branches that exclude
						// that row.
						Bin rowBin = rowIndex == bins.size() ? null : bins.get(rowIndex);

						if (columnIndex == 0) {
							// Row header
							if (rowIndex == bins.size()) {
								return "Retest total";
							}
							return rowBin.getBinString(true);
						} else if (columnIndex == bins.size() + 1) {
							if (rowIndex == bins.size()) {
								return Long.toString(totalCount); 
							}
							// The right-hand column sums the first-test parts per bin, read from
							// oldCounts.
							Counter c = oldCounts.get(rowBin);
							return c == null ? 0L : c.getCount();
						} else {
							Bin colBin = bins.get(columnIndex - 1);
							if (rowIndex == bins.size()) {
								// The bottom row sums the retest parts per bin, read from
								// newCounts.
								Counter c = newCounts.get(colBin);
								return c == null ? 0L : c.getCount();
							} else {
								Counter c = binToBinCounts.get(rowBin, colBin);
								long value = c == null ? 0L : c.getCount();
								// Columns are shifted by one for the header column, so this test
								// marks the diagonal cell where the first-test and retest bins are
								// the same; that cell is returned as text, the others as Long.
								if (rowIndex == columnIndex -1) {
									return Long.toString(value);
								} else {
									return value;
								}

							}
						}

					}

					@Override
					public boolean isCellEditable(int rowIndex, int columnIndex) {
						return false;
					}

					@Override
					public void removeTableModelListener(TableModelListener l) {
						// no-op						
					}

					@Override
					public void setValueAt(Object aValue, int rowIndex,
							int columnIndex) {
						// read-only model
					}
				};
				
				
				mainModel = tm;

			}
			

		}
		
	}
	
	/**
	 * Builds "lotid program" from the first lot insertion, or an empty string when the store has
	 * none.
	 */
	private String buildDsStr(DataStore ds) {
		if (ds.getLotInsertions() == null || ds.getLotInsertions().isEmpty()) {
			return "";
		}
		LotInsertion newerLi = ds.getLotInsertions().get(0);
		
		StringBuilder titleStr = new StringBuilder(newerLi.getLot().getLotid());
		if (newerLi.getProgram() != null) {
			titleStr.append(" ").append(newerLi.getProgram().toString());
		}
		return titleStr.toString();
	}
	
	@Override
	protected List<? extends JComponent> getTables() {
		// Rebuilt on every call and filled in order: header, main model, K model, change model.
		allModels = Lists.newArrayList();
		List<JComponent> list = Lists.newArrayList();
		
		// Must run first, because topTitle, mainModel, the counts and kText are all set there.
		recreateModel(getDataStore());

		TableModel header = getHeaderModel();
		allModels.add(header);

		list.add(new JLabel(topTitle));

		
		// Added even when null, before the null check below.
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

		// Renderer that bolds the cells where column == row + 1, i.e. where
		// the first test bin and the retest bin agree

		TableCellRenderer boldRenderer = new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {

				Component superRenderer = super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);
				
				// Same diagonal test as in the model: column i+1 holds bin i, so bold marks parts
				// whose bin did not change.
				if (column == row+1) {
					superRenderer.setFont(superRenderer.getFont().deriveFont(Font.BOLD));
				} else {
					superRenderer.setFont(superRenderer.getFont().deriveFont(Font.PLAIN));
				}
				
				return superRenderer;
			}
			
		};
		
		JTable mainTable = new JTable () {
			private Border outside = new MatteBorder(1, 0, 1, 0, Color.RED);
			private Border inside = new EmptyBorder(0, 1, 0, 1);
			private Border highlight = new CompoundBorder(outside, inside);

			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);
				JComponent jc = (JComponent) c;
				// The last row is the retest-total row and gets a red top and bottom border.
				if (row == getRowCount()-1) {
					jc.setBorder(highlight);
				}

				return c;
			}
			
			
		};
		
		mainTable.setModel(mainModel); 
		mainTable.setDefaultRenderer(String.class, boldRenderer);
		
	
		
		list.add(mainTable);
		
		// Shows the HTML kappa line built at the end of getMatrix.
		list.add(new JLabel(getAdditionalText()));

		// The K model is only added to allModels; it is not added to the displayed list.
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
	
	/**
	 * Single-cell model holding the K value text
	 */
	private TableModel getKModel() {
		return getStringModel(kText); 
	}
	
	
	/**
	 * Single-cell model holding the description of the two files
	 */
	private TableModel getHeaderModel() {
		
		return getStringModel(topTitle);
	}
	
	/**
	 * One-row, one-column model with a blank column name.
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
	
	private TableModel getChangeModel() {

		Vector<Vector<String>> outer = new Vector<Vector<String>>();
		
		// Walks rows, then columns, in sorted bin order and skips diagonal pairs, so each row
		// lists one from/to change; for example, 4 parts moving from bin 1 to bin 3 give the row
		// "1", "3", "4".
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
		colNames.add(new StringBuilder("From ").append(binType).append(" Bin").toString());
		colNames.addElement(new StringBuilder("To ").append(binType).append(" Bin").toString());
		colNames.addElement("Qty");
		
		return new DefaultTableModel(outer, colNames);
	}
	
	/**
	 * Increments the counter for the bin, creating it at 1 if absent
	 * @param bin
	 * @param newCounts
	 */
	private void incrementOrCreateCounter(Bin bin, Map<Bin, Counter> newCounts) {
		// A new counter starts at 1 because it is created on the first sighting of the bin.
		Counter c = newCounts.get(bin);
		if (c == null) {
			c = new Counter(1);
			newCounts.put(bin, c);
		} else {
			c.increment();
		}
	}
	
	/**
	 * Indexes the retest parts, walks the first-test parts to pair them and fills binToBinCounts,
	 * oldCounts and newCounts. If the unit counts agree, it computes kappa from the chance
	 * agreement of each bin. useIds selects id matching over X/Y matching.
	 */
	private void getMatrix(PartResultHolder old, PartResultHolder newPRH, boolean useIds) {
		Iterable<PartInsertion> oldIter = old.getParts();
		Iterable<PartInsertion> newIter = newPRH.getParts();
		
		// Keyed by retest X and Y; a later part at the same location replaces the earlier entry.
		Table<Short, Short, Bin> newTable = TreeBasedTable.create();
		Map<String, Bin> newIdTable = null;
		
		if (useIds) {
			newIdTable = Maps.newTreeMap();
		}
		
		binToBinCounts = TreeBasedTable.create();
		oldCounts.clear();
		newCounts.clear();
		
		int oldCount = 0;
		int newCount = 0;
		
		// Step one to compare is to set up table of the second test
		for (PartInsertion pi : newIter) {
			// Superseded results are skipped in both passes, so only current results are counted.
			if (pi.isSuperseded()) {
				continue;
			}
			newCount++;
			Bin bin = useHardBin ? pi.getHardwareBin() : pi.getSoftwareBin();
			if (useIds) {
				// Parts without an id still count toward newCount and newCounts but can never be
				// matched.
				if (pi.getId() != null) {
					newIdTable.put(pi.getId(), bin);
				}
			} else {
				newTable.put(pi.getXLocation(), pi.getYLocation(), bin);
			}
			
			incrementOrCreateCounter(bin, newCounts);
		}
		
			
		int agreements = 0;
				
		for (PartInsertion pi : oldIter) {
			if (pi.isSuperseded()) {
				continue;
			}
			
			Bin oldBin = useHardBin ? pi.getHardwareBin() : pi.getSoftwareBin();
			Bin newBin = null;
			if (useIds) {
				if (pi.getId() != null) {
					newBin = newIdTable.get(pi.getId());
				}
			} else {
				newBin = newTable.get(pi.getXLocation(), pi.getYLocation());
			}
			
			oldCount++;
			
			// The assumption applies only to X/Y matching. It also raises newCount so that both
			// unit totals stay in step.
			if (newBin == null && !useIds && assumeSameForMissingParts) {
				newBin = oldBin;
				newCount++;
				incrementOrCreateCounter(newBin, newCounts);
				implicitCount++;
			}
			
			// Unmatched first-test parts still raise oldCount but add nothing to the cross-tab or
			// to oldCounts.
			if (newBin != null) {
				incrementOrCreateCounter(oldBin, oldCounts);
				
				Counter counter = binToBinCounts.get(oldBin, newBin);
				if (counter == null) {
					counter = new Counter(1);
					binToBinCounts.put(oldBin, newBin, counter);
				} else {
					counter.increment();
				}

				if (oldBin.equals(newBin)) {
					agreements++;
				}
			}
		}
		
		// For example, 100 first-test units against 98 retest units returns here, before
		// combinedBinSet and kappa are set, so no model is built.
		if (newCount != oldCount) {
			logger.warning("File unit counts do not match, (" + oldCount + "," + newCount + ")");
			mismatchedCounts =true;
			return;
		}
		
		totalCount = newCount;
		
		// Now calculate effective frequencies
		
		double efSum = 0.0;
		
		Map<Bin, Double> effectiveFreqs = Maps.newTreeMap();
		
		// Build set of bins used to get counts
		combinedBinSet = new TreeSet<Bin>(oldCounts.keySet());
		combinedBinSet.addAll(newCounts.keySet());
		
		// Should loop over keys for our data structures
		
		for (Bin bin : combinedBinSet) {
			long oldBinCount = oldCounts.get(bin) == null ? 0 : oldCounts.get(bin).getCount();
			long newBinCount = newCounts.get(bin) == null ? 0 : newCounts.get(bin).getCount();
			
			// Number of agreements expected by chance for this bin; for example, 80 first-test and
			// 70 retest parts out of 100 give 56.
			double ef = (1.0 * oldBinCount * newBinCount) / oldCount;
			
			effectiveFreqs.put(bin, ef);
			
			efSum += ef;
		}
		
		// Now calculate K
		double kappa = (agreements - efSum) / (oldCount - efSum);
		
		boolean satisfactory = (kappa >= minSatisfactory);
		
		outputText = String.format("K= (%d - %f/ (%d - %f) = %f, which is %s compared to min satisfactory of %f\n",
				agreements, efSum, oldCount, efSum, kappa, 
				(satisfactory ? "satisfactory" : "unsatisfactory"), minSatisfactory);
		
		// outputText is what getAdditionalText displays; kText feeds getKModel.
		this.outputText = "<html><b>K=" + kappa + "</b></html>";
		this.kText = "K=" + kappa;
		logger.fine(kText);

	}
	
	/**
	 * Empty until getMatrix completes a calculation.
	 */
	String kText = "";
	
	@Override
	protected String getAdditionalText() {
		// Null until getMatrix completes a calculation, then the bold HTML kappa line.
		return outputText;
	}
	
	@Override
	public String getTypeName() {
		return "Kappa Correlation";
	}

}
