package spry.ui.util;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A one-column table that numbers the rows of another table (1, 2, ...), for use as the row header of that table's
 * scroll pane. It follows the other table's rows, row height and row selection.
 */
public class RowNumberTable extends JTable
		implements PropertyChangeListener, TableModelListener, RowSorterListener {
	private static final long serialVersionUID = 1L;

	private final JTable main;
	private int shownRows;

	public RowNumberTable(JTable table) {
		main = table;
		main.addPropertyChangeListener(this);
		main.getModel().addTableModelListener(this);
		if (main.getRowSorter() != null) {
			main.getRowSorter().addRowSorterListener(this);
		}

		setModel(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return main.getRowCount();
			}

			@Override
			public int getColumnCount() {
				return 1;
			}

			@Override
			public String getColumnName(int column) {
				return "Row";
			}

			@Override
			public Object getValueAt(int row, int column) {
				return Integer.valueOf(row + 1);
			}
		});
		setFocusable(false);
		setAutoCreateColumnsFromModel(false);
		setSelectionModel(main.getSelectionModel());
		setRowHeight(main.getRowHeight());
		shownRows = main.getRowCount();

		TableColumn column = getColumnModel().getColumn(0);
		column.setCellRenderer(new RowNumberRenderer());
		getTableHeader().setReorderingAllowed(false);
		updateWidth();
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	@Override
	public int getRowHeight(int row) {
		return main == null ? super.getRowHeight(row) : main.getRowHeight(row);
	}

	private void updateWidth() {
		String widest = Integer.toString(Math.max(main.getRowCount(), 1));
		int width = getFontMetrics(getFont()).stringWidth(widest + "00") + 4;
		getColumnModel().getColumn(0).setPreferredWidth(width);
		setPreferredScrollableViewportSize(getPreferredSize());
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		if ("selectionModel".equals(e.getPropertyName())) {
			setSelectionModel(main.getSelectionModel());
		} else if ("rowHeight".equals(e.getPropertyName())) {
			setRowHeight(main.getRowHeight());
		} else if ("model".equals(e.getPropertyName())) {
			if (e.getOldValue() instanceof javax.swing.table.TableModel) {
				((javax.swing.table.TableModel) e.getOldValue()).removeTableModelListener(this);
			}
			main.getModel().addTableModelListener(this);
			refresh();
		} else if ("rowSorter".equals(e.getPropertyName())) {
			if (e.getOldValue() instanceof RowSorter) {
				((RowSorter<?>) e.getOldValue()).removeRowSorterListener(this);
			}
			if (e.getNewValue() instanceof RowSorter) {
				((RowSorter<?>) e.getNewValue()).addRowSorterListener(this);
			}
			refresh();
		}
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		if (main != null && e.getSource() != getModel()) {
			// a change of the numbered table
			refresh();
		} else {
			super.tableChanged(e);
		}
	}

	/** Renumbers when the number of rows changed (the selection, shared with the other table, is kept otherwise). */
	private void refresh() {
		if (main.getRowCount() != shownRows) {
			shownRows = main.getRowCount();
			((AbstractTableModel) getModel()).fireTableDataChanged();
			updateWidth();
			revalidate();
		}
		repaint();
	}

	/** Filtering changes the number of rows shown. */
	@Override
	public void sorterChanged(RowSorterEvent e) {
		if (main != null && e.getType() == RowSorterEvent.Type.SORTED) {
			refresh();
		}
	}

	private static class RowNumberRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		RowNumberRenderer() {
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
			if (!isSelected) {
				setBackground(UIManager.getColor("TableHeader.background"));
			}
			return this;
		}
	}
}
