package spry.ui.pro.chart;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The chart types that can be combined into one MultiPlot. With check boxes, column 0 tells whether
 * a type is chosen and column 1 is its name; without, the only column is the name.
 */
public class ChartSelectionTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final boolean checkBoxes;
	private final List<String> names = Lists.newArrayList();
	private final boolean[] selected;

	/**
	 * @param checkBoxes true for a column of check boxes to choose the chart types with
	 */
	public ChartSelectionTableModel(boolean checkBoxes) {
		this.checkBoxes = checkBoxes;
		Arrays.stream(CreateChartAction.supportedChartNames).map(String::trim)
				.filter(name -> !name.equals("Combine Plot Types")).sorted().forEach(names::add);
		selected = new boolean[names.size()];
	}

	private boolean isAllSelected() {
		for (boolean s : selected) {
			if (!s) {
				return false;
			}
		}
		return true;
	}

	/** Checks every chart type, or unchecks them all when all are checked. */
	public void selectAll() {
		Arrays.fill(selected, !isAllSelected());
		fireTableDataChanged();
	}

	/** @return the names of the checked chart types */
	public List<String> getSelectedValues() {
		List<String> values = Lists.newArrayList();
		for (int i = 0; i < names.size(); i++) {
			if (selected[i]) {
				values.add(names.get(i));
			}
		}
		return values;
	}

	@Override
	public int getRowCount() {
		return names.size();
	}

	@Override
	public int getColumnCount() {
		return checkBoxes ? 2 : 1;
	}

	@Override
	public String getColumnName(int column) {
		if (checkBoxes && column == 0) {
			return isAllSelected() ? "Clear All" : "Select All";
		}
		return "Chart Type";
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return checkBoxes && column == 0 ? Boolean.class : String.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return checkBoxes && column == 0;
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (checkBoxes && column == 0) {
			return selected[row];
		}
		return names.get(row);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		if (checkBoxes && column == 0 && value instanceof Boolean) {
			selected[row] = (Boolean) value;
			fireTableCellUpdated(row, column);
		}
	}
}
