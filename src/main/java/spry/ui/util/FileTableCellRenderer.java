/*
 * Table cell renderer that shows a File by its name, or by its absolute path when showPath is on
 * and the file exists; all other values render as usual.
 */
package spry.ui.util;

import java.io.File;

import javax.swing.table.DefaultTableCellRenderer;

public class FileTableCellRenderer extends DefaultTableCellRenderer {

  private static final long serialVersionUID = 1L;
  private boolean showPath = false;

  public void setShowPath(boolean value) {
    showPath = value;
  }

  public boolean isShowPath() {
    return showPath;
  }

  @Override
  protected void setValue(Object value) {
    if (value instanceof File) {
      File f = (File) value;
      if (showPath && f.exists()) {
        super.setValue(f.getAbsolutePath());
      } else {
        super.setValue(f.getName());
      }
    } else {
      super.setValue(value);
    }
  }

}
