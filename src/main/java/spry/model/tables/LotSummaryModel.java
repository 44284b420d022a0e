/*
 * Builds a read-only summary table with one row per distinct row key and one column per lot label,
 * after a leading label column. makeColumnLists pulls the lot insertions from the data store, and
 * defineRows has subclasses fill a results map for each lot through summarizeInsertion. It then
 * names the columns after the lots and sorts rows by their result in the first lot, largest first.
 * getValue reads a cell back from the stored per-lot results.
 */
package spry.model.tables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.event.TableModelListener;

import spry.model.ActualLotInsertion;
import spry.model.LotInsertion;
import spry.util.KeyMapMap;
import spry.util.NewOptionsManager;

public abstract class LotSummaryModel<D, M extends Comparable<M>, I>
		extends AbstractDataStoreBasedTableModel<D> {

	protected List<LotInsertion> lots;

	protected List<String> insertions;
	protected List<D> values;

	protected KeyMapMap<String, D, M> lotResults = new KeyMapMap<String, D, M>(null);

	@Override
	protected void makeColumnLists() {
		if (dataStore == null) return;
		lots = dataStore.getLotInsertions();
		if (lots == null) {
			lots = new ArrayList<LotInsertion>();
		}
		// An empty lot list gets a default ActualLotInsertion, so the summary still has at least
		// one lot column.
		if (lots.size() == 0) {
			lots.add(new ActualLotInsertion());
		}

		defineRows();

		columnTypes = new Class[lotResults.size()+1];
		columnNames = new String[lotResults.size()+1];
		columnNames[0] = getFirstColumnName();
		columnTypes[0] = String.class;

		int colIndex = 1;
		String firstInsertion = null;
		for (String ins : insertions) {
			// Stops filling names once the arrays sized from lotResults are full, so extra
			// insertion labels cannot overrun them.
			if (colIndex >= columnNames.length) break;
			columnNames[colIndex] = ins == null? "" : ins;
			columnTypes[colIndex] = String.class;
			if (colIndex == 1) {
				firstInsertion = ins;
			}
			colIndex++;
		}
		// rows are ordered descending by their result in the first insertion
		final String finalFirstInsertion = firstInsertion;
		// Null rows and null results compare lowest, and the reverse below puts them last. Results
		// 3, 7 and null sort ascending to null, 3, 7 and end up as 7, 3, null. With no first
		// insertion every pair compares equal, so the stable sort keeps discovery order and the
		// reverse simply flips it.
		Collections.sort(values, new Comparator<D>() {

			public int compare(D o1, D o2) {
				if (finalFirstInsertion == null) {
					return 0;
				}
				if (o1 == null) {
					if (o2 == null) {
						return 0;
					}
					else {
						return -1;
					}
				}
				if (o2 == null) {
					return 1;
				}
				Map<D,M> results = lotResults.get(finalFirstInsertion);
				M f1 = results.get(o1);
				M f2 = results.get(o2);
				if (f1 == null) {
					if (f2 == null) {
						return 0;
					}
					else {
						return -1;
					}
				}
				if (f2 == null) {
					return 1;
				}
				return f1.compareTo(f2);
			}
			
		});
		Collections.reverse(values);

	}
	
	protected abstract String getFirstColumnName();

	protected abstract void summarizeInsertion(Map<D,I> docTypeCounts,
			String upperLabel, Map<D, M> docTypeResults, LotInsertion lot); 
	
	protected void defineRows() {
		values = new ArrayList<D>();
		insertions = new ArrayList<String>();
		NewOptionsManager.getInstance().optionIsTrue("Include Sublots");
			// Sorting by the combined lot/sub-lot label fixes the left-to-right column order.
			lots.sort((li1,li2) -> li1.getLotSubLotLabel().compareTo(li2.getLotSubLotLabel()));
			for (LotInsertion li : lots) {
				Map<D,I> docTypeCounts = new TreeMap<D,I>();
				Map<D, M> resultsForLot = new TreeMap<D, M>();
				String label = li.getLotSubLotLabel();
				// The empty map is stored before summarizeInsertion fills it, so the subclass
				// writes straight into lotResults.
				lotResults.put(label, resultsForLot);
				insertions.add(label);
				summarizeInsertion(docTypeCounts,
						li.getSubLotLabel(), 
						resultsForLot, li);
				// Each row key is added once, at its first appearance. Within a lot, keys come in
				// TreeMap key order.
				for (Map.Entry<D, M> e: resultsForLot.entrySet()) {
					if (!values.contains(e.getKey())) {
						values.add(e.getKey());
					}
				}				
			}
		
	}
	
	public int getRowCount() {
		return values.size();
	}

	public D getRowUnit(int index) {
		return values.get(index);
	}

	/**
	 * Every cell is read-only, so setValue has nothing to store.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	public void removeTableModelListener(TableModelListener l) {	
	}

	public void setValue(Object aValue, int rowIndex, int columnIndex) {
	}

	protected abstract String getLabelColumnString(D rowUnit);
	
	protected Object getValue(int rowIndex, int columnIndex) {
		if (dataStore == null) return null;
		D value = getRowUnit(rowIndex);
		if (value == null) return null;
		if (columnIndex == 0) {
			return getLabelColumnString(value);
		}
		// Column c reads the results of insertions[c-1]. For example, column 2 shows the second
		// lot label's value for this row. An index error is logged and the cell shows null.
		try {
			return lotResults.get(insertions.get(columnIndex-1)).get(value);
		} catch (ArrayIndexOutOfBoundsException ai) {
			logger.warning("out of bounds for col index " + columnIndex + ", value " + value);
			return null;
		} catch (IndexOutOfBoundsException ex) {
			logger.warning("index out of bounds for col index " + columnIndex + ", value " + value);
			return null;
		}
	}

}
