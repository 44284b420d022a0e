/*
 * Filters table rows against a map from column index to filter value, choosing the comparison by
 * the column's declared class. Dates are compared by position relative to the filter date, numbers
 * as minimums, and files by path or name. Any other value is matched against an uppercased regular
 * expression. A row stays only when each non-null filter it reaches passes.
 */
package spry.ui.util;

import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

public class LotTableFilter extends RowFilter<TableModel, Integer> {
	Map<Integer, Object> currentFilter = null;
	TableModel model;
	public LotTableFilter(Map<Integer, Object> currentFilter, TableModel model) {
		this.currentFilter = currentFilter;
		this.model =model;
	}

	@Override
	public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
		if(currentFilter == null){
			return true;
		}
		boolean include = true;
		int modelRow = entry.getIdentifier();
		// Entries with a null key or null value are skipped, so they never exclude a row.
		for(Map.Entry<Integer, Object> filterEntry: currentFilter.entrySet()){
			if(filterEntry.getKey() == null){
				continue;
			}
			int col = filterEntry.getKey();
			Object filterValue = filterEntry.getValue();
			if(filterValue != null){
				Object cellValue = model.getValueAt(modelRow, col);
				Class<?> cl = model.getColumnClass(col);
				if(cl == Date.class){
					include = compareDateCol(col, (Date)cellValue, (Date)filterValue);
				}
				else if(Number.class.isAssignableFrom(cl)){
					// Both sides are truncated to long first, so a cell of 2.9 against a filter of
					// 3 compares 2 with 3 and is excluded.
					include = compareMinValue((Number) cellValue, (Number) filterValue);  
				}
				else if(cl == File.class){
					try{
						String cellPath = ((File)cellValue).getCanonicalPath().toUpperCase();
						if(filterValue instanceof File){
							// a file filter decides the row by path containment alone
							if(cellPath.contains(filterValue.toString().toUpperCase())){
								return true;
							}
							else{
								return false;
							}
						}
						String cellName = ((File) cellValue).getName();
						include = compareStringCol(cellName.toUpperCase(), filterValue.toString().toUpperCase());
					} catch (IOException e) {
						e.printStackTrace();
						// A path that cannot be resolved keeps the row.
						return true;
					}
				}
				else{
					include = compareStringCol((String)cellValue, ((String)filterValue).toUpperCase());
				}
			}
			if(!include){
				return false;
			}
		}
		return include;
	}

	// column 3 keeps dates after the filter date, other date columns keep dates before it
	private boolean compareDateCol(int col, Date cellValue, Date filterValue) {
		if(cellValue != null){
			if(col == 3){
				return cellValue.after(filterValue);	
			}
			return cellValue.before(filterValue);
		}
		return false;
	}

	private boolean compareStringCol(String cellValue, String filterValue) {
		if(cellValue == null){
			return false;
		}
		// matches needs the whole text to fit, so filter "LOT.*" keeps "lot12" while filter "LOT"
		// would not.
		return cellValue.toUpperCase().matches(filterValue);
	}

	private boolean compareMinValue(Number colValue, Number filter) {
		return Longs.compare(colValue.longValue(), filter.longValue()) >= 0;
	}



}
