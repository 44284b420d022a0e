/*
 * Presents a chosen subset of a source table model's columns, in the order they were shown,
 * optionally preceded by an editable Boolean "use" column. View column indexes go through a map to
 * source indexes, while rows, row count and listeners pass straight to the source. The "use"
 * column is backed by a bit set of row flags held here, not in the source.
 */
package spry.ui.util;

import com.google.common.collect.Maps;

import java.util.BitSet;
import java.util.Map;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Departure from the strict MVC model: we can keep track of which column is used
 * in a visual table.
 *
 */
public class FilteredTableModel implements TableModel {
  private TableModel source;
  private BitSet activeColumns;
  // Map between column number in current table and model
  private Map<Integer, Integer> currentToOriginalCol;

  /**
   * When true, view column 0 is the "use" column, and every other view index sits one higher than
   * its key in currentToOriginalCol.
   */
  private boolean useCheckColumn = false;
  /**
   * One bit per source row; a set bit means the row is marked as used.
   */
  private BitSet use = new BitSet();
  private String useName = "Use"; // Callers may override
  
  public FilteredTableModel(TableModel s) {
    source = s;
    assert source != null;
    activeColumns = new BitSet(s.getColumnCount());
    activeColumns.set(0, source.getColumnCount());
    // The map starts empty, so no source column is visible until showColumn is called, whatever
    // activeColumns holds.
    currentToOriginalCol = Maps.newTreeMap();
  }

  /**
   * Appends the column at the next view position, so call order sets the layout: after
   * clearColumns, showColumns({3, 1}) maps view 0 to source 3 and view 1 to source 1. Showing the
   * same column twice gives two view columns for it.
   */
  public void showColumn(int col) {
    activeColumns.set(col, true);
    int newCol = currentToOriginalCol.keySet().size();
    currentToOriginalCol.put(newCol, col);
  }

  public void showColumns(int[] cols)  {
    for (int i = 0; i < cols.length; i++)  {
      showColumn(cols[i]);
    }
  }

  public void clearColumns() {
    activeColumns.clear();
    currentToOriginalCol.clear();
  }

  @Override
  public void addTableModelListener(TableModelListener l) {
    source.addTableModelListener(l);
  }

  /**
   * Strips the "use" column offset, then looks up the source index; it returns null for an index
   * with no mapping. Example: with the check column on and {0→3, 1→1}, view index 2 becomes 1 and
   * resolves to source column 1.
   */
  private Integer actual(int filteredIndex) {
    if (useCheckColumn) {
      filteredIndex--;
    }
    return currentToOriginalCol.get(filteredIndex);
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    int actualIndex = 0;
    if (useCheckColumn && (columnIndex == 0)) {
      // We currently use a first table column to hold used/not-used column
      return Boolean.class;
    }
    return source.getColumnClass(actual(columnIndex));
  }

  @Override
  public int getColumnCount() {
    // The mapping size counts shown columns, plus one when the "use" column is on.
    return currentToOriginalCol.size() + (useCheckColumn ? 1 : 0);
  }

  @Override
  public String getColumnName(int columnIndex) {
    if (useCheckColumn && (columnIndex == 0)) {
      // We currently use a first table column to hold used/not-used column
      return useName;
    }
    Integer actual = actual(columnIndex);
    if (actual == null) {
      System.out.println("Actual is null for " + columnIndex);
    }
    return source.getColumnName(actual);
  }

  @Override
  public int getRowCount() {
    return source.getRowCount();
  }

  /**
   * Get the bitset that shows which rows are used.
   * @return
   */
  public BitSet getUse() {
    return use;
  }

  public void setUseRow(int row, boolean useValue) {
    // Creates the bit set on demand, so rows can still be marked if it is ever null.
    if (use == null) {
      use = new BitSet();
    }
    if (useValue) {
      use.set(row);
    } else {
      use.clear(row);
    }
  }
  
  /**
   * Returns the name of the use colum, if used.
   * @return
   */
  public String getUseName() {
    return useName;
  }

  public void setUseName(String useName) {
    this.useName = useName;
  }

  public boolean isUseCheckColumn() {
    return useCheckColumn;
  }

  public void setUseCheckColumn(boolean useCheckColumn) {
    this.useCheckColumn = useCheckColumn;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    if (useCheckColumn && columnIndex == 0) {
      // Row flags are read from the local bit set; the source model is never asked for column 0.
      return use.get(rowIndex);
    }
    return source.getValueAt(rowIndex, actual(columnIndex));    
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    if (useCheckColumn && columnIndex == 0) {
      return true;
    }
    return source.isCellEditable(rowIndex, actual(columnIndex));
  }

  @Override
  public void removeTableModelListener(TableModelListener l) {
    source.removeTableModelListener(l);
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // Only Boolean.TRUE sets and Boolean.FALSE clears the row flag; any other value is logged and
    // leaves the flag as it was.
    if (useCheckColumn && columnIndex == 0) {
      if (aValue.equals(Boolean.FALSE)) {
        use.clear(rowIndex);
      } else if (aValue.equals(Boolean.TRUE)) {
        use.set(rowIndex);
      } else {
        System.err.println("Unexpected value for checkbox " + aValue);
      }
    } else {
      source.setValueAt(aValue, rowIndex, actual(columnIndex));
    }
  }

}
