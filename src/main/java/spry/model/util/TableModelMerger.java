package spry.model.util;

import java.util.Collection;
import java.util.LinkedHashMap;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class TableModelMerger {
	
	 public static TableModel mergeTableModels(Collection<TableModel> models){
			if (models == null) {
				return null;
			}
		return new MergedTableModel(models);
	}

	private static class MergedTableModel implements TableModel { 

		private int cols = 0;
		private int rows = 0;
		
		private LinkedHashMap<TableModel, Integer> maxRows = new LinkedHashMap<TableModel, Integer>();  //map with the max rows for each model
    
		MergedTableModel(Collection<TableModel> models){	
						
			rows = 0;
			
			for(TableModel m : models) {
				if (m == null) {
					continue;
				}
				rows += m.getRowCount();
				//add 1 for the header row
				rows++;
				maxRows.put(m, rows); //add the current number of rows after adding the current model's rows
				if (m.getColumnCount() > cols) {
					cols = m.getColumnCount();
				}
			}
		}

		@Override
		public void addTableModelListener(TableModelListener l) { } //not needed, construct a new object if the models should change

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			//Just return string all around.
			return String.class;
		}

		@Override
		public int getColumnCount() {
			return cols;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return "";
		}

		@Override
		public int getRowCount() {
			return rows;
		}

		@Override
		public Object getValueAt(int row, int col) {
			for(TableModel m : maxRows.keySet()) {
				if(row < maxRows.get(m)) {
						int index = maxRows.get(m);
						index = index - (1+m.getRowCount());
						row = row - index; //set the row to the model's own row
						if (row == 0) {
							return "";
						} else {
							row--;
						}
						if(col < m.getColumnCount()) {
							Object obj = m.getValueAt(row, col);
							if (obj instanceof String || obj == null) {
								return obj;
							} else {
								return obj.toString(); //make everything a string
							}
						}
						return "";
				}
			}
			return "";
		}

		@Override
		public boolean isCellEditable(int arg0, int arg1) {
			return	false; //not editable
		}

		@Override
		public void removeTableModelListener(TableModelListener arg0) { } //no listeners

		@Override
		public void setValueAt(Object arg0, int arg1, int arg2) { } //never changes
		
	}
}
